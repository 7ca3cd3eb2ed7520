package gaia.cu1.tools.satellite.attitude.impl.numerical;

import gaia.cu1.mdb.cu1.basictypes.dm.BSplineFittedAttitudeData;
import gaia.cu1.mdb.cu3.agis.dm.Oga3;
import gaia.cu1.mdb.cu3.idu.dm.SdmOga;
import gaia.cu1.tools.data.DataReloadedEvent;
import gaia.cu1.tools.data.DataReloader;
import gaia.cu1.tools.data.DataReloaderObservable;
import gaia.cu1.tools.data.DataReloaderObserver;
import gaia.cu1.tools.data.GenericDataProvider;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.infra.exceptions.GaiaFailure;
import gaia.cu1.tools.satellite.attitude.AttitudeDataServer;
import gaia.cu1.tools.satellite.attitude.BSplineAttitude;
import gaia.cu1.tools.satellite.attitude.TimeContext;
import gaia.cu1.tools.satellite.attitude.fitting.TimeInterval;
import gaia.cu1.tools.satellite.attitude.impl.BaseAttitudeDataServer;
import gaia.cu1.tools.satellite.attitude.utils.AttitudeSplineFitGenerator;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.time.NanoSecs;
import gaia.cu1.tools.util.CloseableIterator;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.props.GaiaProperties;
import gaia.cu1.tools.util.solutionid.inputdata.InputDataTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This attitude data server uses the overlapping ad providers and combine it
 * together to build up a whole picture of the data set.
 */
