/*
 * Holds per-gate exposure lengths and a TDI period; the constructor fills them from BasicParam,
 * gate 0 being the light-sensitive area length followed by the TDI gate lengths. getTauG
 * multiplies a gate's entry by the period.
 */
package gaia.cu1.tools.satellite.attitude.impl;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.time.Secs;

public class MuUtils {

	final public int dimension = 3;

	public int nGates = 0;
	private int [] exposureTime = null;
	private long tdi = 0;


	public MuUtils() {
		int [] gate1to12 = BasicParam.Satellite.CCD_TDIGATE_LENGTH;
		int gate0 = BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AL_PIXEL;
		int [] values = new int [14];
		values[0] = gate0;
		for (int i = 0; i < gate1to12.length; i++) {
			values[i+1] = gate1to12[i];
		}
		// CCD_TDIPERIOD/1000.0 is taken as seconds and converted to nanoseconds, so getTauG
		// returns nanoseconds.
		setValues(values, (new Secs(BasicParam.Satellite.CCD_TDIPERIOD/1000.0)).asNanoSecs());
		nGates = values.length;

	}

	public void setValues(int [] exposureTime, long tdi) {
		this.nGates = exposureTime.length;
		this.exposureTime = exposureTime;
		this.tdi = tdi;
	}

	public int [] getExposureTimes() {
		return exposureTime;
	}

	public long getTdi() {
		return tdi;
	}

	public long getTauG(int gateNum) {
		return exposureTime[gateNum]*tdi;
	}

}
