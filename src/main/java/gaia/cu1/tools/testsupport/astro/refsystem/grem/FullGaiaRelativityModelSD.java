package gaia.cu1.tools.testsupport.astro.refsystem.grem;

import gaia.cu1.mdb.cu1.auxdata.ephemeris.dm.Body;
import gaia.cu1.mdb.cu1.dm.AstrometricSource;
import gaia.cu1.mdb.cu1.timetransformations.dm.TimeScale;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.astro.AstroParam;
import gaia.cu1.tools.astro.ephemeris.Ephemeris;
import gaia.cu1.tools.astro.refsystem.ExtendedVector;
import gaia.cu1.tools.astro.refsystem.SolarSystemObject;
import gaia.cu1.tools.astro.refsystem.grem.DeflectingBody;
import gaia.cu1.tools.astro.refsystem.grem.GaiaRelativityModelConstants;
import gaia.cu1.tools.astro.refsystem.grem.GpdbAccessor;
import gaia.cu1.tools.astro.refsystem.grem.Observer;
import gaia.cu1.tools.astro.refsystem.grem.SetOfRules;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.numeric.GMath;
import gaia.cu1.tools.numeric.algebra.GVector3d;
import gaia.cu1.tools.time.Duration;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.time.TimeFactory;
import gaia.cu1.tools.util.GaiaFactory;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Full Gaia Relativity Model (FGRM).
 *
 * Transforms between observed (proper) directions and barycentric
 * directions, taking into account Lorentz aberration by the observer's
 * velocity and the monopole and quadrupole light deflection by the
 * deflecting bodies declared in the accompanying GaiaRelativityModelConstants.
 *
 * The speed of light is restored to
 * BasicParam.Nature.VELOCITYOFLIGHT_CONSTANT_VACUUM via the constants
 * CM1 and CM2 standing for 1/c and 1/c^2.
 */
public class FullGaiaRelativityModelSD {

	private static final Logger logger = LoggerFactory.getLogger(FullGaiaRelativityModelSD.class);

	/** 1/speed of light */
	public final static double CM1 = 1.0/BasicParam.Nature.VELOCITYOFLIGHT_CONSTANT_VACUUM;
	/** 1/speed of light^2 */
	public final static double CM2 = CM1*CM1;

	/** Flag indicating that the observer is assumed to follow a nominal-like orbit. */
	static final boolean assumeNorminalOrbit = true;

	/** Flag indicating that the deflection is done in the corrector. */
	static final boolean deflectionInCorrector = true;

	/**
	 * Accuracy (in radians) at or below which the observer velocity is scaled
	 * with the factor for the nominal orbit.
	 */
	static final double scaledVelocityAccuracy = GMath.microasToRad(5.0);

	/**
	 * Accuracy (in radians) at or below which the second order parallax effect is applied.
	 */
	static final double parallax2OrderAccuracy = GMath.microasToRad(5.0);

	/**
	 * Accuracy (in radians) below which the retarded position of the deflecting bodies is used.
	 */
	static final double retardationRequired = GMath.microasToRad(1000.0);

	/**
	 * Accuracy (in radians) below which the Roemer delay is taken into account
	 * for stellar objects.
	 */
	static final double roemerRequired = GMath.microasToRad(1000.0);

	/**
	 * Accuracy (in radians) below which the second order monopole deflection
	 * is applied for solar system objects.
	 */
	static final double secondOrderMonoDeflSSORequired = GMath.microasToRad(20.0);
	
	/** Julian year in seconds */
	static final double YEARINSEC = BasicParam.Nature.JULIANYEAR_DAY * BasicParam.Nature.DAY_SECOND;

	/** Light year in meters */
	static final double LIGHT_YEAR = BasicParam.Nature.VELOCITYOFLIGHT_CONSTANT_VACUUM * YEARINSEC;

	/** Radian to Milliarcsecond constant */
	static final double RADTOMAS = GMath.radToMas(1.0);
	
	/** Light day in meters */
	static final double LIGHT_DAY = BasicParam.Nature.VELOCITYOFLIGHT_CONSTANT_VACUUM * BasicParam.Nature.DAY_SECOND;

	/**
	 * Stays 1.0 when assumeNorminalOrbit is false.
	 */
	private double scalingForNorminalOrbit = 1.0;
	
	/**
	 * Runs during class initialisation. The GaiaFailure wrapper makes a missing Sun GM fail
	 * loading of the class.
	 */
	private static double getSunGm() {
		try {
			return GaiaFactory.getInstance(GpdbAccessor.class).getEphemerisValue(Body.SUN, "_GM");
		} catch (GaiaException e) {
			throw new GaiaFailure(e);
		}
	}
	
	/**
	 * Potential of the Sun (divided by c^2) at the distance of a nominal orbit,
	 * i.e. at (1 + L2_RHO) astronomical units.
	 */
	static final double POTENTIAL_FOR_NOMINAL_ORBIT = CM2*getSunGm()/BasicParam.Nature.ASTRONOMICALUNIT_METER
			/(1.0 + BasicParam.Nature.L2_RHO);

	/** Scaling factor of the observer velocity for a nominal orbit. */
	{
	    // Static fields are set before any instance exists, so POTENTIAL_FOR_NOMINAL_ORBIT is
	    // ready here. The factor is 1 + (1+gamma)U.
	    if ( assumeNorminalOrbit )
	    	scalingForNorminalOrbit = 1.0+POTENTIAL_FOR_NOMINAL_ORBIT*(1.0+BasicParam.Nature.PPN_GAMMA);
	}

	/** default value of (1+gamma)/c^2 */
	static final double DEFAULT_GAMMA1_CM2 =  (1.0+BasicParam.Nature.PPN_GAMMA)*CM2;

