package gaia.cu1.tools.dmutils.dm1200.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GClass;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.satellite.telemetry.WindowTruncation;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu1.tools.util.solutionid.SolutionIdGeneratorNoDay;

/**
 * Decodes the packed BP and RP fields of a PhotoObservation. The static helpers work on raw field
 * values. The instance methods read the matching field from the observation and delegate, so BP
 * and RP share one decoding routine but use their own bit positions and macrosample sizes.
 */
public class PhotoObservationDmUtilsImpl
		extends BaseObservationDmUtilsImpl<PhotoObservation>
		implements PhotoObservationDmUtils {

	/** Mask for the gate number on an XP. */
	private static final short GATE_NUMBER_MASK = (short) 0x3fff;

	/** 
	 * Window length in pixels as a negative signed 8-bit value. 
	 * A transiting CI occupying this length or less will be considered 
	 * inside the window.
	 */ 
	private static final short WINDOW_LENGTH = -63;

	/** Bitmask value for AOCS line. Last 5 LSBs of the AOCS update. */
	private static final byte AOCS_AFFECTED_LINE = (byte) 0x1f;
	
	/** Bitmask value for AOCS level. Last 3 MSBs of the AOCS update. */
	private static final byte AOCS_LEVEL = (byte) 0xe0;
	
//*****************************************************************************
//  Static methods for utility                                                         
//*****************************************************************************

	/**
	 * Utility method converting the packed Gate value to a byte array with
	 * one gate per macrosample. 
	 * 
	 * If the gate number (lower 14 bits) is greater than 13, bits 8-13 give
	 * the number of leading macrosamples that get the first-half gate
	 * (bits 0-3); the remaining macrosamples get the second-half gate
	 * (bits 4-7). Otherwise the gate number is stored in all elements.
	 *
	 * @param xpGate  bitmasked short with gate information in Window
	 * @param macrosamples  number of macrosamples in the window
	 * @return the gate per macrosample
	 */
	public static byte[] getGateMacroSampleMask(final short xpGate, final int macrosamples) {

		// A negative macrosample count throws NegativeArraySizeException. Zero gives an empty
		// array.
		final byte[] gateMask = new byte[macrosamples];

		byte gate1Length = 0;
		byte tmpGate1 = 0;
		byte tmpGate2 = 0;

		// Drops bit 14 (gate release) and bit 15 (complex gate), so those flags never affect the
		// gate values written.
		short gateNumber = (short) (xpGate & GATE_NUMBER_MASK);
		// Values 0 to 13 are a single gate for the whole window. Larger values hold a split. For
		// example 0x0352 gives gate1Length 3, tmpGate1 2 and tmpGate2 5, so 5 macrosamples become
		// [2,2,2,5,5].
		if (gateNumber > 13) {
			gate1Length = (byte) ((gateNumber & 0x3F00) >> 8);

			// First half with gate x
			tmpGate1 = (byte) (gateNumber & 0x000F);
			
			// Second half with gate y
			tmpGate2 = (byte) ((gateNumber & 0x00F0) >> 4);

			for (int index = 0; index < gateMask.length; index++) {
				// With gate1Length 0 every macrosample gets the second gate. With gate1Length at
				// or beyond the window length every macrosample gets the first. Six bits allow up
				// to 63, so the value fits in a byte.
				if (index < gate1Length) {
					gateMask[index] = tmpGate1;
				} else {
					gateMask[index] = tmpGate2;
				}
			}

		} else {
			for (int index = 0; index < gateMask.length; index++) {
				gateMask[index] = (byte) gateNumber;
			}
		}
		return gateMask;
	}

	/**
	 * Utility method to get the Gate Window array for a packed gate.
	 *
	 * Create a byte array with gate number for all AL pixels in window. Each
	 * Macrosamples share the same gate and have dimension AL number of samples. 
	 */
	public static byte[] getGateSampleMask(byte[] macroSampleMask, int macroSampleSize) {
		int offset = 0;
		// The output length is the number of macrosamples times the samples per macrosample. For
		// example [2,5] with size 4 gives [2,2,2,2,5,5,5,5]. A null mask throws
		// NullPointerException.
		byte[] sampleMask = new byte[macroSampleMask.length * macroSampleSize];

		for (int mm=0; mm < macroSampleMask.length; mm++) {
			// Calculate pixel offset for first sample for marco sample index mm
			offset = mm * macroSampleSize;
			// Set all gates identical for all pixels within one macro sample
			for (int  ss = 0; ss < macroSampleSize; ss++) {
				// Every sample in macrosample mm takes that macrosample's gate.
				sampleMask[offset+ss] = macroSampleMask[mm];
			}
		}
		return sampleMask;
	}

	/**
	 * Utility method to parse the coded ObjectType from the acqFlags.
	 *
	 * @param  acqFlags short value
	 * @return byte with encoded value for Object type
	 */
	public static byte getObjectType(short acqFlags) {
		// acqFlags layout used by the helpers here: bits 0-2 object type, 3 SP3, 4 BP missing, 5
		// BP truncated, 6 BP edge, 7 BP zero samples, 8 BP abnormal CI, 9 BP auxiliary, 10 RP
		// missing, 11 RP truncated, 12 RP edge, 13 RP zero samples, 14 RP abnormal CI, 15 RP
		// auxiliary. The result is always 0 to 7.
		byte OBJECT_TYPE_MASK = 7;
		return (byte) (acqFlags & OBJECT_TYPE_MASK);
	}

	/**
	 * Utility method to parse the bit information from the acqFlags value
	 * indicating that there is a BP Abnormal CI.
	 *
	 * @param  acqFlags short value with all information about XP in a transit
	 * @return true/false indicating if bit is set
	 */
	public static boolean hasBpAbnormalCI(short acqFlags) {
		short bpHasAbnormalCI = 256; // bit[8]
		return checkBitMask(acqFlags, bpHasAbnormalCI);
	}
	
	/**
	 * Utility method to parse the bit information from the acqFlags value
	 * indicating that there is an auxiliary processing flag for the BP.
	 *
	 * @param  acqFlags short value with all information about XP in a transit
	 * @return true/false indicating if bit is set
	 */
	public static boolean hasBpAuxiliaryFlag(short acqFlags) {
		short bpHasAuxFlag = 512; // bit[9]
		return checkBitMask(acqFlags, bpHasAuxFlag);
	}

	/**
	 * Utility method to parse the bit information from the acqFlags value
	 * indicating that there is a transit in the BP with zero samples.
	 *
	 * @param  acqFlags short value with all information about XP in a transit
	 * @return true/false indicating if bit is set
	 */
	public static boolean hasBpZeroSamples(short acqFlags) {
		short bpHasZeros = 128; // bit[7]
		return checkBitMask(acqFlags, bpHasZeros);
	}

	/**
	 * Utility method checking whether the distance to the last CI holds
	 * the marker value meaning that no distance is available.
	 *
	 * @param  ciDist distance to the last CI
	 * @return true if ciDist is the "no distance" marker (-32768)
	 */
	public static boolean hasNotDistToLastCiXp(final short ciDist) {
		// -32768 is Short.MIN_VALUE. It cannot be a real distance inside a window, which is why it
		// serves as the marker.
		return (ciDist == -32768);
	}

	/**
	 * Utility method to parse the bit information from the acqFlags value
	 * indicating that there is a RP Abnormal CI.
	 *
	 * @param  acqFlags short value with all information about XP in a transit
	 * @return true/false indicating if bit is set
	 */
	public static boolean hasRpAbnormalCI(short acqFlags) {
		short rpHasAbnormalCI = 16384; // bit[14]
		return checkBitMask(acqFlags, rpHasAbnormalCI);
	}
	
	/**
	 * Utility method to parse the bit information from the acqFlags value
	 * indicating that there is an auxiliary processing flag for the RP.
	 *
	 * @param  acqFlags short value with all information about XP in a transit
	 * @return true/false indicating if bit is set
	 */
	public static boolean hasRpAuxiliaryFlag(short acqFlags) {
		// 32768 does not fit in a short, and the cast yields 0x8000, the sign bit.
		short rpHasAuxFlag = (short) 32768; // bit[15]
		return checkBitMask(acqFlags, rpHasAuxFlag);
	}

	/**
	 * Utility method to parse the bit information from the acqFlags value
	 * indicating that there is a transit in the RP with zero samples.
	 *
	 * @param  acqFlags short value with all information about XP in a transit
	 * @return true/false indicating if bit is set
	 */
	public static boolean hasRpZeroSamples(short acqFlags) {
		short rpHasZeros = 8192; // bit[13]
		return checkBitMask(acqFlags, rpHasZeros);
	}

	/**
	 * Utility method to parse the bit field from the aocsUpdate option.
	 * This distinguishes between the tag 'no aocs update' and no tag. The update
	 * is an encoded integer storing the level and line of the change. 
	 * 
	 * @param  aocs byte value from packed information sent by Spacecraft
	 * @return true/false if this element belongs to a XP that is updated by the S/C  
	 */
	public static boolean hasXpAocsUpdate(byte aocs) {
		byte xpNoAocsUpdated = 0;
		// Any non-zero value counts as an update, including the 0xff complex marker.
		return (!(aocs == xpNoAocsUpdated));
	}

	/**
	 * Utility method to parse the packed integer from the ciDist value. This
	 * will check if there is a CI in the XP within the window region. 
	 * 
	 * @param  ciDistance short value from packed information sent by Spacecraft
	 * @return true/false if this element belongs to a XP that has ciDistance in 
	 *         window. 
	 */
	public static boolean hasXpCiInside(final short ciDistance) {
		// Only distances -62 to 0 count as inside. -63, positive values and the -32768 "no
		// distance" marker all return false.
		return (ciDistance <= 0 && ciDistance > WINDOW_LENGTH);
	}

	/**
	 * Utility method to parse the bit field from the aocsUpdate option.
	 * This distinguishes between the tag 'no aocs update' and no tag. The update
	 * is an encoded integer storing the level and line of the change. 
	 * 
	 * @param  aocs byte value from packed information sent by Spacecraft
	 * @return true/false if this element belongs to a XP that has more than one aocs 
	 *         update in the sample window.  
	 */
	public static boolean hasXpComplexAocsUpdate(byte aocs) {
		byte AOCS_COMPLEX = (byte) 0xff;
		return (aocs == AOCS_COMPLEX);
	}

	/**
	 * Utility method to parse the bit field from the gate option.
	 * 
	 * @param  xpGate short value from packed information sent by Spacecraft
	 * @return true/false if this element belongs to a XP when a complex gate is 
	 *         defined. Complex gate is when split happens more than once within 
	 *         window.   
	 */
	public static boolean hasXpComplexGate(short xpGate) {
		// Gate word layout: bits 0-13 gate number, bit 14 release, bit 15 complex. The cast is
		// needed because 32768 is outside the short range; it becomes 0x8000.
		short hasComplexGate = (short) 32768; // 0x8000 bit[15]
		return checkBitMask(xpGate, hasComplexGate);
	}

	/**
	 * Utility method parsing the gate variable to check if there are any
	 * distortions in XP samples introduced by spacecraft instruction called 
	 * 'Short sample instruction' or 'gate update instruction'.
	 * 
	 * This method return True if there is any distortion in XP Samples.
	 * 
	 * @param  xpGate from packed info
	 * @return true if there is., false otherwise
	 */
	public static boolean hasXpGate(short xpGate) {

		// The release bit on its own does not count as a gate. Only the complex bit or a non-zero
		// gate number does.
		return (hasXpComplexGate(xpGate) || ((xpGate & GATE_NUMBER_MASK) != 0x0000));
	}

	/**
	 * Utility method returning True if the Gate information indicate contamination.
	 * 
	 * @param  xpGate from packed info
	 * @return true if there is., false otherwise
	 */
	public static boolean hasXpGateRelease(short xpGate) {
		short hasContaminated = (short) 16384; // 0x4000 bit[14]
		return checkBitMask(xpGate, hasContaminated);
	}

	/**
	 * Utility method parsing the bit field from the acqFlags value
	 * indicating if the BP window data is missing/lost.
	 * 
	 *   0 = Window data available 
	 *   1 = Window data missing or lost in device 
	 *   
	 * @param acqFlags
	 * @return true if data is missing., false if not.
	 */
	public static boolean isBpDataMissing(short acqFlags) {
		short noBpData = (short) 0x0010; // bit[4]
		return checkBitMask(acqFlags, noBpData); 
	}

	/**
	 * Utility method parsing the bit field from the acqFlags value
	 * indicating if there is a transit in the BP close to edge of CCD.
	 * 
	 *   0 = No edge crossing 
	 *   1 = At least one edge crossing
	 * 
	 * @param acqFlags short value from packed information
	 * @return true if there is at least one edge crossing.
	 */
	public static boolean isBpFromEdge(short acqFlags) {
		short bpFromEdge = (short) 0x0040; // bit[6]
		return checkBitMask(acqFlags, bpFromEdge);
	}

	/**
	 * Utility method parsing the bit field from the acqFlags value
	 * indicating if the BP window is truncated.
	 * 
	 *   0 = Not truncated
	 *   1 = Truncated 
	 * 
	 * @param acqFlags
	 * @return true if truncated., false otherwise
	 */
	public static boolean isBpTruncated(short acqFlags) {
		short bpIsTruncated = (short) 0x0020; // bit[5]
		return checkBitMask(acqFlags, bpIsTruncated);
	}

	/**
	 * Utility method parsing the bit field from the acqFlags value
	 * indicating if the RP window data is missing/lost.
	 * 
	 *   0 = Window data available 
	 *   1 = Window data missing or lost in device 
	 *   
	 * @param acqFlags
	 * @return true if data is missing., false if not.
	 */
	public static boolean isRpDataMissing(short acqFlags) {
		short noRpData = (short) 0x0400; // bit[10]
		return checkBitMask(acqFlags, noRpData); 
	}

	/**
	 * Utility method parsing the bit field from the acqFlags value
	 * indicating if there is a transit in the RP close to edge of CCD.
	 * 
	 *   0 = No edge crossing 
	 *   1 = At least one edge crossing
	 * 
	 * @param acqFlags short value from packed information
	 * @return true if there is at least one edge crossing.
	 */
	public static boolean isRpFromEdge(short acqFlags) {
		short rpFromEdge = (short) 0x1000; // bit[12]
		return checkBitMask(acqFlags, rpFromEdge);
	}

	/**
	 * Utility method parsing the bit field from the acqFlags value
	 * indicating if the RP window is Truncated.
	 * 
	 *   0 = Not truncated
	 *   1 = Truncated 
	 * 
	 * @param acqFlags
	 * @return true if truncated., false otherwise
	 */
	public static boolean isRpTruncated(short acqFlags) {
		short rpIsTruncated = (short) 0x0800; // bit[11]
		return checkBitMask(acqFlags, rpIsTruncated);
	}

	/**
	 * Utility method parsing the bit field from the acqFlags value
	 * indicating if the XP data in the window is from SP3.
	 * 
	 *   0 = Not from SP3
	 *   1 = From SP3 
	 * 
	 * @param acqFlags
	 * @return true if from SP3., false otherwise
	 */
	public static boolean isXpDataFromSp3(short acqFlags) {
		short xpFromSp3 = (short) 0x0008; // bit[3]
		return checkBitMask(acqFlags, xpFromSp3);
	}

//*****************************************************************************
//  Constructor                                                         
//*****************************************************************************
	
    public PhotoObservationDmUtilsImpl() {
		// Passes the observation type to the base class.
		super(PhotoObservation.class);
	}


//*****************************************************************************
//  Methods to decode different fields of the XP                                                        
//*****************************************************************************

	/** 
	 * Do the calculation to get the XP AcWinCoord from the AF1 AC coordinate
	 * @param transitId transit identifier
	 * @param xpAc AcWinCoord value from the XP, relative to the AF1 AC coordinate
	 * @return the AC coordinate of the XP window
	 */
	private short decodeXpAcWinCoord(long transitId, short xpAc) {
		// The AF1 AC coordinate from the transit id plus the XP offset, narrowed to short.
		return (short) (TransitIdParser.getAf1AcCoord(transitId) + xpAc);
	}


	/** 
	 * Do the calculation to get the correct XP AlWinCoord OBMT
	 * @param obmt the AF1 OBMT (TDI) 
	 * @param alWinCoord AlWinCoord value from the XP (range -0x8000...0x7fff)
	 * @return OBMT (TDI) of the given coordinate (window origin)
	 */
	public long decodeXpAlWinCoordObmt(long obmt, short alWinCoord) {
		// Adding 2^15 moves the signed coordinate into 0..65535 before scaling, so the result is
		// never earlier than obmt. For example -32768 maps to obmt itself and 0 maps to obmt +
		// 32768 * TDI_TO_NANOSEC. The long offset keeps the product in long arithmetic.
		long XP_AL_COORD_OFFSET = 32768l; // 2^15: (AlWinCoord*TdiToNanosec) in [-0x8000...0x7fff]
		return (obmt + ((XP_AL_COORD_OFFSET + alWinCoord) * Params.TDI_TO_NANOSEC));
	}

    /** 
	 * Do the calculation to get the line updated by the AOCS update
	 * @param aocsUpdate from packed information sent by Spacecraft
	 * @return the first affected line
	 */
    private byte decodeAocsLine(byte aocsUpdate) {
		// The low 5 bits give the first affected macrosample index, 0 to 31.
		return (byte) (aocsUpdate & AOCS_AFFECTED_LINE);
    }

    /** 
	 * Do the calculation to get the level updated by the AOCS update
	 * @param aocsUpdate from packed information sent by Spacecraft
	 * @return the update level
	 */
    private byte decodeAocsLevel(byte aocsUpdate) {
		final byte AOCS_BIAS = 4; // level in [-4... +3]
		final byte LEVEL_MASK = 0x07;
		// The byte is promoted to int with sign extension, so after the shift LEVEL_MASK keeps
		// only the three level bits. For example 0xA3 (1010 0011) has level bits 101 = 5, which
		// gives 5 - 4 = +1, and line bits 00011 = 3.
		return (byte) (((aocsUpdate & ~AOCS_AFFECTED_LINE)>>5 & LEVEL_MASK) - AOCS_BIAS);
    }

    /** 
	 * Do the calculation to get the Aocs mask for a packed Aocs value.
	 * @param aocs from packed information sent by Spacecraft
	 * @param macroSamples the number of samples in window 
	 * @return  the Aocs Update mask
	 */
    private byte[] getAocsUpdateMacroSampleMask(byte aocs, int macroSamples) {
		
		// The complex check must come first: 0xff is non-zero, so hasXpAocsUpdate would also
		// accept it and the mask would be filled from meaningless line and level bits. A complex
		// update and a window with zero macrosamples both give null rather than an array, so
		// callers must handle null.
		if (hasXpComplexAocsUpdate(aocs)) {
        	return null;
        }

    	if (macroSamples == 0) {
        	return null;
        }

		// Starts all zero, so a window with no AOCS update gets a mask of zeros rather than null.
		byte[] aocsMask = new byte[macroSamples];

        if (hasXpAocsUpdate(aocs)) {
			int firstAffectedSample = decodeAocsLine(aocs);
			byte updateValue = decodeAocsLevel(aocs);

			// Macrosamples from the affected line to the end get the level and earlier ones stay
			// 0. With aocs 0xA3 and 5 macrosamples the mask is [0,0,0,1,1]. If the line is at or
			// past the window length the loop does not run and the mask stays all zero.
			for (int index = firstAffectedSample; index < aocsMask.length; index++) {
				aocsMask[index] = updateValue;
			}
		}
		return aocsMask;
	}

    
//*****************************************************************************
//  Methods from interface PhotoObservationDmUtils implemented in this class
//*****************************************************************************


	/* (non-Javadoc)
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getBpAcWinCoord(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public short getBpAcWinCoord(PhotoObservation obj) {
		return decodeXpAcWinCoord(obj.getTransitId(), obj.getBpAcWinCoord());
	}

	/* (non-Javadoc)
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getBpAlWinCoordObmt(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public long getBpAlWinCoordObmt(PhotoObservation obj) {
		// Window times are relative to the AF1 OBMT taken from the transit.
		return (decodeXpAlWinCoordObmt(TransitIdParser.getAf1Obmt(obj), obj.getBpAlWinCoord()));
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getBpAocsUpdateMacroSampleMask(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte[] getBpAocsUpdateMacroSampleMask(PhotoObservation obj) {
		// The macrosample count comes from the SWS lookup, so this depends on that lookup
		// succeeding.
		return (getAocsUpdateMacroSampleMask(obj.getBpAocsUpdate(), getBpMacroSamples(obj)));
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getBpGateMacroSampleMask(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte[] getBpGateMacroSampleMask(PhotoObservation obj) {
		return (getGateMacroSampleMask(obj.getBpGate(), getBpMacroSamples(obj)));
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getBpGateSampleMask(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte[] getBpGateSampleMask(PhotoObservation obj) {
		return (getGateSampleMask(getBpGateMacroSampleMask(obj),
				BasicParam.Satellite.BP.SWS_MACROSAMPLE));
    }
	
	/**
	 * Returns the number of macro samples the transit has. Calculated from Al. 
	 * 
	 * @param obj
	 */
	@Override
	public int getBpMacroSamples(PhotoObservation obj) {
		// Integer division, so any trailing AL samples that do not fill a whole macrosample are
		// not counted. getBpSwsInfo returns null when the lookup fails, and that null is
		// dereferenced here.
		return (getBpSwsInfo(obj).getAlSamples() / BasicParam.Satellite.BP.SWS_MACROSAMPLE);
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getBpMacroSampleShape(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte[][] getBpMacroSampleShape(PhotoObservation obj) {
		
		byte[][] shape = null;
	    if (isBpTruncated(obj)) {
			// Each inner byte[2] is replaced by the decoded pair. The BP shape array must have at
			// least as many entries as there are macrosamples. A window that is not truncated
			// gives null.
			shape = new byte[getBpMacroSamples(obj)][2];
			for (int ii = 0; ii < shape.length; ii++) {
			    shape[ii] = WindowTruncation.decodeTruncatedSample(obj.getBpShape()[ii]);	    	
			}
	    }
		return shape;
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getBpSwsInfo(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public SwsInfo getBpSwsInfo(PhotoObservation obj) {
		SwsInfo swsInfo = null;
		try {
			// A lookup failure is logged and null is returned instead of throwing.
			swsInfo = GaiaFactory.getSwsDataManager().getTransitSwsInfo(obj.getTransitId(), CCD_STRIP.BP, getWindowClass(obj));
		} catch (GaiaException e) {
			logger.error("Exception getting SwsInfo for BP for " + obj.getTransitId(), e);
		}
		return swsInfo;
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getGMag(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public double getGMag(PhotoObservation obj) {
		return GMag.decodeGMagnitude(obj.getGMag());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getObjectType(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public SpObjectType getObjectType(PhotoObservation obj) {
		// The coded type is used directly as an ordinal, so SpObjectType needs a constant for
		// every code that occurs. A code past the last constant throws
		// ArrayIndexOutOfBoundsException.
		return SpObjectType.values()[getObjectType(obj.getAcqFlags())];
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getRefAcquisitionTimeObmt(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public long getRefAcquisitionTimeObmt(PhotoObservation obj) {
		// The reference acquisition time is the AF1 OBMT, the same base as the window times.
		return TransitIdParser.getAf1Obmt(obj);
	}

	/* (non-Javadoc)
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getRpAcWinCoord(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public short getRpAcWinCoord(PhotoObservation obj) {
		return decodeXpAcWinCoord(obj.getTransitId(), obj.getRpAcWinCoord());
	}

	/* (non-Javadoc)
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getRpAlWinCoordObmt(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public long getRpAlWinCoordObmt(PhotoObservation obj) {
		return (decodeXpAlWinCoordObmt(TransitIdParser.getAf1Obmt(obj), obj.getRpAlWinCoord()));
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getRpAocsUpdateMacroSampleMask(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte[] getRpAocsUpdateMacroSampleMask(PhotoObservation obj) {
		return getAocsUpdateMacroSampleMask(obj.getRpAocsUpdate(), getRpMacroSamples(obj));
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getRpGateMacroSampleMask(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte[] getRpGateMacroSampleMask(PhotoObservation obj) {
		return (getGateMacroSampleMask(obj.getRpGate(), getRpMacroSamples(obj)));
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getRpGateSampleMask(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte[] getRpGateSampleMask(PhotoObservation obj) {
		return (getGateSampleMask(getRpGateMacroSampleMask(obj),
				BasicParam.Satellite.RP.SWS_MACROSAMPLE));
    }

	/**
	 * Returns the number of macro samples the transit has. Calculated from Al. 
	 * 
	 * @param obj
	 */
	@Override
	public int getRpMacroSamples(PhotoObservation obj) {
		// Same rule as BP, using the RP macrosample size and RP SWS info.
		return (getRpSwsInfo(obj).getAlSamples() / BasicParam.Satellite.RP.SWS_MACROSAMPLE);
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getRpMacroSampleShape(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte[][] getRpMacroSampleShape(PhotoObservation obj) {
		
		byte[][] shape = null;
	    if (isRpTruncated(obj)) {
			// Same as BP: the RP shape array must cover every macrosample, and a window that is
			// not truncated gives null.
			shape = new byte[getRpMacroSamples(obj)][2];
			for (int ii = 0; ii < shape.length; ii++) {
			    shape[ii] = WindowTruncation.decodeTruncatedSample(obj.getRpShape()[ii]);	    	
			}
	    }
		return shape;
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getRpSwsInfo(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public SwsInfo getRpSwsInfo(PhotoObservation obj) {
		SwsInfo swsInfo = null;
		try {
			// Same contract as BP: a failure is logged and null is returned.
			swsInfo = GaiaFactory.getSwsDataManager().getTransitSwsInfo(obj.getTransitId(), CCD_STRIP.RP, getWindowClass(obj));
		} catch (GaiaException e) {
			logger.error("Exception getting SwsInfo for RP for " + obj.getTransitId(), e);
		}
		return swsInfo;
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#getWindowClass(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public byte getWindowClass(PhotoObservation obj) {
		// -1 is returned when the GClass cannot be decoded. That value is then passed to the SWS
		// lookups as the window class.
		byte gClass = (byte) -1;
		try {
			// The window class is the third element of the decoded GClass array.
			gClass = (GClass.decodeGClass(obj.getGClass()))[2];
		} catch (GaiaException e) {
			logger.error("Exception getting window class for " + obj.getTransitId(), e);
		}
		return gClass;
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpAbnormalCI(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpAbnormalCI(PhotoObservation obj) {
		return hasBpAbnormalCI(obj.getAcqFlags());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpAocsUpdate(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpAocsUpdate(PhotoObservation obj) {
		return hasXpAocsUpdate(obj.getBpAocsUpdate());
	}
	
	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpAuxiliaryFlag(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpAuxiliaryFlag(PhotoObservation obj) {
		return hasBpAuxiliaryFlag(obj.getAcqFlags());
	}
	
	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpCiInside(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpCiInside(PhotoObservation obj) {
		return hasXpCiInside(obj.getDistToLastCiBp());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpComplexAocsUpdate(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpComplexAocsUpdate(PhotoObservation obj) {
		return hasXpComplexAocsUpdate(obj.getBpAocsUpdate());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpComplexGate(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpComplexGate(PhotoObservation obj) {
		return hasXpComplexGate(obj.getBpGate());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpGate(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpGate(PhotoObservation obj) {
		return hasXpGate(obj.getBpGate());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpGateRelease(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpGateRelease(PhotoObservation obj) {
		return hasXpGateRelease(obj.getBpGate());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpNoDistToLastCi(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpNoDistToLastCi(PhotoObservation obj) {
		return hasNotDistToLastCiXp(obj.getDistToLastCiBp());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpZeroSamples(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpZeroSamples(PhotoObservation obj) {
		return hasBpZeroSamples(obj.getAcqFlags());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpAbnormalCI(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpAbnormalCI(PhotoObservation obj) {
		return hasRpAbnormalCI(obj.getAcqFlags());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpAocsUpdate(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpAocsUpdate(PhotoObservation obj) {
		return hasXpAocsUpdate(obj.getRpAocsUpdate());
	}
	
	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpAuxiliaryFlag(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpAuxiliaryFlag(PhotoObservation obj) {
		return hasRpAuxiliaryFlag(obj.getAcqFlags());
	}
	
	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpCiInside(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpCiInside(PhotoObservation obj) {
		return hasXpCiInside(obj.getDistToLastCiRp());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpComplexAocsUpdate(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpComplexAocsUpdate(PhotoObservation obj) {
		return hasXpComplexAocsUpdate(obj.getRpAocsUpdate());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpComplexGate(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpComplexGate(PhotoObservation obj) {
		return hasXpComplexGate(obj.getRpGate());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpGate(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpGate(PhotoObservation obj) {
		return hasXpGate(obj.getRpGate());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpGateRelease(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpGateRelease(PhotoObservation obj) {
		return hasXpGateRelease(obj.getRpGate());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpNoDistToLastCi(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpNoDistToLastCi(PhotoObservation obj) {
		return hasNotDistToLastCiXp(obj.getDistToLastCiRp());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpZeroSamples(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpZeroSamples(PhotoObservation obj) {
		return hasRpZeroSamples(obj.getAcqFlags());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#isBpDataMissing(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean isBpDataMissing(PhotoObservation obj) {
		return isBpDataMissing(obj.getAcqFlags());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#isBpFromCcdEdge(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean isBpFromCcdEdge(PhotoObservation obj) {
		return (isBpFromEdge(obj.getAcqFlags()));
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#isBpTruncated(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean isBpTruncated(PhotoObservation obj) {
		return isBpTruncated(obj.getAcqFlags());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#isRpDataMissing(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean isRpDataMissing(PhotoObservation obj) {
		return isRpDataMissing(obj.getAcqFlags());
	}
	
	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#isRpFromCcdEdge(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean isRpFromCcdEdge(PhotoObservation obj) {
		return (isRpFromEdge(obj.getAcqFlags()));
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#isRpTruncated(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean isRpTruncated(PhotoObservation obj) {
		return isRpTruncated(obj.getAcqFlags());
	}

	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#isXpDataFromSp3(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean isXpDataFromSp3(PhotoObservation obj) {
		return isXpDataFromSp3(obj.getAcqFlags());
	}
	
	
	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasRpIrregularShape(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasRpIrregularShape(PhotoObservation obj){
		// A missing shape counts as regular, and the SWS info is not looked up.
		if(obj.getRpShape()==null)
			return false;
		
		return hasTruncatedSamples(obj.getRpShape(),getRpSwsInfo(obj));
	}
	
	/**
	 * @see gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils#hasBpIrregularShape(gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation)
	 */
	@Override
	public boolean hasBpIrregularShape(PhotoObservation obj){
		// A missing shape counts as regular, and the SWS info is not looked up.
		if(obj.getBpShape()==null)
			return false;
		
		return hasTruncatedSamples(obj.getBpShape(),getBpSwsInfo(obj));
	}
	
	
	/**
	 * A null geometry returns false without consulting swsInfo.
	 */
	protected static boolean hasTruncatedSamples(byte[] winGeom, SwsInfo swsInfo) {
		if (winGeom != null) {
			return WindowTruncation.isTruncatedWindow(winGeom, swsInfo);
		}
		return false;
	}
	
	
	/**
	 * Returns true if the data of this object were produced by IDT software
	 * version 19 or later, i.e. with the RP AC zoom ambiguity fixed.
	 */
	@Override
	public boolean hasFixedRpAcZoomAmbiguity(PhotoObservation obj) {
		SolutionIdGeneratorNoDay solIdGenerator = new SolutionIdGeneratorNoDay();
		// split takes a regex, so the dot must be escaped. Only the first component is compared:
		// "19.2.1" gives true and "18.5" gives false. A non-numeric first component throws
		// NumberFormatException.
		String[] idtSwVersionStrs = solIdGenerator.getSwVersion(obj.getSolutionId()).split("\\.");
		return Integer.parseInt(idtSwVersionStrs[0]) >= 19;
	}

}
