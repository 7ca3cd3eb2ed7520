package gaia.cu1.tools.astro.refsystem.grem;

import gaia.cu1.mdb.cu1.auxdata.ephemeris.dm.Body;
import gaia.cu1.mdb.cu1.dm.AstrometricSource;
import gaia.cu1.mdb.cu1.timetransformations.dm.TimeScale;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.astro.AstroParam;
import gaia.cu1.tools.astro.ephemeris.Ephemeris;
import gaia.cu1.tools.astro.globalparam.GlobalParamGroup;
import gaia.cu1.tools.astro.refsystem.BarycentricReferenceFrame;
import gaia.cu1.tools.astro.refsystem.ExtendedVector;
import gaia.cu1.tools.astro.refsystem.SolarSystemObject;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.numeric.GMath;
import gaia.cu1.tools.numeric.algebra.GVector3d;
import gaia.cu1.tools.time.Duration;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.time.Secs;
import gaia.cu1.tools.time.TimeFactory;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: Gaia General Relativistic Model
 * </p>
 * <p>
 * Description: Full general relativistic model for Gaia.
 * </p>
 * 
 */

public class FullGaiaRelativityModel extends GremInterpolator implements BarycentricReferenceFrame {

    private static final Logger logger = LoggerFactory.getLogger(FullGaiaRelativityModel.class);

    private double gammaPlus1; // ppnGammaMinus1+2.0;
    private double gammaPlus1TimesCM2; // gammaPlus1*CM2;
    private double scalingForNorminalOrbit; // 1.0+gammaPlus1*potentialForNominalOrbit

    private double monopoleDeflection; // if bodies with monopole deflection are
                                       // present
    private double impactParameter; // if bodies with quadrupole deflection are
                                    // present
    private double ppnGammaMinus1;
    private double q1;

    /** store potentialForNominalOrbit for dgamma derivation of N...! */
    private double potentialForNominalOrbit;

    /**
     * In microarcseconds; a larger value is coarser, and it is compared with each body's maximal
     * deflection.
     */
    private double accuracy = GremParameters.MAX_ACCURACY;
    /**
     * Reset to accuracy at the start of every public direction call; n2sigma may raise it.
     */
    private double achievedAccuracy; // real accuracy actually reached if turned out to be
                                     // lower than requested

    // observer ephemeris
    private Observer observer = null;
    private GVector3d observerPosition = new GVector3d(); // barycentric position of Gaia
    private GVector3d observerVelocity = new GVector3d(); // barycentric velocity of Gaia
    private boolean observerEphemerisUpdated = false;

    private GaiaTime obsTime = null; // initial value
    private boolean withDerivatives; // if "true" include derivatives of the astrometric parameters

    // derivatives (each a 3-vector), indexed by the *_IDX constants of AstroParam;
    // computed only when derivatives are requested
    private static final int nDerivatives = 6;
    /**
     * Slots are indexed by AstroParam *_IDX and filled by stellarObject2k only when derivatives
     * are requested.
     */
    private GVector3d[] derivative = new GVector3d[nDerivatives];
    private double[] Pij = new double[9]; // in Lorentz aberration

    // some locals
    private double muR; // radial proper motion
    /**
     * One-shot value: stellarObject2k clears it after a single use.
     */
    private boolean murSet = false; // true if muR is set, to be reset every time muR has
                                    // been used once

    // ------------ Features added for global parameters model ------------
    // global parameter model needed
    private boolean globalEnabled = false;

    // derivatives are computed for those potentially needed
    private Map<GremBaseGlobalParameter, Boolean> globalPartialsFlags = null;

    // Object holding all the data needed in the GlobalParameterModel
    private GremStorageContainer storageContainer = null;

    private final GaiaRelativityModelConstants modelConstants;

    private GaiaTime timeOfEmission = null;

    @Override
    public double getRadialProperMotion() {
        // Returns 0 when no value is set or after stellarObject2k has consumed it.
        if (murSet) {
            return muR;
        } else {
            return 0.0;
        }
    }

    @Override
    public boolean isRadialProperMotionSet() {
        return murSet;
    }

    @Override
    public void setRadialProperMotion(double val) {
        muR = val;
        murSet = true;
    }

    public boolean isGlobalEnabled() {
        return globalEnabled;
    }

    public GremStorageContainer getGremStorageContainer() {
        return storageContainer;
    }

    /**
     * null switches the global-parameter bookkeeping off and drops the container. Any map switches
     * it on with a fresh container, and the map is kept by reference.
     */
    public void setRequestedGlobalParameters(Map<GremBaseGlobalParameter, Boolean> flags) {
        if (flags == null) {
            globalEnabled = false;
            globalPartialsFlags = null;
            storageContainer = null;
        } else {
            globalEnabled = true;
            globalPartialsFlags = flags;
            storageContainer = new GremStorageContainer();
        }
    }

    // only to be called by constructors
    private void createFields() {
        // Called from constructors only, after modelConstants has been assigned.
        observer = modelConstants.getDefaultObserver();
        computeLocalConstants();
    }

    private void computeLocalConstants() {
        ppnGammaMinus1 = modelConstants.getEvaluatorParameters()
                .getParameter(GremBaseGlobalParameter.PPN_Gamma1);
        q1 = modelConstants.getEvaluatorParameters().getParameter(GremBaseGlobalParameter.Q);

        // gammaPlus1 is γ+1 built from the stored γ-1; it equals 2 when γ-1 is zero.
        gammaPlus1 = 2.0 + ppnGammaMinus1;
        gammaPlus1TimesCM2 = gammaPlus1 * GremParameters.CM2;
        // Solar GM over a heliocentric distance of (1 + L2_RHO) astronomical units, scaled by CM2.
        potentialForNominalOrbit = GremParameters.CM2 * getSunGm() /
                BasicParam.Nature.ASTRONOMICALUNIT_METER /
                (1.0 + BasicParam.Nature.L2_RHO);
        // Must be recomputed whenever gamma changes; setEvaluatorGlobals does this.
        scalingForNorminalOrbit = 1.0 + gammaPlus1 * potentialForNominalOrbit;
    }

    /**
     * Constructor with accuracy set to the best possible (from GremParameters.MAX_ACCURACY)
     * 
     * @throws GaiaInvalidDataException
     */
    public FullGaiaRelativityModel() throws GaiaInvalidDataException {
        modelConstants = GaiaRelativityModelConstants.getGaiaRelativityModelConstants();
        createFields();
    }

    /**
     * Constructor with accuracy (in micro-arcsec)
     * 
     * @param accuracy
     * @throws GaiaInvalidDataException
     */
    public FullGaiaRelativityModel(double accuracy) throws GaiaInvalidDataException {
        modelConstants = GaiaRelativityModelConstants.getGaiaRelativityModelConstants(accuracy);
        createFields();
        this.accuracy = modelConstants.getMaxAccuracy(); // the accuracy these constants were built for
    }

