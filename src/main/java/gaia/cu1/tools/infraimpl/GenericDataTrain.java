package gaia.cu1.tools.infraimpl;

import gaia.cu1.gaiatools.wb.dm.DataRange;
import gaia.cu1.gaiatools.wb.dm.SimpleJob;
import gaia.cu1.tools.dal.DatabaseStore;
import gaia.cu1.tools.dal.ObjectFactory;
import gaia.cu1.tools.dal.Store;
import gaia.cu1.tools.dal.pool.StorePools;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.infra.DataTaker;
import gaia.cu1.tools.infra.DataTrain;
import gaia.cu1.tools.infra.exceptions.ConfigurationFailure;
import gaia.cu1.tools.infra.exceptions.DataAccessFailure;
import gaia.cu1.tools.infra.exceptions.ProcessingFailedException;
import gaia.cu1.tools.infra.exceptions.WhiteboardAccessException;
import gaia.cu1.tools.infra.nodesimpl.NodeManagerTask;
import gaia.cu1.tools.infra.wb.Whiteboard;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.Timer;
import gaia.cu1.tools.util.WhiteboardUtil;
import gaia.cu1.tools.util.exec.GaiaTask;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic implementation of a DataTrain. For each job it loads the objects of the
 * job's first DataRange and streams them, one by one, through the configured
 * chain of DataTakers.
 */
public class GenericDataTrain<T extends GaiaRoot> extends NodeManagerTask implements DataTrain<T> {

    private static final Logger logger = LoggerFactory.getLogger(GenericDataTrain.class);

    /**
     * Read once when the class loads, so changing the log level later does not turn these debug
     * branches on or off.
     */
    private static final boolean DEBUG_MODE_ENABLED = logger.isDebugEnabled();

    protected Store streamStore;

    protected ObjectFactory<T> inputFactory = null;

    protected Class<T> classType;

    protected List<DataTaker<T>> takers = null;

    protected Map<String, Timer> timers = null;

    /**
     * DO NOT USE THE DEFAULT CONSTRUCTOR!
     */
    private GenericDataTrain() {

    }

    /**
     * Standard constructor.
     * 
     * @param classType
     */
    public GenericDataTrain(Class<T> classType) {
        // The order matters: clean() creates the empty taker list and timer map, setUpTakers()
        // fills the list, and makeTimers() needs the filled list. Because clean() calls the
        // overridable globalStartUp() from here, a subclass override runs before the subclass's
        // own fields are initialised.
        this.classType = classType;
        clean();
        setUpTakers();
        makeTimers();
    }

    /**
     * The DataTakers plug-in via the property named
     * DataTrainClassName.takers=ATaker,BTaker,CTaker
     * 
     */
    protected void setUpTakers() {
        // The key uses the runtime class, so each subclass reads its own takers property, not the
        // one for GenericDataTrain.
        String key = getClass().getCanonicalName() + ".takers";
        String[] takerNames = GaiaProperties.INSTANCE.getArray(key);
        setTakers(takerNames);
    }

    /**
     * Clean up data structures and close any open input table
     * 
     */
    public void clean() {
        takers = new ArrayList<>();
        timers = Collections.synchronizedMap(new HashMap<String, Timer>());
        globalStartUp();
        try {
            // Null on the first call from the constructor. On later calls, this closes the range
            // table of the previous job.
            if (inputFactory != null) {
                inputFactory.closeRangeTable();
            }
        } catch (GaiaException e) {
            logger.error("Failed to close inputtable", e);
        }
    }

    /**
     * Set the taker elements of the array to the required taker list.
     * 
     * @param takerNames
     */
    protected void setTakers(String[] takerNames) throws ConfigurationFailure {
        // A missing or empty list fails at once; a train with no takers cannot be built.
        if (takerNames == null || takerNames.length == 0) {
            throw new ConfigurationFailure("No takers specified");
        }
        // Cleared so that a repeated call replaces the takers rather than adding to them.
        takers.clear();
        for (String element : takerNames) {
            try {
                // Only the raw DataTaker type is checked by this cast. A taker written for another
                // element type fails later, in take().
                @SuppressWarnings("unchecked")
                DataTaker<T> taker = (DataTaker<T>) GaiaFactory.createObject(element);
                takers.add(taker);
                if (DEBUG_MODE_ENABLED) {
                    logger.debug("Added taker: {}", taker.getClass().getCanonicalName());
                }
            } catch (RuntimeException e) {
                throw new ConfigurationFailure("Could not instantiate DataTaker: "
                        + element, e);
            }
        }
    }

