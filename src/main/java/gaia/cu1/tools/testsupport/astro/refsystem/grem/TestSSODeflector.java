package gaia.cu1.tools.testsupport.astro.refsystem.grem;

import gaia.cu1.mdb.cu1.auxdata.ephemeris.dm.Body;
import gaia.cu1.tools.astro.ephemeris.Ephemeris;
import gaia.cu1.tools.astro.refsystem.SolarSystemObject;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.numeric.algebra.GVector3d;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.util.GaiaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test solar system object that follows the ephemeris of one body without scaling. Jupiter is the
 * default body.
 */
public class TestSSODeflector extends GaiaRootImpl implements SolarSystemObject {

    /** Serial version ID */
    private static final long serialVersionUID = -5493317453000805493L;

    /** std logger for this class*/
    private static final Logger logger = LoggerFactory.getLogger(TestSSODeflector.class);

    //---------------------------------------------------------------------
    // GaiaUniqueIndexedValidatedEntity implementation
    /**
     * We simulate that data have come from cache 
     */
    private boolean readFromCache = false;

    /** 
     * Whether this object is valid. 
     * <p/>
     * Always returns true.
     */
    @Override
    public boolean isValid(Object p_id) {
        return true;  // solarsystemobjects in this package are not really backed by data
    }

    /**
     * Sets the readFromCache flag.
     * @param flag
     */
    @Override
    public void setFromCache(boolean flag) {
        // Only recorded here; readFromCache returns it and nothing else in this class reads it.
        this.readFromCache = flag;
    }

    @Override
    public boolean readFromCache() {
        return readFromCache;
    }

    //---------------------------------------------------------------------
    // GaiaUniqueIndexedKeyedEntity implementation
    /** unique ID of the object */
    private long id = 1;

    /**
     * Returns the serial ID
     */
    @Override
    public long getId() {
        return id;
    }

    /** Allows clients to set the unique ID of the object. */
    public void setId(long id) {
        this.id = id;
    }

    //---------------------------------------------------------------------
    /** Accesses the ephemeris of the assigned body */
    private Ephemeris ephemeris = null;
    
    /** 
     * Assigns a <code>GaiaEphemeris</code> object for a given <code>Body</code>. 
     * The created object is used to compute position and velocity for this object.
     *
     * @param body
     */
    public void assignEphemeris(Body body) {
        // If the provider throws, the error is logged and raised unchecked.
        Ephemeris eph = null;
        try {
            eph = GaiaFactory.getEphemerisProvider().getEphemeris(body);
        } catch (GaiaException e) {
            logger.error("Cannot initialize ephemeris for the body " + body.toString(), e);
            throw new GaiaRuntimeException("Cannot initialize ephemeris for the body " + body, e);
        }
        this.ephemeris = eph;
    }

    /** 
     * Creates a SSO using the ephemeris of a default body. 
     * 
     * <p>Default is Jupiter
     */
    public TestSSODeflector() {
        assignEphemeris(Body.JUPITER);
    }

    /**
     * Uses the ephemeris of the given body instead of the Jupiter default.
     */
    public TestSSODeflector(Body body) {
        assignEphemeris(body);
    }

    @Override
    public GVector3d getPosition(GaiaTime time) {
        GVector3d res = new GVector3d(0.0);
        try {
            // Returned as the ephemeris gives it. An invalid-data failure is logged and raised
            // unchecked.
            res = this.ephemeris.getPosition(time);
        } catch (GaiaInvalidDataException e) {
            logger.error("Cannot compute position for " + time, e);
            e.printStackTrace();
            throw new GaiaRuntimeException("Cannot compute position for " + time, e);
        }
        return res;
    }

    @Override
    public GVector3d getVelocity(GaiaTime time) {
        GVector3d res = new GVector3d(0.0);
        try {
            // Returned as the ephemeris gives it. An invalid-data failure is logged and raised
            // unchecked.
            res = this.ephemeris.getVelocity(time);
        } catch (GaiaInvalidDataException e) {
            logger.error("Cannot compute velocity for " + time, e);
            e.printStackTrace();
            throw new GaiaRuntimeException("Cannot compute velocity for " + time, e);
        }
        return res;
    }

}
