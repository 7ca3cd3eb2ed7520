package gaia.cu1.tools.dmutils.dm1200.id;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.mdb.cu3.id.dm.AstroElementaryCombinedAf;
import gaia.cu1.mdb.cu3.id.dm.AstroElementaryWinModelTmpl;
import gaia.cu1.mdb.cu3.id.dm.SourceMatchPeak;
import gaia.cu1.mdb.cu3.idu.xm.dm.Match;
import gaia.cu1.tools.dmutils.custom.DipdMatchUtils;
import gaia.cu1.tools.dmutils.dm.SourcePeakAstroElementary;
import gaia.cu1.tools.dmutils.dm1200.raw.BaseAstroDmUtilsImpl;
import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.InjectionDistanceUtils;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accessor layer over the packed flag words of an AstroElementary. Arrays indexed by ccdId treat 0
 * as SM, so methods taking an AF index add 1 to reach the same slot. The TPF_* bits apply to
 * transitProcFlags and the CPF_* bits to ccdProcFlags words, and several CPF_* masks share bits
 * that mean different things in the per-CCD and extended blocks.
 */
public class AstroElementaryDmUtilsImpl extends BaseAstroDmUtilsImpl<AstroElementary> implements AstroElementaryDmUtils {
	
	/** Mask of the IPD strategy code. */
	protected static final int TPF_IPD_STRATEGY = 0xF;
	
	/** Offset of the PEM oi strategy code. */
	protected static final int TPF_PEM_OI_SHIFT = 4;
	/** Mask for the PEM oi strategy code. */
	protected static final int TPF_PEM_OI_MASK = 0x7 << TPF_PEM_OI_SHIFT;
	
	/** The default colour was applied to the object. */
	protected static final int TPF_DEFAULT_COLOUR = 0x1 << 7;
	/** The colour of the object was looked up based on the transit epoch.
	 *  The attribute may be absent both for the default colour and for a single parameter colour 
	 *  applied. */
	protected static final int TPF_EPOCH_COLOUR = 0x1 << 8;
	/** A single parameter colour was applied to the object, usually TMG. */
	protected static final int TPF_SINGLE_COLOUR = 0x1 << 9;
	/** Problems occured applying the colour, either because the colour object was not available 
	 *  or interpolation problems. */
	protected static final int TPF_COLOUR_ISSUES = 0x1 << 10;
	
	/** At least one dead pixel column was found in any of the windows and treated. */
	protected static final int TPF_COSMETICS_DEAD_PIXEL = 0x1 << 11;
	/** At least one anomalous low sample was found in any of the windows and removed. */
	protected static final int TPF_COSMETICS_LOW_SAMPLE = 0x1 << 12;
	/** At least one anomalous high sample was found in any of the windows and removed. */
	protected static final int TPF_COSMETICS_HIGH_SAMPLE = 0x1 << 13;
	
	/** There were problems with the initial centroid of the object, i.e. it was too far from the 
	 *  nominal one or some ipd NON_NOMINAL in_ini_centroid_problem */
	protected static final int TPF_INI_CENTROID_ISSUES = 0x1 << 14;
	
	/** Problems in attitude during window samples integration or centroid interpolation 
	 *  attitude_problems */
	protected static final int TPF_ATT_ISSUES = 0x1 << 15;
	
	/** The actual result of the image parameters determination. */
	protected static final int CPF_IPD_RESULT_MASK = 0xF;
	/** The image parameters determination terminated with a non nominal termination condition. */
	protected static final int CPF_IPD_NON_NOMINAL = 0x10;
	/** The image parameters determination was not attempted. */
	protected static final int CPF_IPD_NOT_ATTEMPTED = 0x20;

	/** At least one dead pixel column was found and corresponding colunm(s) where marked cosmetics. 
	 *  */
	protected static final int CPF_COSMETICS = 0x1 << 6;
	
	/** At least one sample was found cosmic affected and rejected */
	protected static final int CPF_COSMIC_REMOVED = 0x1 << 7;
	
	/** The window contained at least one saturated sample that has been rejected. */
	protected static final int CPF_SATURATED_SAMPLE_REMOVED = 0x1 << 8;
	
	/** The window contained at least one sample that has been discarded because outside the 
	 *  non-masked section of the window. */
	protected static final int CPF_PART_WINDOW_DISCARDED = 0x1 << 9;
	
	/** No valid samples available after data conditioning. */
	protected static final int CPF_NO_VALID_SAMPLES = 0x1 << 10;
	
	/** The initial centroids were not found successfully in this CCD. */
	protected static final int CPF_INI_CENTROID_NON_SUCCESS = 0x1 << 11;
	
	/** The background is too different from the nominal displayed by the rest of the transit. */
	protected static final int CPF_ODD_BACKGROUD = 0x1 << 12;
	
	/** This window required a PEM mode with stronger bias correction than expected. */
	protected static final int CPF_PEM_MODE_FALLBACK = 0x1 << 13;
	
