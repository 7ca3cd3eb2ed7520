/*
 * Loads a window of attitude records from a whitespace-separated text file into the time,
 * quaternion and rate arrays inherited from the Hermite-averaged base class, in the TCB time
 * context. The constructor does all the work: it skips file lines that come before the window,
 * parses the lines inside it, trims the record count to what was actually read, sets the start and
 * end times from the first and last records, and marks the server initialised.
 */
package gaia.cu1.tools.satellite.attitude.impl.numerical;

import gaia.cu1.mdb.cu1.timetransformations.dm.TimeScale;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.attitude.TimeContext;
import gaia.cu1.tools.satellite.attitude.impl.HermiteAveragedAttitudeDataServer;
import gaia.cu1.tools.time.GaiaTime;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Scanner;

/**
 * Attitude read from a DAM file, in "gated" form.
 */

public class DamGatedAttitudeDataServer extends HermiteAveragedAttitudeDataServer {

    /**
     * The rate columns in the file are multiplied by this factor when they are stored.
     */
    private double uradPerSec = 1.0e-6 * BasicParam.Nature.DAY_SECOND;

    /**
     * Constructor.
     * 
     * @param zeroTimeInFile time corresponding to zero in the file
     * @param tStart start time of the data to read
     * @param tEnd end time of the data to read
     * @param damFileName file containing the attitude records
     */
    public DamGatedAttitudeDataServer(GaiaTime zeroTimeInFile, GaiaTime tStart, GaiaTime tEnd,
            String damFileName) {
        this.setTimeContext(TimeContext.TCB);

        long t0 = zeroTimeInFile.getElapsedNanoSecs();
        // Adding one day gives margin after tEnd; with one record per second, a two-day span gives
        // 3 days, or 259200 records.
        double days = tEnd.getElapsedDurationSince(tStart).asDays() + 1;
        // one record per second from start to stop
        int numberOfRecords = (int) (days * 24 * 3600);
        // number of records to skip before the start time
        double daysSkip = tStart.getElapsedDurationSince(zeroTimeInFile).asDays() - 1;
        // Skipping starts one day before tStart; if tStart is 5 days after zeroTimeInFile, 4 days,
        // or 345600 lines, are skipped.
        int numberOfRecordsSkip = (int) (daysSkip * 24 * 3600);

        nT = numberOfRecords;

        tNs = new long[nT];
        qX = new double[nT];
        qY = new double[nT];
        qZ = new double[nT];
        qW = new double[nT];
        rateX = new double[nT];
        rateY = new double[nT];
        rateZ = new double[nT];
        int offset = 1;
        int rec = 0;
        try (Scanner scanner = new Scanner(
                new BufferedReader(new FileReader(damFileName)))) {
            while (scanner.hasNext() && rec < numberOfRecordsSkip) {
                scanner.nextLine();
                rec++;
            }

            rec = 0;
            while (scanner.hasNext() && rec < numberOfRecords) {
                String line = scanner.nextLine();
                String[] elem = line.split("\\s+");
                // Lines with 28 fields have one extra leading field, so all columns are read
                // shifted by one.
                if (elem.length == 28) {
                    offset = 1;
                } else {
                    offset = 0;
                }
                // The first column is seconds after zeroTimeInFile, converted to nanoseconds.
                tNs[rec] = t0 + (long) (Double.parseDouble(elem[0 + offset]) * 1E+9);
                rateX[rec] = Double.parseDouble(elem[1 + offset]) * uradPerSec;
                rateY[rec] = Double.parseDouble(elem[2 + offset]) * uradPerSec;
                rateZ[rec] = Double.parseDouble(elem[3 + offset]) * uradPerSec;
                qX[rec] = Double.parseDouble(elem[4 + offset]);
                qY[rec] = Double.parseDouble(elem[5 + offset]);
                qZ[rec] = Double.parseDouble(elem[6 + offset]);
                qW[rec] = Double.parseDouble(elem[7 + offset]);

                rec++;
            }

        } catch (FileNotFoundException e) {
            logger.error("Failed to read input data", e);
            throw new GaiaRuntimeException("Failed to read input data " + damFileName, e);
        }
        // If the file ends early, nT drops to the number of lines read, so only the filled prefix
        // of each array is used.
        if (nT > rec) {
            long[] tNsResize = new long[rec];
            System.arraycopy(tNs, 0, tNsResize, 0, rec);
            nT = rec;
            tNs = tNsResize;
        }
        tBeg = new GaiaTime(TimeScale.TCB, tNs[0]);
        this.tEnd = new GaiaTime(TimeScale.TCB, tNs[nT - 1]);

        initialize();
    }

    @Override
    public boolean inGap(long time) {
        return false;
    }

    /**
     * Declared final, so the call at the end of the constructor can't run a subclass override; the
     * arrays are already filled, so only the flag is set.
     */
    @Override
    public final void initialize() {
        initialized = true;
    }

}
