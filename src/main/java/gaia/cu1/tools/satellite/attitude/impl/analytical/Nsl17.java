/*
 * Computes the analytic nominal scanning-law attitude and its time derivative at a given time. On
 * first use recomputeConstants turns the reference angles, precession rate and scan period into
 * cached trigonometric values and series coefficients. Each getAttitudeNative call then solves for
 * the precession angle nu and the spin phase omega, storing them with whole-revolution counts in
 * fields that the getNuFull and getOmega accessors read. Those fields are shared state, which is
 * why the computation is synchronized. The attitude is a chain of five axis rotations, and its
 * derivative comes from the body rates.
 */
package gaia.cu1.tools.satellite.attitude.impl.analytical;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.algebra.Quaternion;
import gaia.cu1.tools.satellite.attitude.Attitude;
import gaia.cu1.tools.satellite.attitude.impl.ConcreteAttitude;
import gaia.cu1.tools.satellite.attitude.utils.NslSun;

/*
 * Analytical nominal scanning law attitude model, giving the attitude
 * quaternion and its time derivative at a given time.
 */
public class Nsl17 extends AnalyticalAttitudeDataServer {
	
	/**
	 * Cached sines, cosines and tangents of xi and nu0 plus series coefficients, all written only
	 * by recomputeConstants.
	 */
	private double sxi, cxi, txi, sxi2, txi2, snu0, cnu0, s2nu0, s4nu0, s6nu0, c2nu0;
	private double alpha, alpha2, beta, gamma, delta, phi0;
	
	private double sunAngle, nu0;
	/**
	 * Precession and scan periods in nanoseconds; tElapsed is split into whole periods and a
	 * remainder of these.
	 */
	private long precPerNs, scanPerNs;
	
  /**
   * nu and omega are kept in [0, 2π) with their revolution counts beside them, overwritten on
   * every getAttitudeNative call.
   */
  private double nu;
  private int nuRevs;
  private double omega;
  private int omegaRevs;

	public Nsl17() {
		setDefault();
	}
	
  @Override
  public synchronized Attitude getAttitudeNative(long tNow,short gate) throws GaiaException {
  
  	
  	if(!initialized) {
      recomputeConstants();
      super.setInitialized(true);
    }

    // First compute the solar longitude, returned by the solar ephemeris object (actually only model)
    NslSun sunDir = getNominalSunVector();
    sunDir.setTime(tNow);

    long tElapsed = tNow - getRefTime().getElapsedNanoSecs();

    // compute true anomaly nu
    nuRevs = (int)(tElapsed / precPerNs);
    // Splitting off whole periods keeps arg small. Example: tElapsed = 2.5 periods gives nuRevs =
    // 2 and arg = nu0 + π. For negative tElapsed Java's / and % truncate toward zero, so the
    // remainder is negative.
    long tRemainder = tElapsed % precPerNs;
    double arg = nu0 + TWO_PI*tRemainder / precPerNs;
    double sarg = Math.sin(arg);
    double carg = Math.cos(arg);
    double c2arg = Math.cos(2.0*arg);
    double s2arg = Math.sin(2.0*arg);
    // At the reference time arg = nu0 and every correction term vanishes, so nu equals nu0
    // exactly.
    nu = arg + alpha * ( cnu0 - carg ) + alpha2 * cnu0 * ( sarg - snu0) + delta * ( snu0 * cnu0  - carg * sarg + alpha * cnu0 * ( c2nu0 - c2arg ) );

    // Normalizes nu into [0, 2π) and moves whole turns into nuRevs. Example: nu = 7.0 gives n = 1,
    // nu ≈ 0.717 and nuRevs + 1; nu = -0.5 gives nu = 2π - 0.5 and nuRevs - 1.
    if ( nu >= TWO_PI ) {
      int n = (int)(nu/TWO_PI);
      nu -= n*TWO_PI;
      nuRevs += n;
    } else if ( nu < 0 ) {
      int n = 1 + (int)(-nu/TWO_PI);
      nu += n*TWO_PI;
      nuRevs -= n;
    }
    double snu = Math.sin(nu);
    double cnu = Math.cos(nu);
    // Double, quadruple and sextuple angles are built from sin and cos of nu by angle-addition
    // identities instead of further trig calls.
    double s2nu = 2.0 * cnu * snu;
    double c2nu = 2.0 * cnu * cnu - 1.0;
    double s4nu = 2.0 * c2nu * s2nu;
    double c4nu = 2.0 * c2nu * c2nu - 1.0;
    double s6nu = s4nu * c2nu + s2nu * c4nu;
    double c6nu = c4nu * c2nu - s2nu * s4nu;

    // compute tetatilde, psitilde as a function of nu
    double teta = Math.acos(sxi*snu);
    double psitilde = Math.atan2(cxi,-sxi*cnu);

    double ctet = Math.cos(teta);
    double stet = Math.sin(teta);
    double cpsitilde = Math.cos(psitilde);
    double spsitilde = Math.sin(psitilde);

    sunAngle = Math.atan2(spsitilde*ctet,cpsitilde) - TWO_PI * nuRevs;

    // compute phi as a function of nu.
    omegaRevs = (int)(tElapsed / scanPerNs);
    tRemainder = tElapsed % scanPerNs;
    double phiArg = phi0 + TWO_PI * tRemainder / scanPerNs;
    // getNuFull reads the nu and nuRevs just updated above, so this line must follow the
    // normalization of nu.
    double deltaNu = getNuFull() - nu0;
    // At the reference time deltaNu is 0 and every nu difference term is 0, so phi starts at phi0.
    double phi = phiArg + 2*(sxi2+gamma)*deltaNu + beta*(cnu-cnu0) - gamma*(s2nu-s2nu0) - txi2*(s2nu-s2nu0) + 0.5*txi2*txi2*(s4nu-s4nu0) - txi2*txi2*txi2*(s6nu-s6nu0)/3.0;
    double sphi = Math.sin(phi);
    double cphi = Math.cos(phi);

    // omega is normalized in the same way as nu, with whole turns counted in omegaRevs.
    omega = phi + sunAngle;
    if ( omega >= TWO_PI ) {
      int n = (int)(omega/TWO_PI);
      omega -= n*TWO_PI;
      omegaRevs += n;
    } else if ( omega < 0 ) {
      int n = 1 + (int)(-omega/TWO_PI);
      omega += n*TWO_PI;
      omegaRevs -= n;
    }

    // compute angular attitude rates
    double argDot = TWO_PI * BasicParam.Nature.DAY_SECOND * 1e9 /precPerNs;
    double nuDot = argDot * ( 1 + alpha * sarg + alpha2 * cnu0 * carg - delta * ( c2arg - 2.0 * alpha * cnu0 * s2arg ) );
    double tetDot  = nuDot * cpsitilde;
    double psiDot  =  sunDir.getSolarLongitudeDot() - nuDot *  spsitilde * ctet / stet;
    double spinRateNominal = TWO_PI * BasicParam.Nature.DAY_SECOND * 1e9  / scanPerNs;
    double phiDot = spinRateNominal  + nuDot * ( 2*(sxi2+gamma) - beta * snu - 2*(gamma+txi2) * c2nu + 2 * txi2*txi2 * c4nu - 2 * txi2*txi2*txi2 * c6nu );
    // Converts the Euler-angle rates of theta, psi and phi into body-frame rates about x, y and z.
    double rateX = tetDot*cphi + psiDot*stet*sphi;
    double rateY = -tetDot*sphi + psiDot*stet*cphi;
    double rateZ = phiDot + psiDot*ctet;

    // compute attitude quaternion
    Quaternion q = new Quaternion(X_AXIS, OBLIQUITY);
    q.mult(new Quaternion(Z_AXIS,sunDir.getSolarLongitude()));
    q.mult(new Quaternion(X_AXIS,getNuMod4Pi() - PI_HALF));
    q.mult(new Quaternion(Y_AXIS,(PI_HALF - super.getXiRef())));
    q.mult(new Quaternion(Z_AXIS,getOmegaMod4Pi()));
    Quaternion halfSpinInSrs = new Quaternion(0.5*rateX, 0.5*rateY, 0.5*rateZ, 0.0);
    // Standard quaternion kinematics: qDot = q ⊗ (½ω, 0) with ω in the rotated frame.
    Quaternion qDot = q.clone().mult(halfSpinInSrs);
    
    return new ConcreteAttitude(tNow,nativeTimeContext,q, qDot, true);
    
  }