    /**
     * Set up all data takers before processing an SimpleJob.
     * 
     */
    private void initBeforeJob() throws ConfigurationFailure {
        preInitBeforeJob();

        if (DEBUG_MODE_ENABLED) {
            logger.debug(String.format(
                    "Setting up all the data takers for job %d of type %s",
                    currentJob.getId(), currentJob.getTaskType()));
        }
        prepareForJob();
    }

    /**
     * Gets called before initBeforeJob() setup the takers
     */
    protected void preInitBeforeJob() throws ConfigurationFailure, DataAccessFailure {
        // nothing to do by default
    }

    /**
     * Invoke all the takers on the given object
     * 
     * @param obj
     */
    protected void invokeTakers(T obj) throws ProcessingFailedException, DataAccessFailure {
        for (DataTaker<T> taker : takers) {
            String name = taker.getClass().getSimpleName();
            // A timer exists only for takers present when makeTimers() last ran, so calling
            // setTakers() without makeTimers() afterwards gives a NullPointerException here.
            // Takers sharing a simple class name share one timer.
            timers.get(name).start();
            if (DEBUG_MODE_ENABLED) {
                logger.debug("Invoking {} for {}", taker, obj);
            }
            taker.take(obj);
            timers.get(name).stop();
        }
    }

    /**
     * Hook called from clean(); does nothing by default.
     */
    protected void globalStartUp() throws ConfigurationFailure {
    }

    /**
     * Sets up all takers for the current job and loads its data.
     */
    protected void prepareForJob() throws ConfigurationFailure, DataAccessFailure {

        for (final DataTaker<T> taker : takers) {
            if (DEBUG_MODE_ENABLED) {
                logger.debug("Invoking setup  taker for {}", taker);
            }
            taker.setUp(currentJob);
        }

        try {
            inputFactory = loadData(currentJob);
        } catch (GaiaException e) {
            throw new DataAccessFailure("Data loading for job " + currentJob + " failed.", e);
        }
    }

    /**
     * Hook called after all takers have processed an object; does nothing by default.
     * 
     * @param object
     */
    protected void afterAllTakers(T object) throws DataAccessFailure {
    }

    /**
     * Tears down all takers and the stream store once the job ends.
     */
    protected void afterAllEntries() throws DataAccessFailure, GaiaDataAccessException {

        for (DataTaker<T> taker : takers) {
            String name = taker.getClass().getSimpleName();

            if (DEBUG_MODE_ENABLED) {
                logger.debug("Timer stats: {}", timers.get(name).stats());
            }
            try {
                taker.tearDown();
            } catch (ProcessingFailedException e) {
                logger.error("Problem with taker.teardown.", e);
            }
        }
        teardownStreamStore();
    }

    /**
     * Creates one timer per taker, keyed by the taker's simple class name.
     * 
     */
    protected void makeTimers() {
        // Cleared so that the timers match the current taker list.
        timers.clear();
        for (DataTaker<T> taker : takers) {
            String name = taker.getClass().getSimpleName();

            if (DEBUG_MODE_ENABLED) {
                logger.debug("Making timer for {}", name);
            }

            Timer timer = new Timer();
            timers.put(name, timer);
        }
    }

    /**
     * Returns the data objects of the job's first DataRange, contained in a ObjectFactory<T>
     * 
     * @param j
     * @return
     * @throws GaiaException
     */
    protected ObjectFactory<T> loadData(SimpleJob j) throws GaiaException {
        setupStreamStore();

        Whiteboard wb = GaiaFactory.getWhiteboard();
        List<DataRange> drs = wb.getDataSpecs(j, DataRange.class);
        // A job with no DataRange cannot be processed. Only the first range is used; any others
        // are ignored.
        if (drs.isEmpty()) {
            throw new GaiaException("No Dataspec found for SimpleJob " + j.getId());
        }
        DataRange dr = drs.get(0);
        inputFactory = new ObjectFactory<T>(classType);
        inputFactory.prepareRange(streamStore, dr.getFromId(), dr.getToId());
        return inputFactory;
    }

