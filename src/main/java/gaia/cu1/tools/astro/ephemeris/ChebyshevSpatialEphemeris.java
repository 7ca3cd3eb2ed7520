/*
 * Builds a spatial ephemeris for one body from two Chebyshev evaluators, one for position and one
 * for velocity, each producing a 3-component vector at a time in nanoseconds. The evaluators are
 * either passed in directly or rebuilt from a six-HDU FITS file. In the file, HDUs 1 to 3 hold the
 * position granule times, orders and coefficients, and HDUs 4 to 6 hold the same for velocity.
 * Both constructors store the validity interval as the overlap of the two evaluators' ranges, and
 * reject inputs where that overlap is empty. Queries pass the requested time straight to the
 * matching evaluator, and createDm turns the body and both evaluators into a data-model record.
 */
package gaia.cu1.tools.astro.ephemeris;

import gaia.cu1.mdb.cu1.auxdata.ephemeris.dm.EphemerisData;
import gaia.cu1.mdb.cu1.auxdata.ephemeris.dmimpl.EphemerisDataImpl;
import gaia.cu1.mdb.cu1.timetransformations.dm.TimeScale;
import gaia.cu1.tools.exception.ErrorMessageFormat;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.algebra.GVector3d;
import gaia.cu1.tools.time.GaiaTime;
import gaia.cu1.tools.time.TcbAbleTime;

import java.io.IOException;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the {@link SpatialEphemeris} interface using Chebyshev
 * approximations of position and velocity.
 */
public class ChebyshevSpatialEphemeris implements SpatialEphemeris {

	/** The class logger */
	private static final Logger logger =
	        LoggerFactory.getLogger(ChebyshevSpatialEphemeris.class);

	/** The solution identifier */
	private long solutionId;
	/** The body described by the ephemeris. */
	private DetailedBody body;
	/** Position approximation function for reproducing intra granule positions */
	private ChebyshevApproximatedFunctionEval position;
	/** Velocity approximation function for reproducing intra granule velocities */
	private ChebyshevApproximatedFunctionEval velocity;
	/** Start of the interval covered by both position and velocity */
	private GaiaTime startTime;
	/** End of the interval covered by both position and velocity */
	private GaiaTime endTime;

	/**
	 * Constructor from already built approximation functions
	 * @param solutionId solution identifier
	 * @param body {@link DetailedBody} identifier
	 * @param position position approximation function
	 * @param velocity velocity approximation function
	 * @throws GaiaInvalidDataException if the functions are not 3D or do not
	 * share a valid time interval
	 */
	public ChebyshevSpatialEphemeris(long solutionId, DetailedBody body,
	        ChebyshevApproximatedFunctionEval position,
	        ChebyshevApproximatedFunctionEval velocity) throws GaiaInvalidDataException {
		// Both evaluators must have exactly three output components, because every getter wraps
		// the evaluator's result in a GVector3d.
		if (position.getnDim() != 3)
			throw new GaiaInvalidDataException(
			        ErrorMessageFormat.format("Position is not a 3D vector"));
		if (velocity.getnDim() != 3)
			throw new GaiaInvalidDataException(
			        ErrorMessageFormat.format("Velocity is not a 3D vector"));

		// The valid interval is the intersection of the two ranges: latest start and earliest end.
		// For example, position 100..500 and velocity 200..600 give 200..500, so both quantities
		// can be evaluated at any time inside it.
		long startTimeNs = Math.max(position.getStartTime(), velocity.getStartTime());
		long endTimeNs = Math.min(position.getEndTime(), velocity.getEndTime());

		// The check is strict, so ranges that touch only at a single instant (start == end) are
		// rejected as well as disjoint ones.
		if (startTimeNs >= endTimeNs)
			throw new GaiaInvalidDataException(
			        ErrorMessageFormat.format("Start time {0} does not precede end time {1}", startTimeNs,
			                endTimeNs));

		this.solutionId = solutionId;
		this.body = body;
		// The nanosecond bounds are interpreted as elapsed time on the TCB scale. This matches how
		// getPosition(TcbAbleTime) converts its argument before evaluation.
		this.startTime = new GaiaTime().setElapsedNs(TimeScale.TCB, startTimeNs);
		this.endTime = new GaiaTime().setElapsedNs(TimeScale.TCB, endTimeNs);

		this.position = position;
		this.velocity = velocity;
	}