    /**
     * Constructor with default accuracy, using deflectors built from two sets of rules, one for
     * monopole deflection, one for quadrupole deflection.
     * 
     * @param rulesMono
     * @param rulesQuad
     * @throws GaiaInvalidDataException
     */
    public FullGaiaRelativityModel(SetOfRules rulesMono, SetOfRules rulesQuad)
            throws GaiaInvalidDataException {
        modelConstants =
                GaiaRelativityModelConstants.getGaiaRelativityModelConstants(rulesMono, rulesQuad);
        createFields();
    }

    /**
     * Constructor with accuracy, using deflectors built from two sets of rules, one for monopole
     * deflection, one for quadrupole deflection.
     * 
     * @param accuracy
     * @param rulesMono
     * @param rulesQuad
     * @throws GaiaInvalidDataException
     */
    public FullGaiaRelativityModel(double accuracy, SetOfRules rulesMono, SetOfRules rulesQuad)
            throws GaiaInvalidDataException {
        modelConstants = GaiaRelativityModelConstants.getGaiaRelativityModelConstants(accuracy,
                rulesMono, rulesQuad);
        createFields();
        this.accuracy = modelConstants.getMaxAccuracy(); // the accuracy these constants were built for
    }

    /**
     * @return the modelConstants
     */
    public GaiaRelativityModelConstants getModelConstants() {
        return modelConstants;
    }

    /**
     * @return the computed time of emission
     */
    public GaiaTime getTimeOfEmission() {
        return timeOfEmission;
    }

    public void setEvaluatorGlobals(GlobalParamGroup paramGroup) {
        // Parameters first, then local constants, then each deflector, since all of them read the
        // evaluator parameters.
        modelConstants.setEvaluatorParameters(paramGroup);
        computeLocalConstants();
        for (DeflectingBody body : modelConstants.getDeflectors()) {
            body.computeConstants(modelConstants.getEvaluatorParameters());
        }
    }

    public static double getMaxAccuracyOfImplementation() {
        return GremParameters.MAX_ACCURACY;
    }

    @Override
    public double getMaxAccuracy() {
        return modelConstants.getMaxAccuracy();
    }

    @Override
    public double getAccuracy() {
        return accuracy;
    }

    /**
     * set the requested accuracy (in microarcsec)
     */
    @Override
    public void setAccuracy(double requestedAccuracy) throws GaiaInvalidDataException {
        // 0 selects the best accuracy of this instance. A smaller number means finer accuracy, so
        // values below getMaxAccuracy are rejected.
        if (requestedAccuracy == 0.0) {
            accuracy = modelConstants.getMaxAccuracy(); // set to the best accuracy of this
                                                        // instance of the model
        } else if (requestedAccuracy < modelConstants.getMaxAccuracy()) {
            throw new GaiaInvalidDataException("Maximal accuracy of this instance of the model is "
                    + modelConstants.getMaxAccuracy() + " muas");
        } else {// ok
            accuracy = requestedAccuracy;
        }
    }

    /**
     * @return observer ephemeris
     */
    @Override
    public Ephemeris getObserverEphemeris() {
        return observer.getEphemeris();
    }

    /**
     * set the ephemeris of the observer (Gaia)
     */
    @Override
    public void setObserverEphemeris(Ephemeris obsEphem) {
        observer.setEphemeris(obsEphem);
        // Marks the cached observer state stale; it is recomputed on the next direction call.
        observerEphemerisUpdated = false;
    }

    @Override
    public GaiaTime getTime() {
        return obsTime;
    }

    /**
     * set the time of observation
     */
    @Override
    public void setTime(GaiaTime time) {
        obsTime = time;
        // Marks the cached observer state stale; it is recomputed on the next direction call.
        observerEphemerisUpdated = false;
    }

    /**
     * From the ephemeris of the observer, calculates the position and velocity at the current
     * <b>obsTime</b> (see setTime()). This position and velocity are stored in
     * <b>observerPosition</b> and <b>observerVelocity</b>.
     */
    private void updateObserverEphemeris() {
        try {
            observerPosition = observer.getPosition(obsTime);
            observerVelocity = observer.getVelocity(obsTime);
        } catch (Exception e) { // catch every exception at once, to handle here
            logger.error("Could not calculate observer ephemeris for time {}", obsTime, e);
            throw new GaiaFailure("Could not calculate observer ephemeris for time " + obsTime, e);
        }
        // Reached only when the lookup succeeded; after a failure the flag stays clear, so the
        // next direction call tries again.
        observerEphemerisUpdated = true;
    }

    /**
     * Calculate and set the position of a solar system body at retarded time given the current
     * obsTime.
     * The position of the body relative to the observer is stored in <b>bodyPosition</b>.
     * 
     */
    private void updateRetardedBodyPosition(DeflectingBody body, GVector3d bodyPosition) {
        try {
            GVector3d pos = body.getPosition(obsTime); // position at time of observation (tg)
            GVector3d vel = body.getVelocity(obsTime); // velocity at time of observation (tg)

            if (!observerEphemerisUpdated) { // if ObserverEphemeris was not updated, update before
                                             // using
                                             // observerPosition
                updateObserverEphemeris();
            }
            // binomial approximation of the retarded time
            if (accuracy < GremParameters.retardationRequired) {
                // Reached only when accuracy is finer than retardationRequired; coarser requests
                // keep the body at obsTime.
                long obs = obsTime.toTcb().getElapsedNanoSecs();

                // From here pos is the vector from the body to the observer, modified in place.
                pos.sub(observerPosition).negate(); // position relative to the observer, negated
                double dis = pos.norm();
                // Retarded-time shift in ns: -dis²/(c*dis - pos·vel). This is minus the light time
                // dis/c, corrected to first order for the body velocity along pos. Example: dis =
                // 3.0e11 m with the body at rest gives -1000 s, so obs moves back by 1.0e12 ns.
                obs += Math.round(-1E9 * dis * dis /
                        (BasicParam.Nature.VELOCITYOFLIGHT_CONSTANT_VACUUM * dis - pos.dot(vel))); // time
                                                                                                   // of
                                                                                                   // retarded
                                                                                                   // position
                                                                                                   // (binomial
                                                                                                   // corrections)
                GaiaTime retardedTime = TimeFactory.newGaiaTimeFromNsTcb(obs);
                // interpolate at retarded time
                try {
                    // Only the position is re-evaluated at the retarded time; vel keeps its value
                    // at obsTime.
                    pos = body.getPosition(retardedTime); // position at retarded time
                 // velocity is attained at time of observation
                } catch (Exception e) { // catch every exception at once, to handle here
                    logger.error(
                            "Could not calculate the ephemeris for body {} for retarded time {}",
                            body.getSolarSystemBody(), Arrays.toString(obsTime.getJulianDayNumber()),
                            e);
                    throw e; // pos is observer-relative here, not a body position
                }
            }

            bodyPosition.set(pos);
            // bodyPosition ends as observerPosition minus the body position, i.e. the vector from
            // the body to the observer. dsigmaQuad, dkMono and dkQuad all rely on this sign.
            bodyPosition.sub(observerPosition).negate(); // change from given position to position
                                                         // relative to observer

            // global parameters part
            if (globalEnabled) {
                // position of the SSO at retarded time and its velocity are stored
                storageContainer.positions.put(body.getSolarSystemBody(), pos);
                // One entry per body; a later call for the same body replaces the stored position
                // and velocity.
                storageContainer.velocities.put(body.getSolarSystemBody(), vel);
            }

        } catch (Exception e) { // catch every exception at once, to handle here
            logger.error("Could not calculate the ephemeris for body {} for time {}",
                    body.getSolarSystemBody(), obsTime, e);
            throw new GaiaFailure("Could not calculate the ephemeris for body "
                    + body.getSolarSystemBody() + " for time " + obsTime, e);
        }
    }