	/** At least one sample in this CCD was found to be affected by contamination from a close by 
	 *  source. */
	protected static final int CPF_MULTIPLE_SOURCE = 0x1 << 14;
	
	/** The local scaling factor model failed at producing a valid count from a physical on sky 
	 *  value.
	 *  This indicates a serious failure in the environment model: if the sample instrumental counts
	 *  are lower than the model bias the system produces counts = bias, i.e. sky = 0. */
	protected static final int CPF_ELSF_CLAMPED = 0x1 << 15;
	
	/** The debiased sample was negative or null */
	protected static final int CPF_ODD_DEBIASED_SAMPLE = 0x1 << 0;
	
	/** A numerical overflow occured, and the value was clamped to the maximum representation.  */
	protected static final int CPF_NUMERICAL_OVERFLOW = 0x1 << 1;
	
	/** The reliability of the ELSF parameters was low at the sample and this sample has been 
	 *  rejected completely. */
	protected static final int CPF_ELSF_RELIABILITY = 0x1 << 2;
	
	/** The number of saturated samples discarded in the window. */
	protected static final int CPF_SATURATED_SAMPLE_COUNT_MASK = 0x7 << 3;
	/** The offset of the number of saturated samples discarded in the window. */
	protected static final int CPF_SATURATED_SAMPLE_COUNT_SHIFT = 3;
	
	/** true if the background was fitted by non_blind selection. False if the parameters were 
	 *  retrieved directly from TMG. */
	protected static final int CPF_FITTED_BACKGROUD = 0x1 << 6;
	
	/** Mask of the AF CCDs used to combine the source, bit 0 being AF2. */
	protected static final int CPF_COMBINED_CCD_MASK = 0xFF << 16;
	/** Shift of the AF CCDs used to combine the source. */
	protected static final int CPF_COMBINED_CCD_SHIFT = 16;
	
	/** Mask of the DIPD mode applied for combining the source. */
	protected static final int CPF_COMBINED_MODE_MASK = 0x1 << 24;
	/** Shift of the DIPD mode applied for combining the source. */
	protected static final int CPF_COMBINED_MODE_SHIFT = 24;

    /**
     * Constructor.
     */
    public AstroElementaryDmUtilsImpl() {
        
        super(AstroElementary.class);
    }
	
	@Override
	public byte getAfCentralSampleGateNumber(AstroElementary obj, int afIndex) {
		// Slot 0 of gates is the SM gate (see getSmPermanentGate), hence afIndex + 1.
		return BaseAstroDmUtilsImpl.getMainGateNumber(obj.getGates()[afIndex + 1]);
	}

	@Override
	public byte getAfWindowClass(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.getAfWindowClass(obj, obj.getGClass());
	}

	/**
	 * Throws for any type other than the idu AstroElementary, so the null checks in the
	 * combined-flag readers below only cover an idu object without a combined AF. For other types
	 * the exception reaches the caller; hasCombinedSolution is the one combined query that answers
	 * false instead.
	 */
	private AstroElementaryCombinedAf getAstroElementaryCombinedAf(AstroElementary obj) {
		// Combined AF available only for AE
		if (obj instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			return ((gaia.cu1.mdb.cu3.idu.dm.AstroElementary) obj).getCombinedAf();
		} else {
			throw new UnsupportedOperationException("No AstroElementaryCombinedAf information available for " + obj.getClass().getName());
		}

	}


	@Override
	public BiasPemOiStrategy getBiasPemOiStrategy(AstroElementary obj) {
		// Three bits after the shift give an ordinal from 0 to 7. For example, flags 0x35 give
		// (0x35 & 0x70) >> 4 = 3.
		return BiasPemOiStrategy.values()[(obj.getTransitProcFlags() & TPF_PEM_OI_MASK) >> TPF_PEM_OI_SHIFT];
	}