    /**
     * Gets a Store from the default pool
     * 
     * @throws GaiaException
     */
    protected void setupStreamStore() throws GaiaException {
        streamStore = (Store) StorePools.getDefaultPool().borrowObject();
    }

    /**
     * Commits the stream store and returns it to the default pool
     * 
     * @throws GaiaDataAccessException
     */
    protected void teardownStreamStore() throws GaiaDataAccessException {
        if (streamStore != null) {
            streamStore.commit();

            // The store is always committed, but only a DatabaseStore is returned to the pool. A
            // failed return is only logged.
            if (streamStore instanceof DatabaseStore) {
                try {
                    StorePools.getDefaultPool().returnObject((DatabaseStore) streamStore);
                } catch (GaiaConfigurationException e) {
                    logger.error(e.getMessage());
                }
            }
            // Cleared so that a later job that fails before borrowing does not return it again.
            streamStore = null;
        }
    }

    /**
     * This method is called once the data train is instructed to run a job.
     * It sets up the data takers, feeds every data object to them and
     * records the outcome and the end time on the job.
     * 
     */
    @Override
    public void runHandler() {
        // Do we have a job to work on?
        if (currentJob == null) {
            logger.info("No job to work on");
            return;
        }

        if (DEBUG_MODE_ENABLED) {
            logger.debug("Data train started: {}", trainName);

            // Update DTS Job information
            logger.debug("Updating job information");
        }
        WhiteboardUtil.appendToMessage(currentJob, "Data Train running.");
        // A failed update before the start is only logged; the job still runs.
        try {
            update(currentJob);
        } catch (Exception je) {
            logger.error("Failed to update job {}", currentJob.getId(), je);
        }

        // Set once afterAllEntries() has been called, so the finally block does not call it again.
        boolean allEntriesDone = false;

        // Initialise the job
        try {
            if (DEBUG_MODE_ENABLED) {
                logger.debug("Initialising the job.");
            }

            initBeforeJob();

            if (DEBUG_MODE_ENABLED) {
                logger.debug("Loading the data via the PersistenceManager");
            }

            // Has anybody requested a status change during setup?
            checkPause();

            if (checkEnd()) {
                return;
            }

            if (DEBUG_MODE_ENABLED) {
                logger.debug("Commencing loop over the data objects");
            }

            int count = 0;
            T obj = null;
            // Status is checked only after each object, so a stop request takes effect once the
            // current object has passed all takers and afterAllTakers(). When the job ends other
            // than by the input running out, the finally block calls afterAllEntries().
            do {
                obj = getNextObject();
                if (obj == null) {
                    // An empty range is treated as a data access problem, so the job ends ABORTED
                    // rather than FINISHED.
                    if (count == 0) {
                        throw new DataAccessFailure(" Got no Data");
                    }

                    if (DEBUG_MODE_ENABLED) {
                        logger.debug("Invoking afterAllEntries");
                    }

                    allEntriesDone = true;
                    afterAllEntries();
                    WhiteboardUtil.appendToMessage(currentJob, " SimpleJob succeeded.");
                    setStatus(GaiaTask.TaskStatus.FINISHED);
                    break;
                }

                checkPause();
                count++;

                invokeTakers(obj);

                checkPause();
                this.afterAllTakers(obj);

            } while (!checkEnd());

        } catch (DataAccessFailure e) {

            // job is not at fault here but the data access failed
            logger.error("DataAccessFailure in {} processing job {}.",
                    getClass().getSimpleName(), currentJob, e);
            try {
                setStatus(GaiaTask.TaskStatus.ABORTED);
            } catch (GaiaException e2) {
                logger.error("Failed to setStatus", e2);
            }

            WhiteboardUtil.appendToMessage(currentJob,
                    " SimpleJob was aborted by a data access problem: ", e);

        } catch (ProcessingFailedException e) {
            logger.error("ProcessingFailedException in {} processing job {}.",
                    getClass().getSimpleName(), currentJob, e);

            // one of the data objects failed
            try {
                setStatus(GaiaTask.TaskStatus.FAILED);
            } catch (GaiaException e2) {
                logger.error("Failed to setStatus", e2);
            }
            WhiteboardUtil.appendToMessage(currentJob, String.format(
                    " SimpleJob failed due to a processing problem at data item ID=%d:%n",
                    e.getId()), e);

        } catch (Throwable t) {
            logger.error("Error in {} processing job {}.", getClass().getSimpleName(),
                    currentJob, t);
            try {
                setStatus(GaiaTask.TaskStatus.ABORTED);
            } catch (GaiaException e) {
                logger.error("Failed to setStatus", e);
            }

            WhiteboardUtil.appendToMessage(currentJob,
                    " Unexpected exception aborted the job:\n"
                            + ExceptionUtils.getFullStackTrace(t));

        } finally {
            // After a stop, a failure or an empty range the takers are torn down and the store
            // is returned here.
            if (!allEntriesDone) {
                try {
                    afterAllEntries();
                } catch (Exception e) {
                    logger.error("Failed to tear down the takers and the stream store", e);
                }
            }

            if (DEBUG_MODE_ENABLED) {
                logger.debug("{}: closing the PersistenceManager", trainName);
            }

            // close the data table
            try {
                if (inputFactory != null) {
                    inputFactory.closeRangeTable();
                }
            } catch (DataAccessFailure e) {
                logger.error("Failed to close the PersistenceManager. Trace:\n{}",
                        ExceptionUtils.getFullStackTrace(e));
            } catch (Exception e) {
                logger.error("Unexpected exception while trying to close the PersistenceManager. Trace:\n{}",
                        ExceptionUtils.getFullStackTrace(e));
            } finally {
                try {
                    if (DEBUG_MODE_ENABLED) {
                        logger.debug("Updating the job information");
                    }

                    // Done in the finally block, so the end time (milliseconds since the epoch) is
                    // written whatever the outcome, even after an early return or a failed close.
                    currentJob.setEndTime(new Date().getTime());
                    update(currentJob);
                } catch (WhiteboardAccessException e) {
                    logger.error("Caught exception updating job", e);
                } finally {
                    if (DEBUG_MODE_ENABLED) {
                        logger.debug("{} has finished its job.", trainName);
                    }
                }
            }
        }
    }