	/** value of (1+gamma)/c^2 in use */
	private double gamma1cm2 = DEFAULT_GAMMA1_CM2;

	/** maximal accuracy of this implementation (in radians) */
	private static final double MAX_ACCURACY = GMath.microasToRad( 0.1 );
	/** requested accuracy */
	private double accuracy = MAX_ACCURACY;
	/** truly achieved accuracy (due to e.g. non-convergence) */
	private double achievedAccuracy;

	/** Gaia Relativity Model Constants */
	private GaiaRelativityModelConstants modelConstants;
	
	/** observer */
  	private Observer observer = null;
	/** Observer position SSB frame */
	private GVector3d observerPosition = new GVector3d();
	/** Observer velocity SSB frame */
	private GVector3d observerVelocity = new GVector3d();

	/** flag to avoid computing the observer ephemeris twice */
	private boolean observerEphemerisUpdated = false;

	/** monopole deflection computed in the monopole routine and used in the quadrupole routine */
	private double monopoleDeflection;

	/** impact parameter computed in the monopole routine and used in the quadrupole routine */
	private double impactParameter;

	/** time of observation */
	private GaiaTime obsTime = null;

	/** will store the value of PPN parameter gamma */
	private double ppnGamma;

	/** flag to indicate if partial derivatives are required or not */
	private boolean withDerivatives;

	/** total number of partial derivatives */
	final static private int nDerivatives = 7;

	/** index 0 holds the derivative with respect to gamma,
	 *  index i+1 the derivative with respect to astrometric parameter i */
	private GVector3d[] derivative = new GVector3d[nDerivatives];

	/** copy of this factor which is needed for partial derivative */
	private double factor4gamma;
	
	/** Time of emission */
	private GaiaTime timeOfEmission;
	
	/**
	 * Initialize PPN gamma and the default observer.
	 */
	private void createFields() {
		this.ppnGamma = BasicParam.Nature.PPN_GAMMA;

		observer = modelConstants.getDefaultObserver();
	}

	/**
	 * Constructs an instance of FullGaiaRelativityModelSD with the default model constants.
	 * @throws GaiaInvalidDataException if the model constants cannot be set up
	 */
	public FullGaiaRelativityModelSD() throws GaiaInvalidDataException {
		this.modelConstants = GaiaRelativityModelConstants.getGaiaRelativityModelConstants();
		// createFields reads the default observer from modelConstants, so it must run after
		// modelConstants is assigned.
		createFields();
	}

	/**
	 * Constructs an instance of FullGaiaRelativityModelSD with model constants
	 * for the specified accuracy.
	 *
	 * @param accuracy (in radians)
	 * @throws GaiaInvalidDataException if the model constants cannot be set up
	 */
	public FullGaiaRelativityModelSD(double accuracy) throws GaiaInvalidDataException {
		this.modelConstants = GaiaRelativityModelConstants.getGaiaRelativityModelConstants(accuracy);
		createFields();
		this.accuracy = modelConstants.getMaxAccuracy(); // the accuracy these constants were built for
	}

	/**
	 * Constructs an instance of FullGaiaRelativityModelSD with model constants
	 * based on the given rules for monopole and quadrupole deflection.
	 *
	 * @param rulesMono rules for monopole deflection
	 * @param rulesQuad rules for quadrupole deflection
	 * @throws GaiaInvalidDataException if the model constants cannot be set up
	 */
	public FullGaiaRelativityModelSD(SetOfRules rulesMono, SetOfRules rulesQuad) throws GaiaInvalidDataException {
		this.modelConstants = GaiaRelativityModelConstants.getGaiaRelativityModelConstants(rulesMono, rulesQuad);
		createFields();
	}

	/**
	 * Constructs an instance of FullGaiaRelativityModelSD for the specified accuracy based
	 * on the given rules for monopole and quadrupole deflection.
	 *
	 * @param accuracy the accuracy (in radians)
	 * @param rulesMono rules for monopole deflection
	 * @param rulesQuad rules for quadrupole deflection
	 * @throws GaiaInvalidDataException if the model constants cannot be set up
	 */
	public FullGaiaRelativityModelSD(double accuracy, SetOfRules rulesMono, SetOfRules rulesQuad) throws GaiaInvalidDataException {
		this.modelConstants = GaiaRelativityModelConstants.getGaiaRelativityModelConstants(accuracy, rulesMono, rulesQuad);
		createFields();
		this.accuracy = modelConstants.getMaxAccuracy(); // the accuracy these constants were built for
	}

	/**
	 * Getter for model constants
	 * @return the model constants stored in this model
	 */
	public GaiaRelativityModelConstants getModelConstants() {
		return this.modelConstants;
	}
	
	/**
	 * Getter for the time of emission
	 * @return the time of emission computed for the last solar system object
	 */
	public GaiaTime getTimeOfEmission() {
		return timeOfEmission;
	}
	
	/**
	 * Returns the maximal accuracy of the current implementation
	 * @return double (in radians)
	 */
	public static double getMaxAccuracyOfImplementation() {
		return MAX_ACCURACY;
	}

	/**
	 * Returns the maximal accuracy of this instance of the model
	 * @return double (in radians)
	 */
	public double getMaxAccuracy() {
		return modelConstants.getMaxAccuracy();
	}

	/**
	 * Returns the accuracy requested for this instance of the model
	 * @return double (in radians)
	 */
	public double getAccuracy() {
		return this.accuracy;
	}

	/**
	 * Sets the accuracy (in radians). A value of 0 selects the maximal accuracy
	 * of this instance of the model.
	 * @param accuracy double, expressed in radians.
	 * @throws GaiaInvalidDataException if the accuracy is below the maximal accuracy of the model
	 */
	public void setAccuracy(double accuracy) throws GaiaInvalidDataException {
		// Zero selects the maximal accuracy of these model constants; any other value must not be
		// below it.
		if ( accuracy == 0.0 )
			this.accuracy = modelConstants.getMaxAccuracy();
		else {
			if ( accuracy < modelConstants.getMaxAccuracy() )
				throw new GaiaInvalidDataException("Maximal accuracy of this instance of the model is "+modelConstants.getMaxAccuracy()+" muas");
			else
				this.accuracy = accuracy;
		}
	}

