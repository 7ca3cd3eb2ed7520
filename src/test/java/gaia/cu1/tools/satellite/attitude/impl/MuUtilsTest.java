package gaia.cu1.tools.satellite.attitude.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MuUtilsTest {

	@Test
	public void gateExposuresAreLinesTimesTdiPeriodInNs() {
		MuUtils mu = new MuUtils();
		assertEquals(982800L, mu.getTdi());
		// Gate 0: the whole light-sensitive area, 4500 lines.
		assertEquals(4500L * 982800L, mu.getTauG(0));
		// Gates 1 and 12: 2 and 2900 lines.
		assertEquals(2L * 982800L, mu.getTauG(1));
		assertEquals(2900L * 982800L, mu.getTauG(12));
	}
}
