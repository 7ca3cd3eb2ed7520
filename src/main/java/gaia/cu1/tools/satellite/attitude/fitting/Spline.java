package gaia.cu1.tools.satellite.attitude.fitting;

import gaia.cu1.mdb.cu1.timetransformations.dm.TimeScale;
import gaia.cu1.mdb.cu3.agis.dm.BSplineData;
import gaia.cu1.tools.numeric.leastsquares.Block1d;
import gaia.cu1.tools.time.Duration;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.time.NanoSecs;

import java.io.Serializable;

/**
 * The class <code> Spline </code> represent the splines
 * in the subspace of splines (numerical representation)
 * described in the object KnotSequence. It can be also used
 * to simulate the splines as functions of t.
 *
 */
public class Spline implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Number of spline components.
	 */
	private int nDim;
    /**
     * The coeff of the Basis functions combination.
     */
    private Block1d coeff[];

    /**
     * The time range of this spline is [startTime, endTime).
     */
    private GaiaTime startTime;
    private GaiaTime endTime;

    /**
     * The knot sequence associated with this spline.
     */
    private KnotSequence knotSequence;

    /**
     * Create an instance of the Spline from the knotSequence and a certain dimensionality.
     */

    public Spline(KnotSequence knotSequence, int nDim) {
    	this.knotSequence = knotSequence;
        // One coefficient block per degree of freedom, each filled by initCoeff with a new block
        // of nDim entries.
        coeff = new Block1d[knotSequence.getNDegsFreedomN()];
        this.nDim = nDim;
        this.startTime = new GaiaTime(TimeScale.TCB, knotSequence.getStartTime());
        this.endTime = new GaiaTime(TimeScale.TCB, knotSequence.getEndTime());
        initCoeff();
    }

    /**
     * Create an instance of the Spline from the knotSequence and coeff, and a certain dimensionality.
     */
    public Spline(KnotSequence knotSequence, Block1d[] coeff, int nDim, GaiaTime tBeg, GaiaTime tEnd) {
        this.knotSequence = knotSequence;
        this.coeff = coeff;
        this.nDim = nDim;
        this.startTime = tBeg;
        this.endTime = tEnd;
        initCoeff();
    }

    /**
     * Create a copy of another spline, either sharing its coefficients or
     * holding copies of them.
     */
    public Spline(Spline other, boolean referToSameCoeff) {
    	// A new KnotSequence is built from the other's, so the two splines never hold the same
    	// knot sequence instance.
    	this.knotSequence = new KnotSequence(other.getKnotSequence());
        // With referToSameCoeff true both splines share one array, so addCoeff or setCoeff on
        // either one changes the other's values.
        if (referToSameCoeff) this.coeff = other.coeff;
        else this.coeff = other.getCoeffNew();
        this.nDim = other.nDim;
        this.startTime = other.startTime.clone();
        this.endTime = other.endTime.clone();
    }

	/**
	 * @param splineData knot times, spline order and coefficients of the spline;
	 * one block is built per degree of freedom
	 *
	 */

	public Spline (BSplineData splineData) {
    	this.knotSequence = new KnotSequence(splineData.getKnotTimes(), splineData.getSplineOrder());
    	this.nDim = splineData.getDimension();
    	// BSplineData holds coefficients as [dimension][dof]; they are transposed here into one
    	// block per dof, e.g. nDim 4 with 100 dof gives 100 blocks of length 4. With nDim 0 or
    	// less, coeff stays null.
    	if (this.nDim>0) {
    		int n = splineData.getCoefficients()[0].length;
    		coeff = new Block1d[n];
    		for (int i =0; i<n; i++) {
    			double[] b = new double[nDim];
    			for (int j = 0; j < nDim; j++) {
    				b[j] = splineData.getCoefficients()[j][i];
    			}
    			coeff[i] = new Block1d(b);
    		}
    	}
    	this.startTime = new GaiaTime(TimeScale.TCB, knotSequence.getStartTime());
    	this.endTime = new GaiaTime(TimeScale.TCB, knotSequence.getEndTime());
	}

    /**
     * Add the given block to the coefficient at index <code>dofIdx</code>.
     */
    public void addCoeff(int dofIdx, Block1d bsCoeff) {
    	// dofIdx must lie in [0, getNDegsFreedomN()); the block is changed in place, so splines
    	// sharing coeff see it too.
    	coeff[dofIdx].add(bsCoeff);
	}

    /**
     * Function representation of this spline.
     *
     * @param t Time.
     * @return The value of this spline at the given time.
     */
    public Block1d value(long t) {
        int left = knotSequence.findLeft(t);
        double[] b = knotSequence.bSplines(t, left);
        Block1d v = new Block1d(nDim);
        // Only the M basis functions with indices left-M+1 to left are non-zero at t, and b[k]
        // pairs with coeff[left-M+1+k]. With M 4 and left 10, blocks 7 to 10 are used. index is
        // incremented before use for this reason.
        int index = left - knotSequence.getSplineOrderM();
        for (int k = 0; k < knotSequence.getSplineOrderM(); k++) {
            index++;
            v.addScaled(coeff[index], b[k]);
        }
        return v;
    }


    /**
     * Returns the value of the spline and the first 2 derivatives at a given
     * time t.
     *
     * @param t       t.
     * @return the value together with first and second derivatives.
     */
    public Block1d[] valueDerivs(long t) {
        int left = knotSequence.findLeft(t);
        // b[0], b[1] and b[2] hold the value, first and second derivative of the same M non-zero
        // B-splines.
        double[][] b = knotSequence.bSplinesDerivs(t, left);
        Block1d[] v = {new Block1d(nDim), new Block1d(nDim), new Block1d(nDim)};
        int index = left - knotSequence.getSplineOrderM();
        for (int k = 0; k < knotSequence.getSplineOrderM(); k++) {
            index++;
            v[0].addScaled(coeff[index], b[0][k]);
            v[1].addScaled(coeff[index], b[1][k]);
            v[2].addScaled(coeff[index], b[2][k]);
        }
        return v;
    }

	/**
     * Returns the B-Spline coefficients as an array of arrays with the dimension index
     * being the first array index and the B-Spline coefficient within the given
     * dimension the 2nd index.
     *
     * @return the B-Spline coefficients as array of arrays.
     */

    public double[][] getBsCoeffAsArray () {
		// This is the reverse of the BSplineData constructor's transpose, giving the
		// [dimension][dof] layout.
		double[][] bsCoeff = new double[nDim][coeff.length];
    	for (int d = 0; d < coeff.length; d++) {
    		for (int i = 0; i < nDim; i++) {
    			bsCoeff[i][d] = coeff[d].toArray()[i];
    		}
    	}
    	return bsCoeff;
    }

    /**
     * @return the knotSequence associated with this spline.
     */
    public KnotSequence getKnotSequence() {
        return knotSequence;
    }

	public Block1d getCoeff(int n) {
        return coeff[n];
    }

    public void setCoeff(int n, Block1d coeff) {
        this.coeff[n] = coeff;
    }

    /**
     * The internal array itself is returned, so changes to it change this spline.
     */
    public Block1d[] getCoeff() {
        return coeff;
    }

    /**
     * A new array of new blocks built from the existing ones, so setCoeff on the result leaves
     * this spline unchanged.
     */
    public Block1d[] getCoeffNew() {
    	int nrBlocks = coeff.length;
    	Block1d[] newCoeff = new Block1d[nrBlocks];
    	for (int b = 0; b < nrBlocks; b++) {
    		newCoeff[b] = new Block1d(coeff[b]);
    	}
    	return newCoeff;
    }

    private final void initCoeff() {
        for (int b = 0; b < coeff.length; b++) {
            if (this.coeff[b] == null) this.coeff[b] = new Block1d(getNDim());
    	}
    }

	public int getNDim() {
		return nDim;
	}


    public int getNDegsFreedomN() {
        return knotSequence.getNDegsFreedomN();
    }



    /**
     * @return the spline order M
     */
    public int getSplineOrderM() {
        return knotSequence.getSplineOrderM();
    }

    public GaiaTime getStartTime() {
        return startTime;
    }

    public GaiaTime getEndTime() {
        return endTime;
    }

    /**
     * Taken from the knots rather than startTime and endTime, which the five-argument constructor
     * sets independently.
     */
    public Duration getSplineInterval() {
        return new NanoSecs(knotSequence.getEndTime() - knotSequence.getStartTime());
    }

    public Spline copy(boolean referToSameCoeff){
    	return new Spline(this, referToSameCoeff);
    }

}
