package gaia.cu1.tools.testsupport.astro.refsystem.grem;

import gaia.cu1.mdb.cu1.auxdata.ephemeris.dm.Body;
import gaia.cu1.mdb.cu1.dm.AstrometricSource;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.astro.ephemeris.Ephemeris;
import gaia.cu1.tools.astro.refsystem.SolarSystemObject;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.numeric.algebra.GVector3d;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.util.GaiaFactory;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A solar system object for tests, with two modes. Mode 0 follows the Mercury ephemeris with
 * positions and velocities multiplied by 100. Mode 1 moves in a straight line from r0 at reference
 * time t0 with constant velocity v0.
 */
public class TestSSO extends GaiaRootImpl implements SolarSystemObject {

    /** Serial version ID */
    private static final long serialVersionUID = -5493317453000805493L;

    /** std logger for this class*/
    private static final Logger logger = LoggerFactory.getLogger(TestSSO.class);

    //---------------------------------------------------------------------
    // GaiaUniqueIndexedValidatedEntity implementation

    /**
     * We simulate that data have come from cache 
     */
    private boolean readFromCache = false;

    /** 
     * Whether this object is valid. 
     * 
     * <p>Always returns true.
     */
    @Override
    public boolean isValid(Object p_id) {
        return true; // solarsystemobjects in this package are not really backed by data
    }

    /**
     * Sets the readFromCache flag.
     * 
     * @param flag
     */
    @Override
    public void setFromCache(boolean flag) {
        readFromCache = flag;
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

    static Random ran = new Random();

    /**
     * 0 selects the ephemeris path and 1 the linear motion. Any other value makes getPosition and
     * getVelocity return the zero vector.
     */
    private int mode;

    private GVector3d r0 = new GVector3d(0.0); // @ t0
    /**
     * Every linear-motion object shares this velocity, and getVelocity returns it unchanged.
     */
    private GVector3d v0 = new GVector3d(20000.0, 10000.0, 25000.0); // bary coor
    /**
     * TCB nanoseconds at which the object is at r0.
     */
    private long t0;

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
     * Creates a SSO using the ephemeris of Mercury, with positions and velocities scaled by 100.
     */
    public TestSSO() {
        assignEphemeris(Body.MERCURY);
        this.mode = 0;
    }

    /** Constructs an SSO with a pseudo random position and velocity
        using a distance ranging from 0.1 to 100.1 AU from gaia.
        The proper motion in position and velocity is uniform linear. 
     * @param body the body to be used as reference system
     * @param t the time of observation
     * @param nRadii the number of Radii of distance from the body of reference
     */
    public TestSSO(Body body, GaiaTime t, int nRadii) {
        this.mode = 1;

        // The direction comes from a catalogue source grazing the body at nRadii radii. r0 starts
        // as the direction toward its alpha and delta, which the distance then scales.
        AstrometricSource src = Catalog.generateGrazing(body, t, nRadii);
        r0 = new GVector3d(src.getAlpha(), src.getDelta());
        double distance = 0;
        // Uniform over [0.1, 100.1) AU, converted to metres; e.g. nextDouble 0.5 gives 50.1 AU.
        distance = (ran.nextDouble() * 100.0 + 0.1) * BasicParam.Nature.ASTRONOMICALUNIT_METER;
        r0.scale(distance);

        Ephemeris gaiaEphem = null;

        try {
            gaiaEphem = GaiaFactory.getGaiaEphemeris();
            // Shifts the point from Gaia-centred to the frame of the Gaia ephemeris. If that
            // ephemeris fails, the error is logged and raised unchecked.
            r0.add(gaiaEphem.getPosition(t));
        } catch (GaiaException e) {
            logger.error("Cannot initialize Gaia ephemeris", e);
            throw new GaiaRuntimeException("Cannot initialize Gaia ephemeris", e);
        }
        // reference time corrected for the light travel time
        t0 = t.toTcb().getElapsedNanoSecs()
                - (long) (distance / BasicParam.Nature.VELOCITYOFLIGHT_CONSTANT_VACUUM * 1e9);
    }

    @Override
    public GVector3d getPosition(GaiaTime time) {
        GVector3d res = new GVector3d(0.0);
        if (this.mode == 0) {
            try {
                // Mode 0 returns the ephemeris position multiplied by 100. An invalid-data failure
                // is logged and raised unchecked.
                res = this.ephemeris.getPosition(time).scale(100.0);

            } catch (GaiaInvalidDataException e) {
                logger.error("Cannot compute position for " + time, e);
                e.printStackTrace();
                throw new GaiaRuntimeException("Cannot compute position for " + time, e);
            }
        } else if (this.mode == 1) {
            // Linear motion r0 + v0 * (t - t0), with the nanosecond difference turned into
            // seconds; e.g. 2e9 ns after t0 adds 2 * v0.
            long t = time.toTcb().getElapsedNanoSecs();
            res.set(r0);
            res.scaleAdd((t - t0) / 1e9, v0);
        }
        return res;
    }

    @Override
    public GVector3d getVelocity(GaiaTime time) {
        GVector3d res = new GVector3d(0.0);
        if (this.mode == 0) {
            try {
                // Scaled by 100 like the position. An invalid-data failure is logged and raised
                // unchecked.
                res = this.ephemeris.getVelocity(time).scale(100.0);
            } catch (GaiaInvalidDataException e) {
                logger.error("Cannot compute velocity for " + time, e);
                e.printStackTrace();
                throw new GaiaRuntimeException("Cannot compute velocity for " + time, e);
            }
        } else if (this.mode == 1) {
            // Constant velocity, matching the linear motion used in getPosition.
            res.set(this.v0);
        }
        return res;
    }

}