    /**
     * According to the current observation time, the observer ephemeris and those of the solar
     * system, this method computes the retarded time of emission and the position of the source at
     * that time.
     * The source position is then stored in the input GVector3d; the time of emission is stored as
     * a member of this class. They can be obtained with respective getters.
     * 
     * @param ssObject the Solar System Object
     * @param xs this vector3 will receive the position of the Solar System Object at the time of
     *            emission, in barycentric coordinates
     * @return time of emission for further usage in global parameters model
     * 
     */
    private GaiaTime computePositionOfEmission(SolarSystemObject ssObject, GVector3d xs) {
        // Fixed-point iteration for the light time from a moving source. te starts at obsTime and
        // each pass re-evaluates the source at the current te. The loop ends when two successive
        // estimates differ by less than 1e-10 s, or when newte equals minus the light time ar to
        // that tolerance. Example: a source 1.5e11 m away gives ar of about 500 s, so te settles
        // near obsTime - 500 s.
        GaiaTime te = obsTime.clone(); // Initialization of the Solar System Object's time of
                                              // emission
        double oldte;
        double ar;
        double newte;

        // iteration for calculating the time of emission
        do {
            oldte = te.toTcb().getElapsedDurationSince(obsTime.toTcb()).asSecs(); // iteration
                                                                                // difference
            // k initialization
            GVector3d n = ssObject.getPosition(te); // position of the Solar System Object at time
                                                               // te
            n.sub(observerPosition).negate(); // calculate n=Robs-Rsso(te)
            ar = n.norm(); // distance between observer and sso at time te
            n.scale(1.0 / ar); // n normalized

            GVector3d ks = ssObject.getVelocity(te).scale(GremParameters.CM1); // Velocity of the
                                                                               // Solar System
                                                                               // Object at time te,
                                                                               // divided by c
            double ndotk = n.dot(ks); // multiple use calculation

            ar = ar * GremParameters.CM1; // light time in seconds
            // Linearised update of te - obsTime. With b = n·v/c it reads newte = (-oldte*b -
            // ar)/(1 - b); for a source at rest (b = 0) it reduces to -ar.
            newte =
                    (-oldte * ndotk - ar) / (1.0 - ndotk);

            // The offset is truncated to whole nanoseconds by the long cast.
            te.setElapsedNs(TimeScale.TCB,
                    obsTime.toTcb().getElapsedNanoSecs() + (long) (1.0E9 * newte)); // TCB
        } while (Math.abs(newte - oldte) > 1.0E-10 && Math.abs(-newte - ar) > 1.0E-10); // iteration
                                                                                        // accuracy:
                                                                                        // 0.1 ns

        xs.set(ssObject.getPosition(te)); // position of the source at time te (relative to barycenter)
        // Holds the last computed emission time; it stays null until a direction to a solar system
        // object has been computed.
        timeOfEmission = te;
        return te;
    }

    /**
     * Convert an observed direction to a barycentric direction, corrected for the given parallax
     * (in mas).
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling here
     */
    @Override
    public ExtendedVector toBarycentricDirection(GVector3d observedDirection, double parallax)
            throws GaiaInvalidDataException {
        achievedAccuracy = accuracy;
        withDerivatives = false;
        // Returns null when no time was set; callers must check for this.
        if (obsTime == null) {
            logger.error("Observation time was not set before calling the model. Use setTime.");
            return null;
        }

        if (!observerEphemerisUpdated) { // if Ephemeris was not updated, then update position and
                                         // velocity before using
            updateObserverEphemeris();
        }

        // The inner call returns null only when obsTime is unset, which was already checked above.
        ExtendedVector k = toBarycentricDirection(observedDirection);
        k.negate();

        k = new ExtendedVector(k2l(k, GMath.masToRad(parallax)));
        k.setAchievedAccuracy(achievedAccuracy);
        return k;
    }

    /**
     * 
     * @param observedDirection the unit vector pointing "back" to source (e.g. gs)
     * @return unit vector pointing again to source, but backwarded by monopoles, quadrupoles...
     */
    @Override
    public ExtendedVector toBarycentricDirection(GVector3d observedDirection) {
        return toBarycentricDirection(observedDirection, true);
    }

    public ExtendedVector toBarycentricDirection(GVector3d observedDirection,
            boolean deflectionInCorrector) {
        achievedAccuracy = accuracy;

        withDerivatives = false;
        if (obsTime == null) {
            logger.error("Observation time was not set before calling the model. Use setTime.");
            return null;
        }

        if (!observerEphemerisUpdated) { // if Ephemeris was not updated, then update position and
                                         // velocity before using
            updateObserverEphemeris();
        }

        // Observed direction through inverse aberration; deflection is removed only when
        // deflectionInCorrector is true.
        GVector3d n = new GVector3d(s2n(observedDirection));
        if (deflectionInCorrector) {
            n = n2sigma(n);
        }

        ExtendedVector ne = new ExtendedVector(n.negate());
        ne.setAchievedAccuracy(achievedAccuracy);
        return ne;
    }

    /**
     * Convert apparent stellar direction into proper direction
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling there
     */
    @Override
    public ExtendedVector toProperSourceDirection(AstrometricSource stellarObject,
            boolean withDerivatives) throws GaiaException {
        achievedAccuracy = accuracy;

        this.withDerivatives = withDerivatives;
        if (obsTime == null) {
            logger.error("Observation time was not set before calling the model. Use setTime.");
            return null;
        }

        // Beginning of the observed direction calculation "s"
        if (!observerEphemerisUpdated) { // if Ephemeris was not updated, then update position and
                                         // velocity used
            updateObserverEphemeris();
        }

        if (globalEnabled) {
            // Copies are stored, so later updates of the observer vectors do not change the
            // container.
            storageContainer.gaiaVelocity = observerVelocity.clone(); // save Gaia velocity in the container
            storageContainer.gaiaPosition = observerPosition.clone(); // save Gaia position
        }

        // Order matters. stellarObject2k fills the derivatives and k, sigma2n adds the deflection,
        // and n2s applies aberration and maps the derivatives through Pij.
        ExtendedVector res = new ExtendedVector(n2s(sigma2n(stellarObject2k(stellarObject))));
        if (withDerivatives) {
            // Every slot must have been filled in this call path; an empty slot raises
            // GaiaException.
            for (int i = 0; i < nDerivatives; i++) {
                if (derivative[i] == null) {
                    logger.error("internal error: derivative No. {} requested but not computed",
                            i);
                    throw new GaiaException("internal error with derivative No" + i);
                }
            }
            // no need for Lorentz aberration derivatives: already included
            res.setDerivatives(derivative.clone());
        }

        res.setAchievedAccuracy(achievedAccuracy);
        return res;
    }