public class CombinedAttitudeDataServer extends BaseAttitudeDataServer<BSplineAttitude>
        implements DataReloader {

    /**
     * List of overlapping ad data provider on a per data model class basis (the
     * ad here being in fact of the corresponding type).
     * 
     * The attServerLock read or write lock should be used for access to the shared variables.
     */
    protected Map<Class<?>, OverlappingAdsProvider> overlappingAdsProviderList;

    /**
     * List of the different dm classes that contain attitude data.
     * 
     * The attServerLock read or write lock should be used for access to the shared variables.
     */
    protected List<Class<? extends BSplineFittedAttitudeData>> dmAttitudeClassList;

    /**
     * Read-write lock to perform initialization safely in a concurrent environment.
     */
    protected final ReadWriteLock attServerLock = new ReentrantReadWriteLock();

    /**
     * Observable used to signal "reload", part of the observer-observable design
     * pattern.
     */
    private final DataReloaderObservable observable = new DataReloaderObservable();

    /**
     * The GaiaDataProvider to use for load the input data.
     */
    private GenericDataProvider provider = null;

    /** Minimum allowed time */
    private long minAllowedTimeObmt;

    /** Maximum allowed time */
    private long maxAllowedTimeObmt;

    /** Flag whether we have an allowed range for (OBMT) time to load */
    private boolean hasAllowedTimeRange;

    /**
     * Swallow exception.
     * 
     * Read from the configuration. When true CombinedAttitudeDataServer swallows the
     * exceptions thrown when creating the single attitude servers, logs a warning and
     * continues with the next data.
     */
    private boolean swallowException = GaiaProperties.INSTANCE.getPropertyAsBoolean(
            CombinedAttitudeDataServer.class.getName() + ".swallowException");

    /**
     * Default constructor.
     * 
     * @throws GaiaException on initialization error
     */
    public CombinedAttitudeDataServer() throws GaiaException {
        this.hasAllowedTimeRange = false;
        // All long times in this class are OBMT, the native time context set here before any data
        // is loaded.
        this.nativeTimeContext = TimeContext.OBMT;
        setTimeContext(nativeTimeContext);
        initialise(true);
    }

    /**
     * Constructor.
     * 
     * @param loadInitialData if set to true initial data is loaded when called
     *        constructor
     * @throws GaiaException on initialization error
     */
    public CombinedAttitudeDataServer(boolean loadInitialData) throws GaiaException {
        this.hasAllowedTimeRange = false;
        this.nativeTimeContext = TimeContext.OBMT;
        setTimeContext(nativeTimeContext);
        initialise(loadInitialData);
    }

    /**
     * Constructor, all data in a given OBMT range.
     * 
     * @param loadInitialData set to true to load initial data on construct
     * @param minTimeObmt min time in OBMT of the range of data to load
     * @param maxTimeObmt max time in OBMT of the range of data to load
     * @throws GaiaException on initialization error
     */
    public CombinedAttitudeDataServer(boolean loadInitialData, long minTimeObmt,
            long maxTimeObmt) throws GaiaException {
        checkTimeRange(minTimeObmt, maxTimeObmt);

        this.minAllowedTimeObmt = minTimeObmt;
        this.maxAllowedTimeObmt = maxTimeObmt;
        // The range must be stored before initialise, because loadAttitude filters records on
        // these fields.
        this.hasAllowedTimeRange = true;
        this.nativeTimeContext = TimeContext.OBMT;
        setTimeContext(nativeTimeContext);
        initialise(loadInitialData);
    }

    /**
     * Validate the input min and max times.
     * 
     * @param minTimeObmt min time, in OBMT
     * @param maxTimeObmt max time, in OBMT
     */
    private void checkTimeRange(long minTimeObmt, long maxTimeObmt) {
        // Both bounds must be non-negative and min strictly below max, so (5, 5) is rejected;
        // GaiaFailure is unchecked.
        if (minTimeObmt < 0) {
            throw new GaiaFailure(
                    "Cannot accept a negative min time of " + minTimeObmt + " for input range.");
        }
        if (maxTimeObmt < 0) {
            throw new GaiaFailure(
                    "Cannot accept a negative max time of " + maxTimeObmt + " for input range.");
        }
        if (minTimeObmt >= maxTimeObmt) {
            throw new GaiaFailure("Min value of range " + minTimeObmt
                    + " is greater or equal to max value " + maxTimeObmt);
        }
    }

    /**
     * Generate the gaps in the supported attitude during the given time period.
     * 
     * @param startTime period start time
     * @param endTime period end time
     * @param stepTime step size
     * @return array of TimeIntervals
     * @throws GaiaException error during attitude evaluation
     */
    public TimeInterval[] generateGaps(long startTime, long endTime, long stepTime)
            throws GaiaException {
        logger.debug("Generating gaps in Time Interval[{}, {}] ...", startTime, endTime);

        ArrayList<TimeInterval> gapList = new ArrayList<TimeInterval>();
        BSplineAttitude att;
        TimeInterval gap = null;

        // stepTime must be positive, otherwise t never passes endTime; every sample from startTime
        // up to and including endTime is tested.
        for (long t = startTime; t <= endTime; t += stepTime) {
            att = null;
            try {
                // Any Throwable or a null attitude counts as a missing sample.
                att = getAttitude(t, (short) 0);
            } catch (Throwable th) {
                // Any failure is treated as missing attitude
            }
            if (att == null) {
                if (gap == null) {
                    // A gap opens one step before the first missing sample, clamped to startTime;
                    // its end stays 0 until a covered sample closes it, so a gap still open at
                    // endTime keeps end 0.
                    gap = new TimeInterval(Math.max(startTime, t - stepTime), 0L);
                    gapList.add(gap);
                }
            } else {
                if (gap != null) {
                    // The end is one step past the first covered sample, clamped to endTime. With
                    // start 0 and step 10, samples 30 and 40 missing and 50 covered give the gap
                    // [20, 60].
                    gap.setEndTime(Math.min(t + stepTime, endTime));
                    gap = null;
                }
            }
        }

        TimeInterval[] gapArr = new TimeInterval[gapList.size()];
        gapArr = gapList.toArray(gapArr);

        if (logger.isDebugEnabled()) {
            logger.debug("Number of Gaps: {}", gapArr.length);
            for (TimeInterval ti : gapArr) {
                logger.debug("Gap {} {} = {} {} = {} {}",
                        new NanoSecs(ti.getStartTime()).asHours() / 6.0,
                        new NanoSecs(ti.getEndTime()).asHours() / 6.0, ti.getStartTime(),
                        ti.getEndTime(), new NanoSecs(ti.getStartTime()).asDays(),
                        new NanoSecs(ti.getEndTime()).asDays());
            }
        }
        return gapArr;
    }


    @Override
    public BSplineAttitude getAttitudeNative(long time, short gate) throws GaiaException {
        OgaAttitudeDataServer as = getOgaAttitudeDataServer(time);
        if (as != null) {
            // The attitude data of the chosen server is recorded with InputDataTracker before it
            // is evaluated.
            InputDataTracker.recordInputDataUsed(as.getAttitudeData());
            return as.getAttitude(time, gate);
        }
        return null;
    }

    /**
     * Get the type of the BAS attitude that should be used at a given time.
     * 
     * @param time time to use
     * @throws GaiaException on input data access error or if attitude not available for the
     * input time
     * @return the attitude type
     */
    public Class<? extends BSplineFittedAttitudeData> getAttitudeType(GaiaTime time)
            throws GaiaException {
        // The GaiaTime is converted into the native OBMT long through the time mediator.
        return getAttitudeType(timeMediator.get().convert(time));
    }

    /**
     * Get the type of the BAS attitude that should be used at a given time.
     * 
     * @param time time to use
     * @throws GaiaException on input data access error
     * @return the attitude type
     */
    public Class<? extends BSplineFittedAttitudeData> getAttitudeType(long time)
            throws GaiaException {
        OgaAttitudeDataServer as = getOgaAttitudeDataServer(time);
        if (as != null) {
            return as.getDmAttitudeType();
        }
        // Didn't find any attitude server for requested time
        throw new GaiaInvalidDataException(
                "Didn't find any attitude server for obmt time " + time);
    }

    /**
     * Get the attitude server that should be used at a given time for the given dm attitude
     * type.
     * 
     * @param time to get server for
     * @param dmClass attitude type
     * @throws GaiaException on input data access error
     * @return the attitude server at the given time, null if not available
     */
    public OgaAttitudeDataServer getOgaAttitudeDataServer(GaiaTime time, Class<?> dmClass)
            throws GaiaException {
        return getOgaAttitudeDataServer(timeMediator.get().convert(time), dmClass);
    }

    /**
     * Get the attitude server that should be used at a given OBMT time.
     * 
     * @param time OBMT time to get server for
     * @throws GaiaInvalidDataException on input data access error if no attitude available
     * for the requested time
     * @return the attitude server at the given time
     */
    protected OgaAttitudeDataServer getOgaAttitudeDataServer(long time)
            throws GaiaInvalidDataException {

        /*
         * The dm types are tried in the configured order, so the first one that has a
         * server covering the time outside a gap is preferred.
         */
        attServerLock.readLock().lock();
        try {
            for (Class<?> dmClass : dmAttitudeClassList) {
                OverlappingAdsProvider oap = overlappingAdsProviderList.get(dmClass);
                // oap.get gives the server whose range holds the time, or null. A server holding
                // the time inside one of its gaps is passed over, so a later type can cover it.
                OgaAttitudeDataServer server = (OgaAttitudeDataServer) oap.get(time);
                if (server != null && !server.inGap(time)) {
                    return server;
                }
            }
        } finally {
            attServerLock.readLock().unlock();
        }
        // Didn't find any attitude server for requested time
        throw new GaiaInvalidDataException("No attitude available for the given obmt time " + time);
    }

    /**
     * Get the attitude server that should be used at a given OBMT time.
     * 
     * @param time OBMT time to get server for
     * @param dmClass attitude type
     * 
     * @return the attitude server at the given time, null if not available
     * @throws GaiaInvalidDataException on input data access error
     */
    public OgaAttitudeDataServer getOgaAttitudeDataServer(long time, Class<?> dmClass)
            throws GaiaInvalidDataException {
        attServerLock.readLock().lock();
        try {
            // dmClass must be one of the configured attitude classes, since its provider is used
            // without a null check.
            OverlappingAdsProvider oap = overlappingAdsProviderList.get(dmClass);
            OgaAttitudeDataServer server = (OgaAttitudeDataServer) oap.get(time);
            if (server != null && !server.inGap(time)) {
                return server;
            }
        } finally {
            attServerLock.readLock().unlock();
        }

        return null;
    }

    /**
     * Get all loaded attitude servers list.
     * 
     * @return the attitude servers list
     */
    public List<OgaAttitudeDataServer> getOgaAttitudeDataServerList() {
        // A new list is filled under the read lock, so callers iterate it without holding the
        // lock; the order follows dmAttitudeClassList.
        List<OgaAttitudeDataServer> serverList = new ArrayList<OgaAttitudeDataServer>();
        attServerLock.readLock().lock();
        try {
            for (Class<? extends BSplineFittedAttitudeData> dmClass : dmAttitudeClassList) {
                OverlappingAdsProvider oap = overlappingAdsProviderList.get(dmClass);
                for (AttitudeDataServer<?> as : oap.getServers()) {
                    serverList.add((OgaAttitudeDataServer) as);
                }
            }
        } finally {
            attServerLock.readLock().unlock();
        }
        return serverList;
    }

    /**
     * @return the GaiaDataProvider
     */
    public GenericDataProvider getProvider() {
        return provider;
    }

    /**
     * @return start time
     */
    public long getStartTime() {
        // Earliest start over all servers of all types, gaps ignored; with no servers the result
        // is Long.MAX_VALUE.
        long startTime = Long.MAX_VALUE;
        for (OgaAttitudeDataServer s : getOgaAttitudeDataServerList()) {
            long tStart = s.getAttitudeData().getStartTime();
            if (tStart < startTime) {
                startTime = tStart;
            }
        }
        return startTime;
    }

    /**
     * @return stop time
     */
    public long getStopTime() {
        // Latest end over all servers of all types, gaps ignored; with no servers the result is
        // Long.MIN_VALUE.
        long stopTime = Long.MIN_VALUE;
        for (OgaAttitudeDataServer s : getOgaAttitudeDataServerList()) {
            long tStop = s.getAttitudeData().getEndTime();
            if (tStop > stopTime) {
                stopTime = tStop;
            }
        }
        return stopTime;
    }

    @Override
    public boolean hasAttitude() {
        for (OgaAttitudeDataServer s : getOgaAttitudeDataServerList()) {
            if (s.hasAttitude()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the given timestamp falls in a gap in the information provided by the attitude.
     * 
     * @param time time to check for
     * @return true if the given timestamp falls in a gap
     */
    @Override
    public boolean inGap(long time) {
        boolean[] ogaGap;
        attServerLock.readLock().lock();
        try {
            // With no attitude types configured the time is never reported as a gap.
            if (overlappingAdsProviderList.isEmpty()) {
                return false;
            }
            // Array that will contain true if the given time falls in a gap of the
            // OgaAttitudeDataServer of the corresponding attitude type
            ogaGap = new boolean[overlappingAdsProviderList.size()];
            for (int i = 0; i < ogaGap.length; i++) {
                ogaGap[i] = false;
            }
            int i = 0;
            for (Class<? extends BSplineFittedAttitudeData> dmClass : dmAttitudeClassList) {
                OgaAttitudeDataServer as = (OgaAttitudeDataServer) overlappingAdsProviderList.get(dmClass).get(time);
                // A type with no server at this time leaves its flag false, so that type alone
                // makes the result false.
                if (as != null) {
                    if (as.inGap(time)) {
                        ogaGap[i] = true;
                    }
                }
                i++;
            }
        } finally {
            attServerLock.readLock().unlock();
        }
        // It is a gap only if all attitude types are in a gap
        boolean gapAll = true;
        // Two types: if the first is in a gap and the second has no server or is covered, the
        // result is false.
        for (boolean g : ogaGap) {
            gapAll = gapAll && g;
        }

        return gapAll;
    }

    /**
     * Initialize.
     * 
     * @throws GaiaException initialization error
     */
    public void initialise() throws GaiaException {
        initialise(true);
    }

    /**
     * Initialise the attitude data servers.
     * 
     * @param loadInitialData do load the initial data or not
     * @throws GaiaException if initialised goes wrong
     */
    @SuppressWarnings("unchecked")
    private void initialise(boolean loadInitialData) throws GaiaException {
        // The default provider is only assigned when data is loaded, so with loadInitialData false
        // the provider stays as set, possibly null.
        if (loadInitialData && provider == null) {
            logger.debug("Provider not set. Will assign default GaiaFactory provider");
            provider = GaiaFactory.getGenericDataProvider();
        }
        // Both collections are rebuilt under the write lock, so readers never see them half
        // filled.
        attServerLock.writeLock().lock();
        try {
            overlappingAdsProviderList = new HashMap<Class<?>, OverlappingAdsProvider>();
            dmAttitudeClassList = new ArrayList<Class<? extends BSplineFittedAttitudeData>>();
            // The property holds space-separated fully qualified class names; their order is the
            // preference order used by getOgaAttitudeDataServer.
            String[] dmAttitude = GaiaProperties.INSTANCE
                    .getProperty(getClass().getName() + ".attitude").split(" ");
            for (String attClassName : dmAttitude) {
                try {
                    Class<? extends BSplineFittedAttitudeData> attClass = (Class<? extends BSplineFittedAttitudeData>) Class
                            .forName(attClassName);
                    dmAttitudeClassList.add(attClass);

                    OverlappingAdsProvider oap = new OverlappingAdsProvider();
                    oap.setWithUncertaintiesCorrelations(withUncertaintiesCorrelations);

                    overlappingAdsProviderList.put(attClass, oap);

                    logger.trace("{} loadInitialData = {}", attClassName, loadInitialData);
                    if (loadInitialData) {
                        List<Pair<Long, OgaAttitudeDataServer>> imported = loadAttitude(attClass);
                        for (Pair<Long, OgaAttitudeDataServer> pair : imported) {
                            OgaAttitudeDataServer server = pair.getValue();
                            // The server is initialised before its attitude data is read for the
                            // range.
                            server.initialize();
                            BSplineFittedAttitudeData attitude = server.getAttitudeData();
                            // Range.between orders its two bounds, so the range holds even if
                            // start and end were swapped.
                            Range<Long> range = Range.between(attitude.getStartTime(),
                                    attitude.getEndTime());
                            // Servers are keyed in the provider by their solution id.
                            oap.add(pair.getKey(), range, server);
                        }
                    }
                } catch (ClassNotFoundException | ClassCastException e) {
                    // An unknown class name aborts the whole initialisation as a configuration
                    // error; types already added remain in the new collections.
                    throw new GaiaConfigurationException(e);
                }
            }

            setInitialized(true);
        } finally {
            attServerLock.writeLock().unlock();
        }
        // This runs after the write lock is released and only logs; it does not fail on an empty
        // load.
        if (!hasAttitude()) {
            logger.info("No data was loaded by the CombinedAttitudeDataServer");
        }
    }

    /**
     * @return the swallowException
     */
    protected boolean isSwallowException() {
        return swallowException;
    }

    /**
     * Load the corresponding attitude data form the given input data query.
     * 
     * @param dmClass attitude class
     * @throws GaiaException on input data access error
     * @return import list, empty if there is no data. pair objects contain the solution id and the created attitude data server
     */
    private List<Pair<Long, OgaAttitudeDataServer>> loadAttitude(
            Class<? extends BSplineFittedAttitudeData> dmClass) throws GaiaException {

        List<Pair<Long, OgaAttitudeDataServer>> result = new ArrayList<>();

        // try-with-resources skips close on a null iterator, so a provider returning null simply
        // gives an empty list.
        try (CloseableIterator<? extends BSplineFittedAttitudeData> it = provider.streamData(dmClass)) {
            if (it == null) {
                return result;
            }
            while (it.hasNext()) {
                BSplineFittedAttitudeData att = it.next();
                final long startTime = att.getStartTime();
                final long endTime = att.getEndTime();
                final long solutionId = att.getSolutionId();
                final String name = dmClass.getName();

                // A record is kept if it overlaps the allowed range at all. With range [100, 200],
                // [150, 300] and [200, 300] are kept and [201, 300] is dropped.
                if (hasAllowedTimeRange && (endTime < minAllowedTimeObmt
                        || startTime > maxAllowedTimeObmt)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Skipping attitude of type {} with solutionId {} with startTime {} "
                                        + "and end time {} as this is outside the allowed range of [{}, {}]",
                                name, solutionId, startTime, endTime, minAllowedTimeObmt,
                                maxAllowedTimeObmt);
                    }
                    continue;
                }

                try {
                    Pair<Long, OgaAttitudeDataServer> pair;
                    // The server class follows the runtime type of the record; only Oga3 servers
                    // get the data provider.
                    if (att instanceof Oga3) {
                        pair = new ImmutablePair<Long, OgaAttitudeDataServer>(
                                solutionId,
                                new Oga3AttitudeDataServer((Oga3) att, provider));
                    } else if (att instanceof SdmOga) {
                        pair = new ImmutablePair<Long, OgaAttitudeDataServer>(
                                solutionId,
                                new SdmOgaAttitudeDataServer((SdmOga) att));
                    } else {
                        pair = new ImmutablePair<Long, OgaAttitudeDataServer>(
                                solutionId,
                                new OgaAttitudeDataServer(att));
                    }
                    result.add(pair);
                } catch (GaiaException e) {
                    // With swallowException set, a record whose server cannot be built is skipped
                    // with a warning and loading goes on.
                    if (swallowException) {
                        logger.warn("{} The next data will be loaded.", e.getMessage());
                    } else {
                        throw e;
                    }
                    continue;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Loaded attitude of type {} for interval [{}, {}] = {} {}",
                            name, new NanoSecs(startTime).asDays(),
                            new NanoSecs(endTime).asDays(), startTime,
                            endTime);
                }
            }
        } catch (Exception eIter) {
            // Every exception from the loop, including a GaiaException rethrown above, is wrapped
            // with this message.
            throw new GaiaException("Problem closing data provider iterator", eIter);
        }
        return result;
    }

    /**
     * Re-sample and re-fit the input attitude for the given parameters.
     * 
     * Special care must be taken when selecting endKnotMult and also when searching for gaps options.
     * Inconsistent selection can lead to degenerated fit.
     *  
     * @param attClass the attitude class to use as source
     * @param startTime start time of the period to use
     * @param endTime end time of the period to use
     * @param sampleTime sampling step
     * @param knotSeparation the separation between inner nodes
     * @param splineOrder the spline order to use
     * @param endKnotMult the multiplicity per end knot of this spline order to use
     * @param maxGapSize the max gap size to search for
     * @param replace replace the output attitude series on top of it's input class or not
     * @param solutionId the BasicParameters solution id
     * @throws GaiaException on generation error
     */
    public void refitAndReplace(Class<? extends BSplineFittedAttitudeData> attClass,
            long startTime, long endTime, long sampleTime, long knotSeparation, int splineOrder,
            int[] endKnotMult, long maxGapSize,
            boolean replace, long solutionId) throws GaiaException {

        // Use the AttitudeSplineFitGenerator to generate the new data
        AttitudeSplineFitGenerator spf = new AttitudeSplineFitGenerator();

        // Gaps are scanned at one hundredth of the sampling step, e.g. sampleTime 1000000000 gives
        // a step of 10000000. sampleTime must be at least 100, otherwise the step is 0.
        TimeInterval[] inputGapArr = generateGaps(startTime, endTime, sampleTime/100L);
        
        // Filter all the gaps to be given to the generate method
        ArrayList<TimeInterval> gapList = new ArrayList<TimeInterval>();
        for (TimeInterval ti : inputGapArr) {
            // Only gaps strictly longer than maxGapSize go into gapArr; all gaps found are still
            // passed as inputGapArr.
            if (ti.getEndTime() - ti.getStartTime() > maxGapSize) {
                gapList.add(ti);
            }
        }
        TimeInterval[] gapArr = new TimeInterval[gapList.size()];
        gapArr = gapList.toArray(gapArr);

        // The fit is given this server and runs before any list is cleared below, while the
        // existing servers are still registered.
        BSplineFittedAttitudeData attitude = spf.fittAttitude(this, attClass, startTime,
                endTime, sampleTime, knotSeparation, splineOrder, endKnotMult, inputGapArr, gapArr);

        // Add the new generated attitude data into the proper structures of this class
        // in order to be used as regular attitude data in the processing flow

        // The shared map and list are changed under the write lock, so readers never see them half
        // updated.
        attServerLock.writeLock().lock();
        try {
            if (replace) {
                // Clear the lists of attitude classes and data servers
                overlappingAdsProviderList.clear();
                dmAttitudeClassList.clear();
            }

            // Add the attitude class to the list if it is not already there
            if (!(dmAttitudeClassList.contains(attClass))) {
                // A new type is appended last, so existing types keep their preference over it.
                dmAttitudeClassList.add(attClass);
            }

            if (overlappingAdsProviderList.get(attClass) == null) {
                OverlappingAdsProvider oap = new OverlappingAdsProvider();
                oap.setWithUncertaintiesCorrelations(withUncertaintiesCorrelations);

                overlappingAdsProviderList.put(attClass, oap);
            }

            Range<Long> range = Range.between(attitude.getStartTime(), attitude.getEndTime());

            OverlappingAdsProvider oap = overlappingAdsProviderList.get(attClass);
            // An Oga3 result gets an Oga3 server without a data provider; any other type gets a
            // plain OgaAttitudeDataServer.
            if (attitude instanceof Oga3) {
                Oga3AttitudeDataServer oga3 = new Oga3AttitudeDataServer((Oga3) attitude);
                oga3.withUncertaintiesCorrelations(withUncertaintiesCorrelations);
                oap.add(solutionId, range, oga3);
            } else {
                OgaAttitudeDataServer oga = new OgaAttitudeDataServer(attitude);
                oga.withUncertaintiesCorrelations(withUncertaintiesCorrelations);
                oap.add(solutionId, range, oga);
            }
        } finally {
            attServerLock.writeLock().unlock();
        }
    }

    /**
     * Register an observer that is notified when this data server is
     * re-initialized.
     * 
     * @param obs the observer to register
     *
     * @return true if the observable did not already contain the observer, otherwise false
     */
    @Override
    public boolean registerObserver(DataReloaderObserver obs) {
        return observable.registerObserver(obs);
    }

    /**
     * Trigger data reload.
     *
     * @throws GaiaException of trouble (re-)initialising the requested data provider
     */
    @Override
    public void reloadData() throws GaiaException {
        // Observers are notified only after the data has been fully reinitialised.
        initialise(true);
        observable.dataReloaded(new DataReloadedEvent());
    }

    /**
     * Set a range of OBMT of data to load.
     * 
     * @param minTimeObmt min time in OBMT of the range of data to load
     * @param maxTimeObmt max time in OBMT of the range of data to load
     */
    public void setAllowedTimeRange(long minTimeObmt, long maxTimeObmt) {
        // The range affects only later loads through initialise or reloadData; servers already
        // loaded are kept.
        checkTimeRange(minTimeObmt, maxTimeObmt);

        this.minAllowedTimeObmt = minTimeObmt;
        this.maxAllowedTimeObmt = maxTimeObmt;
        this.hasAllowedTimeRange = true;
    }

    /**
     * @param provider the GaiaDataProvider to set
     */
    public void setProvider(GenericDataProvider provider) {
        this.provider = provider;
    }

    /**
     * If true, exceptions raised while creating the attitude servers are swallowed;
     * otherwise they are thrown and stop the execution.
     * 
     * @param swallowException Whether or not the exception is swallowed
     */
    protected void setSwallowException(boolean swallowException) {
        this.swallowException = swallowException;
    }

    /**
     * De-register an observer from this data server's observable.
     * 
     * @param obs the observer to de-register
     *
     * @return true if the observable contained the given observer, otherwise false
     */
    @Override
    public boolean unregisterObserver(DataReloaderObserver obs) {
        return observable.unregisterObserver(obs);
    }

    /**
     * Controls whether to make available uncertainties and correlation data when working
     * with Oga1 or Oga3 data.
     *
     * @param withUncertaintiesCorrelations set if form to bundle uncertainties and
     * correlation data with the data returned from this class
     */
    @Override
    public void withUncertaintiesCorrelations(boolean withUncertaintiesCorrelations) {
        super.withUncertaintiesCorrelations(withUncertaintiesCorrelations);
        // Providers already built are updated here; those created later read the field when they
        // are built.
        attServerLock.readLock().lock();
        try {
            for (OverlappingAdsProvider overlappingAds : overlappingAdsProviderList.values()) {
                overlappingAds.setWithUncertaintiesCorrelations(withUncertaintiesCorrelations);
            }
        } finally {
            attServerLock.readLock().unlock();
        }
    }

}