	/**
	 * Get the ephemeris of the observer currently in use
	 * @return Ephemeris, object containing the observer ephemeris
	 */
	public Ephemeris getObserverEphemeris() {
		return observer.getEphemeris();
	}

	/**
	 * Set the observer ephemeris.
	 * @param obsEphem Ephemeris, object containing the observer ephemeris
	 */
	public void setObserverEphemeris(Ephemeris obsEphem) {
		this.observer.setEphemeris(obsEphem);
		// A new ephemeris invalidates the cached observer position and velocity.
		observerEphemerisUpdated = false;
	}

	/**
	 * Get the time
	 * @return GaiaTime
	 */
	public GaiaTime getTime() {
		return this.obsTime;
	}

	/**
	 * Sets the time
	 * @param time GaiaTime
	 */
	public void setTime(GaiaTime time) {
		this.obsTime = time;
		// A new time invalidates the cached observer position and velocity.
		observerEphemerisUpdated = false;
	}

	/**
	 * Method to update position and velocity of the observer at the time of observation.
	 */
	public void updateObserverEphemeris() {
		try {
			this.observerPosition = this.observer.getPosition(this.obsTime);
			this.observerVelocity = this.observer.getVelocity(this.obsTime);

		} catch (Exception e) {
			logger.error("Could not calculate observer ephemeris for time "+obsTime.toString(),e);
			throw new GaiaFailure(e);
		}
		// Set only after a successful lookup; after a failure the next call tries again.
		observerEphemerisUpdated = true;
	}

	/**
	 * Routine to compute the (retarded, if required) position of a DeflectingBody
	 * @param body DeflectingBody
	 * @param bodyPosition output, position of the body relative to the observer
	 */
	private void updateRetardedBodyPosition(DeflectingBody body, GVector3d bodyPosition) {
		try {
			GVector3d pos = body.getPosition(obsTime);
			GVector3d vel = body.getVelocity(obsTime);

			if ( !observerEphemerisUpdated ) updateObserverEphemeris();

			if ( accuracy < FullGaiaRelativityModelSD.retardationRequired ) {
				/* compute position of the body at retarded time instead of the current time */
				long obs = obsTime.toTcb().getElapsedNanoSecs();
				double dis;
				pos.sub(observerPosition).negate();
				dis = pos.norm();

				// Light time from the body to the observer, corrected for the body's motion along
				// the line of sight: dis*dis/(c*dis - pos.vel) seconds, subtracted in nanoseconds.
				// For dis = 1.496e11 m and no radial motion this is about 499 s, i.e. 4.99e11 ns.
				obs += Math.round(-1e9 * dis * dis / ( BasicParam.Nature.VELOCITYOFLIGHT_CONSTANT_VACUUM*dis - pos.dot(vel) ) );

				GaiaTime retardedTime = TimeFactory.newGaiaTimeFromNsTcb(obs);

				try {
					pos  = body.getPosition(retardedTime);
				} catch ( Exception e) {
					logger.error("Could not calculate the ephemeris for body "+body.getSolarSystemBody().toString()+" for retarded time "+Arrays.toString(obsTime.getJulianDayNumber()),e);
					throw e; // pos is observer-relative here, not a body position
				}
			}

			/* set new body center position */
			bodyPosition.set(pos);
			// bodyPosition ends as observer minus body, the vector from the body to the observer,
			// the same convention as rA in dsigmaMono.
			bodyPosition.sub(observerPosition).negate();
		} catch (Exception e) {
			// On failure bodyPosition may still hold the zero the caller passed in, so the
			// failure is raised rather than returned.
			logger.error("Could not calculate the ephemeris for body "+body.getSolarSystemBody().toString()+" for time "+obsTime.toString(),e) ;
			throw new GaiaFailure(e);
		}
	}

	/**
	 * Iteratively computes the time of emission of the light received from a solar
	 * system object at the time of observation, and the position of the object at that time.
	 * @param ssObject SolarSystemObject
	 * @param xs output, position of the object at the time of emission
	 * @return the time of emission
	 */
	private GaiaTime computePositionOfEmission(SolarSystemObject ssObject, GVector3d xs) {
		double oldte, newte, ar, ndotk, absoluteError, relativeError;

		// Starting at the observation time, the first pass uses the object's position at that
		// time.
		GaiaTime te = obsTime.clone();

		do {
			oldte = te.toTcb().getElapsedDurationSince(obsTime.toTcb()).asSecs();
			GVector3d n = ssObject.getPosition(te);

			n.sub(observerPosition).negate();

			ar = n.norm();
			n.scale(1/ar);
			GVector3d ks = ssObject.getVelocity(te).scale(CM1);

			ndotk = n.dot(ks);

			ar *= CM1;
			// Linearised light-time equation te - tobs = -|x(te) - xo|/c with the object's
			// velocity term ndotk. With ndotk = 0 it gives newte = -ar; for an object 3.0e11 m
			// away that is about -1000.7 s.
			newte = (-oldte*ndotk - ar)/(1.0 - ndotk);

			// The offset is cast to long, so it is truncated toward zero to whole nanoseconds.
			te.setElapsedNs(TimeScale.TCB, obsTime.toTcb().getElapsedNanoSecs() + (long) (1.0E9 * newte) );

			absoluteError = Math.abs(newte - oldte);
			// Compares the flight time with distance/c. The loop ends as soon as either difference
			// drops to 1e-10 s, not only when both do.
			relativeError = Math.abs(-newte - ar);
		} while( absoluteError > 1.0e-10 && relativeError > 1.0e-10);

		/* position of the solar system object at the time of emission */
		xs.set(ssObject.getPosition(te));

		// Kept for getTimeOfEmission; each solar system call overwrites it.
		timeOfEmission = te;
		return te;
	}