    /**
     * Convert a barycentric -k-vector into a proper direction
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling there
     */
    @Override
    public ExtendedVector toProperSourceDirection(GVector3d minusk) throws GaiaException {

        achievedAccuracy = accuracy;
        withDerivatives = false;

        if (obsTime == null) {
            logger.error("Observation time was not set before calling the model. Use setTime.");
            return null;
        }

        // Beginning of the observed direction calculation "s"
        if (!observerEphemerisUpdated) { // if Ephemeris was not updated, update position and
                                         // velocity before using it!
            updateObserverEphemeris();
        }

        // Negated on a clone, so the caller's vector is untouched; the normalisation means the
        // input need not be of unit length.
        ExtendedVector res = new ExtendedVector(n2s(sigma2n(minusk.clone().negate().normalize())));
        res.setAchievedAccuracy(achievedAccuracy);
        return res;
    }

    @Override
    public ExtendedVector toProperSourceDirection(SolarSystemObject ssObject) throws GaiaException {

        achievedAccuracy = accuracy;
        withDerivatives = false;

        if (obsTime == null) {
            logger.error("Observation time was not set before calling the model. Use setTime.");
            return null;
        }

        // Beginning of the observed direction calculation "s"
        if (!observerEphemerisUpdated) { // if Ephemeris was not updated, then update position and
                                         // velocity before using observerPosition and
                                         // observerVelocity
            updateObserverEphemeris();
        }

        GVector3d xs = new GVector3d(); // will receive position of the source at the time of
                                               // emission, in barycentric coordinates
        computePositionOfEmission(ssObject, xs);
        ExtendedVector res = new ExtendedVector(n2s(k2n(xs)));
        res.setAchievedAccuracy(achievedAccuracy);
        return res;

    }

    /**
     * Calculate the barycentric TCB time correction for a given source and the current obsTime.
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling there
     */
    public Duration getBarycentricCorrection(AstrometricSource stellarObject)
            throws GaiaException {
        withDerivatives = false;
        if (obsTime == null) {
            logger.error("Observation time was not set before calling the model. Use setTime.");
            return null;
        }

        // updates position of the observer if needed
        if (!observerEphemerisUpdated) {
            observerPosition =
                    observer.getPosition(obsTime); // calculate observer position with respect to
                                                   // obsTime
        }

        GVector3d k = stellarObject2k(stellarObject); // calculate direction
        // Time correction -k·x_obs·CM1, tagged as a TCB duration.
        Duration dt = new Secs(-k.dot(observerPosition) * GremParameters.CM1); // calculate the time
                                                                               // correction
        dt.setScale(TimeScale.TCB);
        return dt;
    }

    public double getBarycentricVelocityCorrection(AstrometricSource stellarObject)
            throws GaiaException {
        withDerivatives = false;
        if (obsTime == null) {
            logger.error("Observation time was not set before calling the model. Use setTime.");
            return 0.0;
        }

        // updates position of the observer if needed
        if (!observerEphemerisUpdated) {
            observerPosition =
                    observer.getPosition(obsTime); // calculate observer position with respect to
                                                   // obsTime
        }

        GVector3d k = stellarObject2k(stellarObject); // calculate direction
        // Observer velocity projected on k, sign reversed and divided by 1000. Example: k·v =
        // -3.0e4 gives 30.0.
        return -k.dot(observer.getVelocity(obsTime)) / 1000.0;
    }

    /**
     * private method to calculate s from n (Lorentz aberration)
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling there
     * 
     * @param n input unitary vector
     * @return s output vector
     */
    private GVector3d n2s(GVector3d n) {
        // Lorentz aberration assumed instantaneous
        GVector3d sprime = n.clone().negate();
        GVector3d s;
        // When accuracy is at most scaledVelocityAccuracy, the observer velocity is multiplied by
        // scalingForNorminalOrbit = 1 + (γ+1)·potentialForNominalOrbit, which is 1 + 2U for γ = 1.
        if (accuracy <= GremParameters.scaledVelocityAccuracy) {
            // use velocity that analytically approximates for NOMINAL orbit
            GVector3d v = new GVector3d(observerVelocity);
            v.scale(scalingForNorminalOrbit);
            s = lorentzAberration(sprime, v);

        } else {
            s = lorentzAberration(sprime, observerVelocity);
        }

        // Relies on lorentzAberration having refilled Pij for this call. Derivatives of n become
        // derivatives of s through Pij, with their sign flipped because sprime = -n.
        if (withDerivatives) {
            for (int i = 0; i < nDerivatives; i++) {
                if (derivative[i] != null) { // derivatives of s relative to parameters attached to
                                             // n=-sprime (original vector)
                    derivative[i] = Util.matprod(Pij, derivative[i].negate());
                }
            }
        }

        // global parameters part 
        if (globalEnabled) {
            for (GremBaseGlobalParameter par : storageContainer.derivatives.keySet()) {
                if (par.isDeflection()) { // make sure we are treating deflection parameters
                    GVector3d der = storageContainer.derivatives.get(par);
                    // this is to set the correct sign
                    der = Util.matprod(Pij, der.negate());
                    storageContainer.derivatives.put(par, der);
                }
            }
            // add derivative relative to parameter Gamma- (dgamma)
            Boolean fl = globalPartialsFlags.get(GremBaseGlobalParameter.PPN_Gamma1);
            if (fl != null && fl) {
                GVector3d der = storageContainer.derivatives.get(GremBaseGlobalParameter.PPN_Gamma1);
                // The velocity scaling depends on gamma through potentialForNominalOrbit, so (s +
                // n)·U is added to the stored gamma derivative.
                GVector3d dsdgammaV = s.clone().add(n);
                dsdgammaV.scale(potentialForNominalOrbit);
                storageContainer.derivatives.put(GremBaseGlobalParameter.PPN_Gamma1, der.add(dsdgammaV));
            }
        }

        return s;
    }

    /**
     * private method to calculate n from the observed direction s (inverse Lorentz aberration)
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling here
     */
    private GVector3d s2n(GVector3d s) {
        // Lorentz aberration assumed instantaneous
        GVector3d v = new GVector3d(observerVelocity).scale(-1.0);
        // The inverse aberration applies the same formula with the velocity reversed. The result
        // is negated so n keeps the sign expected by n2sigma.
        if (accuracy <= GremParameters.scaledVelocityAccuracy) {
            // use velocity that analytically approximates for NOMINAL orbit
            v.scale(scalingForNorminalOrbit);
        }
        return lorentzAberration(s, v).negate();
    }

