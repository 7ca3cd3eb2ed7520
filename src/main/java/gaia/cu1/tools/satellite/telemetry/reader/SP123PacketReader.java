package gaia.cu1.tools.satellite.telemetry.reader;

import gaia.cu1.gaiatools.tmmodel.dm.MainHeader;
import gaia.cu1.gaiatools.tmmodel.dm.PacketRoot;
import gaia.cu1.gaiatools.tmmodel.sp1.dm.SP1Packet;
import gaia.cu1.gaiatools.tmmodel.sp1.dm.SP1PrimaryHeader;
import gaia.cu1.gaiatools.tmmodel.sp1.dm.SP1SecondaryHeaderType0;
import gaia.cu1.gaiatools.tmmodel.sp1.dm.SP1SecondaryHeaderType1;
import gaia.cu1.gaiatools.tmmodel.sp1.dm.SP1SecondaryHeaderType23;
import gaia.cu1.gaiatools.tmmodel.sp1.dm.SP1SecondaryHeaderType45;
import gaia.cu1.gaiatools.tmmodel.sp1.dm.SP1SecondaryHeaderType6;
import gaia.cu1.gaiatools.tmmodel.sp1.dmimpl.SP1PacketImpl;
import gaia.cu1.gaiatools.tmmodel.sp1.dmimpl.SP1PrimaryHeaderImpl;
import gaia.cu1.gaiatools.tmmodel.sp1.dmimpl.SP1SecondaryHeaderType0Impl;
import gaia.cu1.gaiatools.tmmodel.sp1.dmimpl.SP1SecondaryHeaderType1Impl;
import gaia.cu1.gaiatools.tmmodel.sp1.dmimpl.SP1SecondaryHeaderType23Impl;
import gaia.cu1.gaiatools.tmmodel.sp1.dmimpl.SP1SecondaryHeaderType45Impl;
import gaia.cu1.gaiatools.tmmodel.sp1.dmimpl.SP1SecondaryHeaderType6Impl;
import gaia.cu1.gaiatools.tmmodel.sp2.dm.SP2Packet;
import gaia.cu1.gaiatools.tmmodel.sp2.dm.SP2PrimaryHeader;
import gaia.cu1.gaiatools.tmmodel.sp2.dm.SP2SecondaryHeader;
import gaia.cu1.gaiatools.tmmodel.sp2.dmimpl.SP2PacketImpl;
import gaia.cu1.gaiatools.tmmodel.sp2.dmimpl.SP2PrimaryHeaderImpl;
import gaia.cu1.gaiatools.tmmodel.sp2.dmimpl.SP2SecondaryHeaderImpl;
import gaia.cu1.gaiatools.tmmodel.sp3.dm.SP3Packet;
import gaia.cu1.gaiatools.tmmodel.sp3.dm.SP3PrimaryHeader;
import gaia.cu1.gaiatools.tmmodel.sp3.dm.SP3SecondaryHeader;
import gaia.cu1.gaiatools.tmmodel.sp3.dmimpl.SP3PacketImpl;
import gaia.cu1.gaiatools.tmmodel.sp3.dmimpl.SP3PrimaryHeaderImpl;
import gaia.cu1.gaiatools.tmmodel.sp3.dmimpl.SP3SecondaryHeaderImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.telemetry.GClass;

/**
 * This reader only interprets SP1, SP2 and SP3 packets.<br>
 * Some data members will be interpreted, some not.<br>
 */
public class SP123PacketReader extends BasePacketReader {