	/**
	 * Transforms an observed unit vector into the barycentric direction,
	 * including the parallax correction.
	 * @param observedDirection unit vector as seen by observer
	 * @param parallax parallax of the source
	 * @return barycentric unit vector
	 * @throws GaiaInvalidDataException
	 */
	public ExtendedVector toBarycenticDirection(ExtendedVector observedDirection,
			double parallax) throws GaiaInvalidDataException {

		achievedAccuracy = accuracy;

		if ( !observerEphemerisUpdated ) updateObserverEphemeris();

		ExtendedVector ke = toBarycenticDirection(observedDirection);

		// Parallax is applied last, after aberration and deflection are removed.
		GVector3d l = k2l(ke,parallax);

		ke = new ExtendedVector(l);
		// Carries the accuracy that n2sigma may have lowered during the inner call.
		ke.setAchievedAccuracy(achievedAccuracy);

		return ke;
	}

	/**
	 * Transforms an observed unit vector into the direction corrected
	 * for aberration and light deflection.
	 *
	 * @param observedDirection unit vector as seen by observer
	 * @return corrected unit vector
	 */
	public ExtendedVector toBarycenticDirection(ExtendedVector observedDirection) {

		// Reset per call so that a lowered value from an earlier non-converged call does not carry
		// over.
		achievedAccuracy = accuracy;
		if ( !observerEphemerisUpdated ) updateObserverEphemeris();

		/* remove the aberration */
		GVector3d kAstrom = new GVector3d(s2n(observedDirection));

		/* remove the light deflection */
		kAstrom = n2sigma(kAstrom);

		ExtendedVector ke = new ExtendedVector(kAstrom);
		ke.setAchievedAccuracy(achievedAccuracy);
		return ke;
	}

	/**
	 * Transforms a given astrometric source at the reference epoch
	 * into the unit vector in the observer frame.
	 *
	 * @param stellarObject AstrometricSource
	 * @param withDerivatives boolean whether derivatives should be computed
	 * @return ExtendedVector (unit vector in the observer's frame)
	 * @throws GaiaException if a requested derivative was not computed
	 */
	public ExtendedVector toProperSourceDirection(AstrometricSource stellarObject, boolean withDerivatives) throws GaiaException {
		achievedAccuracy = accuracy;
		this.withDerivatives = withDerivatives;

		if ( !observerEphemerisUpdated ) updateObserverEphemeris();

		// Order matters: stellarObject2k fills derivatives 1 to 6, sigma2n then sets derivative 0,
		// and n2s adjusts derivative 0 for the aberration.
		ExtendedVector e = new ExtendedVector(n2s(sigma2n(stellarObject2k(stellarObject))));

		/* continue and set the remaining values when partial derivatives are asked */
		if ( withDerivatives) {
			for (int i = 0 ; i< nDerivatives; i++) {
				// The array is reused between calls, so this only catches entries never filled; an
				// entry skipped now keeps the value of an earlier call.
				if ( derivative[i] == null ) {
					logger.error("internal error: derivative No. {} requested but not computed",i);
					throw new GaiaException("internal error with derivative No"+i);
				}
			}
			e.setDerivatives(derivative);
		}
		e.setAchievedAccuracy(achievedAccuracy);
		return e;
	}

	/**
	 * Transforms a given solar system object into the unit vector in the observer frame,
	 * using its position at the time of emission.
	 *
	 * @param ssObject SolarSystemObject
	 * @param withDerivatives boolean whether derivatives should be computed
	 * @return ExtendedVector object the unit vector in the observer's frame
	 * @throws GaiaException
	 */
	public ExtendedVector toProperSourceDirection(SolarSystemObject ssObject, boolean withDerivatives) throws GaiaException {
		achievedAccuracy = accuracy;
		this.withDerivatives = withDerivatives;

		if (!observerEphemerisUpdated) updateObserverEphemeris();

		GVector3d xs = new GVector3d();
		computePositionOfEmission(ssObject,xs);
		// k2n gives the propagation direction from the emission position, and n2s turns it into
		// the observed direction.
		ExtendedVector e = new ExtendedVector(n2s(k2n(xs)));
		e.setAchievedAccuracy(achievedAccuracy);

		/* continue and set the remaining values when partial derivatives are asked */
		if ( withDerivatives ) {
			logger.warn("partial derivatives are yet fully implemented for solar system objects...");
			for (int i = 0 ; i< nDerivatives; i++) {
				if ( derivative[i] == null ) {
					logger.warn("internal error: derivative No. {} requested but not computed",i);
				}
			}
			e.setDerivatives(derivative);
		}
		return e;
	}

	/**
	 * Transforms n to s by applying the aberration
	 * @param n GVector3d, direction of the light propagation
	 * @return unit vector of the observed direction
	 */
	private GVector3d n2s(GVector3d n) {
		GVector3d sprime = n.clone().negate();
		GVector3d s;

		// The velocity is scaled only at 5 muas or tighter. s2n uses the same test, so the two
		// directions invert each other.
		if ( this.accuracy <= scaledVelocityAccuracy ) {
			GVector3d v = new GVector3d(observerVelocity);
			v.scale(scalingForNorminalOrbit);
			s = lorentzAberration(sprime, v);
		}
		else
			s = lorentzAberration(sprime, observerVelocity);

		// derivative[0] must already hold the gamma derivative set by sigma2n or k2n. factor4gamma
		// must come from the lorentzAberration call just above. The offset is rescaled by the norm
		// of the unnormalised aberrated vector, combined with the velocity-scaling term along s+n,
		// and turned into the change of a unit vector.
		if ( this.withDerivatives ) {
			GVector3d f = s.clone().add(n);

			f.scale(POTENTIAL_FOR_NOMINAL_ORBIT);
			f.scaleAdd(-1.0/factor4gamma,derivative[0]);
			f.add(s);f.normalize();

			derivative[0] = f.sub(s);
		}
		return s;
	}

