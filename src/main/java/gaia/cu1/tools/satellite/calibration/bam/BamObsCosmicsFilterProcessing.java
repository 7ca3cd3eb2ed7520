/*
 * Removes cosmic-ray hits from BAM observations one chunk at a time. executeBAMProcess gets the
 * chunk list from the subclass and passes each chunk to processChunk. processChunk reads the
 * chunk's gbin files in parallel into maps keyed by CCD row, field of view and acquisition time.
 * Each observation is compared sample by sample with the median of its time neighbours in the same
 * row and field of view, and outlying samples are replaced. Filtered copies are then regrouped by
 * CCD row and BAM id and written to gbin files, each covering a fixed id span.
 */
package gaia.cu1.tools.satellite.calibration.bam;

import gaia.cu1.gaiatools.bam.dm.BAMRange;
import gaia.cu1.mdb.cu3.idt.raw.dm.BamObservation;
import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.time.TimeFactory;
import gaia.cu1.tools.util.GaiaFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.util.FastMath;
import org.jboss.util.file.FilenameSuffixFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Abstract BAM processing class that filters cosmic rays out of BAM observations
 * by comparing each observation with a running median, and writes the filtered
 * observations to gbin files.
 */
public abstract class BamObsCosmicsFilterProcessing {

    private static Logger logger = LoggerFactory.getLogger(BamObsCosmicsFilterProcessing.class);

    public static final FilenameFilter GBIN_FILE_FILTER = new FilenameSuffixFilter(".gbin");

    /**
     * Neighbours further apart than this in acquisition time end the median window, so
     * observations across a data gap never share a median.
     */
    private static final long OBMT_MAX_STEP = TimeFactory.newDuration("2min").asNanoSecs();
    /**
     * Once more than this many samples of one observation would be replaced, the whole observation
     * is left unfiltered.
     */
    private static final int MAX_BAD_SAMPLES = 2000;
    /**
     * Largest deviation, in units of the expected noise, that a sample may show and still be kept.
     */
    private static final double SIGMA_THRESHOLD = 4.5;

    private static final int NS_PER_OBT = 50;
    protected static final long PROCESSING_TIME_CHUNK_NS = 172800000000000L;

    // Output file time interval
    private static final long OUTPUT_FILE_TIME_SPAN_NS = 1800000000000L;

    /**
     * Zero-padding the first and last acquisition times to 20 digits makes the file names sort in
     * time order.
     */
    private static final String OUTPUT_FILE_NAME_FORMAT = "bamObservation_ccdRow%1d_%020d_%020d.gbin";

    protected long obmtStart;
    protected long obmtEnd;
    protected String inputDir;
    protected File outputFolder;
    /**
     * Half-width of the median window: up to 2 * medianRadius + 1 observations when enough close
     * neighbours exist.
     */
    protected int medianRadius;
    /**
     * Detector constants used only by the noise model in getFilteredSamples.
     */
    protected double gain;
    protected double readOutNoise;
    protected double bias;