	@Override
	public DetectionIpdMode getCombinedDetectionIpdMode(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			// The mask is a single bit, so only the first two DetectionIpdMode constants can be
			// returned.
			int dipdMode = (cAe.getCcdProcFlags() & CPF_COMBINED_MODE_MASK) >> CPF_COMBINED_MODE_SHIFT;
			return DetectionIpdMode.values()[dipdMode];
		} else {
			return DetectionIpdMode.NONE;
		}
	}

	@Override
	public List<CCD_STRIP> getCombinedIpdCcdStrips(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			// bits 16-23 of the combined proc flags tell which AF CCDs were used to combine the source
			ArrayList<CCD_STRIP> ccdList = new ArrayList<CCD_STRIP>();
			// Bits 16-23 give a value from 0 to 255, and bit ii selects the strip ii places after
			// AF2. For example, 0x05 lists AF2 and the strip two after it, in ascending order.
			int ccdUsed = (cAe.getCcdProcFlags() & CPF_COMBINED_CCD_MASK) >> CPF_COMBINED_CCD_SHIFT;
			for (int ii = 0; ii < 8; ii++) {
				if (((ccdUsed >> ii) & 0x01) == 1) {
					ccdList.add(CCD_STRIP.get(CCD_STRIP.AF2.ordinal() + ii));
				}
			}
			return ccdList;
		} else {
			return Collections.<CCD_STRIP>emptyList();
		}
	}

	@Override
	public IpdResult getCombinedIpdResult(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			// The low four bits give an IpdResult ordinal from 0 to 15.
			int ipdResult = cAe.getCcdProcFlags() & CPF_IPD_RESULT_MASK;
			return IpdResult.values()[ipdResult];
		} else {
			// Without a combined AF this returns null, while the mode reader returns NONE and the
			// strip reader an empty list.
			return null;
		}
	}

	@Override
	public double getGMag(AstroElementary obj) {
		return GMag.decodeGMagnitude(obj.getGMag());
	}

	@Override
	public IpdResult getIpdResult(AstroElementary obj, int ccdId) {
		int ipdResult = obj.getCcdProcFlags()[ccdId] & CPF_IPD_RESULT_MASK;
		return IpdResult.values()[ipdResult];
	}

	@Override
	public IpdResult[] getIpdResultArray(AstroElementary obj) {
		// One entry per ccdProcFlags word, so when the extended block is present its words are
		// decoded with the per-CCD masks as well. The same holds for the other array variants
		// below.
		IpdResult[] ipdResults = new IpdResult[obj.getCcdProcFlags().length];
		for (int i = 0; i < ipdResults.length; i++) {
			ipdResults[i] = getIpdResult(obj, i);
		}
		return ipdResults;
	}

	@Override
	public int getIpdStrategyCode(AstroElementary obj) {
		return obj.getTransitProcFlags() & TPF_IPD_STRATEGY;
	}

	@Override
	public SpObjectType getObjectType(AstroElementary obj) {
		// The stored object type is used directly as the SpObjectType ordinal.
		return SpObjectType.values()[(int) obj.getObjectType()];
	}

	@Override
	public int getPeakCount(AstroElementary obj) {
		// template information available only for AE
		if (obj instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			gaia.cu1.mdb.cu3.idu.dm.AstroElementary cast = (gaia.cu1.mdb.cu3.idu.dm.AstroElementary) obj;
			AstroElementaryWinModelTmpl winModelTmpl = cast.getWinModelTmpl();
			if (winModelTmpl != null) {
				// The number of peaks equals the number of AL offsets in the template. It is 0 for
				// non-idu objects or when no template is attached.
				return winModelTmpl.getAlLocOffset().length;
			}
		}
		return 0;
	}

	@Override
	public float[] getPeakFluxAndErr(AstroElementary obj, CCD_STRIP strip, int peakIndex) {
		// template information available only for AE
		if (obj instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			gaia.cu1.mdb.cu3.idu.dm.AstroElementary cast = (gaia.cu1.mdb.cu3.idu.dm.AstroElementary) obj;
			AstroElementaryWinModelTmpl winModelTmpl = cast.getWinModelTmpl();
			if (winModelTmpl != null) {
				// Null is returned for a peak index outside the template or a strip that is
				// neither SM nor AF.
				if (validPeakMethodArguments( winModelTmpl, peakIndex, strip)) {
					int ccdIdx = strip.getSmAfIndex();
					// The peak flux is the CCD flux scaled by the template flux ratio, and its
					// error is reported unscaled. For example, flux 1000 with ratio 0.25 gives
					// 250.
					float flux = cast.getFlux()[ccdIdx] * winModelTmpl.getFluxRatio()[peakIndex];
					float fluxErr = cast.getFluxError()[ccdIdx];
					return new float[] { flux, fluxErr };
				}
			}
		}
		return null;
	}

	@Override
	public float[] getPeakMuAndErr(AstroElementary obj, CCD_STRIP strip, int peakIndex) {
		// template information available only for AE
		if (obj instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			gaia.cu1.mdb.cu3.idu.dm.AstroElementary cast = (gaia.cu1.mdb.cu3.idu.dm.AstroElementary) obj;
			AstroElementaryWinModelTmpl winModelTmpl = cast.getWinModelTmpl();
			// The AC offsets may be absent even when a template exists, and that case returns
			// null. The peak index is checked only against the AL offsets, so the AC array is read
			// at the same index.
			if (winModelTmpl != null && winModelTmpl.getAcLocOffset() != null) {
				if (validPeakMethodArguments(winModelTmpl, peakIndex, strip)) {
					int ccdIdx = strip.getSmAfIndex();
					float mu = cast.getMu()[ccdIdx] + winModelTmpl.getAcLocOffset()[peakIndex];
					float muErr = cast.getMuError()[ccdIdx];
					return new float[] { mu, muErr };
				}
			}
		}
		return null;
	}

	@Override
	public long[] getPeakObservingTimeAndErr(AstroElementary obj, CCD_STRIP strip, int peakIndex) {
		// template information available only for AE
		if (obj instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			gaia.cu1.mdb.cu3.idu.dm.AstroElementary cast = (gaia.cu1.mdb.cu3.idu.dm.AstroElementary) obj;
			AstroElementaryWinModelTmpl winModelTmpl = cast.getWinModelTmpl();
			if (winModelTmpl != null) {
				if (validPeakMethodArguments( winModelTmpl, peakIndex, strip)) {
					int ccdIdx = strip.getSmAfIndex();
					// The AL offset is in TDI periods, converted to nanoseconds and rounded before
					// adding to the CCD observing time. The error is derived from the AL centroid
					// error the same way.
					long time = cast.getObservingTime()[ccdIdx] + Math.round(winModelTmpl.getAlLocOffset()[peakIndex] * Params.TDI_TO_NANOSEC);
					long timeErr = Math.round(cast.getAlCentroidError()[ccdIdx] * Params.TDI_TO_NANOSEC);
					return new long[] {time, timeErr};
				}
			}
		}
		return null;
	}

	@Override
	public long getRefAcquisitionTimeObmt(AstroElementary obj) {
		return TransitIdParser.getAf1Obmt(obj.getTransitId(), 0L);
	}

	@Override
	public int getSaturatedSampleCount(AstroElementary obj, int ccdId) {
		// The ccdProcFlags array may carry a second block of DEFAULT_SM_AF_COUNT words after the
		// per-CCD block. In that block, bits 0-6 hold the sample-level flags (debiased, overflow,
		// ELSF reliability, saturated count, fitted background) rather than the IPD result and
		// cosmetics bits. Integer.MIN_VALUE means that block is absent.
		if (obj.getCcdProcFlags().length > DEFAULT_SM_AF_COUNT) {
			// The count uses three bits, so it saturates the field at 7. For example, a word of
			// 0x2C gives (0x2C & 0x38) >> 3 = 5.
			return (obj.getCcdProcFlags()[DEFAULT_SM_AF_COUNT + ccdId] & CPF_SATURATED_SAMPLE_COUNT_MASK) >> CPF_SATURATED_SAMPLE_COUNT_SHIFT;
		} else {
			return Integer.MIN_VALUE;
		}
	}

	@Override
	public byte getSmPermanentGate(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.getMainGateNumber(obj.getGates()[0]);
	}

	@Override
	public byte getSmWindowClass(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.getSmWindowClass(obj, obj.getGClass());
	}

	@Override
	public double getSourceDistToLastCi(AstroElementary ae, int ccdId) {
		short rawCiDist = ae.getDistToLastCi()[ccdId];
		// if not available NaN
		if (rawCiDist != -32768 && ccdId != 0) {
			if (getIpdResult(ae, ccdId) == IpdResult.SUCCESS) {

				CCD_STRIP strip = CCD_STRIP.getAfStrip(ccdId - 1);
				// shift the AL centroid back by half a pixel
				short ciPeriod = InjectionDistanceUtils.getAfCiPeriod(ae.getTransitId(), strip);
				double alCentroid = ae.getAlCentroid()[ccdId];
				double modifiedAlCentroid = alCentroid - 0.5d;

				// move the window distance back by one pixel, adding the period so the modulo stays non-negative
				int simpleWindowCiDist = InjectionDistanceUtils.getAfSimpleDistToLastCi(ae, strip);
				// Step the window distance back one pixel and add the period before the modulo,
				// because Java's % keeps the sign of the dividend. For example, simple distance 0
				// with period 20 gives (-1 + 20) % 20 = 19, where a bare -1 % 20 would give -1. A
				// zero period makes this integer modulo throw ArithmeticException.
				int modifiedWindowCiDist = ((simpleWindowCiDist - 1) + ciPeriod) % ciPeriod;

				// Worked example: AL centroid 3.2 becomes 2.7, plus window distance 19 is 21.7,
				// and 21.7 % 20 = 1.7 pixels since the last charge injection.
				return ((modifiedAlCentroid) + modifiedWindowCiDist) % ciPeriod;
			}
		}

		return Double.NaN;
	}

	@Override
	@Deprecated
	public short[] getSourceMatchPeakIds(AstroElementary ae, Match xm) {
		if (ae instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			// Throws for the idu type and returns null for every other type. These deprecated
			// methods never produce peak ids.
			throw new UnsupportedOperationException("This method is not safe in case of blended source scenario (see GT-3754)");
		} else {
			return null;
		}
	}

	@Override
	@Deprecated
	public SourceMatchPeak[] getSourceMatchPeaks(AstroElementary obj, Match xm) {
		if (obj instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			throw new UnsupportedOperationException("This method is not safe in case of blended source scenario (see GT-3754)");
		} else {
			return null;
		}
	}

	@Override
	public Map<Long, SourcePeakAstroElementary> getSourcePeakAstroElementary(AstroElementary ae, Match xm) {
		// Keyed by source id. If a source appears in more than one template, the later template's
		// entry replaces the earlier one. Non-idu objects get an empty map.
		Map<Long, SourcePeakAstroElementary> map = new HashMap<Long, SourcePeakAstroElementary>();
		if (ae instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			gaia.cu1.mdb.cu3.idu.dm.AstroElementary iduAe = (gaia.cu1.mdb.cu3.idu.dm.AstroElementary) ae;
			SourceMatchPeak[][] sourceMatchPeaks = DipdMatchUtils.resolveSourceMatchPeakMatch(iduAe, xm);
			for (int tmplIndex = 0; tmplIndex < sourceMatchPeaks.length; tmplIndex++) {
				SourceMatchPeak[] spms = sourceMatchPeaks[tmplIndex];
				for (SourceMatchPeak spm : spms) {
					map.put(spm.getSourceId(), new SourcePeakAstroElementary(iduAe, tmplIndex, spm.getPeakId(), spm.getFlags()));
				}
			}
		}
		return map;
	}

	@Override
	public SourcePeakAstroElementary getSourcePeakAstroElementary(AstroElementary ae, Match xm, long sourceId) {
		if (ae instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			gaia.cu1.mdb.cu3.idu.dm.AstroElementary iduAe = (gaia.cu1.mdb.cu3.idu.dm.AstroElementary) ae;
			SourceMatchPeak[][] sourceMatchPeaks = DipdMatchUtils.resolveSourceMatchPeakMatch(iduAe, xm);
			for (int tmplIndex = 0; tmplIndex < sourceMatchPeaks.length; tmplIndex++) {
				SourceMatchPeak[] spms = sourceMatchPeaks[tmplIndex];
				for (SourceMatchPeak spm : spms) {
					if (spm.getSourceId() == sourceId) {
						return new SourcePeakAstroElementary(iduAe, tmplIndex, spm.getPeakId(), spm.getFlags());
					}
				}
			}
		}
		return null;
	}

	@Override
	public byte getSubWindowAcOffset(AstroElementary obj, int ccdId) {
		// 0x1E << 16 equals 0xF << 17, so this takes bits 17-20 and yields 0-15. The sub-window
		// layout is width in bits 0-5, height in 6-9, AL offset in 10-16 and AC offset in 17-20.
		// getCcdProcGeom may be null (see hasNonNominalProcGeometry), and these four accessors
		// dereference it unchecked.
		final int SUB_WINDOW_AC_OFFSET_MASK = 0x1E << 16;
		final int SUB_WINDOW_AC_OFFSET_OFFSET = 17;
		int ccdProcGeom = obj.getCcdProcGeom()[ccdId];
		return (byte) ((ccdProcGeom & SUB_WINDOW_AC_OFFSET_MASK) >> SUB_WINDOW_AC_OFFSET_OFFSET);
	}

	@Override
	public byte getSubWindowAlOffset(AstroElementary obj, int ccdId) {
		// Seven bits give 0-127, which still fits the byte return without going negative.
		final int SUB_WINDOW_AL_OFFSET_MASK = 0x7F << 10;
		final int SUB_WINDOW_AL_OFFSET_OFFSET = 10;
		int ccdProcGeom = obj.getCcdProcGeom()[ccdId];
		return (byte) ((ccdProcGeom & SUB_WINDOW_AL_OFFSET_MASK) >> SUB_WINDOW_AL_OFFSET_OFFSET);
	}

	@Override
	public byte getSubWindowHeight(AstroElementary obj, int ccdId) {
		final int SUB_WINDOW_HEIGHT_MASK = 0xF << 6;
		final int SUB_WINDOW_HEIGHT_OFFSET = 6;
		int ccdProcGeom = obj.getCcdProcGeom()[ccdId];
		return (byte) ((ccdProcGeom & SUB_WINDOW_HEIGHT_MASK) >> SUB_WINDOW_HEIGHT_OFFSET);
	}

	@Override
	public byte getSubWindowWidth(AstroElementary obj, int ccdId) {
		final int SUB_WINDOW_WIDTH_MASK = 0x3F << 0;
		final int SUB_WINDOW_WIDTH_OFFSET = 0;
		int ccdProcGeom = obj.getCcdProcGeom()[ccdId];
		return (byte) ((ccdProcGeom & SUB_WINDOW_WIDTH_MASK) >> SUB_WINDOW_WIDTH_OFFSET);
	}

	@Override
	public byte getXpOffset(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.getXpOffset(obj.getTransitAcqFlags());
	}

	@Override
	public boolean hasAfAocsUpdate(AstroElementary obj, int afIndex) {
		return hasAfAocsUpdate(obj.getCcdAcqFlags()[afIndex + 1]);
	}

	@Override
	public boolean hasAfCiLastHalf(AstroElementary obj, int afIndex) {
		return hasAfChargeInjectionLastHalf(obj.getCcdAcqFlags()[afIndex + 1]);
	}

	@Override
	public boolean hasAfComplexCi(AstroElementary obj, int afIndex) {
		return hasAfComplexChargeInjection(obj.getCcdAcqFlags()[afIndex + 1]);
	}

	@Override
	public boolean hasAfGateRelease(AstroElementary obj, int afIndex) {
		return isGateReleaseAffectedWindow(obj.getGates()[afIndex + 1]);
	}

	@Override
	public boolean hasAfMultipleGate(AstroElementary obj, int afIndex) {
		return BaseAstroDmUtilsImpl.hasAfMultipleGate(obj.getGates()[afIndex + 1]);
	}

	@Override
	public boolean hasAfNonNominalGate(AstroElementary obj, int afIndex) {
		return hasAfNonNominalGate(obj.getCcdAcqFlags()[afIndex + 1]);
	}

	@Override
	public boolean hasAfShape(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.hasAfShape(obj.getTransitAcqFlags());
	}

	@Override
	public boolean hasAnomalouslyHighSamplesCosmeticEffects(AstroElementary obj) {
		return checkBitMask(obj.getTransitProcFlags(), TPF_COSMETICS_HIGH_SAMPLE);
	}

	@Override
	public boolean hasAnomalouslyLowSamplesCosmeticEffects(AstroElementary obj) {
		return checkBitMask(obj.getTransitProcFlags(), TPF_COSMETICS_LOW_SAMPLE);
	}

	@Override
	public boolean hasAttitudeProblems(AstroElementary obj) {
		return checkBitMask(obj.getTransitProcFlags(), TPF_ATT_ISSUES);
	}

	@Override
	public boolean hasCiInsideWindow(AstroElementary obj, int ccdId) {
		// Takes a ccdId, not an AF index, so no offset is applied here.
		return BaseAstroDmUtilsImpl.hasCiInsideWindow(obj.getDistToLastCi()[ccdId], obj.getCcdAcqFlags()[ccdId]);
	}

	@Override
	public boolean hasColourProblems(AstroElementary obj) {
		return checkBitMask(obj.getTransitProcFlags(), TPF_COLOUR_ISSUES);
	}

	@Override
	public boolean hasCombinedCosmeticEffect(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			return checkBitMask(cAe.getCcdProcFlags(), CPF_COSMETICS);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasCombinedCosmicRemoved(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			return checkBitMask(cAe.getCcdProcFlags(), CPF_COSMIC_REMOVED);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasCombinedElsfParametersClamp(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			return checkBitMask(cAe.getCcdProcFlags(), CPF_ELSF_CLAMPED);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasCombinedOddBackground(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			return checkBitMask(cAe.getCcdProcFlags(), CPF_ODD_BACKGROUD);
		} else {
			return false;
		}

	}

	@Override
	public boolean hasCombinedPemStrategyFallBack(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			return checkBitMask(cAe.getCcdProcFlags(), CPF_PEM_MODE_FALLBACK);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasCombinedSaturatedSampleRemoved(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			return checkBitMask(cAe.getCcdProcFlags(), CPF_SATURATED_SAMPLE_REMOVED);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasCombinedSolution(AstroElementary obj) {
		// test the presence of a combined solution
		// for now this is only available in AE
		if (obj instanceof gaia.cu1.mdb.cu3.idu.dm.AstroElementary) {
			// Unlike the combined-flag readers, this answers false rather than throwing for
			// non-idu types.
			return ((gaia.cu1.mdb.cu3.idu.dm.AstroElementary) obj).getCombinedAf() != null;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasCombinedWindowSamplesDiscarded(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			return checkBitMask(cAe.getCcdProcFlags(), CPF_PART_WINDOW_DISCARDED);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasCosmeticEffect(AstroElementary obj, int ccdId) {
		// 0x1 << 6 = 0x40 = 64
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_COSMETICS);
	}

	@Override
	public boolean[] hasCosmeticsEffectsArray(AstroElementary obj) {
		boolean[] ipdCosmeticIssues = new boolean[obj.getCcdProcFlags().length];
		for (int i = 0; i < ipdCosmeticIssues.length; i++) {
			ipdCosmeticIssues[i] = hasCosmeticEffect(obj, i);
		}
		return ipdCosmeticIssues;
	}

	@Override
	public boolean hasCosmicRemoved(AstroElementary obj, int ccdId) {
		// 0x1 << 7 = 0x80 = 128
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_COSMIC_REMOVED);
	}

	@Override
	public boolean[] hasCosmicRemovedArray(AstroElementary obj) {
		boolean[] ipdCosmeticRemoved = new boolean[obj.getCcdProcFlags().length];
		for (int i = 0; i < ipdCosmeticRemoved.length; i++) {
			ipdCosmeticRemoved[i] = hasCosmicRemoved(obj, i);
		}
		return ipdCosmeticRemoved;
	}

	@Override
	public boolean hasDeadPixelColumnsEffects(AstroElementary obj) {
		return checkBitMask(obj.getTransitProcFlags(), TPF_COSMETICS_DEAD_PIXEL);
	}

	@Override
	public boolean hasElsfParametersClamp(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_ELSF_CLAMPED);
	}

	@Override
	public boolean hasElsfReliabilityMaskedSample(AstroElementary obj, int ccdId) {
		if (obj.getCcdProcFlags().length > DEFAULT_SM_AF_COUNT) {
			return checkBitMask(obj.getCcdProcFlags()[DEFAULT_SM_AF_COUNT + ccdId], CPF_ELSF_RELIABILITY);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasFittedBackground(AstroElementary obj, int ccdId) {
		// Bit 6 in the extended block means fitted background, while the same bit in the per-CCD
		// block means cosmetics.
		if (obj.getCcdProcFlags().length > DEFAULT_SM_AF_COUNT) {
			return checkBitMask(obj.getCcdProcFlags()[DEFAULT_SM_AF_COUNT + ccdId], CPF_FITTED_BACKGROUD);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasIniCentroidProblem(AstroElementary obj) {
		return checkBitMask(obj.getTransitProcFlags(), TPF_INI_CENTROID_ISSUES);
	}

	@Override
	public boolean hasIniCentroidProblem(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_INI_CENTROID_NON_SUCCESS);
	}

	@Override
	public boolean hasIrregularShape(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.hasIrregularShape(obj.getTransitAcqFlags());
	}

	@Override
	public boolean hasMissingSamples(AstroElementary obj, int ccdId) {
		return BaseAstroDmUtilsImpl.hasMissingSamples(obj.getCcdAcqFlags()[ccdId]);
	}

	@Override
	public boolean hasMultipleSource(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_MULTIPLE_SOURCE);
	}

	@Override
	public boolean hasNoDistToLastCi(AstroElementary obj, int ccdId) {
		return BaseAstroDmUtilsImpl.hasNoDistToLastCi(obj.getDistToLastCi()[ccdId]);
	}

	@Override
	public boolean hasNonNominalProcGeometry(AstroElementary obj) {
		int[] ccdProcGeom = obj.getCcdProcGeom();
		// Any non-null geometry array counts as non-nominal; its content is not inspected.
		return ccdProcGeom != null;
	}

	@Override
	public boolean hasNotValidSamples(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_NO_VALID_SAMPLES);
	}

	@Override
	public boolean[] hasNotValidSamplesArray(AstroElementary obj) {
		boolean[] ipdNoWindows = new boolean[obj.getCcdProcFlags().length];
		for (int i = 0; i < ipdNoWindows.length; i++) {
			ipdNoWindows[i] = hasNotValidSamples(obj, i);
		}
		return ipdNoWindows;
	}

	@Override
	public boolean hasNumericalOverflowRecoveredSample(AstroElementary obj, int ccdId) {
		if (obj.getCcdProcFlags().length > DEFAULT_SM_AF_COUNT) {
			return checkBitMask(obj.getCcdProcFlags()[DEFAULT_SM_AF_COUNT + ccdId], CPF_NUMERICAL_OVERFLOW);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasOddBackground(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_ODD_BACKGROUD);
	}

	@Override
	public boolean hasOddDebiasedSample(AstroElementary obj, int ccdId) {
		if (obj.getCcdProcFlags().length > DEFAULT_SM_AF_COUNT) {
			return checkBitMask(obj.getCcdProcFlags()[DEFAULT_SM_AF_COUNT + ccdId], CPF_ODD_DEBIASED_SAMPLE);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasPemStrategyFallBack(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_PEM_MODE_FALLBACK);
	}

	@Override
	public boolean hasSaturatedSampleRemoved(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_SATURATED_SAMPLE_REMOVED);
	}

	@Override
	public boolean[] hasSaturatedSampleRemovedArray(AstroElementary obj) {
		boolean[] ipdSaturationRemoved = new boolean[obj.getCcdProcFlags().length];
		for (int i = 0; i < ipdSaturationRemoved.length; i++) {
			ipdSaturationRemoved[i] = hasSaturatedSampleRemoved(obj, i);
		}
		return ipdSaturationRemoved;
	}

	@Override
	public boolean hasSingleParameterColour(AstroElementary obj) {
		return checkBitMask(obj.getTransitProcFlags(), TPF_SINGLE_COLOUR);
	}

	@Override
	public boolean hasTransitPredProblem(AstroElementary obj) {
		// True when either the initial-centroid flag or the colour-problem flag is set.
		return hasIniCentroidProblem(obj) || hasColourProblems(obj);
	}

	@Override
	public boolean hasWindowSamplesDiscarded(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_PART_WINDOW_DISCARDED);
	}

	@Override
	public boolean[] hasWindowSamplesDiscardedArray(AstroElementary obj) {
		boolean[] ipdWindowDiscarded = new boolean[obj.getCcdProcFlags().length];
		for (int i = 0; i < ipdWindowDiscarded.length; i++) {
			ipdWindowDiscarded[i] = hasWindowSamplesDiscarded(obj, i);
		}
		return ipdWindowDiscarded;
	}

	@Override
	public boolean isActiveCenteringDisabledInAf29(AstroElementary obj) {
		// Either the inhibition flag or winning an intra-field conflict is enough to report
		// centring disabled.
		return BaseAstroDmUtilsImpl.isActiveCentringInhibited(obj.getTransitAcqFlags()) || isWinnerOfIntraFieldConflict(obj);
	}

	@Override
	public boolean isAfWindow2D(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.isAfWindow2D(obj.getTransitAcqFlags());
	}

	@Override
	public boolean isBpWindowMissing(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.isBpWindowMissing(obj.getTransitAcqFlags());
	}

	@Override
	public boolean isBpWindowTruncated(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.isBpWindowTruncated(obj.getTransitAcqFlags());
	}

	@Override
	public boolean isCombinedIpdNonNominal(AstroElementary obj) {
		AstroElementaryCombinedAf cAe = getAstroElementaryCombinedAf(obj);
		if (cAe != null) {
			return checkBitMask(cAe.getCcdProcFlags(), CPF_IPD_NON_NOMINAL);
		} else {
			return false;
		}
	}

	@Override
	public boolean isDefaultColourApplied(AstroElementary obj) {
		return isDefaultColourApplied(obj.getTransitProcFlags());
	}
	
	@Override
	public boolean isDefaultColourApplied(short transitProcFlags) {
		return checkBitMask(transitProcFlags, TPF_DEFAULT_COLOUR);
	}

	@Override
	public boolean isDetectionIpdRegular(AstroElementary obj) {
		// Strategy codes come from the low four bits. 0 is regular, 1-3 are the contamination
		// variants below and 4 is detection. Other codes satisfy none of these predicates.
		return getIpdStrategyCode(obj) == 4;
	}

	@Override
	public boolean isEpochColourApplied(AstroElementary obj) {
		return checkBitMask(obj.getTransitProcFlags(), TPF_EPOCH_COLOUR);
	}

	@Override
	public boolean isIpdNonNominal(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_IPD_NON_NOMINAL);
	}

	@Override
	public boolean[] isIpdNonNominalArray(AstroElementary obj) {
		boolean[] ipdNonNominals = new boolean[obj.getCcdProcFlags().length];
		for (int i = 0; i < ipdNonNominals.length; i++) {
			ipdNonNominals[i] = isIpdNonNominal(obj, i);
		}
		return ipdNonNominals;
	}

	@Override
	public boolean isIpdNotAvailable(AstroElementary obj, int ccdId) {
		return checkBitMask(obj.getCcdProcFlags()[ccdId], CPF_IPD_NOT_ATTEMPTED);
	}

	@Override
	public boolean[] isIpdNotAvailableArray(AstroElementary obj) {
		boolean[] ipdNotAttempteds = new boolean[obj.getCcdProcFlags().length];
		for (int i = 0; i < ipdNotAttempteds.length; i++) {
			ipdNotAttempteds[i] = isIpdNotAvailable(obj, i);
		}
		return ipdNotAttempteds;
	}

	@Override
	public boolean isIpdRegular(AstroElementary obj) {
		return getIpdStrategyCode(obj) == 0;
	}

	@Override
	public boolean isIpdWithContaminatingSourceSamplesDiscarded(AstroElementary obj) {
		return getIpdStrategyCode(obj) == 3;
	}

	@Override
	public boolean isIpdWithPostContaminatingSourceSamplesDiscarded(AstroElementary obj) {
		return getIpdStrategyCode(obj) == 2;
	}

	@Override
	public boolean isIpdWithPreContaminatingSourceSamplesDiscarded(AstroElementary obj) {
		return getIpdStrategyCode(obj) == 1;
	}

	@Override
	public boolean isMissingWindow(AstroElementary obj, int ccdId) {
		return BaseAstroDmUtilsImpl.isMissingWindow(obj.getCcdAcqFlags()[ccdId]);
	}

	@Override
	public boolean isRpWindowMissing(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.isRpWindowMissing(obj.getTransitAcqFlags());
	}

	@Override
	public boolean isRpWindowTruncated(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.isRpWindowTruncated(obj.getTransitAcqFlags());
	}

	@Override
	public boolean isValidationFlag1Set(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.isValidationFlag1Set(obj.getTransitAcqFlags());
	}

	@Override
	public boolean isValidationFlag2Set(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.isValidationFlag2Set(obj.getTransitAcqFlags());
	}

	@Override
	public boolean isWideWindow(AstroElementary obj, int ccdId) {
		return BaseAstroDmUtilsImpl.isWideWindow(obj.getCcdAcqFlags()[ccdId]);
	}

	@Override
	public boolean isWindowAtCcdEdge(AstroElementary obj, int ccdId) {
		return BaseAstroDmUtilsImpl.isAtCcdEdgeWindow(obj.getCcdAcqFlags()[ccdId]);
	}

	@Override
	public boolean isWinnerOfIntraFieldConflict(AstroElementary obj) {
		return BaseAstroDmUtilsImpl.isWinnerOfIntraFieldConflict(obj.getTransitAcqFlags());
	}

	private boolean validPeakMethodArguments(AstroElementaryWinModelTmpl winModelTmpl, int peakIndex, CCD_STRIP strip) {
		// peakIndex must lie in [0, number of AL offsets) and the strip must be SM or AF, since
		// strip.getSmAfIndex() then indexes the per-CCD arrays.
		return (peakIndex > -1 && (peakIndex < winModelTmpl.getAlLocOffset().length) && strip.isSmOrAf());
	}
}