	/**
	 * Transforms s to n by removing the aberration
	 * @param s GVector3d, unit vector of the observed direction
	 * @return direction of the light propagation
	 */
	private GVector3d s2n(GVector3d s) {
		GVector3d v;
		v = new GVector3d(observerVelocity).scale(-1.0);

		if ( this.accuracy <= scaledVelocityAccuracy ) v.scale(scalingForNorminalOrbit);

		// Removing aberration applies it with the opposite velocity. The result is negated to give
		// the propagation direction rather than the observed one.
		return lorentzAberration(s, v).negate();

	}

	/**
	 * Applies the Lorentz aberration for the given velocity
	 * @param sprime GVector3d, unit vector before aberration is applied
	 * @param v GVector3d, velocity to be used
	 * @return aberrated unit vector
	 */
	private GVector3d lorentzAberration(GVector3d sprime, GVector3d v) {
		double k2 = CM2 * v.normSquared();
		double kdotsprime = CM1 * v.dot(sprime);

		// Lorentz factor. It needs |v| < c, otherwise the root is NaN. For 30 km/s, k2 = 1.0e-8
		// and bG is about 1 + 5e-9.
		double bG = 1.0 / Math.sqrt(1.0 - k2);

		double a = CM1 * bG * (1.0 + kdotsprime / (1.0 + 1.0 / bG));

		GVector3d s = new GVector3d(sprime);
		s.scaleAdd(a,v);
		// Overwritten on every call, including from s2n, so n2s reads it straight after its own
		// call.
		factor4gamma = 1.0/s.norm();  //saved for the partial derivatives
		s.scale(factor4gamma);

		return s;
	}

	/**
	 * Computes the potential of the Sun at the observer
	 * @return the potential of the Sun at observer
	 */
	private double w0() {
		GVector3d xsun = new GVector3d();
		try {
			xsun = modelConstants.getSun().getPosition(obsTime);
		} catch (Exception e) {
			logger.error("Could not calculate the position of the Sun for time "+obsTime.toString(),e);
			throw new GaiaFailure(e);
		}
		// GM over the Sun-observer distance, without the 1/c^2 in POTENTIAL_FOR_NOMINAL_ORBIT.
		return modelConstants.getSun().getGM()/xsun.sub(this.observerPosition).norm();
	}

	/**
	 * Routine which for a given sigma returns n by adding the monopole and
	 * quadrupole deflections of all deflecting bodies.
	 * @param sigma undeflected direction
	 * @return deflected direction n
	 */
	private GVector3d sigma2n(GVector3d sigma) {
		/* mono and quad deflections are built in this vector */
		GVector3d dsigma = new GVector3d(0.0);

		if ( !observerEphemerisUpdated ) updateObserverEphemeris();

		// Monopole must run before quadrupole for each body, because dsigmaQuad reads
		// monopoleDeflection and impactParameter as dsigmaMono leaves them. This per-call state,
		// like derivative and factor4gamma, sits in fields, so one instance must not serve
		// concurrent calls.
		for (DeflectingBody body : modelConstants.getDeflectors()) {
			if ( body.isMonoNeeded() )
				dsigma.add(dsigmaMono(body, sigma));
			if ( body.isQuadNeeded() )
				dsigma.add(dsigmaQuad(body, sigma));
		}

		/* continue and set the remaining values when partial derivatives are requested */
		if ( withDerivatives ) {
			// Every deflection term is linear in gamma1cm2 = (1+gamma)/c^2, so dividing the total
			// by 1+gamma gives its derivative with respect to gamma. The guard keeps a near-zero
			// 1+gamma out of the divisor.
			double gamma1 = 1.0+ppnGamma;
			/* compute d(sigma)/dgamma */
			if ( Math.abs(gamma1) > 1.0e-10 )
				this.derivative[0] = dsigma.clone().scale(1.0/gamma1);
			else
				this.derivative[0] = new GVector3d(0.0);
		}

		return sigma.clone().add(dsigma).normalize();
	}

	/**
	 * Monopole deflection of the light of a star by a body.
	 *
	 * @param body DeflectingBody
	 * @param sigma GVector3d
	 * @return a vector dsigma
	 */
	private GVector3d dsigmaMono(DeflectingBody body, GVector3d sigma) {

		/* dsigma stays zero unless the deflection is computed */
		GVector3d dsigma = new GVector3d(0.0);

		/* see if there is a meaning to compute this at first */
		if ( body.getMaxDeflection() >= accuracy ) {
			try {
				GVector3d rA = body.getPosition(obsTime).sub(observerPosition).negate();
				GVector3d k = body.getVelocity(obsTime).scale(CM1);

				// The body's velocity over c shifts the direction used for the impact geometry.
				GVector3d g = sigma.clone().sub(k);
				GVector3d ghat = g.clone().normalize();

				double pp = ghat.dot(rA);
				double arA = rA.norm();
				// Squared impact distance by Pythagoras: with arA = 5 and pp = 4, ad2 = 9.
				double ad2 = arA * arA - pp * pp;

				// The source counts as behind the body when the impact distance is within the
				// radius and pp > 0. No deflection is returned then, only a debug message.
				if ( ad2 <= body.getRadius()*body.getRadius() && pp > 0.0 ) {
					if ( logger.isDebugEnabled() )
						logger.debug("a star is observed behind {} (monopole; impact distance {} radii)",body.getSolarSystemBody(),Math.sqrt(ad2)/body.getRadius());
				} else {
					dsigma = GVector3d.cross(g, rA);
					dsigma.cross(sigma);

					// With cos = pp/arA, the result is -(1+gamma)GM/c^2 * (1 + cos)/d^2 times the
					// double cross product.
					dsigma.scale((1.0 + pp / arA) / ad2);
					dsigma.scale(-gamma1cm2 * body.getGM());

					if ( body.isQuadNeeded() ) {
						// deflection and impact parameter are saved for the quadrupole
						monopoleDeflection = dsigma.norm();
						impactParameter = Math.sqrt(ad2);
					}
				}
			}
			catch (Exception e) {
				logger.error("Could not calculate the ephemeris for body "+body.getSolarSystemBody().toString()+" for time "+obsTime.toString(),e) ;
				throw new GaiaFailure(e);
			}
		}
		return dsigma;
	}