    /**
     * Loads, filters and writes one chunk. Checked exceptions raised inside the parallel lambdas
     * escape wrapped in CompletionException, not as GaiaException.
     */
    protected void processChunk(BAMRange chunk, String outputFolder) throws GaiaException {
        // A null argument keeps the current outputFolder field, so callers passing null, as
        // processChunks does, need that field set beforehand.
        if (outputFolder != null) {
            this.outputFolder = new File(outputFolder);
        }

        long obmtStartChunk = chunk.getStartObmt();
        long obmtEndChunk = chunk.getEndObmt();
        List<String> chunkInputGbinFiles = chunk.getFileList();

        TreeMap<Byte, TreeMap<FOV, TreeMap<Long, BamObservation>>> obmtMap = new TreeMap<>();

        // Load input data
        chunkInputGbinFiles.parallelStream().forEach((inputGbinFile) -> {
            logger.info("Reading input gbin file: {}", inputGbinFile);
            // Each file fills its own map, so the shared map is locked once per file rather than
            // once per observation.
            TreeMap<Byte, TreeMap<FOV, TreeMap<Long, BamObservation>>> bufferMap = new TreeMap<>();
            try {
                GbinReader<BamObservation> gbinReader = GbinFactory.getGbinReader(new File(inputGbinFile));
                // The reader is closed however the loop ends; a failure to close is reported
                // like a read failure.
                try {
                    while (gbinReader.hasNext()) {
                        BamObservation bamObservation = gbinReader.next();
                        byte ccdRow = bamObservation.getCcdRow();
                        long obmt = bamObservation.getAcqTime();
                        FOV fov = FOV.getFov(bamObservation.getFov());
                        // The chunk interval is half-open: an observation at exactly the end OBMT
                        // belongs to the next chunk.
                        if (obmtStartChunk <= obmt && obmt < obmtEndChunk) {
                            if (!bufferMap.containsKey(ccdRow)) {
                                bufferMap.put(ccdRow, new TreeMap<>());
                            }
                            if (!bufferMap.get(ccdRow).containsKey(fov)) {
                                bufferMap.get(ccdRow).put(fov, new TreeMap<>());
                            }
                            bufferMap.get(ccdRow).get(fov).put(obmt, bamObservation);
                        }
                    }
                }
                finally {
                    gbinReader.close();
                }
            }
            catch (GaiaException e) {
                throw new CompletionException(e);
            }

            // TreeMap is not thread safe, so merges from the parallel readers are serialised. If
            // two files hold the same row, FOV and time, whichever file merges last wins.
            synchronized (obmtMap) {
                for (byte ccdRow : bufferMap.keySet()) {
                    if (!obmtMap.containsKey(ccdRow)) {
                        obmtMap.put(ccdRow, new TreeMap<>());
                    }
                    for (FOV fov : bufferMap.get(ccdRow).keySet()) {
                        if (!obmtMap.get(ccdRow).containsKey(fov)) {
                            obmtMap.get(ccdRow).put(fov, new TreeMap<>());
                        }
                        obmtMap.get(ccdRow).get(fov).putAll(bufferMap.get(ccdRow).get(fov));
                    }
                }
            }
        });

        // Keyed by CCD row and then by BAM id, so the fields of view of one row end up interleaved
        // in a single id-ordered map.
        TreeMap<Byte, TreeMap<Long, BamObservation>> filteredMap = new TreeMap<>();

        // Filter the data
        logger.info("Creating filtered BamObservation map. Top level");
        for (byte ccdRow : obmtMap.keySet()) {
            for (FOV fov : obmtMap.get(ccdRow).keySet()) {
                logger.info("Creating filtered BamObservation map. ccdRow: {}. fov: {}", ccdRow, fov);
                // The per-time observations are only read here, so the parallel workers share
                // obmtMap without locking; only filteredMap writes are guarded.
                obmtMap.get(ccdRow).get(fov).keySet().parallelStream().forEach((Long obmt) -> {
                    Pair<Long, Long> medianIntervalBoundaries = getMedianIntervalBoundaries(obmtMap.get(ccdRow), medianRadius, fov, obmt);
                    int[] medianSamples;
                    try {
                        // Both window ends are inclusive and the window contains the observation
                        // itself, so the median set is never empty.
                        medianSamples = getMedianSamples(obmtMap.get(ccdRow).get(fov).subMap(medianIntervalBoundaries.getLeft(), true, medianIntervalBoundaries.getRight(), true).values());
                    }
                    catch (GaiaException e) {
                        throw new CompletionException(e);
                    }
                    BamObservation bamObservation = obmtMap.get(ccdRow).get(fov).get(obmt);

                    int[] observedSamples = bamObservation.getSamples();
                    int[] filteredSamples = getFilteredSamples(observedSamples, medianSamples, gain, readOutNoise, bias);

                    BamObservation filteredBamObservation;
                    try {
                        // Filtering a copy leaves the raw samples in obmtMap untouched; other
                        // observations still use them for their own medians, possibly at the same
                        // moment on another thread.
                        filteredBamObservation = GaiaFactory.deepCopy(bamObservation);
                    }
                    catch (Exception e) {
                        throw new CompletionException(e);
                    }
                    filteredBamObservation.setSamples(filteredSamples);

                    synchronized (filteredMap) {
                        if (!filteredMap.containsKey(ccdRow)) {
                            filteredMap.put(ccdRow, new TreeMap<>());
                        }
                        filteredMap.get(ccdRow).put(filteredBamObservation.getBamId(), filteredBamObservation);
                    }
                });
            }

            // Save output file
            long bamIdLast = filteredMap.get(ccdRow).lastKey();
            // The span of one output file, 1800000000000 / 50 = 36000000000, is encoded as a
            // transit id, so files can be cut by plain arithmetic on BAM ids.
            long bamIdStep = TransitIdParser.generateTransitId(OUTPUT_FILE_TIME_SPAN_NS / NS_PER_OBT, (byte) 0, (byte) 0, (short) 0);
            // Rounds the first id down to a multiple of the step, so file boundaries fall on fixed
            // id multiples whatever the chunk's first observation.
            long bamIdStart = (filteredMap.get(ccdRow).firstKey() / bamIdStep) * bamIdStep;
            logger.info("Save filtered BamObservation. bamIdStart: {}, bamIdlast: {}, bamIdStep: {}", bamIdStart, bamIdLast, bamIdStep);

            List<Long> bamIds = new ArrayList<>();
            for (long bamId = bamIdStart; bamId <= bamIdLast; bamId = bamId + bamIdStep) {
                bamIds.add(bamId);
            }

            bamIds.parallelStream().forEach((bamId) -> {
                // Each bucket is half-open, so an id on a step boundary lands in exactly one file;
                // empty buckets write nothing.
                List<BamObservation> filteredBamObservations = new ArrayList<>(filteredMap.get(ccdRow).subMap(bamId, bamId + bamIdStep).values());
                if (filteredBamObservations.size() > 0) {
                    // The map is ordered by BAM id, so the first and last entries give the times
                    // used in the name.
                    String outputFileName = String.format(OUTPUT_FILE_NAME_FORMAT, ccdRow, filteredBamObservations.get(0).getAcqTime(), filteredBamObservations.get(filteredBamObservations.size() - 1).getAcqTime());
                    File outputFile = new File(this.outputFolder, outputFileName);

                    logger.info("Saving filtered BamObservation file: {}", outputFileName);
                    try {
                        GbinFactory.getGbinWriter().writeToFile(outputFile, filteredBamObservations, false);
                    }
                    catch (Exception e) {
                        throw new CompletionException(e);
                    }
                }
            });
        }
    }