	/**
	 * Returns an SP1 packet based on the input binary packet.
	 * @return SP1Packet
	 * @throws GaiaException
	 */
	public SP1Packet getSP1Packet(TmBinaryBuffer binPacket)	throws GaiaException {
		// This class key selects the field layouts used by getTmFieldInfo for the packet-level
		// arrays.
		Class<?> tmPktClass = SP1Packet.class;
		SP1Packet tmPkt = new SP1PacketImpl();

		// first of all, process the main header 
		MainHeader mh = this.getMainHeader(binPacket);
		// The main header comes first, followed by the sync word. The headers and data after them
		// are read from the same buffer in the order written here.
		tmPkt.setMainHeader(mh);

		// process sync word
		this.processSyncWord((PacketRoot)tmPkt, binPacket);

		// process primary header
		SP1PrimaryHeader tmPhPkt = this.getSP1PrimaryHeader(binPacket);
		// The primary header has to be in place before the secondary header choice, because every
		// branch below reads its flags.
		tmPkt.setPrimaryHeader(tmPhPkt);

		// process secondary header based on truncated info
		byte []windowClass = GClass.decodeGClass(tmPhPkt.getGClass());
		// The branch below switches on the raw gClass, while the array sizes further down come
		// from the decoded window classes. Index 0 feeds SM, index 1 feeds AF and index 2 feeds BP
		// and RP.
		byte gClass = tmPhPkt.getGClass();
		boolean xpPresent = (tmPhPkt.getXpDataPresent() == 1);
		// XP truncation only counts when XP data is present, so a set truncated flag without XP
		// data selects no XP header layout.
		boolean xpTruncated = xpPresent && (tmPhPkt.getXpWindowTruncated() == 1);
		boolean afTruncated = (tmPhPkt.getAfWindowTruncated() == 1);

		// The gClass byte is a 4-bit field, so only 0 and 1 take this branch. Here the AF
		// truncation flag is ignored, and a packet that is not XP truncated gets no secondary
		// header at all.
		if (gClass < 2) {
			// 0, 1 => AF1 is switched off, so afTruncated is not important. 
			// Secondary header type 6 may be used or not
			if (xpTruncated) {
				// Type 6 used
				tmPkt.setSecondaryHeader( this.getSP1SecondaryHeaderType6(binPacket) );				
			}
		} else {
			// 2..7 => AF1 is switched on 
			if (afTruncated) {
				// Both truncated layouts receive the decoded AF window class, which they reduce by
				// one to pick their geometry variant.
				if (xpTruncated) {
					// Type 2&3 used
					tmPkt.setSecondaryHeader( this.getSP1SecondaryHeaderType23(binPacket, windowClass[1]) );					
				} else {
					// Type 4&5 used
					tmPkt.setSecondaryHeader( this.getSP1SecondaryHeaderType45(binPacket, windowClass[1]) );
				}
			} else {
				// The two untruncated layouts take no window class, because their geometry arrays
				// have a fixed size.
				if (xpTruncated) {
					// Type 1 used
					tmPkt.setSecondaryHeader( this.getSP1SecondaryHeaderType1(binPacket) );									
				} else {
					// Type 0 used
					tmPkt.setSecondaryHeader( this.getSP1SecondaryHeaderType0(binPacket) );									
				}
			}
		}

		// now we fill in SM data
		int []smData = (int [])
		this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "smData"), windowClass[0]);
		// The SM array size comes from decoded window class index 0 and does not depend on
		// truncation.
		tmPkt.setSmData(smData);

		// Process af1 data: twice the AF window class, minus one if the AF window is truncated
		int afWinClassTrunc = (windowClass[1]<<1) - tmPhPkt.getAfWindowTruncated();
		// The AF variant index is twice the AF window class, minus the truncation flag. For
		// example, a window class of 3 gives 6 when untruncated and 5 when truncated. This only
		// works because the flag is compared with 1 elsewhere and is expected to be 0 or 1.
		int []afData = (int [])
		this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "afData"), afWinClassTrunc);
		tmPkt.setAfData(afData);

		// Process bp data if present!!!
		if (xpPresent) {			
			// BP and RP are read only when XP data is present and share the XP window class. If XP
			// is absent, both stay unset.
			int []bpData = (int [])
			this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "bpData"), windowClass[2]);
			tmPkt.setBpData(bpData);

			// RP is read right after BP with the same variant index.
			int []rpData = (int [])
			this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "rpData"), windowClass[2]);
			tmPkt.setRpData(rpData);
		}                

		return tmPkt;		
	}

	/**
	 * private method serving sp1 packet dissection.
	 * @param binPacket
	 * @return SP1PrimaryHeader SP1 primary header
	 * @throws GaiaException
	 */
	private SP1PrimaryHeader getSP1PrimaryHeader(TmBinaryBuffer binPacket) throws GaiaException {
		// Primary header fields are looked up under this class. The order of reads below follows
		// the field sequence of the header.
		Class<?> tmPktClass = SP1PrimaryHeader.class;
		SP1PrimaryHeader tmPkt = new SP1PrimaryHeaderImpl();

		// refAcquisitionTime = uint(40);
		long refAcquisitionTime = this.toLong( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "refAcquisitionTime")) );
		tmPkt.setRefAcquisitionTime(refAcquisitionTime);

		// fov = uint(3);
		byte fov = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "fov")) );
		tmPkt.setFov(fov);

		// gClass = uint(4);
		byte gClass = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gClass")) );
		tmPkt.setGClass(gClass);

		// ac = uint(10);
		short ac = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "ac")) );
		tmPkt.setAc(ac);

		// ccdRow = uint(6);
		byte ccdRow = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "ccdRow")) );
		tmPkt.setCcdRow(ccdRow);

		// objectType = uint(2);
		byte objectType = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "objectType")) );
		tmPkt.setObjectType(objectType);

		// gMag = uint(16);
		short gMag = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gMag")) );
		tmPkt.setGMag(gMag);

		// gPriority = uint(15)
		short gPriority = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gPriority")) );
		tmPkt.setGPriority(gPriority);

		// xpDataPresent = uint(1); //0:not present
		byte xpDataPresent = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "xpDataPresent")) );
		// Data presence is stored as 0 or 1. The packet reader compares it with 1, so any other
		// value means XP data is absent.
		tmPkt.setXpDataPresent(xpDataPresent);

		// afWindowTruncated = uint(1)
		byte afWindowTruncated = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "afWindowTruncated")) );
		// This flag is both tested against 1 and subtracted in the AF variant index, so it must be
		// 0 or 1.
		tmPkt.setAfWindowTruncated(afWindowTruncated);

		// xpWindowTruncated = uint(1)
		byte xpWindowTruncated = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "xpWindowTruncated")) );
		// This flag is ignored by the packet reader unless XP data is also present.
		tmPkt.setXpWindowTruncated(xpWindowTruncated);

		// af1Centering = uint(7)
		byte af1Centering = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "af1Centering")) );
		tmPkt.setAf1Centering(af1Centering);

		// xpOffset = Uint8
		byte xpOffset = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "xpOffset")) );
		tmPkt.setXpOffset(xpOffset);

		return tmPkt;		
	}

	/**
	 * Reads all of the data members of a Type0 SP1 secondary header from the binary packet.
	 * @param binPacket
	 * @return SP1SecondaryHeaderType0
	 * @throws GaiaException
	 */
	public SP1SecondaryHeaderType0 getSP1SecondaryHeaderType0(TmBinaryBuffer binPacket) throws GaiaException {
		// Type 0 is used when AF1 is on and neither the AF nor the XP window is truncated.
		Class<?> tmPktClass = SP1SecondaryHeaderType0.class;
		SP1SecondaryHeaderType0 tmShPkt = new SP1SecondaryHeaderType0Impl();

		// af92Spare
		byte af92Spare = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "af92Spare")) );
		tmShPkt.setAf92Spare(af92Spare);

		// af92Offset
		byte []af92Offset = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "af92Offset"));
		tmShPkt.setAf92Offset(af92Offset);

		return tmShPkt;		
	}
	
	/**
	 * Reads all of the data members of a Type1 SP1 secondary header from the binary packet.
	 * @param binPacket
	 * @return SP1SecondaryHeaderType1
	 * @throws GaiaException
	 */
	public SP1SecondaryHeaderType1 getSP1SecondaryHeaderType1(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = SP1SecondaryHeaderType1.class;
		// Type 1 is used when AF1 is on, the AF window is not truncated and the XP window is
		// truncated.
		SP1SecondaryHeaderType1 tmShPkt = new SP1SecondaryHeaderType1Impl();

		// af92Spare
		byte af92Spare = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "af92Spare")) );
		tmShPkt.setAf92Spare(af92Spare);
		
		// af92Offset
		byte []af92Offset = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "af92Offset"));
		// The offsets are read before the geometry arrays, matching the order in which the buffer
		// is consumed.
		tmShPkt.setAf92Offset(af92Offset);

		// bpWinGeom
		byte []bpWinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "bpWinGeom"));
		tmShPkt.setBpWinGeom(bpWinGeom);

		// rpWinGeom
		byte [] rpWinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "rpWinGeom"));
		tmShPkt.setRpWinGeom(rpWinGeom);
		
		return tmShPkt;
	}

	/**
	 * Reads all of the data members of a Type2&3 SP1 secondary header from the binary packet.
	 * @param binPacket
	 * @param afWindowClass AF window class
	 * @return SP1SecondaryHeaderType23
	 * @throws GaiaException
	 */
	public SP1SecondaryHeaderType23 getSP1SecondaryHeaderType23(TmBinaryBuffer binPacket, int afWindowClass) throws GaiaException {
		// Type 2&3 is used when AF1 is on and both the AF and XP windows are truncated.
		Class<?> tmPktClass = SP1SecondaryHeaderType23.class;
		SP1SecondaryHeaderType23 tmShPkt = new SP1SecondaryHeaderType23Impl();

		// af92WinGeom
		byte []af92WinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "af92WinGeom"), afWindowClass-1);
		// The geometry variant index is one less than the AF window class passed in. For example,
		// class 3 reads variant 2.
		tmShPkt.setAf92WinGeom(af92WinGeom);
		
		// bpWinGeom
		byte []bpWinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "bpWinGeom"));
		tmShPkt.setBpWinGeom(bpWinGeom);

		// rpWinGeom
		byte [] rpWinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "rpWinGeom"));
		tmShPkt.setRpWinGeom(rpWinGeom);
		
		return tmShPkt;		
	}

	/**
	 * Reads all of the data members of a Type4&5 SP1 secondary header from the binary packet.
	 * @param binPacket
	 * @param afWindowClass AF window class
	 * @return SP1SecondaryHeaderType45
	 * @throws GaiaException
	 */
	public SP1SecondaryHeaderType45 getSP1SecondaryHeaderType45(TmBinaryBuffer binPacket, int afWindowClass) throws GaiaException {
		// Type 4&5 is used when AF1 is on, the AF window is truncated and the XP window is not.
		Class<?> tmPktClass = SP1SecondaryHeaderType45.class;
		SP1SecondaryHeaderType45 tmShPkt = new SP1SecondaryHeaderType45Impl();

		// af92WinGeom
		byte []af92WinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "af92WinGeom"), afWindowClass-1);
		// Uses the same variant rule as the type 2&3 header. Only the BP/RP geometry arrays are
		// left out.
		tmShPkt.setAf92WinGeom(af92WinGeom);

		return tmShPkt;
	}

	/**
	 * Reads all of the data members of a Type6 SP1 secondary header from the binary packet.
	 * @param binPacket
	 * @return SP1SecondaryHeaderType6
	 * @throws GaiaException
	 */
	public SP1SecondaryHeaderType6 getSP1SecondaryHeaderType6(TmBinaryBuffer binPacket) throws GaiaException {
		// Type 6 is used only when AF1 is off and the XP window is truncated.
		Class<?> tmPktClass = SP1SecondaryHeaderType6.class;
		SP1SecondaryHeaderType6 tmShPkt = new SP1SecondaryHeaderType6Impl();

		// bpWinGeom
		byte []bpWinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "bpWinGeom"));
		tmShPkt.setBpWinGeom(bpWinGeom);

		// rpWinGeom
		byte [] rpWinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "rpWinGeom"));
		tmShPkt.setRpWinGeom(rpWinGeom);

		return tmShPkt;		
	}

	/**
	 * Returns an SP2 packet based on the input binary packet.
	 * @return SP2Packet
	 * @throws GaiaException
	 */
	public SP2Packet getSP2Packet( TmBinaryBuffer binPacket ) 
	throws GaiaException {
		// SP2 array layouts are looked up under this key, with the variant index taken from the
		// packet length.
		Class<?> tmPktClass = SP2Packet.class;
		SP2Packet tmPkt = new SP2PacketImpl();

		// first of all, process the main header 
		MainHeader mh = this.getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		// process sync word
		this.processSyncWord((PacketRoot)tmPkt, binPacket);
		
		// process primary header
		SP2PrimaryHeader tmPktPh = this.getSP2PrimaryHeader(binPacket);
		tmPkt.setPrimaryHeader(tmPktPh);

		// process secondary header - based on truncated info
		if ( tmPktPh.getRvsWindowTruncated() == 1 ) {
			// The secondary header is read only when the flag equals exactly 1. Any other value is
			// treated as not truncated.
			tmPkt.setSecondaryHeader(this.getSP2SecondaryHeader(binPacket));
		}

		// get proper window count, based on packet size
		int packetLen = mh.getPacketLength();
		// The position of the packet length in the SP2 size table becomes the variant index for
		// all three RVS arrays. If the lengths are {a, b, c} and the packet length equals b, the
		// index is 1.
		int []validSizes = PACKET_SIZES.get( SP2Packet.class );
		// The sentinel stays negative unless a length matches, which the check below relies on.
		// With duplicate sizes, the first match wins.
		int type = Integer.MIN_VALUE;
		for (int ii=0; ii<validSizes.length; ii++) {
			if ( validSizes[ii] == packetLen ) {
				type = ii;
				break;
			}
		}

		// This is reached only after the main, primary and optional secondary headers have been
		// read. An unknown length therefore fails after those bytes have already been consumed.
		if (type < 0 ) {
			throw new GaiaException("Unsupported packet length: "+packetLen+" for SP2Packet RVS data!");
		}

		// now we fill the RVS data
		int []rvs1Data = (int [])
		this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "rvs1Data"), type);
		tmPkt.setRvs1Data(rvs1Data);

		// All three RVS arrays share the index derived from the packet length, so they always have
		// the same variant size.
		int []rvs2Data = (int [])
		this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "rvs2Data"), type);
		tmPkt.setRvs2Data(rvs2Data);

		int []rvs3Data = (int [])
		this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "rvs3Data"), type);
		tmPkt.setRvs3Data(rvs3Data);

		return tmPkt;
	}

	/**
	 * private method serving sp2 packet dissection.
	 * @param binPacket
	 * @return SP2PrimaryHeader SP2 primary header
	 * @throws GaiaException
	 */
	private SP2PrimaryHeader getSP2PrimaryHeader(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = SP2PrimaryHeader.class;
		SP2PrimaryHeader tmPkt = new SP2PrimaryHeaderImpl();

		// refAcquisitionTime = uint(40);
		long refAcquisitionTime = this.toLong( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "refAcquisitionTime")) );
		tmPkt.setRefAcquisitionTime(refAcquisitionTime);

		// fov = uint(3);
		byte fov = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "fov")) );
		tmPkt.setFov(fov);

		// gRvsClass = uint(3)
		byte gRvsClass = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gRvsClass")) );
		tmPkt.setGRvsClass(gRvsClass);

		// ac = uint(10);
		short ac = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "ac")) );
		tmPkt.setAc(ac);

		// ccdRow = uint(6);
		byte ccdRow = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "ccdRow")) );
		tmPkt.setCcdRow(ccdRow);

		// objectType = uint(2);
		byte objectType = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "objectType")) );
		tmPkt.setObjectType(objectType);

		// gRvsMag = uint(13);
		short gRvsMag = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gRvsMag")) );
		tmPkt.setGRvsMag(gRvsMag);

		// gRvsPriority
		short gRvsPriority = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gRvsPriority")) );
		tmPkt.setGRvsPriority(gRvsPriority);

		// rvsWindowTruncated = uint(1)
		byte rvsWindowTruncated = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "rvsWindowTruncated")) );
		// Only the value 1 triggers reading the SP2 secondary header.
		tmPkt.setRvsWindowTruncated(rvsWindowTruncated);

		// rvsOffset = Uint8
		byte rvsOffset = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "rvsOffset")) );
		tmPkt.setRvsOffset(rvsOffset);

		return tmPkt;		
	}

	/**
	 * Reads all of the data members of the SP2 secondary header from the binary packet.
	 * @param binPacket
	 * @return SP2SecondaryHeader
	 * @throws GaiaException
	 */
	private SP2SecondaryHeader getSP2SecondaryHeader(TmBinaryBuffer binPacket) throws GaiaException {
		// The three window geometries are read in RVS order 1, 2, 3, matching the data arrays.
		Class<?> tmPktClass = SP2SecondaryHeader.class;
		SP2SecondaryHeader tmPkt = new SP2SecondaryHeaderImpl();

		// winGeom1
		byte []winGeom1 = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "winGeom1"));
		tmPkt.setWinGeom1(winGeom1);

		// winGeom2
		byte []winGeom2 = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "winGeom2"));
		tmPkt.setWinGeom2(winGeom2);

		// winGeom3
		byte []winGeom3 = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "winGeom3"));
		tmPkt.setWinGeom3(winGeom3);

		return tmPkt;		
	}

	/**
	 * Returns an SP3 packet based on the input binary packet.
	 * @return SP3Packet
	 * @throws GaiaException
	 */
	public SP3Packet getSP3Packet( TmBinaryBuffer binPacket ) 
	throws GaiaException {
		// SP3 packet arrays are looked up under this key with no variant.
		Class<?> tmPktClass = SP3Packet.class;
		SP3Packet tmPkt = new SP3PacketImpl();

		// first of all, process the main header 
		MainHeader mh = this.getMainHeader(binPacket);
		tmPkt.setMainHeader(mh);

		// process sync word
		this.processSyncWord((PacketRoot)tmPkt, binPacket);

		// process primary header
		tmPkt.setPrimaryHeader( this.getSP3PrimaryHeader(binPacket) );

		// based on the information in primary header, see if there is secondary header 
		if ( tmPkt.getPrimaryHeader().getXpWindowTruncatedSmo() == 1 ) {
			// The SP3 secondary header depends only on the SMO truncation flag. The primary header
			// must be stored first, because the flag is read back through it.
			tmPkt.setSecondaryHeader( this.getSP3SecondaryHeader(binPacket) );
		}
		
		// now we fill in BP data
		int []bpData = (int [])
		this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "bpData"));
		// No variant index is passed for SP3 data, so the BP and RP arrays use the field's single
		// described size.
		tmPkt.setBpData(bpData);

		// now we fill in RP data
		int []rpData = (int [])
		this.getArrayField(int.class, binPacket, this.getTmFieldInfo(tmPktClass, "rpData"));
		tmPkt.setRpData(rpData);
				
		return tmPkt;		
	}

	/**
	 * private method serving sp3 packet dissection.
	 * @param binPacket
	 * @return SP3PrimaryHeader SP3 primary header
	 * @throws GaiaException
	 */
	private SP3PrimaryHeader getSP3PrimaryHeader(TmBinaryBuffer binPacket) throws GaiaException {
		// The SMO fields sit between ccdRow and gMag in this header, unlike SP1, so the read order
		// here differs from the SP1 primary header.
		Class<?> tmPktClass = SP3PrimaryHeader.class;
		SP3PrimaryHeader tmPkt = new SP3PrimaryHeaderImpl();

		// refAcquisitionTime = uint(40);
		long refAcquisitionTime = this.toLong( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "refAcquisitionTime")) );
		tmPkt.setRefAcquisitionTime(refAcquisitionTime);

		// fov = uint(3);
		byte fov = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "fov")) );
		tmPkt.setFov(fov);

		// gClass = uint(4);
		byte gClass = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gClass")) );
		tmPkt.setGClass(gClass);

		// ac = uint(10);
		short ac = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "ac")) );
		tmPkt.setAc(ac);

		// ccdRow = uint(6);
		byte ccdRow = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "ccdRow")) );
		tmPkt.setCcdRow(ccdRow);

		// xpWindowTruncatedSmo = uint(1)
		byte xpWindowTruncatedSmo = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "xpWindowTruncatedSmo")) );
		// Only the value 1 triggers reading the SP3 secondary header.
		tmPkt.setXpWindowTruncatedSmo(xpWindowTruncatedSmo);

		// xpOffsetSmo = Uint7
		byte xpOffsetSmo = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "xpOffsetSmo")) );
		tmPkt.setXpOffsetSmo(xpOffsetSmo);

		// gMag = uint(16);
		short gMag = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gMag")) );
		tmPkt.setGMag(gMag);

		// gPriority = uint(15)
		short gPriority = this.toShort( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "gPriority")) );
		tmPkt.setGPriority(gPriority);

		// spare = int(1);
		byte spare = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "spare")) );
		tmPkt.setSpare(spare);

		// acShiftSmo
		byte acShiftSmo = this.toByte( this.getFieldElement(binPacket, this.getTmFieldInfo(tmPktClass, "acShiftSmo")) );
		tmPkt.setAcShiftSmo(acShiftSmo);

		return tmPkt;		
	}

	/**
	 * Reads all of the data members of the SP3 secondary header from the binary packet.
	 * @param binPacket
	 * @return SP3SecondaryHeader
	 * @throws GaiaException
	 */
	private SP3SecondaryHeader getSP3SecondaryHeader(TmBinaryBuffer binPacket) throws GaiaException {
		Class<?> tmPktClass = SP3SecondaryHeader.class;
		SP3SecondaryHeader tmPkt = new SP3SecondaryHeaderImpl();

		// bpWinGeom
		byte []bpWinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "bpWinGeom"));
		tmPkt.setBpWinGeom(bpWinGeom);

		// rpWinGeom
		byte []rpWinGeom = (byte [])
		this.getArrayField(byte.class, binPacket, this.getTmFieldInfo(tmPktClass, "rpWinGeom"));
		tmPkt.setRpWinGeom(rpWinGeom);
						
		return tmPkt;		
	}

}