	/**
	 * Quadrupole deflection of the light of a star by a body.
	 *
	 * @param body DeflectingBody
	 * @param sigma GVector3d
	 * @return a vector dsigma
	 */
	private GVector3d dsigmaQuad(DeflectingBody body, GVector3d sigma) {
		GVector3d dsigma = new GVector3d(0.0);
		GVector3d bodyPosition = new GVector3d(0.0);

		/* see if there is a minimal meaning in computing this at first */
		if (body.getMaxQuadrupoleDeflection() >= accuracy ) {

			if ( body.isMonoNeeded() ) {
				/* if mono was also taken into account, check if it's worth computing the quadrupole */
				if ( body.getCriterionQuadrupoleDeflectionStars() * monopoleDeflection
						/ (impactParameter * impactParameter) < accuracy )
					/* dsigma is already 0.0 */
					return dsigma;
			}

			/* compute the position of the body */
			updateRetardedBodyPosition(body, bodyPosition);
			double p = sigma.dot(bodyPosition);
			GVector3d d = bodyPosition.clone();
			/* see if source is occulted */
			d.scaleAdd(-p,sigma);
			double ad = d.norm();
			// Strict test, unlike the monopole's <=, so a line passing exactly at the limb is
			// still deflected here.
			if (ad < body.getRadius() && p > 0.0 ) {
				if ( logger.isDebugEnabled() )
					logger.debug("a star is observed behind {} (quadrupole; impact distance {} radii)",body.getSolarSystemBody(),ad/body.getRadius());
			} else {
				if ( body.getCriterionQuadrupoleDeflectionStarsNoMono() / (ad*ad*ad) < accuracy )
					/* dsigma is already 0.0 */
					return dsigma;

				// From here p is the cosine between sigma and the body-to-observer vector, and d
				// is the unit impact direction. The factor (2-p)(1+p)^2 is 2 at p = 0 and 4 at p =
				// 1.
				p /= bodyPosition.norm();
				d.scale(1.0/ad);
				double scale = gamma1cm2 * (2.0 - p) * (1.0 + p) * (1.0 + p) / (ad * ad * ad);

				// Read as nine values in row-major order, as matprod expects.
				double[] mij = body.getQuadrupoleDeflectionMatrix();
				GVector3d f = matprod(mij, d);
				GVector3d g = matprod(mij,sigma);

				double scale1 = g.dot(sigma) + 4.0*f.dot(d);
				f.scaleAdd(-sigma.dot(f),sigma).scale(2.0);
				f.scaleAdd(-scale1,d).scale(scale);

				dsigma = f;
			}
		}
		return dsigma;
	}
	/**
	 * calculate the product of a 3x3 matrix (row-major) with a vector
	 */
	private GVector3d matprod(double[] m,GVector3d v) {
		// m must hold at least nine elements; v is only read.
		double a = v.getX(); double b = v.getY(); double c = v.getZ();
		double x = m[0]*a+m[1]*b+m[2]*c;
		double y = m[3]*a+m[4]*b+m[5]*c;
		double z = m[6]*a+m[7]*b+m[8]*c;
		return new GVector3d(x,y,z);
	}
	/**
	 * Routine which for a given n iteratively returns sigma by removing the
	 * monopole and quadrupole deflections of all deflecting bodies.
	 *
	 * @param n deflected direction
	 * @return sigma
	 */
	private GVector3d n2sigma(GVector3d n) {
		GVector3d sigma = new GVector3d(n);

		GVector3d sigma1 = new GVector3d(0.0);
		double olddiff = 1;

		/* the difference is a squared sine, so it is compared to the squared accuracy */
		double eps = accuracy * accuracy;
		double eps1 = eps/4;

		if ( !observerEphemerisUpdated ) updateObserverEphemeris();

		double diff;

		// Fixed-point iteration sigma = n - dsigma(sigma), with every deflection evaluated at the
		// previous estimate, starting from n.
		do {
			sigma1.set(n);

			for (DeflectingBody body : modelConstants.getDeflectors()) {
				if ( body.isMonoNeeded() )
					sigma1.sub(dsigmaMono(body, sigma));
				if ( body.isQuadNeeded() )
					sigma1.sub(dsigmaQuad(body, sigma));
			}

			// diff is the squared sine of the angle between successive estimates. With an accuracy
			// of 1 muas (about 4.85e-12 rad), eps is about 2.35e-23, and the loop stops once diff
			// is below eps1, about 5.9e-24, i.e. a change under half the accuracy.
			diff = GVector3d.cross(sigma,sigma1).normSquared();

			// A step that does not shrink the change ends the iteration with the current estimate.
			// achievedAccuracy is lowered to its square root only if that change exceeds eps.
			// olddiff starts at 1, the largest squared sine, so the first pass never stops here.
			if ( diff >= olddiff ) {
				if ( diff > eps ) {
					achievedAccuracy = Math.sqrt(diff);
					logger.warn("lower accuracy achieved: {} while {} was requested...",achievedAccuracy,accuracy);
				}
				return sigma;
			}

			olddiff = diff;
			sigma.set(sigma1);
		} while (diff >= eps1);

		return sigma;

	}

