package gaia.cu1.tools.graphics.datasetimpl;

import gaia.cu1.tools.graphics.dataset.XYZDataItem;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dataset of (x, y, z) values stored in internal arrays that grow as items are added.
 * <br><br>
 * Note that {@link XYDatasetImpl} is the 2D equivalent of this class.
 *
 */
public class XYZDatasetImpl extends AbstractXYDataset<XYZDataItem> {

    /** A logger for this class */
    private static final Logger log = LoggerFactory.getLogger(XYZDatasetImpl.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * When false, add rejects an item whose (x, y) pair is already stored; z is not compared.
	 */
	protected boolean allowDuplicateValues;
	
	/** set the default growth rate in pre-allocation of data store */
	protected static int growthRate = 1000;

	protected double[] x;

	protected double[] y;

	protected double[] z;

	/** Number of data items in the dataset [O..size-1] */
	protected int nData;
	

	/**
	 * Constructor for subclasses.
	 */
	protected XYZDatasetImpl() {
	}
	
	
	/**
	 * @param allowDuplicateValues 
	 * @param seriesKey the series name
	 */
	public XYZDatasetImpl(String seriesKey, boolean allowDuplicateValues) {
		// The default rate of 1000 gives 20000 slots. The called constructor then sets the rate
		// back to 20000 / 20 = 1000.
		this(seriesKey, allowDuplicateValues, 20 * growthRate);
	}
	
	
	/**
	 * @param seriesKey
	 * @param allowDuplicateValues
	 * @param size the anticipated size of the dataset
	 */
	public XYZDatasetImpl(String seriesKey, boolean allowDuplicateValues, int size) {
		super(seriesKey);
		this.allowDuplicateValues = allowDuplicateValues;
		// Static, so this changes the capacity that clear() uses on every instance. Sizes below 20
		// give 0.
		growthRate = (int)(size / 20d);
		
		x = new double[size];
		y = new double[size];
		z = new double[size];
		nData = 0;
		
	}
	
	/**
	 * @param seriesKey the series name
	 */
	public XYZDatasetImpl(String seriesKey) {
		this(seriesKey, true);
	}
	
	
	/**
	 * @param seriesKey
	 * @param size the anticipated size of the dataset
	 */
	public XYZDatasetImpl(String seriesKey, int size) {
		this(seriesKey, true, size);
	}
	
	
	/**
	 * @return The allow duplicate values flag.
	 */
	public boolean getAllowDuplicateValues() {
		return this.allowDuplicateValues;
	}

	/**
	 * Adds a 3D data item to the series.
	 * 
	 * @param item the (x, y, z) item (<code>null</code> not permitted).
	 */
	public void add(XYZDataItem item) {
		if (item == null) {
			throw new IllegalArgumentException("Null 'item' argument.");
		}
		add(item.getX(), item.getY(), item.getZ());
	}
	
	/** 
	 * Add the specified (x, y, z) values to this dataset. 
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @throws RuntimeException if the dataset forbids insertion of duplicate values (x, y) 
	 * 			and one tries to insert such value. 
	 */
	public void add(double x, double y, double z) {
		// If duplicates are not allowed, check for an existing value ...
		if (!this.allowDuplicateValues) {
			// O(n) scan per add. Because the comparison uses ==, a NaN coordinate never matches.
			for (int i = 0; i < nData; i++) {
				// FIXME: do exact match or do interval match?
				if (this.x[i] == x && this.y[i] == y) 
				{
					// if found, throws exception
					throw new RuntimeException(String.format("Item [%G,%G,%G] already exists.", x, y, z));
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
		this.z[nData] = z;
		nData++;

	}
	
	/**
	 * Returns the item at the given index.
	 */
	@Override
	public XYZDataItem get(int index) {
		return new XYZDataItemImpl(x[index], y[index], z[index]);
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
		// always grow by at least one element, also for empty or single-element arrays
		int post = (int)(pre * 1.5) + 2;
		
		this.x = Arrays.copyOf(x, post);
		this.y = Arrays.copyOf(y, post);
		this.z = Arrays.copyOf(z, post);
		log.trace("Increasing size of internal arrays from {} to {}", pre, this.x.length);
	}

	
	/**
	 * Clears the dataset.
	 */
	@Override
	public void clear() {
		// Capacity after clearing is the shared static rate, which may be 0. In that case the next
		// add grows the arrays to 2.
		x = new double[growthRate];
		y = new double[growthRate];
		z = new double[growthRate];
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
		
		StringBuilder buf = new StringBuilder();
		buf.append('\n');
		for (int i = 0; i < nData - 1; i++) {
			// %G prints six significant digits, so nearby values can look equal. %n uses the
			// platform line separator.
			buf.append(String.format("[%G,%G,%G]%n", x[i], y[i], z[i]));
		}
		if (nData > 0) {
			buf.append(String.format("[%G,%G,%G]", x[nData-1], y[nData-1], z[nData-1]));
		}

		return buf.toString();
	}

}
