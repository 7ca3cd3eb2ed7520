/*
 * Decodes binary ASD telemetry packets of seven kinds into populated model objects, with one
 * public method per kind that takes a TmBinaryBuffer and returns the matching Impl instance. Each
 * public method follows the same path: read the main header, pass the new packet and the buffer to
 * processSyncWord, then read the body fields one at a time. Each field is read through inherited
 * helpers that look up the field's descriptor by model type and field name and convert the element
 * to the primitive type the setter takes. All reads share the one buffer argument and run in a
 * fixed order. ASD4 branches on a variant field to one of two private helpers for its data block,
 * and ASD5 and ASD7 read fixed-size arrays of nested records in a loop.
 */
package gaia.cu1.tools.satellite.telemetry.reader;

import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD1Packet;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD2Packet;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD3Packet;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD4DataVar0;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD4DataVar1;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD4Packet;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD5Packet;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD5Sequence;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD6Packet;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD7Object;
import gaia.cu1.gaiatools.tmmodel.asd.dm.ASD7Packet;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD1PacketImpl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD2PacketImpl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD3PacketImpl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD4DataVar0Impl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD4DataVar1Impl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD4PacketImpl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD5PacketImpl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD5SequenceImpl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD6PacketImpl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD7ObjectImpl;
import gaia.cu1.gaiatools.tmmodel.asd.dmimpl.ASD7PacketImpl;
import gaia.cu1.gaiatools.tmmodel.dm.MainHeader;
import gaia.cu1.gaiatools.tmmodel.dm.PacketRoot;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;

/**
 * Class for reading an ASD telemetry packet, given its binary form.
 * 
 */
public class ASDPacketReader extends BasePacketReader {