	/**
	 * Computes the deflected direction from the source to the observer
	 * for the monopole and quadrupole deflections of all deflecting bodies.
	 *
	 * @param xs position of the source at the time of emission
	 * @return k, the deflected direction
	 */
	private GVector3d k2n(GVector3d xs) {

		// k points from the source to the observer, the propagation direction. R is the source
		// distance used by both deflection terms.
		GVector3d k = observerPosition.clone().sub(xs);
		double R = k.norm(); //distance to the source
		k.scale(1.0/R);
		GVector3d dk = new GVector3d(0.0);

		if ( !observerEphemerisUpdated ) updateObserverEphemeris();

		for (DeflectingBody body : modelConstants.getDeflectors()) {
			if ( body.isMonoNeeded() )
				dk.add(dkMono(body,k,R,xs));
			if ( body.isQuadNeeded() )
				dk.add(dkQuad(body,k,R,xs));
		}

		/* continue and set the remaining values when partial derivatives are requested */
		if ( withDerivatives ) {
			double gamma1 = 1.0+ppnGamma;
			/* compute d(k)/dgamma */
			if ( Math.abs(gamma1) > 1.0e-10 )
				this.derivative[0] = dk.clone().scale(1.0/gamma1);
			else
				this.derivative[0] = new GVector3d(0.0);
		}
		/* compute direction k, which then need to be normalized */
		return k.add(dk).normalize();
	}

	/**
	 * Subfunction for monopole deflection
	 * @param body DeflectingBody
	 * @param k source to observer unit vector
	 * @param R distance to light source
	 * @param xs position of the source
	 * @return the dk vector
	 */
	private GVector3d dkMono(DeflectingBody body, GVector3d k, double R, GVector3d xs) {

		GVector3d bodyPosition = new GVector3d(0.0);

		if ( body.getMaxDeflection() >= accuracy  ) {

			/* compute retarded body position */
			updateRetardedBodyPosition(body, bodyPosition);

			GVector3d hatroA = bodyPosition.clone();
			GVector3d d = hatroA.clone();

			double p = k.dot(hatroA);
			d.scaleAdd(-p,k);
			/* impact distance */
			double dA = d.norm();
			d.scale(1.0/dA);

			// Saved before the occultation test, so the quadrupole sees it even for an occulted
			// source.
			if ( body.isQuadNeeded() ) {
				/* impact parameter dA is saved for the quadrupole */
				impactParameter = dA;
			}

			if (dA < body.getRadius() && p > 0.0 ) {
				if ( logger.isDebugEnabled() )
					logger.debug("a SSO is observed behind {} (monopole; impact distance {} radii)",body.getSolarSystemBody(),dA/body.getRadius());
				return new GVector3d(0.0);
			}

			double roA = hatroA.norm();
			hatroA.scale(1.0/roA);

			// xs plus (observer - body) minus observer is xs - body, the vector from the body to
			// the source.
			GVector3d hatreA = xs.clone().add(bodyPosition).sub(observerPosition);
			double reA = hatreA.norm();
			hatreA.scale(1.0/reA);

			double A = hatreA.dot(hatroA);

			/* monopole deflection by a single body */
			double B = gamma1cm2 * body.getGM()/dA*reA/R*(1.0 - A);
			/* monopole deflection is saved for the quadrupole */
			if ( body.isQuadNeeded() )
				monopoleDeflection = B;
			d.scale(-B);

			/* when needed, second order monopole deflection is also applied */
			if ( accuracy < secondOrderMonoDeflSSORequired )
				d.scale(1.0 - gamma1cm2 * body.getGM() * (1.0/roA+1.0/reA) / (1.0+A));

			return d;
		}
		/* monopole deflection is too small */
		return new GVector3d(0.0);
	}

	/**
	 * Subfunction for quadrupole deflection
	 * @param body DeflectingBody
	 * @param k source to observer unit vector
	 * @param R observer to source distance
	 * @param xs position of the source
	 * @return the dk vector
	 */
	private GVector3d dkQuad(DeflectingBody body, GVector3d k, double R, GVector3d xs) {

		GVector3d bodyPosition = new GVector3d(0.0);
		/* see if there is a meaning to compute this */
		if ( body.getMaxQuadrupoleDeflection() >= accuracy ) {

			/* if monopole deflection was also taken into account,
			 * check if it's worth computing the quadrupole */
			if ( body.isMonoNeeded() && body.getCriterionQuadrupoleDeflectionSSO()
					* monopoleDeflection / (impactParameter * impactParameter) < accuracy )
				return new GVector3d(0.0);

			/* compute retarded body position */
			updateRetardedBodyPosition(body, bodyPosition);

			GVector3d hatroA = bodyPosition.clone();
			GVector3d hatd = hatroA.clone();
			double p = k.dot(hatroA);
			hatd.scaleAdd(-p,k);
			double dA = hatd.norm(); // impact distance

			/* see if quadrupole is big enough to merit computation */
			if ( body.getCriterionQuadrupoleDeflectionStarsNoMono() / (dA * dA * dA) < 1.0e-100 ) {
				return new GVector3d(0.0);
			}

			if (dA < body.getRadius() && p > 0.0 ) {
				if ( logger.isDebugEnabled() )
					logger.debug("a SSO is observed behind {} (quadrupole; impact distance {} radii)",body.getSolarSystemBody(),dA/body.getRadius());
				return new GVector3d(0.0);
			}

			hatd.scale(1.0/dA);
			double roA = hatroA.norm();

			hatroA.scale(1.0/roA);

			double[] MijQuad = body.getQuadrupoleDeflectionMatrix();

			GVector3d f = matprod(MijQuad, hatd);
			GVector3d g = matprod(MijQuad,k);
			hatd.scale(-g.dot(k) - 4*f.dot(hatd));
			hatd.scaleAdd(2,f).scaleAdd(-2*f.dot(k),k);

			GVector3d hatreA = xs.clone().add(bodyPosition).sub(observerPosition);
			double reA = hatreA.norm();

			hatreA.scale(1.0/reA);

			double a = 1.0 / (1.0 - k.dot(hatreA));
			double b = 1.0 / (1.0 - k.dot(hatroA));
			double A = ((2.0*a-1.0)/reA - (2.0*b-1.0)/roA)/(dA*R)
								+ dA / (roA*roA*roA*roA) * b * (b + 1.0);

			hatd.scale(A*gamma1cm2);

			return hatd;

		} else return new GVector3d(0.0);
	}