  public void recomputeConstants() {
  	double xi = getXiRef();
  	double omega0 = getOmegaRef();
  	double precRate = getTargetPrecessionRate();
  	this.nu0 = getNuRef(); 

  	// The precession period is one Julian year divided by precRate. Example: precRate = 4 gives a
  	// quarter Julian year, about 91.3 days, in nanoseconds.
  	this.precPerNs = Math.round(BasicParam.Nature.JULIANYEAR_DAY *  BasicParam.Nature.DAY_SECOND * 1e9 / precRate);
  	this.scanPerNs = getTargetScanPeriod();

    sxi = Math.sin(xi);
    cxi = Math.cos(xi);
    txi = Math.tan(xi);
    snu0 = Math.sin(nu0);
    cnu0 = Math.cos(nu0);
    s2nu0 = Math.sin(2.0*nu0);
    s4nu0 = Math.sin(4.0*nu0);
    s6nu0 = Math.sin(6.0*nu0);
    c2nu0 = Math.cos(2.0*nu0);
    
    double sun0 =  Math.atan2(Math.sin(nu0),-Math.cos(nu0)/cxi);//in radians
    // Offsetting phi0 by the initial sun angle ties the spin phase to the reference value omega0.
    phi0 = omega0 - sun0;

    // series coefficients of the scanning law
    double sNom  = precRate * sxi * ( 1 + 0.5 * ( 1 + 0.5 / ( cxi*cxi ) ) / Math.pow(precRate * txi,2) );
    alpha = cxi / sNom;
    alpha2 = alpha * alpha;
    beta = sxi / precRate;
    gamma = cxi / (4.0 * precRate * precRate);
    sxi2 = .5 * ( 1 - cxi );
    txi2 = (1-cxi) / (1+cxi);
    delta = 0.5 * alpha2 * ( 1 + 0.5 / ( cxi*cxi ) );

  	// Sets initialized itself, so calling this directly after changing the reference parameters
  	// also refreshes the cache that getAttitudeNative depends on.
  	initialized = true;
  	
  }
  
  public double modFourPi(double angle) {
  	// floor gives a result in [0, 4π) for negative angles too. Example: 5π gives rev = 1 and
  	// returns π.
  	double rev =  Math.floor(angle/FOUR_PI);
    return (angle - FOUR_PI*rev);
  }
  
  public double getNuFull() {
  	return nu+nuRevs*TWO_PI;
  }
  
  public double getNuMod4Pi() {
  	// For negative nuRevs the % gives -1, so the result is nu - 2π, which is still consistent
  	// modulo 4π.
  	return nu+(nuRevs%2)*TWO_PI;
  }

  public double getOmegaFull() {
  	return omega+omegaRevs*TWO_PI;
  }
  
  public double getOmegaMod4Pi() {
  	return omega+(omegaRevs%2)*TWO_PI;
  }


}
