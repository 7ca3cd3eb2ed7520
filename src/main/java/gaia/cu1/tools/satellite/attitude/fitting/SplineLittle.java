package gaia.cu1.tools.satellite.attitude.fitting;

import gaia.cu1.mdb.cu3.agis.dm.BSplineData;
import gaia.cu1.mdb.cu3.agis.dmimpl.BSplineDataImpl;

import java.util.Arrays;

/**
 * The class <code> SplineLittle </code> represents the splines
 * in the subspace of splines (numerical representation)
 * described in the object KnotSequence.
 * It can be also used
 * to simulate the splines as functions of t.
 *
 */
public class SplineLittle {
    /**
     * Number of spline components.
     */
    private int nDim;
    /**
     * The knot sequence associated with this spline.
     */
    private KnotSequence knotSequence;
    /**
     * The coeff of the Basis functions combination.
     */
    private double[][] coeff;


    public SplineLittle(KnotSequence knotSequence, int nDim) {
        this.knotSequence = knotSequence;
        // The layout is [dimension][dof], the transpose of Spline's one-block-per-dof layout.
        coeff = new double[nDim][];
        for (int i = 0; i < nDim; i++){
            coeff[i] = new double[knotSequence.getNDegsFreedomN()];
        }
        this.nDim = nDim;
    }

    public SplineLittle(KnotSequence knotSequence, double[][] coeff) {
        this.knotSequence = knotSequence;
        // The array is held, not copied. nDim is its first index, so every row must have one entry
        // per dof.
        this.coeff = coeff;
        this.nDim = coeff.length;
    }

	public SplineLittle (BSplineData splineData) {
    	this.knotSequence = new KnotSequence(splineData.getKnotTimes(), splineData.getSplineOrder(), false);
    	this.nDim = splineData.getDimension();
		// The coefficients are held as given, in the same [dimension][dof] layout.
		this.coeff = splineData.getCoefficients();
	}
    /**
     * Function representation of this spline.
     *
     * @param t Time.
     * @return The value of each spline component at the given time.
     */
    public double[] value(long t) {
        int left = knotSequence.findLeft(t);
        double[] b = knotSequence.bSplines(t, left);
        double[] v = new double[nDim];
        // Same indexing as Spline.value: component j at t is the sum of coeff[j][left-M+1+k] times
        // b[k] over k from 0 to M-1.
        int index = left - knotSequence.getSplineOrderM();
        for (int k = 0; k < knotSequence.getSplineOrderM(); k++) {
            index++;
            for (int j = 0; j<nDim; j++){
                v[j] += coeff[j][index] * b[k];
            }
        }
        return v;
    }


    /**
     * Returns the value of the spline and its first derivative at a given
     * time t.
     *
     * @param t       t.
     * @return the value together with the first derivative.
     */
    public double[][] valueDerivative(long t) {
        int left = knotSequence.findLeft(t);
        // Only b[0] and b[1] are read; the second derivative is not used here.
        double[][] b = knotSequence.bSplinesDerivs(t, left);
        double[][] v = new double[2][nDim];
        int index = left - knotSequence.getSplineOrderM();
        for (int k = 0; k < knotSequence.getSplineOrderM(); k++) {
            index++;
            for (int j=0; j<nDim; j++){
                v[0][j] += coeff[j][index] * b[0][k];
                v[1][j] += coeff[j][index] * b[1][k];
            }
        }
        return v;
    }


    /**
     * @return the knotSequence associated with this spline.
     */
    public KnotSequence getKnotSequence() {
        return knotSequence;
    }


    public double[][] getCoefficients(){
        return coeff;
    }

    public int getNDim() {
		return nDim;
	}

    /**
     * Cut a part of this spline between the given time ranges, in a valid Agis1D spline
     * format.
     *
     * NOTE: This method will create a spline that goes a bit beyond the time limits t0 to t1
     * (to avoid start/stop effects). It also adds the given offset to the coefficients
     * of each dimension.
     *
     */
    public BSplineData cut(long t0, long t1, double[] offset) {
        int l0, l1;
        long[] ks;
        double[][] cf;
        l0 = knotSequence.findLeft(t0);
        l1 = knotSequence.findLeft(t1);
        // The cut is widened by 2M knots on each side, clamped to the array. With M 4,
        // findLeft(t0) 50 and findLeft(t1) 120, knots 42 to 127 are kept (86 knots) along with
        // coefficients 42 to 123 (82 = 86 - 4).
        l0 = Math.max(0, l0 - 2 * knotSequence.getSplineOrderM());
        l1 = Math.min(knotSequence.getKnots().length, l1 + 2 * knotSequence.getSplineOrderM());
        ks = Arrays.copyOfRange(knotSequence.getKnots(), l0, l1);
        cf = new double[nDim][];
        for (int i=0; i<nDim; i++){
            // Coefficient count is knot count minus M, matching setNDegFree.
            cf[i] = Arrays.copyOfRange(coeff[i], l0, l1 - knotSequence.getSplineOrderM());
        }
        for (int i=0; i<nDim; i++) {
            for (int j = 0; j < cf[i].length; j++) {
                // B-splines sum to one inside the knot range, so adding offset[i] to every
                // coefficient shifts component i by offset[i]. offset needs at least nDim entries.
                cf[i][j] += offset[i];
            }
        }
        BSplineData res = new BSplineDataImpl();
        res.setDimension(nDim);
        res.setCoefficients(cf);
        res.setKnotTimes(ks);
        res.setSplineOrder((short) knotSequence.getSplineOrderM());
        res.setNDegFree(ks.length - knotSequence.getSplineOrderM());
        return res;
    }
}