    /**
     * 3D vector version of the Lorentz aberration; fills Pij when derivatives are needed
     */
    private GVector3d lorentzAberration(GVector3d sprime, GVector3d v) {
        // k2 is β² = v²·CM2 and bG the Lorentz factor. Example: v = 3.0e4 m/s gives β = 1e-4, k2 =
        // 1e-8 and bG ≈ 1 + 5e-9.
        double k2 = GremParameters.CM2 * v.normSquared();
        double kdotsprime = GremParameters.CM1 * v.dot(sprime);
        double bG = 1.0 / Math.sqrt(1.0 - k2);
        double fac = GremParameters.CM1 * bG * (1.0 + kdotsprime / (1.0 + 1.0 / bG));
        GVector3d s = new GVector3d(sprime);
        s.scaleAdd(fac, v); // s'+bG*cm1*(1+kdotsprime/(1+1/bG))*k
        // The result is renormalised to unit length; factor4gamma is reused in the Jacobian below.
        double factor4gamma = 1.0 / s.norm();
        s.scale(factor4gamma);

        // Pij is a shared field overwritten on each call, holding the 3×3 Jacobian row by row. n2s
        // reads it, and a copy goes into the storage container.
        if (withDerivatives || globalEnabled) {
            GVector3d vv = v.clone().scale(GremParameters.CM1 / (1.0 + 1.0 / bG));
            GVector3d temp = s.clone().sub(vv).scale(-bG * GremParameters.CM1);
            // Jacobian of the aberrated direction with respect to sprime
            Pij[0] = factor4gamma * (1.0 + temp.getX() * v.getX());
            Pij[1] = factor4gamma * temp.getX() * v.getY();
            Pij[2] = factor4gamma * temp.getX() * v.getZ();
            Pij[3] = factor4gamma * temp.getY() * v.getX();
            Pij[4] = factor4gamma * (1.0 + temp.getY() * v.getY());
            Pij[5] = factor4gamma * temp.getY() * v.getZ();
            Pij[6] = factor4gamma * temp.getZ() * v.getX();
            Pij[7] = factor4gamma * temp.getZ() * v.getY();
            Pij[8] = factor4gamma * (1.0 + temp.getZ() * v.getZ());
            if (globalEnabled) {
                storageContainer.Pij = Pij.clone(); // save Pij into storage container
            }
        }
        return s;
    }

    /**
     * Compute the Newtonian potential of the Sun at the observer
     * 
     * @return w0: double
     */

    private double w0() {
        GVector3d xsun = new GVector3d(0.0); // position of the Sun, barycentric
        try {
            xsun = modelConstants.getSun().getPosition(obsTime);
        } catch (Exception e) {
            logger.error("Could not calculate the position of the Sun for time {}", obsTime, e);
            throw new GaiaFailure("Could not calculate the position of the Sun for time " + obsTime, e);
        }
        return modelConstants.getSun().getGM() / xsun.sub(observerPosition).norm(); // GM over distance
                                                                        // to the Sun
    }

    /**
     * private method to calculate n from stellar direction
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling there
     * 
     * @param sigma input direction
     * @return n output direction
     */
    private GVector3d sigma2n(GVector3d sigma) {
        GVector3d dsigmaMono = new GVector3d(0.0); // aggregated monopole deflection
        GVector3d dsigmaQuad = new GVector3d(0.0); // aggregated quadrupole deflection
        GVector3d dsM = null; // = dsigmaMono for a particular SSO involved
        GVector3d dsQ = null; // = dsigmaQuad for a particular SSO involved

        if (!observerEphemerisUpdated) {
            updateObserverEphemeris();
        }

        // go through the list of deflectors
        for (DeflectingBody body : modelConstants.getDeflectors()) {
            // monopole deflection
            if (body.isMonoNeeded()) {
                // All deflectors are evaluated at the same input sigma in a single pass, without
                // the iteration used by n2sigma.
                dsM = dsigmaMono(body, sigma);
                dsigmaMono.add(dsM);
            }
            if (body.isQuadNeeded()) {
                dsQ = dsigmaQuad(body, sigma);
                if (globalEnabled) { // global parameters part
                    Boolean fl = globalPartialsFlags.get(body.getQuadrupoleGlobalParameter());
                    if (fl != null && fl) { // store dsQ (derivative)
                        storageContainer.derivatives.put(body.getQuadrupoleGlobalParameter(), dsQ);
                    }
                }
                // scale by (1+q1)
                dsQ.scale(1.0 + q1);
                dsigmaQuad.add(dsQ);
            }
            if (globalEnabled) { // global parameters part
                Boolean fl = globalPartialsFlags.get(body.getMonopoleGlobalParameter());
                if (fl != null && fl) { // store M_body (derivative)
                    // dsM and dsQ live across loop passes. They are reset here so a value left
                    // from an earlier body is never summed into this body's derivative.
                    if (!body.isMonoNeeded()) {
                        dsM = new GVector3d(0.0);
                    }
                    if (!body.isQuadNeeded()) {
                        dsQ = new GVector3d(0.0);
                    }
                    dsM.add(dsQ);
                    storageContainer.derivatives.put(body.getMonopoleGlobalParameter(),
                            Util.makeDerivative(dsM, gammaPlus1));
                }
            }
        }
        if (globalEnabled) { // global parameters part
            Boolean fl = globalPartialsFlags.get(GremBaseGlobalParameter.Q);
            if (fl != null && fl) { // store dQ (derivative)
                storageContainer.derivatives.put(GremBaseGlobalParameter.Q, dsigmaQuad);
            }
        }

        // each dsQ was already scaled by (1+q1) above
        GVector3d dsigma = dsigmaMono.add(dsigmaQuad); // total deflection
        if (globalEnabled) { // global parameters part
            Boolean fl = globalPartialsFlags.get(GremBaseGlobalParameter.PPN_Gamma1);
            if (fl != null && fl) { // store dgammaMinus1 (derivative)
                storageContainer.derivatives.put(GremBaseGlobalParameter.PPN_Gamma1,
                        Util.makeDerivative(dsigma, gammaPlus1));
            }
        }

        GVector3d n = sigma.clone().add(dsigma).normalize();
        if (globalEnabled) { // global parameters part
            // store n for the global parameters model
            storageContainer.n = n.clone();
        }
        return n;
    }