	/**
	 * Create a full ASD1 packet object out of a binary packet buffer.
	 * 
	 * @param binPacket
	 *            A binary packet buffer.
	 * @return A ASD1Packet instance.
	 * @throws GaiaException
	 */
	public ASD1Packet getASD1Packet(TmBinaryBuffer binPacket) throws GaiaException {
		// The model interface, not ASD1PacketImpl, is the type whose field names every
		// getTmFieldInfo call below looks up.
		Class<?> tmPktClass = ASD1Packet.class;
		ASD1Packet tmPkt = new ASD1PacketImpl();

		// The main header is read and stored before the sync word is processed; every public
		// getter here keeps this header, sync word, body sequence.
		MainHeader mh = getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		// processSyncWord takes the packet as a PacketRoot, so this cast is checked at run time
		// and throws ClassCastException if the Impl does not implement that type; the packet
		// itself is passed in alongside the buffer.
		processSyncWord((PacketRoot) tmPkt, binPacket);

		// Scalar fields go through getFieldElement and then toLong, toByte or toShort, giving the
		// exact primitive type the matching setter takes.
		long updateTime = toLong(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "updateTime")));
		tmPkt.setUpdateTime(updateTime);

		byte ccdRow = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "ccdRow")));
		tmPkt.setCcdRow(ccdRow);

		short subHeaderSpare = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "subHeaderSpare")));
		tmPkt.setSubHeaderSpare(subHeaderSpare);

		// getArrayField is told the element class and its result needs this cast; asking for
		// byte.class here must pair with a byte[] cast, or the cast fails with ClassCastException.
		byte[] smAcSmearing = (byte[]) getArrayField(byte.class, binPacket, getTmFieldInfo(tmPktClass, "smAcSmearing"));
		tmPkt.setSmAcSmearing(smAcSmearing);
		// The two shift arrays are read the same way, after smAcSmearing and in this order.
		byte[] shiftFov1 = (byte[]) getArrayField(byte.class, binPacket, getTmFieldInfo(tmPktClass, "shiftFov1"));
		tmPkt.setShiftFov1(shiftFov1);
		byte[] shiftFov2 = (byte[]) getArrayField(byte.class, binPacket, getTmFieldInfo(tmPktClass, "shiftFov2"));
		tmPkt.setShiftFov2(shiftFov2);

		return tmPkt;
	}

	/**
	 * Create a full ASD2 packet object out of a binary packet buffer.
	 * 
	 * @param binPacket
	 *            A binary packet buffer.
	 * @return A ASD2Packet instance.
	 * @throws GaiaException
	 */
	public ASD2Packet getASD2Packet(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = ASD2Packet.class;
		ASD2Packet tmPkt = new ASD2PacketImpl();

		MainHeader mh = getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		processSyncWord((PacketRoot) tmPkt, binPacket);

		// Same header and sync-word prologue as ASD1; the ASD2 body starts with the prescan time
		// and is looked up against ASD2Packet.
		long prescanTime = toLong(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "prescanTime")));
		tmPkt.setPrescanTime(prescanTime);

		short sample1 = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "sample1")));
		tmPkt.setSample1(sample1);
		short sample2 = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "sample2")));
		tmPkt.setSample2(sample2);

		byte ccdRow = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "ccdRow")));
		tmPkt.setCcdRow(ccdRow);
		byte pemNumber = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "pemNumber")));
		tmPkt.setPemNumber(pemNumber);

		short spare = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "spare")));
		tmPkt.setSpare(spare);

		byte tdi6Phase = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "tdi6Phase")));
		tmPkt.setTdi6Phase(tdi6Phase);

		short duration = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "duration")));
		tmPkt.setDuration(duration);

		// The prescan samples are the only array in ASD2 and come back as int[] because int.class
		// is requested.
		int[] prescanData = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "prescanData"));
		tmPkt.setPrescanData(prescanData);

		return tmPkt;
	}

	/**
	 * Create a full ASD3 packet object out of a binary packet buffer.
	 * 
	 * @param binPacket
	 *            A binary packet buffer.
	 * @return A ASD3Packet instance.
	 * @throws GaiaException
	 */
	public ASD3Packet getASD3Packet(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = ASD3Packet.class;
		ASD3Packet tmPkt = new ASD3PacketImpl();

		MainHeader mh = getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		processSyncWord((PacketRoot) tmPkt, binPacket);

		// ASD3 has no array fields; every body value after the prologue is a single scalar read.
		long hrlrTime = toLong(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "hrlrTime")));
		tmPkt.setHrlrTime(hrlrTime);

		byte ccdRow = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "ccdRow")));
		tmPkt.setCcdRow(ccdRow);
		byte rvsCcdStrip = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "rvsCcdStrip")));
		tmPkt.setRvsCcdStrip(rvsCcdStrip);

		short spare = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "spare")));
		tmPkt.setSpare(spare);

		byte hrlrCmdAck = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "hrlrCmdAck")));
		tmPkt.setHrlrCmdAck(hrlrCmdAck);
		byte hrlrSwitchType = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "hrlrSwitchType")));
		tmPkt.setHrlrSwitchType(hrlrSwitchType);

		return tmPkt;
	}

	/**
	 * Create a full ASD4 packet object out of a binary packet buffer.
	 * 
	 * @param binPacket
	 *            A binary packet buffer.
	 * @return A ASD4Packet instance.
	 * @throws GaiaException
	 */
	public ASD4Packet getASD4Packet(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = ASD4Packet.class;
		ASD4Packet tmPkt = new ASD4PacketImpl();

		MainHeader mh = getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		processSyncWord((PacketRoot) tmPkt, binPacket);

		long counterTime = toLong(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "counterTime")));
		tmPkt.setCounterTime(counterTime);

		byte ccdRow = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "ccdRow")));
		tmPkt.setCcdRow(ccdRow);

		// The variant is read after ccdRow and before the data block because it chooses which
		// block reader runs: 0 selects getASD4Var0Data, 1 selects getASD4Var1Data.
		int variant = toInt(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "variant")));
		tmPkt.setVariant(variant);

		if (variant == 0) {
			// Construct ASD4DataVar0 object from binary packet buffer.
			tmPkt.setAsd4data(getASD4Var0Data(binPacket));
		} else if (variant == 1) {
			// Construct ASD4DataVar1 object from binary packet buffer.
			tmPkt.setAsd4data(getASD4Var1Data(binPacket));
		} else {
			// Any other value, for example 2 or -1, aborts with GaiaInvalidDataException after the
			// header, sync word, counterTime, ccdRow and variant have already been read; the
			// partly filled packet is not returned.
			throw new GaiaInvalidDataException("Unexpected/Invalid ASD4Packet variant: " + variant);
		}
		return tmPkt;
	}

	/**
	 * Construct an ASD4DataVar0 object out of the binary data buffer associated to a
	 * ASD4Packet.
	 * 
	 * @param binPacket
	 *            The whole binary packet buffer.
	 * @return An ASD4DataVar0
	 * @throws GaiaException
	 */
	private ASD4DataVar0 getASD4Var0Data(TmBinaryBuffer binPacket) throws GaiaException {
		// Field names here are resolved against ASD4DataVar0, not ASD4Packet, though the same
		// buffer is read; this helper reads only the data block and never the header or sync word.
		Class<?> tmPktClass = ASD4DataVar0.class;
		ASD4DataVar0 tmPkt = new ASD4DataVar0Impl();

		// The block is eighteen int arrays read one after another in the order written here, each
		// stored unchanged through its setter.
		int[] saturated = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "saturated"));
		tmPkt.setSaturated(saturated);
		int[] faint = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "faint"));
		tmPkt.setFaint(faint);
		int[] rejectedRipple = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "rejectedRipple"));
		tmPkt.setRejectedRipple(rejectedRipple);
		int[] rejectedPpe = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "rejectedPpe"));
		tmPkt.setRejectedPpe(rejectedPpe);
		int[] detectedClass0 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "detectedClass0"));
		tmPkt.setDetectedClass0(detectedClass0);
		int[] detectedClass1 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "detectedClass1"));
		tmPkt.setDetectedClass1(detectedClass1);
		int[] detectedClass2 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "detectedClass2"));
		tmPkt.setDetectedClass2(detectedClass2);
		int[] allocatedClass0 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "allocatedClass0"));
		tmPkt.setAllocatedClass0(allocatedClass0);
		int[] allocatedClass1 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "allocatedClass1"));
		tmPkt.setAllocatedClass1(allocatedClass1);
		int[] allocatedClass2 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "allocatedClass2"));
		tmPkt.setAllocatedClass2(allocatedClass2);
		int[] confirmedClass1 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "confirmedClass1"));
		tmPkt.setConfirmedClass1(confirmedClass1);
		int[] confirmedClass2 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "confirmedClass2"));
		tmPkt.setConfirmedClass2(confirmedClass2);
		int[] smo = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "smo"));
		tmPkt.setSmo(smo);

		// Five more allocation arrays close the variant-0 block and are read after smo.
		int[] allocatedXpClass0 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "allocatedXpClass0"));
		tmPkt.setAllocatedXpClass0(allocatedXpClass0);
		int[] allocatedXpClass12 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "allocatedXpClass12"));
		tmPkt.setAllocatedXpClass12(allocatedXpClass12);
		int[] allocatedRvsClass0 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "allocatedRvsClass0"));
		tmPkt.setAllocatedRvsClass0(allocatedRvsClass0);
		int[] allocatedRvsClass1 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "allocatedRvsClass1"));
		tmPkt.setAllocatedRvsClass1(allocatedRvsClass1);
		int[] allocatedRvsClass2 = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "allocatedRvsClass2"));
		tmPkt.setAllocatedRvsClass2(allocatedRvsClass2);

		return tmPkt;
	}

	/**
	 * Construct an ASD4DataVar1 object out of the binary data buffer associated to a
	 * ASD4Packet.
	 * 
	 * @param binPacket
	 *            The whole binary packet buffer.
	 * @return An ASD4DataVar1
	 * @throws GaiaException
	 */
	private ASD4DataVar1 getASD4Var1Data(TmBinaryBuffer binPacket) throws GaiaException {
		// Names are resolved against ASD4DataVar1; this block takes eighteen array reads, of which
		// seventeen are stored whole and one is reduced to a scalar.
		Class<?> tmPktClass = ASD4DataVar1.class;
		ASD4DataVar1 tmPkt = new ASD4DataVar1Impl();

		int[] fcMultipleMatchingMaxima = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "fcMultipleMatchingMaxima"));
		tmPkt.setFcMultipleMatchingMaxima(fcMultipleMatchingMaxima);
		int[] fcNegFlux = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "fcNegFlux"));
		tmPkt.setFcNegFlux(fcNegFlux);
		int[] fcNoMaxima = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "fcNoMaxima"));
		tmPkt.setFcNoMaxima(fcNoMaxima);
		int[] fcLowHighMaxima = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "fcLowHighMaxima"));
		tmPkt.setFcLowHighMaxima(fcLowHighMaxima);
		int[] fcLowMaxima = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "fcLowMaxima"));
		tmPkt.setFcLowMaxima(fcLowMaxima);
		int[] fcHighMaxima = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "fcHighMaxima"));
		tmPkt.setFcHighMaxima(fcHighMaxima);
		int[] fcErrorMaxima = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "fcErrorMaxima"));
		tmPkt.setFcErrorMaxima(fcErrorMaxima);
		int[] aocsAlErrorPos = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "aocsAlErrorPos"));
		tmPkt.setAocsAlErrorPos(aocsAlErrorPos);
		int[] aocsAlErrorNeg = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "aocsAlErrorNeg"));
		tmPkt.setAocsAlErrorNeg(aocsAlErrorNeg);
		int[] aocsAcErrorPos = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "aocsAcErrorPos"));
		tmPkt.setAocsAcErrorPos(aocsAcErrorPos);
		int[] aocsAcErrorNeg = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "aocsAcErrorNeg"));
		tmPkt.setAocsAcErrorNeg(aocsAcErrorNeg);
		int[] aocsInvalidated = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "aocsInvalidated"));
		tmPkt.setAocsInvalidated(aocsInvalidated);
		int[] aocsConfirmed = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "aocsConfirmed"));
		tmPkt.setAocsConfirmed(aocsConfirmed);
		// pdhuPktSif is read as an array but only its first element is stored, since its setter
		// takes a single int; the read must yield at least one element, or indexing throws
		// ArrayIndexOutOfBoundsException.
		int[] pdhuPktSif = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "pdhuPktSif"));
		tmPkt.setPdhuPktSif(pdhuPktSif[0]);
		int[] pdhuPktSp = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "pdhuPktSp"));
		tmPkt.setPdhuPktSp(pdhuPktSp);
		int[] pdhuPktAsd = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "pdhuPktAsd"));
		tmPkt.setPdhuPktAsd(pdhuPktAsd);
		// The two discarded counters are the last fields of the variant-1 block.
		int[] discardedFaint = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "discardedFaint"));
		tmPkt.setDiscardedFaint(discardedFaint);
		int[] discardedSaturated = (int[]) getArrayField(int.class, binPacket, getTmFieldInfo(tmPktClass, "discardedSaturated"));
		tmPkt.setDiscardedSaturated(discardedSaturated);

		return tmPkt;
	}

	/**
	 * Create a full ASD5 packet object out of a binary packet buffer.
	 * 
	 * @param binPacket
	 *            A binary packet buffer.
	 * @return A ASD5Packet instance.
	 * @throws GaiaException
	 */
	public ASD5Packet getASD5Packet(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = ASD5Packet.class;
		ASD5Packet tmPkt = new ASD5PacketImpl();

		MainHeader mh = getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		processSyncWord((PacketRoot) tmPkt, binPacket);

		long referenceTime = toLong(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "referenceTime")));
		tmPkt.setReferenceTime(referenceTime);

		// The field named unused is read and stored like any other field, between referenceTime
		// and ccdRow.
		int unused = toInt(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "unused")));
		tmPkt.setUnused(unused);

		byte ccdRow = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "ccdRow")));
		tmPkt.setCcdRow(ccdRow);

		// nbSequences is stored on the packet but does not bound the loop below.
		short nbSequences = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "nbSequences")));
		tmPkt.setNbSequences(nbSequences);

		// retrieve the array containing the 255 sequences
		Class<?> tmPktSeqClass = ASD5Sequence.class;
		// Exactly 255 sequences are always read, whatever nbSequences holds: with nbSequences 3,
		// all 255 slots are still filled from the buffer.
		ASD5Sequence[] sequences = new ASD5Sequence[255];
		for (int i = 0; i < 255; i++) {
			ASD5Sequence sequence = new ASD5SequenceImpl();
			// Each pass hands the same descriptors to the helpers, so any difference between
			// sequences comes from binPacket or the inherited helpers, not from the arguments.
			byte pemNumber = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktSeqClass, "pemNumber")));
			sequence.setPemNumber(pemNumber);
			// deltaAl uses the toInt overload that also takes the field descriptor, unlike the
			// other integer fields here; the descriptor is kept in a local so the same object goes
			// to both calls.
			TmFieldInfo deltaAlTdi = getTmFieldInfo(tmPktSeqClass, "deltaAl");
			int deltaAl = toInt(getFieldElement(binPacket, deltaAlTdi), deltaAlTdi);
			sequence.setDeltaAl(deltaAl);
			sequences[i] = sequence;
		}
		// setSequences receives the full 255-element array, and every slot has been assigned by
		// the loop, so none is null.
		tmPkt.setSequences(sequences);

		return tmPkt;
	}

	/**
	 * Create a full ASD6 packet object out of a binary packet buffer.
	 * 
	 * @param binPacket
	 *            A binary packet buffer.
	 * @return A ASD6Packet instance.
	 * @throws GaiaException
	 */
	public ASD6Packet getASD6Packet(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = ASD6Packet.class;
		ASD6Packet tmPkt = new ASD6PacketImpl();

		MainHeader mh = getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		processSyncWord((PacketRoot) tmPkt, binPacket);

		// ASD6 has the shared prologue and then five scalars, looked up against ASD6Packet.
		long gateTime = toLong(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "gateTime")));
		tmPkt.setGateTime(gateTime);

		byte ccdRow = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "ccdRow")));
		tmPkt.setCcdRow(ccdRow);

		byte pemNumber = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "pemNumber")));
		tmPkt.setPemNumber(pemNumber);

		// Both gate vectors are shorts, read old first and then new.
		short oldGateVector = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "oldGateVector")));
		tmPkt.setOldGateVector(oldGateVector);

		short newGateVector = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "newGateVector")));
		tmPkt.setNewGateVector(newGateVector);

		return tmPkt;
	}

	/**
	 * Create a full ASD7 packet object out of a binary packet buffer.
	 * 
	 * @param binPacket
	 *            A binary packet buffer.
	 * @return A ASD7Packet instance.
	 * @throws GaiaException
	 */
	public ASD7Packet getASD7Packet(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = ASD7Packet.class;
		ASD7Packet tmPkt = new ASD7PacketImpl();

		MainHeader mh = getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		processSyncWord((PacketRoot) tmPkt, binPacket);

		long referenceTime = toLong(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "referenceTime")));
		tmPkt.setReferenceTime(referenceTime);

		byte refXpOffset = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "refXpOffset")));
		tmPkt.setRefXpOffset(refXpOffset);

		short refRvsOffset = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "refRvsOffset")));
		tmPkt.setRefRvsOffset(refRvsOffset);

		// notUsed is read and stored between refRvsOffset and ccdRow like any other field.
		byte notUsed = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "notUsed")));
		tmPkt.setNotUsed(notUsed);

		byte ccdRow = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "ccdRow")));
		tmPkt.setCcdRow(ccdRow);

		// nbObjects is stored but does not bound the loop; all 3071 objects are read regardless of
		// its value.
		int nbObjects = toInt(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "nbObjects")));
		tmPkt.setNbObjects(nbObjects);

		// retrieve the array containing the 3071 objects
		Class<?> tmPktObjClass = ASD7Object.class;
		// Each of the 3071 objects takes nine reads in fixed order, deltaAl first and gxMag last,
		// so one packet makes 3071 × 9 = 27639 object-field reads.
		ASD7Object[] objects = new ASD7Object[3071];
		for (int i = 0; i < 3071; i++) {
			ASD7Object object = new ASD7ObjectImpl();
			// As in ASD5, deltaAl goes through the toInt overload that also receives its
			// descriptor, held in a local for both calls.
			TmFieldInfo deltaAlTdi = getTmFieldInfo(tmPktObjClass, "deltaAl");
			int deltaAl = toInt(getFieldElement(binPacket, deltaAlTdi), deltaAlTdi);
			object.setDeltaAl(deltaAl);
			byte fov = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktObjClass, "fov")));
			object.setFov(fov);
			short ac = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktObjClass, "ac")));
			object.setAc(ac);
			short gxPriority = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktObjClass, "gxPriority")));
			object.setGxPriority(gxPriority);
			byte gxClass = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktObjClass, "gxClass")));
			object.setGxClass(gxClass);
			byte spType = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktObjClass, "spType")));
			object.setSpType(spType);
			byte spVariant = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktObjClass, "spVariant")));
			object.setSpVariant(spVariant);
			byte spMisc = toByte(getFieldElement(binPacket, getTmFieldInfo(tmPktObjClass, "spMisc")));
			object.setSpMisc(spMisc);
			short gxMag = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktObjClass, "gxMag")));
			object.setGxMag(gxMag);
			objects[i] = object;
		}
		tmPkt.setObjects(objects);

		// padding is read only after the whole object array, so it is the last field taken from
		// the buffer for an ASD7 packet.
		short padding = toShort(getFieldElement(binPacket, getTmFieldInfo(tmPktClass, "padding")));
		tmPkt.setPadding(padding);

		return tmPkt;
	}

}