	/**
	 * Constructor that initializes the {@link ChebyshevSpatialEphemeris} reading a FITS
	 * file
	 * @param fileName FITS file path
	 * @throws IOException if the FITS cannot be read
	 * @throws GaiaException if the body name is unknown or the data are invalid
	 */
	public ChebyshevSpatialEphemeris(String fileName) throws IOException, GaiaException {
		logger.info("Loading ephemeris from {}", fileName);

		// Try-with-resources closes the FITS file on every exit path. Only FitsException is caught
		// and rewrapped. The IllegalArgumentException thrown by the layout checks below is
		// unchecked and passes out of the constructor unchanged. GaiaException from an unknown
		// body name also propagates.
		try (Fits fits = new Fits(fileName)) {
			// HDU 1: position granule times
			BasicHDU<?> hTimesPos = fits.getHDU(1);
			Header heTimesPos = hTimesPos.getHeader();
			// HDU 1 is the reference header for the position block. The SOLID, BODY, NGRANPOS,
			// NDIMPOS and EQUGRPOS values read here are what HDUs 2 and 3 are later compared
			// against.
			solutionId = heTimesPos.getLongValue("SOLID");

			String name = heTimesPos.getStringValue("BODY");
			boolean found = false;
			// The body name must equal an enum constant name exactly, including case. If no
			// constant matches, construction stops with a GaiaException.
			for (DetailedBody detailedBody : DetailedBody.values()) {
				if (name.equals(detailedBody.name())) {
					this.body = detailedBody;
					found = true;
					break;
				}
			}
			if (!found) {
				logger.info("Wrong body name : {}", name);
				throw new GaiaException("Wrong body name : " + name);
			}

			int nGranulesPos = heTimesPos.getIntValue("NGRANPOS");
			int nDimPos = heTimesPos.getIntValue("NDIMPOS");
			boolean hasEquisizedGranulesPos = heTimesPos.getBooleanValue("EQUGRPOS");

			BinaryTable btTimesPos = ((BinaryTableHDU) hTimesPos).getData();
			int nRows = btTimesPos.getNRows();
			int nCols = btTimesPos.getNCols();

			int nRowsTimesPos;
			// Equal-sized granules are described by a fixed three values. Otherwise the table
			// holds one boundary per granule plus a closing one, so 4 granules need 5 rows.
			if (hasEquisizedGranulesPos)
				nRowsTimesPos = 3;
			else
				nRowsTimesPos = nGranulesPos + 1;

			// The table must be a single column whose row count matches the header, so a truncated
			// or padded table fails here before any copy.
			if (nCols != 1 || nRows != nRowsTimesPos)
				throw new IllegalArgumentException("Expected 1 column, read " + nCols
				        + ".\n Expected " + nRowsTimesPos + " rows, read " + nRows);

			long[] timesPos = new long[nRowsTimesPos];
			long[][] tempTimesPos = new long[nCols][nRows];

			// The cast requires the column to be stored as 64-bit integers; any other column type
			// fails with a ClassCastException.
			tempTimesPos[0] = (long[]) btTimesPos.getColumn(0);

			for (int i = 0; i < nRows; i++)
				timesPos[i] = tempTimesPos[0][i];

			// HDU 2: position granule orders
			BasicHDU<?> hOrdersPos = fits.getHDU(2);
			Header heOrdersPos = hOrdersPos.getHeader();
			// Each later HDU repeats the five header keys. Any value that differs from HDU 1
			// aborts loading, so the three position tables are known to describe the same
			// solution, body and layout.
			long solutionIdFromHeader = heOrdersPos.getLongValue("SOLID");
			String nameFromHeader = heOrdersPos.getStringValue("BODY");
			int nGranulesFromHeader = heOrdersPos.getIntValue("NGRANPOS");
			int nDimFromHeader = heOrdersPos.getIntValue("NDIMPOS");
			boolean hasEquisizedGranulesFromHeader = heOrdersPos.getBooleanValue("EQUGRPOS");

			if (solutionIdFromHeader != solutionId)
				throw new IllegalArgumentException(
				        "Wrong solution identifier. Expected " + solutionId + ", read "
				                + solutionIdFromHeader);
			if (nameFromHeader.compareTo(name) != 0)
				throw new IllegalArgumentException(
				        "Wrong body. Expected " + name + ", read " + nameFromHeader);
			if (nGranulesFromHeader != nGranulesPos)
				throw new IllegalArgumentException("Wrong number of granules. Expected "
				        + nGranulesPos + ", read " + nGranulesFromHeader);
			if (nDimFromHeader != nDimPos)
				throw new IllegalArgumentException(
				        "Wrong number of dimensions. Expected " + nDimPos + ", read "
				                + nDimFromHeader);
			if (hasEquisizedGranulesFromHeader != hasEquisizedGranulesPos)
				throw new IllegalArgumentException("Wrong equal granule flag. Expected "
				        + hasEquisizedGranulesPos + ", read "
				        + hasEquisizedGranulesFromHeader);

			BinaryTable btOrdersPos = ((BinaryTableHDU) hOrdersPos).getData();
			nRows = btOrdersPos.getNRows();
			nCols = btOrdersPos.getNCols();

			int nRowsOrdersPos;
			// Equal-sized granules share a single order, so only one row is expected. Otherwise
			// there is one order per granule.
			if (hasEquisizedGranulesPos)
				nRowsOrdersPos = 1;
			else
				nRowsOrdersPos = nGranulesPos;

			if (nCols != 1 || nRows != nRowsOrdersPos)
				throw new IllegalArgumentException("Expected 1 column, read " + nCols
				        + ".\n Expected " + nRowsOrdersPos + " rows, read " + nRows);

			int[] nCoefsPos = new int[nRowsOrdersPos];
			int[][] tempOrdersPos = new int[nCols][nRows];

			// Orders must be stored as 32-bit integers for this cast to succeed.
			tempOrdersPos[0] = (int[]) btOrdersPos.getColumn(0);

			for (int i = 0; i < nRows; i++)
				nCoefsPos[i] = tempOrdersPos[0][i];

			// HDU 3: position coefficients
			BasicHDU<?> hCoefficientsPos = fits.getHDU(3);
			Header heCoefficientsPos = hCoefficientsPos.getHeader();
			solutionIdFromHeader = heCoefficientsPos.getLongValue("SOLID");
			nameFromHeader = heCoefficientsPos.getStringValue("BODY");
			nGranulesFromHeader = heCoefficientsPos.getIntValue("NGRANPOS");
			nDimFromHeader = heCoefficientsPos.getIntValue("NDIMPOS");
			hasEquisizedGranulesFromHeader = heCoefficientsPos.getBooleanValue("EQUGRPOS");

			if (solutionIdFromHeader != solutionId)
				throw new IllegalArgumentException(
				        "Wrong solution identifier. Expected " + solutionId + ", read "
				                + solutionIdFromHeader);
			if (nameFromHeader.compareTo(name) != 0)
				throw new IllegalArgumentException(
				        "Wrong body. Expected " + name + ", read " + nameFromHeader);
			if (nGranulesFromHeader != nGranulesPos)
				throw new IllegalArgumentException("Wrong number of granules. Expected "
				        + nGranulesPos + ", read " + nGranulesFromHeader);
			if (nDimFromHeader != nDimPos)
				throw new IllegalArgumentException(
				        "Wrong number of dimensions. Expected " + nDimPos + ", read "
				                + nDimFromHeader);
			if (hasEquisizedGranulesFromHeader != hasEquisizedGranulesPos)
				throw new IllegalArgumentException("Wrong equal granule flag. Expected "
				        + hasEquisizedGranulesPos + ", read "
				        + hasEquisizedGranulesFromHeader);

			BinaryTable btCoefficientsPos = ((BinaryTableHDU) hCoefficientsPos).getData();
			nRows = btCoefficientsPos.getNRows();
			nCols = btCoefficientsPos.getNCols();

			int nRowsCoefficientsPos;
			// The coefficient count per dimension is the sum of the granule orders. With equal
			// granules this is granules times the single order; for example, 10 granules of order
			// 8 give 80. With orders {5, 7} the sum is 12.
			if (hasEquisizedGranulesPos)
				nRowsCoefficientsPos = nGranulesPos * nCoefsPos[0];
			else {
				nRowsCoefficientsPos = 0;

				for (int i = 0; i < nGranulesPos; i++)
					nRowsCoefficientsPos += nCoefsPos[i];
			}

			// Coefficients for all dimensions sit in one flat column, so the per-dimension count
			// is scaled by nDim. The examples above become 240 and 36 rows for nDim = 3.
			nRowsCoefficientsPos *= nDimPos;

			if (nCols != 1 || nRows != nRowsCoefficientsPos)
				throw new IllegalArgumentException("Expected 1 column, read " + nCols
				        + ".\n Expected " + nRowsCoefficientsPos + " rows, read " + nRows);

			double[] coefficientsPos = new double[nRowsCoefficientsPos];
			double[][] tempCoefficientsPos = new double[nCols][nRows];

			// The column must hold doubles, and its length has already been verified against the
			// computed total.
			tempCoefficientsPos[0] = (double[]) btCoefficientsPos.getColumn(0);

			for (int i = 0; i < nRows; i++)
				coefficientsPos[i] = tempCoefficientsPos[0][i];

			// HDU 4: velocity granule times
			BasicHDU<?> hTimesVel = fits.getHDU(4);
			Header heTimesVel = hTimesVel.getHeader();
			// The velocity block has its own reference header. The solution identifier and body
			// read here replace those from HDU 1, and HDUs 5 and 6 are checked against these new
			// values.
			solutionId = heTimesVel.getLongValue("SOLID");

			name = heTimesVel.getStringValue("BODY");
			found = false;
			for (DetailedBody detailedBody : DetailedBody.values()) {
				if (name.equals(detailedBody.name())) {
					this.body = detailedBody;
					found = true;
					break;
				}
			}
			if (!found) {
				logger.info("Wrong body name : {}", name);
				throw new GaiaException("Wrong body name : " + name);
			}

			// The velocity headers use the same keyword names as the position headers for granule
			// count, dimension and equal-granule flag.
			int nGranulesVel = heTimesVel.getIntValue("NGRANPOS");
			int nDimVel = heTimesVel.getIntValue("NDIMPOS");
			boolean hasEquisizedGranulesVel = heTimesVel.getBooleanValue("EQUGRPOS");

			BinaryTable btTimesVel = ((BinaryTableHDU) hTimesVel).getData();
			nRows = btTimesVel.getNRows();
			nCols = btTimesVel.getNCols();

			int nRowsTimesVel;
			// The velocity times table follows the same row rule as the position one: three rows
			// for equal granules, otherwise granules plus one.
			if (hasEquisizedGranulesVel)
				nRowsTimesVel = 3;
			else
				nRowsTimesVel = nGranulesVel + 1;

			if (nCols != 1 || nRows != nRowsTimesVel)
				throw new IllegalArgumentException("Expected 1 column, read " + nCols
				        + ".\n Expected " + nRowsTimesVel + " rows, read " + nRows);

			long[] timesVel = new long[nRowsTimesVel];
			long[][] tempTimesVel = new long[nCols][nRows];

			tempTimesVel[0] = (long[]) btTimesVel.getColumn(0);

			for (int i = 0; i < nRows; i++)
				timesVel[i] = tempTimesVel[0][i];

			// HDU 5: velocity granule orders
			BasicHDU<?> hOrdersVel = fits.getHDU(5);
			Header heOrdersVel = hOrdersVel.getHeader();
			solutionIdFromHeader = heOrdersVel.getLongValue("SOLID");
			nameFromHeader = heOrdersVel.getStringValue("BODY");
			nGranulesFromHeader = heOrdersVel.getIntValue("NGRANPOS");
			nDimFromHeader = heOrdersVel.getIntValue("NDIMPOS");
			hasEquisizedGranulesFromHeader = heOrdersVel.getBooleanValue("EQUGRPOS");

			// These comparisons use the HDU 4 values, so HDUs 5 and 6 must agree with the velocity
			// reference header rather than with HDU 1.
			if (solutionIdFromHeader != solutionId)
				throw new IllegalArgumentException(
				        "Wrong solution identifier. Expected " + solutionId + ", read "
				                + solutionIdFromHeader);
			if (nameFromHeader.compareTo(name) != 0)
				throw new IllegalArgumentException(
				        "Wrong body. Expected " + name + ", read " + nameFromHeader);
			if (nGranulesFromHeader != nGranulesVel)
				throw new IllegalArgumentException("Wrong number of granules. Expected "
				        + nGranulesVel + ", read " + nGranulesFromHeader);
			if (nDimFromHeader != nDimVel)
				throw new IllegalArgumentException(
				        "Wrong number of dimensions. Expected " + nDimVel + ", read "
				                + nDimFromHeader);
			if (hasEquisizedGranulesFromHeader != hasEquisizedGranulesVel)
				throw new IllegalArgumentException("Wrong equal granule flag. Expected "
				        + hasEquisizedGranulesVel + ", read "
				        + hasEquisizedGranulesFromHeader);

			BinaryTable btOrdersVel = ((BinaryTableHDU) hOrdersVel).getData();
			nRows = btOrdersVel.getNRows();
			nCols = btOrdersVel.getNCols();

			int nRowsOrdersVel;
			// The orders table again has one row for equal-sized granules and one row per granule
			// otherwise.
			if (hasEquisizedGranulesVel)
				nRowsOrdersVel = 1;
			else
				nRowsOrdersVel = nGranulesVel;

			if (nCols != 1 || nRows != nRowsOrdersVel)
				throw new IllegalArgumentException("Expected 1 column, read " + nCols
				        + ".\n Expected " + nRowsOrdersVel + " rows, read " + nRows);

			int[] nCoefsVel = new int[nRowsOrdersVel];
			int[][] tempOrdersVel = new int[nCols][nRows];

			tempOrdersVel[0] = (int[]) btOrdersVel.getColumn(0);

			for (int i = 0; i < nRows; i++)
				nCoefsVel[i] = tempOrdersVel[0][i];

			// HDU 6: velocity coefficients
			BasicHDU<?> hCoefficientsVel = fits.getHDU(6);
			Header heCoefficientsVel = hCoefficientsVel.getHeader();
			solutionIdFromHeader = heCoefficientsVel.getLongValue("SOLID");
			nameFromHeader = heCoefficientsVel.getStringValue("BODY");
			nGranulesFromHeader = heCoefficientsVel.getIntValue("NGRANPOS");
			nDimFromHeader = heCoefficientsVel.getIntValue("NDIMPOS");
			hasEquisizedGranulesFromHeader = heCoefficientsVel.getBooleanValue("EQUGRPOS");

			if (solutionIdFromHeader != solutionId)
				throw new IllegalArgumentException(
				        "Wrong solution identifier. Expected " + solutionId + ", read "
				                + solutionIdFromHeader);
			if (nameFromHeader.compareTo(name) != 0)
				throw new IllegalArgumentException(
				        "Wrong body. Expected " + name + ", read " + nameFromHeader);
			if (nGranulesFromHeader != nGranulesVel)
				throw new IllegalArgumentException("Wrong number of granules. Expected "
				        + nGranulesVel + ", read " + nGranulesFromHeader);
			if (nDimFromHeader != nDimVel)
				throw new IllegalArgumentException(
				        "Wrong number of dimensions. Expected " + nDimVel + ", read "
				                + nDimFromHeader);
			if (hasEquisizedGranulesFromHeader != hasEquisizedGranulesVel)
				throw new IllegalArgumentException("Wrong equal granule flag. Expected "
				        + hasEquisizedGranulesVel + ", read "
				        + hasEquisizedGranulesFromHeader);

			BinaryTable btCoefficientsVel = ((BinaryTableHDU) hCoefficientsVel).getData();
			nRows = btCoefficientsVel.getNRows();
			nCols = btCoefficientsVel.getNCols();

			int nRowsCoefficientsVel;
			// The coefficient total follows the same sum-of-orders rule as the position block, and
			// is then multiplied by the velocity dimension count.
			if (hasEquisizedGranulesVel)
				nRowsCoefficientsVel = nGranulesVel * nCoefsVel[0];
			else {
				nRowsCoefficientsVel = 0;

				for (int i = 0; i < nGranulesVel; i++)
					nRowsCoefficientsVel += nCoefsVel[i];
			}

			nRowsCoefficientsVel *= nDimVel;

			if (nCols != 1 || nRows != nRowsCoefficientsVel)
				throw new IllegalArgumentException("Expected 1 column, read " + nCols
				        + ".\n Expected " + nRowsCoefficientsVel + " rows, read " + nRows);

			double[] coefficientsVel = new double[nRowsCoefficientsVel];
			double[][] tempCoefficientsVel = new double[nCols][nRows];

			tempCoefficientsVel[0] = (double[]) btCoefficientsVel.getColumn(0);

			for (int i = 0; i < nRows; i++)
				coefficientsVel[i] = tempCoefficientsVel[0][i];

			// building the approximation functions
			position = new ChebyshevApproximatedFunctionEval(nGranulesPos, nDimPos,
			        hasEquisizedGranulesPos, timesPos, nCoefsPos, coefficientsPos);
			// Both evaluators are constructed only after all six tables pass their checks. Any
			// further consistency between times, orders and coefficients is left to the
			// evaluator's constructor.
			velocity = new ChebyshevApproximatedFunctionEval(nGranulesVel, nDimVel,
			        hasEquisizedGranulesVel, timesVel, nCoefsVel, coefficientsVel);

			// defining when this ephemeris is valid
			long startTimeNs = Math.max(position.getStartTime(), velocity.getStartTime());
			long endTimeNs = Math.min(position.getEndTime(), velocity.getEndTime());

			// This is the same overlap rule as in the other constructor. The file may describe
			// position and velocity over different spans, but only their common span is reported
			// as valid.
			if (startTimeNs >= endTimeNs)
				throw new GaiaInvalidDataException(
				        ErrorMessageFormat.format("Start time {0} does not precede end time {1}", startTimeNs,
				                endTimeNs));

			this.startTime = new GaiaTime().setElapsedNs(TimeScale.TCB, startTimeNs);
			this.endTime = new GaiaTime().setElapsedNs(TimeScale.TCB, endTimeNs);
		} catch (FitsException e) {
			// The FITS error is logged and rethrown as IOException with the original as its cause,
			// which matches the declared contract of this constructor.
			logger.error("Problems with the fits", e);
			throw new IOException("Problems with the fits", e);
		}
	}