    /**
     * monopole deflection: it gives dsigma; the new sigma (at the next iteration) is
     * sigma+dsigma
     */
    private GVector3d dsigmaMono(DeflectingBody body, GVector3d sigma) {
        // A body whose maximal deflection is below the requested accuracy contributes a zero
        // vector, so coarser accuracy skips more bodies.
        if (body.getMaxDeflection() >= accuracy) {
            try {
                GVector3d rA = body.getPosition(obsTime); // barycentric position of a body A
                GVector3d k = body.getVelocity(obsTime); // barycentric velocity of a body A

                if (globalEnabled) {
                    // positions and velocities of SSO need to be stored for global parameters model
                    storageContainer.positions.put(body.getSolarSystemBody(), rA.clone());
                    storageContainer.velocities.put(body.getSolarSystemBody(), k.clone());
                }

                rA.sub(observerPosition).negate(); // vector from the body to the observer
                k.scale(GremParameters.CM1);
                GVector3d g = sigma.clone().sub(k);
                GVector3d ghat = g.clone().normalize();
                double pp = ghat.dot(rA);
                double arA = rA.norm();
                // ad2 is the squared impact distance of the ray g past the body: |rA|² minus the
                // squared projection of rA on ghat.
                double ad2 = arA * arA - pp * pp;

                // Warn if the star is behind the body
                if (ad2 <= body.getRadius()
                        * body.getRadius() && pp > 0.0) {
                    // Only a warning; the deflection is still computed and returned.
                    logger.warn(
                            "a star is observed behind {} (monopole; impact distance {} radii)",
                            body.getSolarSystemBody(), (Math.sqrt(ad2) / body.getRadius()));
                }
                // we apply relativistic deflection for the body
                GVector3d dsigma = GVector3d.cross(g, rA);
                dsigma.cross(sigma); // positive-transverse
                // component; thus later, dsigma must be added...
                dsigma.scale((1.0 + pp / arA) / ad2);
                dsigma.scale(-gammaPlus1TimesCM2 * body.getGM());
                if (body.isQuadNeeded()) {
                    // monopoleDeflection and impactParameter are left for dsigmaQuad of the same
                    // body, which reads them in its early-exit test. Every loop here therefore
                    // runs dsigmaMono before dsigmaQuad for a body.
                    monopoleDeflection = dsigma.norm();
                    // saved for dsigmaQuad
                    impactParameter = Math.sqrt(ad2);
                    // saved for dsigmaQuad
                }
                return dsigma;
            } catch (Exception e) { // catch every exception at once, to handle here
                logger.error("Could not calculate the ephemeris for body {} for time {}",
                        body.getSolarSystemBody(), obsTime, e);
                throw new GaiaFailure("Could not calculate the ephemeris for body "
                        + body.getSolarSystemBody() + " for time " + obsTime, e);
            }
        }
        return new GVector3d(0.0);
    }

    /**
     * quadrupole deflection:
     * it gives dsigma (to be added to previous dsigma, to which "monopole" is imposed)
     * TODO If criterion on already computed monopole deflection gives false, quadrupole could have
     * effect above accuracy??
     */
    private GVector3d dsigmaQuad(DeflectingBody body, GVector3d sigma) {
        if (body.getMaxQuadrupoleDeflection() >= accuracy) {
            // Skips the quadrupole when criterion × monopole deflection / impact parameter² is
            // below accuracy, using the values dsigmaMono left behind.
            if (body.isMonoNeeded() && (body.getCriterionQuadrupoleDeflectionStars()
                    * monopoleDeflection) /
                    (impactParameter * impactParameter) < accuracy) {
                return new GVector3d(0.0);
            }
            GVector3d bodyPosition = new GVector3d(0.0); // position of a body A relative to the observer

            updateRetardedBodyPosition(body, bodyPosition);

            double p = sigma.dot(bodyPosition); // coordinate along the light ray of the projection
                                                // of the body position vector
            GVector3d d = bodyPosition.clone();
            d.scaleAdd(-p, sigma); // d: shortest distance from body to the lightpath
            double ad = d.norm();

            // Warn if the star is behind the body
            if (ad < body.getRadius() && p > 0.0) {
                logger.warn(
                        "a star is observed behind {} (quadrupole; impact distance {} radii)",
                        body.getSolarSystemBody(), (ad / body.getRadius()));
            }

            // Second cut-off, on criterion / d³, with d the impact distance from the retarded body
            // position.
            if (body.getCriterionQuadrupoleDeflectionStarsNoMono() / (ad * ad * ad) < accuracy) {
                return new GVector3d(0.0);
            }

            p = p / bodyPosition.norm();
            d.scale(1.0 / ad); // d normalized
            // Radial factor (γ+1)·CM2·(2-p)(1+p)²/d³, where p is now the cosine between sigma and
            // the body direction; it vanishes at p = -1.
            double scale = gammaPlus1TimesCM2 * (2.0 - p) * (1.0 + p) * (1.0 + p) / (ad * ad * ad);
            double[] mij = body.getQuadrupoleDeflectionMatrix();
            GVector3d f = Util.matprod(mij, d); // matrix-on-vector product
            GVector3d g = Util.matprod(mij, sigma);
            double scale1 = g.dot(sigma) + 4.0 * f.dot(d);
            f.scaleAdd(-sigma.dot(f), sigma).scale(2.0);
            f.scaleAdd(-scale1, d);
            f.scale(scale);
            return f;
        }
        return new GVector3d(0.0);
    }

    /**
     * private method to calculate sigma from monopole and quadrupole deflection due to major
     * Solar-System bodies
     * monopole and quadrupole deflection applied "subsequently" in one loop
     * loop repeated until accuracy is reached
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling there
     * 
     * @param n input direction
     * @return sigma output direction
     */
    private GVector3d n2sigma(GVector3d n) {
        GVector3d sigma = new GVector3d(n);
        GVector3d sigma1 = new GVector3d(0.0);
        // olddiff starts at 1.0, so the first pass is kept only if its change is below 1. Any pass
        // whose change does not shrink ends the loop and keeps the previous sigma.
        double olddiff = 1.0;
        double diff; // differential quantities (distance between iterations)
        // diff is the squared cross product of successive estimates, roughly the squared angle
        // between them in radians, and is compared with squares of accuracy taken to radians.
        // Iteration goes on until the step is below accuracy/2 (eps1 = eps/4). A warning is raised
        // only when the step stays above accuracy. Example: accuracy 2 muas (9.7e-12 rad) gives
        // eps 9.4e-23 and eps1 2.4e-23.
        double accuracyRad = accuracy / (1000.0 * GremParameters.RADTOMAS); // muas to radians
        double eps = accuracyRad * accuracyRad;
        double eps1 = eps / 4.0;

        if (!observerEphemerisUpdated) {
            updateObserverEphemeris();
        }

        // Fixed-point inversion of the deflection. Each pass subtracts from n the deflections
        // evaluated at the current sigma estimate, so sigma moves toward the direction whose
        // deflected image is n.
        do {
            sigma1.set(n);
            for (DeflectingBody body : modelConstants.getDeflectors()) {
                if (body.isMonoNeeded()) {
                    sigma1.sub(dsigmaMono(body, sigma));
                }
                if (body.isQuadNeeded()) {
                    sigma1.sub(dsigmaQuad(body, sigma));
                }
            }


            diff = GVector3d.cross(sigma, sigma1).normSquared();

            if (diff >= olddiff) {
                break; // iteration no longer converging
            }
            olddiff = diff;
            sigma.set(sigma1);
        } while (diff >= eps1);

        if (diff > eps) {
            // The reported accuracy is the size of the last step, sqrt(diff), in muas; public
            // callers attach it to the returned ExtendedVector.
            achievedAccuracy = Math.sqrt(diff) * 1000.0 * GremParameters.RADTOMAS;
            logger.warn("lower accuracy achieved: {} while {} was requested...", achievedAccuracy,
                    accuracy);
        }
        return sigma;
    }

