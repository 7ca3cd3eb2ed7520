package gaia.cu1.tools.util.solutionid.inputdata;

import gaia.cu1.mdb.cu1.solutionid.dm.InputDataUsed;
import gaia.cu1.tools.dal.DatabaseStore;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.dal.pool.StorePools;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to track input DM's used when solutionIds are changed.
 * <p>
 * This allows to keep track of the fundamental data used to generate a given solutionId. Thus providing useful
 * metadata about processing.
 * </p>
 * <p>
 * This can be done either by manually reporting all input data to solutionIds
 * generated in a piece of code by calling {@link InputDataTracker#recordInputDataUsed(Object)} or by
 * automatic tracking through {@link InputDataTracker#automaticRecordInputDataUsed(Object)}.
 * </p>
 * <p>
 * However both methods require to call the method
 * {@link InputDataTracker#storeRecordedInputDataUsed(long)} with the generated solutionId at the end in order to
 * store the gathered data to a store of the default store pool.
 * </p>
 */
public final class InputDataTracker {

	/**
	 * Aim to provide read-write thread safe access to variables <i>enabled</i>
	 * and <i>automaticEnabled</i>.
	 */
	private static final ReadWriteLock LOCK = new ReentrantReadWriteLock();

	/**
	 * Flags whether this tracker is enabled.
	 */
	private static boolean enabled;

	/**
	 * Flags whether automatic tracking has been enabled.
	 */
	private static boolean automaticEnabled;

	/**
	 * The {@link InputDataUsed data model interface} to handle.
	 */
	private static Class<InputDataUsed> dmClass;

	/**
	 * The {@link ObjectFactory} for the {@link InputDataUsed} class.
	 */
	private static ObjectFactory<InputDataUsed> dmClassFact;

	/**
	 * The data recorded by automatic tracking for this thread.
	 */
	private static ThreadLocal<GenericRecordedData> autoRecordedData = new ThreadLocal<GenericRecordedData>();

	/**
	 * The data recorded manually for this thread.
	 */
	private static ThreadLocal<GenericRecordedData> manRecordedData = new ThreadLocal<GenericRecordedData>();

	/**
	 * This class logger.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(InputDataTracker.class);

	static {
		// Flags are read from the properties at class load. Later property changes take effect
		// only after reset().
		reset();
	}

	/** This class cannot be instantiated. */
	private InputDataTracker() {
	}

	/** Sets the recorders to the given recorders. */
	public static <T extends GenericRecordedData> void setRecorders(
			ThreadLocal<T> newAutoRecordedData,
			ThreadLocal<T> newManRecordedData) {
		// The new ThreadLocals replace the old ones for all threads. Records held in the old ones
		// are no longer reachable through this class.
		autoRecordedData = (ThreadLocal<GenericRecordedData>) newAutoRecordedData;
		manRecordedData = (ThreadLocal<GenericRecordedData>) newManRecordedData;
	}

	/**
	 * Indicates whether this tracker is enabled or not.
	 * 
	 * @return <code>true</code> if this tracker is enabled, <code>false</code>
	 *         otherwise
	 */
	public static boolean isTrackingEnabled() {
		LOCK.readLock().lock();
		try {
			return enabled;
		} finally {
			LOCK.readLock().unlock();
		}
	}

	/**
	 * Indicates whether automatic tracking has been enabled.
	 * 
	 * @return <code>true</code> if tracking is enabled, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isAutomaticTrackingEnabled() {
		LOCK.readLock().lock();
		try {
			return automaticEnabled;
		} finally {
			LOCK.readLock().unlock();
		}
	}

	/**
	 * If recording is enabled, then using this method it is possible to record
	 * one instance of a data structure as used by the current DPC for storing a
	 * new solutionId. All invocations between calls to
	 * {@link #clearRecordedInputDataUsed()} and
	 * {@link #storeRecordedInputDataUsed(long)} that use small solution IDs
	 * (e.g. the ones that are established with the annotation
	 * {@link SolutionId}) will be recorded and related to the same newly
	 * created solution ID.
	 * <p>
	 * <br/>
	 * E.g.:
	 * 
	 * <pre></pre>
	 * 
	 * If we have a DM definition of class Data that has a solutionId, and we
	 * want to copy all records of one table to another one, we can use the
	 * following code:
	 * <code>
	 * <pre>//get store objects...
	 * long solutionId;
	 * Store in = ...;
	 * Store out = ...;
	 * 
	 * //clear previous records
	 * InputDataTracker.clearRecordedInputDataUsed();
	 * <br/>//change the solution ID
	 * int newSol = log(100);
	 * out.setCurrentSolutionId(newSol, new String[]{"from copy"});
	 * <br/>
	 * //get the old solution ID
	 * solutionId = in.getCurrentSolutionId();
	 * 
	 * //iterate all objects on the input store.
	 * Data[] data = in.lookupRange(Data.class, Long.MIN_VALUE, Long.MAX_VALUE);
	 * for(Data d: data){
	 * 	InputDataTracker.recordInputDataUsed(d);
	 * 	//we can do other things here like set a status flag...
	 * 	
	 *  //check if everything went ok
	 *  //something went wrong
	 *  if(error){
	 *  	//cleanup previous records and return!
	 *  	InputDataTracker.clearRecordedInputDataUsed();
	 *  	return;
	 *  }
	 * 
	 *  out.storeObject(d);
	 * }
	 * 
	 * //once everything went ok, store the input data info:
	 * InputDataTracker.storeRecordedInputDataUsed(solutionId);</pre>
	 * 
	 * </code>
	 * </p>
	 * 
	 * @param data
	 *            the data to be registered (note that only non null
	 *            {@link Object} is accepted).
	 * @see #storeRecordedInputDataUsed(long)
	 * @see #clearRecordedInputDataUsed()
	 * @throws GaiaException
	 *             if the given data is null.
	 */
	public static void automaticRecordInputDataUsed(final Object data)
			throws GaiaException {
		recordInputDataUsed(data, true);
	}

	/**
	 * If recording is enabled, then using this method it is possible to record
	 * one instance of a data structure as used by the current DPC for storing a
	 * new solutionId. All invocations between calls to
	 * {@link #clearRecordedInputDataUsed()} and
	 * {@link #storeRecordedInputDataUsed(long)} that use small solution IDs
	 * (e.g. the ones that are established with the annotation
	 * {@link SolutionId}) will be recorded and related to the same newly
	 * created solution ID.
	 * <p>
	 * <br/>
	 * E.g.:
	 * 
	 * <pre></pre>
	 * 
	 * If we have a DM definition of class Data that has a solutionId, and we
	 * want to copy all records of one table to another one, we can use the
	 * following code:
	 * <code>
	 * <pre>//get store objects...
	 * long solutionId;
	 * Store in = ...;
	 * Store out = ...;
	 * 
	 * //clear previous records
	 * InputDataTracker.clearRecordedInputDataUsed();
	 * <br/>//change the solution ID
	 * int newSol = log(100);
	 * out.setCurrentSolutionId(newSol, new String[]{"from copy"});
	 * <br/>
	 * //get the old solution ID
	 * solutionId = in.getCurrentSolutionId();
	 * 
	 * //iterate all objects on the input store.
	 * Data[] data = in.lookupRange(Data.class, Long.MIN_VALUE, Long.MAX_VALUE);
	 * for(Data d: data){
	 * 	InputDataTracker.recordInputDataUsed(d);
	 * 	//we can do other things here like set a status flag...
	 * 	
	 *  //check if everything went ok
	 *  //something went wrong
	 *  if(error){
	 *  	//cleanup previous records and return!
	 *  	InputDataTracker.clearRecordedInputDataUsed();
	 *  	return;
	 *  }
	 * 
	 *  out.storeObject(d);
	 * }
	 * 
	 * //once everything went ok, store the input data info:
	 * InputDataTracker.storeRecordedInputDataUsed(solutionId);</pre>
	 * 
	 * </code>
	 * </p>
	 * 
	 * @param data
	 *            the data to be registered (note that only non null
	 *            {@link Object} is accepted).
	 * @see #storeRecordedInputDataUsed(long)
	 * @see #clearRecordedInputDataUsed()
	 * @throws GaiaException
	 *             if the given data is null.
	 */
	public static void recordInputDataUsed(final Object data)
			throws GaiaException {
		recordInputDataUsed(data, false);
	}

	/**
	 * Manual recording needs only "enabled", while automatic recording also needs
	 * "automaticEnabled".
	 */
	private static boolean shouldRecord(final boolean automatic) {
		LOCK.readLock().lock();
		try {
			if (!enabled) {
				return false;
			}
			if (!automatic) {
				return true;
			} else {
				return automaticEnabled;
			}
		} finally {
			LOCK.readLock().unlock();
		}
	}

	/**
	 * Considering the given boolean flag, the given record is registered as
	 * input (manual or automatic).
	 */
	public static void recordInputDataUsed(final Object data,
			final boolean automatic) throws GaiaException {

		// The enabled check comes first, so a null object is ignored rather than rejected while
		// tracking is off.
		if (!shouldRecord(automatic)) {
			return;
		}

		if (data == null) {
			throw new GaiaException(
					"Could not record input data for a null object!");
		}

		final ThreadLocal<GenericRecordedData> threadGrd;
		if (automatic) {
			threadGrd = autoRecordedData;
		} else {
			threadGrd = manRecordedData;
		}
		// Each thread lazily gets its own recorder from GaiaFactory. Records made on one thread
		// are stored only by a store call on that same thread.
		GenericRecordedData grd = threadGrd.get();
		if (grd == null) {
			grd = GaiaFactory
					.getInstance(false, GenericRecordedData.class);
			threadGrd.set(grd);
		}

		grd.recordInputDataUsed(data, automatic);
	}

	/**
	 * Records the given data class and solution ID as automatically tracked input.
	 */
	public static void recordInputDataUsed(
			final Class<? extends GaiaRoot> theDmClass, final long solutionId)
			throws GaiaException {
		recordInputDataUsed(theDmClass, solutionId, true);
	}

	public static void recordInputDataUsed(
			final Class<? extends GaiaRoot> theDmClass, final long solutionId,
			final boolean automatic) throws GaiaException {

		if (!shouldRecord(automatic)) {
			return;
		}

		if (theDmClass == null) {
			throw new GaiaException(
					"Could not record input data for a null data class!");
		}
		// Automatic and manual records go to separate per-thread recorders, so clearing or storing
		// treats them differently.
		final ThreadLocal<GenericRecordedData> threadGrd;
		if (automatic) {
			threadGrd = autoRecordedData;
		} else {
			threadGrd = manRecordedData;
		}
		GenericRecordedData grd = threadGrd.get();
		if (grd == null) {
			grd = GaiaFactory
					.getInstance(false, GenericRecordedData.class);
			threadGrd.set(grd);
		}

		grd.recordInputDataUsed(theDmClass, solutionId, automatic);
	}

	/**
	 * Store recorded input data used. Does nothing if tracking is disabled.
	 * 
	 * @param solutionId
	 *            the solution ID assigned to the stored records
	 * @throws GaiaException
	 */
	public static void storeRecordedInputDataUsed(final long solutionId)
			throws GaiaException {
		// When tracking is disabled, nothing is written and the thread's records stay in place.
		if (!isTrackingEnabled()) {
			return;
		}

		DatabaseStore store = null;
		LOGGER.info("Storing recorded input data used.");
		// The write lock serialises stores from all threads and guards initDmClass. It is held
		// while the store is borrowed, written and committed.
		LOCK.writeLock().lock();
		try {
			store = (DatabaseStore) StorePools.getDefaultPool().borrowObject();
			initDmClass();

			// All rows from one call share this millisecond timestamp.
			final long currentTimeMs = System.currentTimeMillis();

			// Manual records are written first, flagged as not automatic, and then automatic ones.
			// If addObject throws, the remaining records stay uncleared and nothing is committed.
			GenericRecordedData grd = manRecordedData.get();
			if (grd != null) {
				for (final InputDataUsed d : grd.getRecordedInputDataUsed()) {
					d.setAutomaticallyGenerated(false);
					d.setSolutionId(solutionId);
					d.setGenerationTime(currentTimeMs);

					store.addObject(d);
				}
				// Records are cleared before the commit, so a failing commit leaves this thread's
				// records already cleared.
				grd.clearRecords();
			}
			grd = autoRecordedData.get();
			if (grd != null) {
				for (final InputDataUsed d : grd.getRecordedInputDataUsed()) {
					d.setAutomaticallyGenerated(true);
					d.setSolutionId(solutionId);
					d.setGenerationTime(currentTimeMs);

					store.addObject(d);
				}
				grd.clearRecords();
			}
			store.commit();
		} finally {
			if (store != null) {
				// The store is returned to the pool even when writing fails, and the lock is
				// released after that.
				StorePools.getDefaultPool().returnObject(store);
			}
			LOCK.writeLock().unlock();
		}
	}

	/**
	 * Gets an empty {@link InputDataUsed} instance of the configured class.
	 * 
	 * @return the {@link InputDataUsed} that has been set as
	 *         {@link #dmClass static}.
	 * @throws GaiaException
	 */
	public static InputDataUsed getEmptyInputDataUsed() throws GaiaException {
		// A write lock, because initDmClass may assign the shared static fields.
		LOCK.writeLock().lock();
		try {
			initDmClass();
			return dmClassFact.getObject();
		} finally {
			LOCK.writeLock().unlock();
		}
	}

	/**
	 * Initializes the {@link InputDataUsed} class.
	 */
	@SuppressWarnings("unchecked")
	private static void initDmClass() throws GaiaException {
		// dmClass is null until first use and again after reset(), so the property is re-read on
		// the next call.
		if (dmClass == null) {
			final String propKey = InputDataTracker.class.getName()
					+ ".dmClass";
			final String propValue = GaiaProperties.INSTANCE
					.getProperty(propKey);
			try {
				dmClass = (Class<InputDataUsed>) Class.forName(propValue);
				dmClassFact = new ObjectFactory<InputDataUsed>(dmClass);
			} catch (ClassNotFoundException e) {
				throw new GaiaException(
						"Exception initialising InputDataUsed class by property "
								+ propKey + ": " + propValue, e);
			}
		}
	}

	/**
	 * Returns the recorded {@link InputDataUsed} objects from both the
	 * automatic and manual recorders. If no data has been recorded, then the
	 * list has size 0.
	 * 
	 * @return the recorded data
	 * @throws GaiaException
	 */
	public static ArrayList<InputDataUsed> getRecordedInputDataUsed()
			throws GaiaException {
		// Manual records come first, then automatic ones. Both recorders keep their records; the
		// only change is that the automatic flag is set on each.
		final ArrayList<InputDataUsed> inputDataList = new ArrayList<InputDataUsed>();
		GenericRecordedData grd = manRecordedData.get();
		if (grd != null) {
			for (final InputDataUsed d : grd.getRecordedInputDataUsed()) {
				d.setAutomaticallyGenerated(false);
				inputDataList.add(d);
			}
		}
		grd = autoRecordedData.get();
		if (grd != null) {
			for (final InputDataUsed d : grd.getRecordedInputDataUsed()) {
				d.setAutomaticallyGenerated(true);
				inputDataList.add(d);
			}
		}
		return inputDataList;
	}

	/**
	 * Removes all recorded input data, both manual and automatic, and refresh
	 * the values of the properties {@link #enabled} and
	 * {@link #automaticEnabled}.
	 */
	public static void reset() {
		// Only the calling thread's recorders are removed. Other threads keep their records.
		autoRecordedData.remove();
		manRecordedData.remove();

		LOCK.writeLock().lock();
		try {
			String propName = InputDataTracker.class.getName() + ".enabled";
			enabled = GaiaProperties.INSTANCE.getPropertyAsBoolean(propName);
			propName = InputDataTracker.class.getName() + ".automatic";
			automaticEnabled = GaiaProperties.INSTANCE
					.getPropertyAsBoolean(propName);
			// Clearing these makes the next initDmClass call read the configured class again.
			dmClass = null;
			dmClassFact = null;
		} finally {
			LOCK.writeLock().unlock();
		}
	}

	/**
	 * Clears both the manually and automatically recorded data if present.
	 * 
	 * @throws GaiaException
	 */
	public static void clearRecordedInputDataUsed() throws GaiaException {
		// Only the calling thread's recorders are cleared. They are kept for reuse rather than
		// removed.
		GenericRecordedData grd = manRecordedData.get();
		if (grd != null) {
			grd.clearRecords();
		}
		grd = autoRecordedData.get();
		if (grd != null) {
			grd.clearRecords();
		}
	}

}