    private void processChunks(List<BAMRange> inputGbinFiles) throws GaiaException {
        for (int chunk = 0; chunk < inputGbinFiles.size(); chunk++) {
            long obmtStartChunk = inputGbinFiles.get(chunk).getStartObmt();
            long obmtEndChunk = inputGbinFiles.get(chunk).getEndObmt();
            // The OBMT values are also logged divided by 2.16e13 under the label rev; the chunk
            // index is zero-based.
            logger.info(String.format("Processing chunk %6d out of %6d OBMT start chunk: %20d = %10.3f rev OBMT end chunk: %20d = %10.3f rev", chunk, inputGbinFiles.size(), obmtStartChunk, obmtStartChunk / 2.16e13, obmtEndChunk, obmtEndChunk / 2.16e13));
            processChunk(inputGbinFiles.get(chunk), null);
        }
    }

    protected void executeBAMProcess() throws GaiaException {
        // Get the BAM files
        List<BAMRange> inputGbinFiles = getSortedBAMRange();

        // Process the chunks
        processChunks(inputGbinFiles);

        logger.info("Execution finished");
    }

    /**
     * Chunks are processed in the returned list order, each one fully loaded, filtered and written
     * before the next is started.
     */
    protected abstract List<BAMRange> getSortedBAMRange() throws GaiaException;