	@Override
	public long getSolutionId() {
		return solutionId;
	}

	@Override
	public DetailedBody getBody() {
		return this.body;
	}

	@Override
	public GaiaTime getStartTime() {
		return startTime;
	}

	@Override
	public GaiaTime getEndTime() {
		return endTime;
	}

	@Override
	public GVector3d getPosition(TcbAbleTime<?> time) throws GaiaInvalidDataException {
		// The time is first converted to TCB, and its elapsed nanoseconds are evaluated by the
		// position function. Whether a time outside startTime..endTime is rejected depends on the
		// evaluator's getValue.
		return new GVector3d(position.getValue(time.toTcb().getElapsedNanoSecs()));
	}

	@Override
	public GVector3d getVelocity(TcbAbleTime<?> time) throws GaiaInvalidDataException {
		// This mirrors getPosition but uses the velocity evaluator. Its own range may extend
		// beyond the overlap stored in startTime and endTime.
		return new GVector3d(velocity.getValue(time.toTcb().getElapsedNanoSecs()));
	}

	@Override
	public GVector3d getPosition(long time) throws GaiaInvalidDataException {
		// The raw value goes straight to the evaluator that the TcbAbleTime overload feeds with
		// TCB elapsed nanoseconds, so callers must pass time on that same scale.
		return new GVector3d(position.getValue(time));
	}

	@Override
	public GVector3d getVelocity(long time) throws GaiaInvalidDataException {
		// No conversion is applied here either; the long must already be TCB elapsed nanoseconds.
		return new GVector3d(velocity.getValue(time));
	}

	/**
	 * Creates a {@link EphemerisData} DM
	 * @return the {@link EphemerisData} instance
	 * @throws GaiaInvalidDataException if the ephemeris are not in an
	 * appropiate format
	 */
	public EphemerisData createDm() throws GaiaInvalidDataException {
		EphemerisData ephemerisData = new EphemerisDataImpl();
		// The body is mapped to its data-model form through BodyUtils. Position and velocity come
		// from each evaluator's own toDm. The start and end times are not set separately, so they
		// are carried only by the evaluators' records.
		ephemerisData.setBody(BodyUtils.toMdbBody(body));
		ephemerisData.setPosition(position.toDm());
		ephemerisData.setVelocity(velocity.toDm());
		return ephemerisData;
	}

}