    /**
     * monopole & quadrupole deflection of the light of a solar system object
     * 
     * @param xs position vector of emitting source
     * @return deflected unit vector k
     */
    private GVector3d k2n(GVector3d xs) {
        // k runs from the source to the observer and R is their distance; both are passed
        // unchanged to every body's term.
        GVector3d k = observerPosition.clone().sub(xs); // undeflected direction
        double R = k.norm();
        k.scale(1.0 / R);
        // dk=0 first, is added monopole and quadrupole deflection...
        GVector3d dk = new GVector3d(0.0);
        if (!observerEphemerisUpdated) {
            updateObserverEphemeris();
        }

        for (DeflectingBody body : modelConstants.getDeflectors()) {
            if (body.isMonoNeeded()) {
                dk.add(dkMono(body, k, R, xs));
            }
            if (body.isQuadNeeded()) {
                dk.add(dkQuad(body, k, R, xs));
            }
        }

        if (globalEnabled) { // global parameters part
            Boolean fl = globalPartialsFlags.get(GremBaseGlobalParameter.PPN_Gamma1);
            if (fl != null && fl) { // store dgammaMinus1 (derivative), read by n2s
                storageContainer.derivatives.put(GremBaseGlobalParameter.PPN_Gamma1,
                        Util.makeDerivative(dk, gammaPlus1));
            }
        }

        // Terms from all bodies are summed once and added to the undeflected direction, with no
        // iteration.
        k.add(dk).normalize(); // add deflection and normalize
        return k;
    }

    /**
     * monopole deflection due to SSO (spherically symmetric)
     * 
     * @param k direction vector pointing towards the source
     * @param R distance from the observer to the SSO
     * @param xs position vector of the emitting source
     * @return correction to apply to the direction vector for SSO monopole deflection
     */
    private GVector3d dkMono(DeflectingBody body, GVector3d k, double R,
            GVector3d xs) {
        if (body.getMaxDeflection() >= accuracy) {
            GVector3d bodyPosition = new GVector3d(0.0); // position of a body A relative to the
                                                         // observer
            updateRetardedBodyPosition(body, bodyPosition);

            GVector3d hatroA = bodyPosition.clone();
            GVector3d d = hatroA.clone(); // shortest distance from body to lightpath in the sky,
                                                  // before normalization
            double p = k.dot(hatroA); // coordinate along light ray
            d.scaleAdd(-p, k);
            double dA = d.norm();
            d.scale(1.0 / dA); // d:  shortest distance from body to lightpath in the sky

            // Saved for dkQuad of the same body, which uses it in its early-exit test; dkMono must
            // run first for that body.
            if (body.isQuadNeeded()) { // where quadrupole is present, save it for
                                       // dkQuad
                impactParameter = dA;
            }

            // warning if some SSO is behind the body
            if (dA < body.getRadius() && p > 0.0) {
                logger.warn("a SSO is observed behind {} (monopole; impact distance {} radii)",
                        body.getSolarSystemBody(), (dA / body.getRadius()));
            }

            double roA = hatroA.norm(); // distance between observer (Gaia) and body position
            hatroA.scale(1.0 / roA);

            GVector3d hatreA = xs.clone().add(bodyPosition)
                    .sub(observerPosition); // vector from the body to the source
            double reA = hatreA.norm();
            hatreA.scale(1.0 / reA);

            // Cosine at the body between the directions to the source and to the observer. 1 - A
            // is near 2 when the body lies between them and near 0 when both are on the same side.
            double A = hatreA.dot(hatroA);

            // Monopole size (γ+1)·CM2·GM/dA × reA/R × (1 - A), which accounts for the finite
            // distance of the source.
            double B = gammaPlus1TimesCM2 * body.getGM() / dA * reA /
                    R * (1.0 - A);

            // where quadrupole deflection is present save B for
            // dkQuad, regardless of its accuracy
            if (body.isQuadNeeded()) {
                // Here monopoleDeflection already includes the reA/R(1 - A) factor, unlike the
                // value stored by dsigmaMono.
                monopoleDeflection = B;
            }

            d.scale(-B);
            // The second-order term is applied only when accuracy is finer than
            // secondOrderMonoDeflSSORequired.
            if (accuracy < GremParameters.secondOrderMonoDeflSSORequired) {
                d.scale(1.0 - gammaPlus1TimesCM2 * body.getGM() * ((1.0 / roA) + (1.0 / reA)) /
                        (1.0 + A));
            }

            return d;
        }
        return new GVector3d(0.0);
    }

    /**
     * quadrupole deflection due to SSO
     * 
     * @param k direction vector pointing towards the source
     * @param R distance from the observer to the SSO
     * @param xs position vector of the emitting source
     * @return correction to apply to the direction vector for SSO quadrupole deflection
     */
    private GVector3d dkQuad(DeflectingBody body, GVector3d k, double R,
            GVector3d xs) {
        if (body.getMaxQuadrupoleDeflection() >= accuracy) {
            GVector3d bodyPosition = new GVector3d(0.0); // position of a body A relative to the
                                                         // observer
            if (body.isMonoNeeded() && (body.getCriterionQuadrupoleDeflectionSSO() *
                    monopoleDeflection) / (impactParameter * impactParameter) < accuracy) {
                return new GVector3d(0.0);
            }

            updateRetardedBodyPosition(body, bodyPosition);

            GVector3d hatroA = bodyPosition.clone(); // vector from the body position at retarded
                                                   // time to the observer
            GVector3d hatd = hatroA.clone(); // shortest distance from body to light path in the sky,
                                           // before normalization
            double p = k.dot(hatroA); // coordinate along light ray
            hatd.scaleAdd(-p, k);
            double dA = hatd.norm(); // impact distance

            if (body.getCriterionQuadrupoleDeflectionStarsNoMono() / (dA * dA * dA) < accuracy) {
                return new GVector3d(0.0);
            }

            // warning if some SSO is behind the body
            if (dA < body.getRadius() && p > 0.0) {
                logger.warn(
                        "a SSO is observed behind {} (quadrupole; impact distance {} for retarded time",
                        body.getSolarSystemBody(),
                        (dA / body.getRadius()));
            }

            hatd.scale(1.0 / dA); // now d is normalized
            double roA = hatroA.norm(); // distance between observer (Gaia) and body position
            hatroA.scale(1.0 / roA);

            double[] mij = body.getQuadrupoleDeflectionMatrix(); // elements of the symmetric (Mij) matrix
            GVector3d f = Util.matprod(mij, hatd);
            GVector3d g = Util.matprod(mij, k); // matrix Mij multiplied by vector k
            hatd.scale(-g.dot(k) - 4.0 * f.dot(hatd));
            hatd.scaleAdd(2.0, f).scaleAdd(-2.0 * f.dot(k), k); // direction of the deflection

            GVector3d hatreA = xs.clone().add(bodyPosition)
                    .sub(observerPosition); // vector from the body to the source
            double reA = hatreA.norm();
            hatreA.scale(1.0 / reA);

            double a = 1.0 / (1.0 - k.dot(hatreA));
            double b = 1.0 / (1.0 - k.dot(hatroA));
            // Radial part of the quadrupole term. a and b grow as k approaches the directions
            // body→source and body→observer.
            double A = ((2.0 * a - 1.0) / reA - (2.0 * b - 1.0) / roA) /
                    (dA * R) + dA / (roA * roA * roA * roA) * b * (b + 1.0);

            hatd.scale(A * gammaPlus1TimesCM2);
            return hatd;
        }
        return new GVector3d(0.0);
    }