    /**
     * Returns a new array: the observed value where it lies within SIGMA_THRESHOLD of the median,
     * the median value otherwise.
     */
    private static int[] getFilteredSamples(int[] observedSamples, int[] medianSamples, double gain, double readOutNoise, double bias) {
        int[] filteredSamples = new int[observedSamples.length];
        int badSamples = 0;
        for (int i = 0; i < filteredSamples.length; i++) {
            double electrons = BamImage.getElectrons(medianSamples[i], gain, bias);
            double noise = FastMath.sqrt(electrons + readOutNoise * readOutNoise);
            // Example: if electrons = 91 and readOutNoise = 3, then noise = sqrt(91 + 9) = 10.
            // With gain 2, a sample 100 above its median gives 100 / 2 / 10 = 5. That exceeds 4.5,
            // so the median value replaces it.
            double fluxDifference = (observedSamples[i] - medianSamples[i]) / gain / noise;
            if (FastMath.abs(fluxDifference) <= SIGMA_THRESHOLD) {
                filteredSamples[i] = observedSamples[i];
            }
            else {
                filteredSamples[i] = medianSamples[i];
                badSamples++;
                if (badSamples > MAX_BAD_SAMPLES) {
                    // Past the limit the partial result is discarded and an unmodified copy of the
                    // observation is returned.
                    filteredSamples = Arrays.copyOf(observedSamples, observedSamples.length);
                    return filteredSamples;
                }
            }
        }
        return filteredSamples;
    }

    /**
     * Finds the first and last acquisition times of the median window around obmt, walking
     * neighbour by neighbour and stopping at the map's end or at a step larger than OBMT_MAX_STEP.
     */
    private static Pair<Long, Long> getMedianIntervalBoundaries(TreeMap<FOV, TreeMap<Long, BamObservation>> obmtMap, int medianRadius, FOV fov, long obmt) {
        long obmtLeft = obmt;
        long obmtRight = obmt;

        int remainingLeft;
        // After the loop, remainingLeft counts the left steps that could not be taken; they are
        // added to the right side's budget.
        for (remainingLeft = medianRadius; remainingLeft > 0; remainingLeft--) {
            Long lower = obmtMap.get(fov).lowerKey(obmtLeft);
            if (lower != null && obmtLeft - lower <= OBMT_MAX_STEP) {
                obmtLeft = lower;
            }
            else {
                break;
            }
        }

        int remainingRight;
        // Example with radius 3 at the start of a run: the left walk takes 0 steps, so up to 6 are
        // tried rightwards, giving 7 observations.
        for (remainingRight = medianRadius + remainingLeft; remainingRight > 0; remainingRight--) {
            Long higher = obmtMap.get(fov).higherKey(obmtRight);
            if (higher != null && higher - obmtRight <= OBMT_MAX_STEP) {
                obmtRight = higher;
            }
            else {
                break;
            }
        }

        // Steps the right walk could not use go back to the left. Example with radius 3, one
        // position before a run's end: left takes 3, right takes 1 of 3, and left then takes 2
        // more. If the first left walk had stopped early, this loop stops at once.
        for (remainingLeft = remainingRight; remainingLeft > 0; remainingLeft--) {
            Long lower = obmtMap.get(fov).lowerKey(obmtLeft);
            if (lower != null && obmtLeft - lower <= OBMT_MAX_STEP) {
                obmtLeft = lower;
            }
            else {
                break;
            }
        }
        return Pair.of(obmtLeft, obmtRight);
    }

    /**
     * The order of the observations does not matter, since only a per-sample median is taken.
     */
    public static int[] getMedianSamples(Collection<BamObservation> bamObservations) throws GaiaException {
        List<int[]> samples = new ArrayList<>();
        for (BamObservation bamObservation : bamObservations) {
            samples.add(bamObservation.getSamples());
        }
        return medianAverage(samples.toArray(new int[0][]));
    }

    /**
     * Each output element is the median of the values at that index across all input arrays,
     * rounded to the nearest integer. With an even count StatUtils interpolates between the two
     * middle values.
     */
    public static int[] medianAverage(int[]... inputArrays) throws GaiaException {
        // Requires at least one array; its length fixes the expected length of all the others.
        int length = inputArrays[0].length;
        for (int i = 1; i < inputArrays.length; i++) {
            if (inputArrays[i].length != length) {
                throw new GaiaException("Inconnsistent input array lenghts");
            }
        }
        int[] medianSamples = new int[length];
        double[] values = new double[inputArrays.length];
        for (int i = 0; i < medianSamples.length; i++) {
            for (int j = 0; j < values.length; j++) {
                values[j] = inputArrays[j][i];
            }
            medianSamples[i] = (int) FastMath.round(StatUtils.percentile(values, 50));
        }
        return medianSamples;
    }

}