	/**
	 * Routine which computes the direction l from the direction k
	 * by applying the parallax
	 * @param k GVector3d (unit vector)
	 * @param parallax double
	 * @return l vector
	 */
	private GVector3d k2l(GVector3d k,double parallax) {
		// parallax is used as given, so it must be in radians here, unlike the mas value converted
		// in stellarObject2k.
		GVector3d piprime = observerPosition.clone() ; piprime.scale(parallax/BasicParam.Nature.ASTRONOMICALUNIT_METER) ;
		piprime.scaleAdd(-k.dot(piprime),k); // component of the parallax vector perpendicular to k

		// The second-order branch adds |pi_perp|^2/2 along k. Neither branch normalises the
		// result.
		if ( accuracy <= parallax2OrderAccuracy ) {
			/* second order in parallax */
			double fac = piprime.normSquared()/2.0-1.0;
			piprime.scaleAdd(fac,k);
		} else {
			piprime.sub(k);
		}

		return piprime;
	}

	/**
	 * Calculates a direction vector from position, proper motion and parallax
	 * @param stellarObject structure containing the astrometric parameters
	 * @return the direction including proper motion and parallax
	 */
	private GVector3d stellarObject2k(AstrometricSource stellarObject) {
		double mur;

		GVector3d[] ls = GVector3d.localTriad(stellarObject.getAlpha(), stellarObject.getDelta());

		double muAlphaStar = GMath.masToRad(stellarObject.getMuAlphaStar());
		double muDelta = GMath.masToRad(stellarObject.getMuDelta());
		GVector3d mu = ls[0].clone().scale(muAlphaStar).scaleAdd(muDelta, ls[1]);

		if ( withDerivatives ) {
			derivative[AstroParam.ALPHA_IDX+1]   = ls[0].clone();
			derivative[AstroParam.DELTA_IDX+1]   = ls[1].clone();
			// Cloned before mur is added to mu, so this derivative holds only the transverse
			// proper motion.
			derivative[AstroParam.MUR_IDX+1]     = mu.clone().negate();
		}

		// Conversions mas -> rad and km/s -> m/s
		double varPi = GMath.masToRad(stellarObject.getVarpi());
		/* mur is the radial proper motion in rad/yr */
		mur = stellarObject.getRadialVelocity()*1.0e3/BasicParam.Nature.ASTRONOMICALUNIT_METER*YEARINSEC*varPi;

		// mur is a radial proper motion in rad/yr. For 100 km/s and a parallax of 100 mas
		// (4.848e-7 rad): 1e5/1.496e11*3.15576e7*4.848e-7 gives about 1.02e-5.
		mu.scaleAdd(mur, ls[2]);

		/* time difference, in years, between the reference epoch and the observation time */
		Duration deltaT = obsTime.toTcb().getElapsedDurationSince(stellarObject.getRefEpoch().toTcb());

		// tau is in Julian years, matching proper motions per year.
		double tau = deltaT.asJulianYears();

		/* Roemer delay */
		if (accuracy < roemerRequired ) {
			// Roemer delay in years. An observer 1 AU along the source direction adds
			// 1.496e11/9.4607e15, about 1.58e-5 yr or 499 s.
			tau += ls[2].dot(observerPosition) / LIGHT_YEAR;
		}

		if ( withDerivatives ) {
			// derivative[1] and derivative[2] are the alpha and delta entries only while ALPHA_IDX
			// and DELTA_IDX are 0 and 1. Dividing by RADTOMAS gives derivatives per mas.
			derivative[AstroParam.MUALPHASTAR_IDX+1] = derivative[1].clone().scale(tau/RADTOMAS);
			derivative[AstroParam.MUDELTA_IDX+1]     = derivative[2].clone().scale(tau/RADTOMAS);
			derivative[AstroParam.MUR_IDX+1].scale(tau*tau/RADTOMAS);
		}

		/* propagate the direction with the proper motion */
		ls[2].scaleAdd(tau, mu);

		// Direction from the source toward the observer: the observer offset scaled by parallax/AU
		// minus the propagated source vector, normalised below.
		GVector3d pi = observerPosition.clone(); pi.scale(varPi/BasicParam.Nature.ASTRONOMICALUNIT_METER); pi.sub(ls[2]);

		pi.normalize();

		if ( withDerivatives ) {
			derivative[AstroParam.VARPI_IDX+1] = observerPosition.clone();
			derivative[AstroParam.VARPI_IDX+1].scale(-1.0/BasicParam.Nature.ASTRONOMICALUNIT_METER);
			double fac = pi.dot(derivative[3]);
			derivative[AstroParam.VARPI_IDX+1].scaleAdd(-fac,pi).scale(1.0/RADTOMAS);
		}

		return pi;
	}
}
