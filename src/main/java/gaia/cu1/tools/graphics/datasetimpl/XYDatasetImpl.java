package gaia.cu1.tools.graphics.datasetimpl;

import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.graphics.dataset.GaiaDataset;
import gaia.cu1.tools.graphics.dataset.XYDataItem;
import gaia.cu1.tools.graphics.dataset.XYErrorDataItem;
import gaia.cu1.tools.numeric.algebra.GVectorNd;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dataset of (x, y) values, optionally with x- and y-errors, stored in
 * internal arrays that grow as items are added.
 */
public class XYDatasetImpl extends AbstractXYDataset<XYDataItem> implements GaiaDataset<XYDataItem> {

	// FIXME: clarify semantics of .add()-methods and make them consistent with each other:
	// - should they allow duplicate values or not?
	
    /** A logger for this class */
    private static final Logger log = LoggerFactory.getLogger(XYDatasetImpl.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * When false, add rejects an x value that is already stored. Only x is compared, never y.
	 */
	protected boolean allowDuplicateValues;
	
	/** set the default growth rate in pre-allocation of data store */
	protected static int growthRate = 50;
	
	private double[] x;

	private double[] y;

	private double[] xError;

	private double[] yError;

	/**
	 * Becomes true once any item carries a non-zero error. From then on get returns error items
	 * for every index, with zero errors for items added without them. Apart from construction,
	 * only the two-array add with duplicates allowed sets it back to false.
	 */
	private boolean areErrorsSet;

	/** Number of data items in the dataset [O..size-1] */
	protected int nData;
	

	/**
	 * Constructor for subclasses.
	 */
	protected XYDatasetImpl() {
	}
	
	
	/**
	 * @param allowDuplicateValues 
	 * @param seriesKey the series name
	 */
	public XYDatasetImpl(String seriesKey, boolean allowDuplicateValues) {
		// With the default rate of 50 this allocates 1000 slots. The called constructor then sets
		// the rate back to 1000 / 20 = 50.
		this(seriesKey, allowDuplicateValues, 20 * growthRate);
	}
	
	
	/**
	 * @param seriesKey
	 * @param allowDuplicateValues
	 * @param size the anticipated size of the dataset
	 */
	public XYDatasetImpl(String seriesKey, boolean allowDuplicateValues, int size) {
		super(seriesKey);
		this.allowDuplicateValues = allowDuplicateValues;
		// The rate is static, so this changes it for every instance. For example, size 100 gives
		// 5, and a later clear() on any instance then allocates 5 slots. Sizes below 20 give 0.
		growthRate = (int)(size / 20d);
		
		x = new double[size];
		y = new double[size];
		xError = new double[size];
		yError = new double[size];
		areErrorsSet = false;
		nData = 0;
		
	}
	
	/**
	 * @param seriesKey the series name
	 */
	public XYDatasetImpl(String seriesKey) {
		this(seriesKey, true);
	}
	
	
	/**
	 * @param seriesKey
	 * @param size the anticipated size of the dataset
	 */
	public XYDatasetImpl(String seriesKey, int size) {
		this(seriesKey, true, size);
	}
	
	
	/**
	 * @return The allow duplicate values flag.
	 */
	public boolean getAllowDuplicateValues() {
		return this.allowDuplicateValues;
	}
	
	/**
	 * Adds a data item to the series.
	 * 
	 * @param item the (x, y) item (<code>null</code> not permitted).
	 */
	public void add(XYDataItem item) {
		if (item == null) {
			throw new IllegalArgumentException("Null 'item' argument.");
		}
		add(item.getX(), item.getY());
	}
	
	/**
	 * Adds a data item with error to the series.
	 * 
	 * @param item the (x, y) item with errors (<code>null</code> not permitted).
	 */
	public void add(XYErrorDataItem item) {
		if (item == null) {
			throw new IllegalArgumentException("Null 'item' argument.");
		}
		add(item.getX(), item.getY(), item.getXError(), item.getYError());
	}
	
	/** 
	 * Add the specified (x, y) values with errors to this dataset. 
	 * 
	 * @param x
	 * @param y
	 * @param xError
	 * @param yError
	 * @throws RuntimeException if the dataset forbids insertion of duplicate x values 
	 * 			and one tries to insert such value. 
	 */
	public void add(double x, double y, double xError, double yError) {
		// If duplicates are not allowed, check for an existing value ...
		if (!this.allowDuplicateValues) {
			// Linear scan over the stored items, so each add costs O(n) when duplicates are
			// forbidden. Because the comparison uses ==, a NaN x never matches and -0.0 matches
			// 0.0.
			for (int i = 0; i < nData; i++) {
				// FIXME: do exact match or do interval match?
				if (this.x[i] == x) 
				{
					// if found, throws exception
					throw new RuntimeException("Item [" + x + "," + y +"] already exists.");
				}
			}
		}
		
		// if there is not enough space, enlarge the internal arrays
		if (nData == this.x.length) {
			enlargeArrays();
		}
		// insert item at the end
		this.x[nData] = x;
		this.y[nData] = y;
		// Errors are stored only when at least one is non-zero; otherwise the slots keep the zeros
		// from allocation or growth. An item given zero errors is therefore indistinguishable from
		// a plain (x, y) item.
		if (xError != 0 || yError != 0) {
			this.xError[nData] = xError;
			this.yError[nData] = yError;
			areErrorsSet = true;
		}
		nData++;

	}
	
	/** 
	 * Add the specified (x, y) values to this dataset. 
	 * 
	 * @param x
	 * @param y
	 * @throws RuntimeException if the dataset forbids insertion of duplicate x values 
	 * 			and one tries to insert such value. 
	 */
	public void add(double x, double y) {
		add(x, y, 0, 0);
	}
	
	
	/** 
	 * If duplicate values are allowed, replaces the content of the dataset by the given values;
	 * otherwise invokes {@link #add(double, double)} for each value.
	 * 
	 * @param x An array of x-values.
	 * @param y An array of y-values.
	 */
	public void add(double[] x, double[] y) 
		throws RuntimeException	
	{
		// range check
		if (x.length < 1 || y.length < 1 || x.length != y.length) {
			throw new RuntimeException("Input arrays should be non-empty and of equal length");
		}
		if (this.allowDuplicateValues) {
			// With duplicates allowed, the input replaces the current content instead of being
			// appended. Capacity becomes exactly the input length, so the next single add grows
			// the arrays. Any errors are dropped.
			nData = x.length;
			// replace the data arrays with copies of the input
			this.x = Arrays.copyOf(x, nData);
			this.y = Arrays.copyOf(y, nData);
			this.xError = new double[nData];
			this.yError = new double[nData];
			areErrorsSet = false;
		} else {
			// Values are appended one by one, so a duplicate x partway through throws after the
			// earlier values have already been added.
			for (int i = 0; i < x.length; i++) {
				add(x[i], y[i]);
			}		
		}
	}
	
	
	/** 
	 * If duplicate values are allowed, replaces the content of the dataset by the given values;
	 * otherwise invokes {@link #add(double, double, double, double)} for each value.
	 * 
	 * @param x An array of x-values.
	 * @param y An array of y-values.
	 * @param xErrors An array of x-errors.
	 * @param yErrors An array of y-errors.
	 */
	public void add(double[] x, double[] y, double[] xErrors, double[] yErrors) 
		throws RuntimeException	
	{
		// range check
		if (x.length < 1 || y.length != x.length || xErrors.length != x.length
				|| yErrors.length != x.length) {
			throw new RuntimeException("Input arrays should be non-empty and of equal length");
		}
		if (this.allowDuplicateValues) {
			// Replaces the content rather than appending. Errors count as set even if every given
			// error is zero.
			nData = x.length;
			// replace the data arrays with copies of the input
			this.x = Arrays.copyOf(x, nData);
			this.y = Arrays.copyOf(y, nData);
			this.xError = Arrays.copyOf(xErrors, nData);
			this.yError = Arrays.copyOf(yErrors, nData);
			areErrorsSet = true;
		} else {
			for (int i = 0; i < x.length; i++) {
				add(x[i], y[i], xErrors[i], yErrors[i]);
			}		
		}
	}
		
	
	/** 
	 * Convenience method for <code>add(double[], double[])</code>. 
	 * @param x The x-values.
	 * @param y The y-values.
	 */
	public void add(GVectorNd x, GVectorNd y) 
		throws RuntimeException
	{
		// The vectors' arrays are not kept: with duplicates allowed they are copied, otherwise
		// their values are appended.
		add(x.getArrayRef(), y.getArrayRef());
	}
	
	
	/** 
	 * Convenience method for <code>add(double[] x, double[] y, double[] xErrors, double[] yErrors)</code>. 
	 * @param x The x-values.
	 * @param y The y-values.
	 * @param xErrors The x-errors.
	 * @param yErrors The y-errors.
	 */
	public void add(GVectorNd x, GVectorNd y, GVectorNd xErrors, GVectorNd yErrors) 
		throws RuntimeException
	{
		add(x.getArrayRef(), y.getArrayRef(), xErrors.getArrayRef(), yErrors.getArrayRef());
	}
	
	/**
	 * Returns the item at the given index, with errors if any error has been set.
	 */
	@Override
	public XYDataItem get(int index) {
		if (!areErrorsSet) {
			return new XYDataItemImpl(x[index], y[index]);
		} else {
			return new XYErrorDataItemImpl(x[index], y[index], xError[index], yError[index]);
		}
	}
	
	
	/**
	 * Returns the number of items in the dataset.
	 */
	@Override
	public int size() {
		return nData;
	}
	
	
	/**
	 * Grow the internal storage arrays.
	 */
	private void enlargeArrays() {
		int pre = this.x.length;
		// Grows by half plus two. For example, 1000 becomes 1502, and an empty array (after
		// clear() with a rate of 0) becomes 2, so the insert that follows always has room.
		int post = (int)(pre * 1.5) + 2;
		
		this.x = Arrays.copyOf(x, post);
		this.y = Arrays.copyOf(y, post);
		this.xError = Arrays.copyOf(xError, post);
		this.yError = Arrays.copyOf(yError, post);
		if (log.isTraceEnabled()) {
			log.trace("Increasing size of internal arrays from {} to {}", pre, this.x.length);
		}
	}

	
	/**
	 * Clears the dataset.
	 */
	@Override
	public void clear() {
		x = new double[growthRate];
		y = new double[growthRate];
		xError = new double[growthRate];
		yError = new double[growthRate];
		nData = 0;
	}
	
	/** 
	 * Set the growth rate of the datastore, used as the capacity of the
	 * internal arrays after {@link #clear()}. 
	 * 
	 * @param size
	 */
	public static void setGrowthRate(int size) {
		growthRate = size;
	}
	
	
	@Override
	public String toString() {
		
		StringBuilder out = new StringBuilder("\n");
		
		// The last item is written without a trailing newline; an empty dataset prints only "\n".
		for (int i = 0; i < nData - 1; i++) {
			out.append('[').append(x[i]).append(", ").append(y[i]).append("]\n");
		}
		if (nData > 0) {
			out.append('[').append(x[nData-1]).append(", ").append(y[nData-1]).append(']');
		}
		
		return out.toString();
	}

	/**
	 * Returns {@code true} if there are errors set for the items, {@code false} otherwise.
	 * @return {@code true} if there are errors set for the items, {@code false} otherwise.
	 */
	public boolean areErrorsSet() {
		return areErrorsSet;
	}


	
	/**
	 * Populates the dataset from a GaiaTable. The column names provided in the varargs must be, in the correct order,
	 * <ul>
	 * <li> Two column names for the x, y values, OR</li>
	 * <li> Four column names for the x, y values and the errors (first x-error, then y-error)</li>
	 * </ul>
	 *  
	 * @param gt The GaiaTable.
	 * @param colNames The column names.
	 * @throws GaiaException
	 */
	@Override
	public void populate(GaiaTable gt, String...colNames) 	throws GaiaException {

		if (colNames.length != 2 && colNames.length != 4) {
			throw new IllegalArgumentException("Illegal number of column names in input");
		}
		try {
		// Rows go through add, so they are appended to existing content and duplicate x values
		// throw when forbidden. Four-column rows whose errors are both zero are stored without
		// errors.
		if (colNames.length == 2) {
			while (gt.next()) {
				XYDataItem item = new XYDataItemImpl(gt.getDouble(colNames[0]), gt.getDouble(colNames[1]));
				this.add(item);
			}
		} else if (colNames.length == 4) {
			while (gt.next()) {
				XYErrorDataItem errorItem = new XYErrorDataItemImpl(gt.getDouble(colNames[0]), gt.getDouble(colNames[1]),
						gt.getDouble(colNames[2]), gt.getDouble(colNames[3]));
				this.add(errorItem);
			}
		}
		} catch (GaiaDataAccessException e) {
			// Table access failures leave this method unchecked, with the original exception as
			// cause.
			throw new RuntimeException("Error when accessing the input GaiaTable.", e);
		}		
	}
		
}