    /**
     * apply the parallax correction to a direction
     * 
     * @param k direction vector pointing towards the source
     * @param parallax parallax angle (in radian)
     * @return direction vector corrected for parallax
     */

    private GVector3d k2l(GVector3d k, double parallax) {
        GVector3d piprime = observerPosition.clone();
        // Parallax must already be in radians; toBarycentricDirection converts it from mas.
        piprime.scale(parallax / BasicParam.Nature.ASTRONOMICALUNIT_METER);
        // piprime is parallax·x_obs/AU with its component along k removed.
        piprime.scaleAdd(-k.dot(piprime), k);
        // Above parallax2OrderAccuracy only k is subtracted. Finer requests add the |piprime|²/2
        // second-order term along k.
        if (accuracy <= GremParameters.parallax2OrderAccuracy) { // include the piprime^2-dependent
                                                                 // second order term of the
                                                                 // parallax
            double fac = piprime.normSquared() / 2.0 - 1.0; // piprime's modulus squared divided by
                                                            // 2 minus 1
            piprime.scaleAdd(fac, k);
        } else {
            piprime.sub(k);
        }
        return piprime;
    }

    /**
     * Convert a stellar object into the unit vector GVector3d "k"
     * the observation time and Gaia ephemeris valid for this time have to have been set before
     * calling there
     * 
     * @param stellarObject
     * @return k unit vector
     */
    private GVector3d stellarObject2k(AstrometricSource stellarObject) {
        GVector3d[] ls = GVector3d.localTriad(stellarObject.getAlpha(),
                stellarObject.getDelta()); // unit vectors as usual: l, m, n
        double muAlphaStar = GMath.masToRad(stellarObject.getMuAlphaStar());
        double muDelta = GMath.masToRad(stellarObject.getMuDelta());
        GVector3d mu = ls[0].clone().scale(muAlphaStar).scaleAdd(muDelta, ls[1]); // sky projection
                                                                                         // of proper
                                                                                         // motion

        double varPi = GMath.masToRad(stellarObject.getVarpi());
        double mur;
        if (murSet) {
            mur = GMath.masToRad(muR); // radial proper motion (we work in mas/year)
            // A radial proper motion set through setRadialProperMotion is used once and then
            // cleared, so the next source falls back to its radial velocity.
            murSet = false;
        } else {
            // Without an explicit value, mur is radial velocity × 1000 / ASTRONOMICALUNIT_METER ×
            // YEARINSEC × parallax in radians.
            mur = stellarObject.getRadialVelocity() * 1000.0 /
                    BasicParam.Nature.ASTRONOMICALUNIT_METER *
                    GremParameters.YEARINSEC *
                    varPi; // mur is muR
        }

        // add mur to proper motion mu: mur includes radial proper motion
        mu.scaleAdd(mur, ls[2]);

        Duration deltaT;
        deltaT = obsTime.toTcb().getElapsedDurationSince(stellarObject.getRefEpoch().toTcb());
        // tau is the propagation interval in Julian years, from the source reference epoch to
        // obsTime, both in TCB.
        double tau = deltaT.asJulianYears();

        // Roemer delay (correction to light-travel time because of position of observer)
        if (accuracy <= GremParameters.roemerRequired) {
            // Roemer term: observer position projected on the reference direction, divided by
            // LIGHT_YEAR, added to tau.
            tau += ls[2].dot(observerPosition) / GremParameters.LIGHT_YEAR; // Roemer delay is
                                                                            // added to tau
        }

        // Linear propagation: reference direction plus tau times the space motion, which includes
        // the radial term added above.
        GVector3d l = ls[2].clone().scaleAdd(tau, mu);
        GVector3d m = observerPosition.clone();
        m.scale(varPi / BasicParam.Nature.ASTRONOMICALUNIT_METER);
        // m = varpi·x_obs/AU - l, the unnormalised vector from the source toward the observer.
        // absk keeps its length for the derivative scaling.
        m.sub(l);
        double absk = m.norm();
        m.scale(1.0 / absk);

        if (withDerivatives) {
            double alpha = stellarObject.getAlpha();
            double delta = stellarObject.getDelta();
            GVector3d dp = new GVector3d(Math
                    .cos(alpha), Math.sin(alpha), 0.0);
            derivative[AstroParam.ALPHA_IDX] = ls[0]
                    .clone().scale(-1.0 + muDelta * tau * Math.tan(delta) - mur * tau);

            derivative[AstroParam.ALPHA_IDX].scaleAdd(muAlphaStar * tau / Math.cos(delta), dp)
                    .scaleAdd(ls[0].dot(observerPosition) / GremParameters.LIGHT_YEAR, mu);

            derivative[AstroParam.DELTA_IDX] = ls[1].clone().scale(-1.0 - mur *
                    tau);
            derivative[AstroParam.DELTA_IDX].scaleAdd(muDelta * tau, ls[2])
                    .scaleAdd(ls[1].dot(observerPosition) / GremParameters.LIGHT_YEAR, mu);

            // Parallax derivative per mas, not per radian.
            derivative[AstroParam.VARPI_IDX] = observerPosition.clone().scale(1.0 /
                    (BasicParam.Nature.ASTRONOMICALUNIT_METER *
                            GremParameters.RADTOMAS));
            // varpi as mas, not rad...

            double fac = -tau / GremParameters.RADTOMAS;
            // conversion from mas to rad
            derivative[AstroParam.MUALPHASTAR_IDX] = ls[0].scale(fac);
            derivative[AstroParam.MUDELTA_IDX] = ls[1].scale(fac);
            derivative[AstroParam.MUR_IDX] = ls[2].scale(fac);

            // project onto the plane perpendicular to k and account for normalization
            for (int i = 0; i < nDerivatives; i++) {
                // Removes the component along m and divides by absk, giving the derivative of the
                // normalised vector m/|m|.
                fac = m.dot(derivative[i]);
                derivative[i].scaleAdd(-fac, m).scale(1.0 / absk);
            }
        }

        if (globalEnabled) {
            storageContainer.k = m.clone();// global parameters part: save the direction to source
        }

        return m;
    }

    /**
     * @return GM of the Sun
     */
    private static double getSunGm() {

        try {
            return GremParameters.getGpdbAccessor().getEphemerisValue(Body.SUN, "_GM");
        } catch (GaiaDataAccessException e) {
            throw new GaiaFailure("Failed to retrieve SUN_GM value from INPOP constants.", e);
        }

    }

}