    /**
     * Returns the next object from the input factory, or null when there is none left.
     * 
     * @return
     * @throws GaiaException
     */
    protected T getNextObject() throws GaiaException {
        // Null marks the end of the input, which runHandler() relies on to stop the loop.
        return inputFactory.getNext();
    }

    /**
     * PAUSE_REQUESTED, PAUSED and the running states count as not ended.
     */
    private boolean checkEnd() {
        GaiaTask.TaskStatus s = getStatus();

        return s == GaiaTask.TaskStatus.FINISHED || s == GaiaTask.TaskStatus.ABORTED
                || s == GaiaTask.TaskStatus.STOPPED || s == GaiaTask.TaskStatus.STOP_REQUESTED
                || s == GaiaTask.TaskStatus.FAILED;
    }

    /**
     * Pauses the train if a pause was requested
     * 
     * @throws Exception
     */
    private synchronized void checkPause() throws Exception {
        // The status is read twice, so it may change between the two reads.
        if (getStatus() == GaiaTask.TaskStatus.PAUSE_REQUESTED
                || getStatus() == GaiaTask.TaskStatus.PAUSED) {
            logger.info("Data train is paused");
            pauseHandler();
        }
    }

    /**
     * Helper method just for updating the SimpleJob
     * 
     * @param job
     * @throws WhiteboardAccessException
     *             if the whiteboard could not be obtained
     */
    protected void update(SimpleJob job) throws WhiteboardAccessException {
        Whiteboard wb = null;
        try {
            wb = GaiaFactory.getWhiteboard();
        } catch (GaiaException e) {
            throw new WhiteboardAccessException("Failed to get Whiteboard", e);
        }
        // If the factory yields no whiteboard, the update is skipped without error.
        if (wb != null) {
            wb.updateJob(job);
        }
    }

}
