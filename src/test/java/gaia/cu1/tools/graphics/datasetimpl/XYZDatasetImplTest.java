/*
 * Tests XYZDatasetImpl: adding items or triples, reading them by index, clearing, and refusing a
 * repeated (x, y) pair when duplicates are disabled.
 */
package gaia.cu1.tools.graphics.datasetimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gaia.cu1.tools.graphics.dataset.XYZDataItem;

import org.junit.Test;

public class XYZDatasetImplTest {

	@Test
	public void addGetAndClear() {
		// true allows duplicates, and the initial size 1 grows to hold three items.
		XYZDatasetImpl ds = new XYZDatasetImpl("s", true, 1);
		ds.add(new XYZDataItemImpl(1, 2, 3));
		ds.add(1, 2, 4);
		ds.add(5, 6, 7);
		assertEquals(3, ds.size());
		XYZDataItem item = ds.get(2);
		assertEquals(5, item.getX(), 0);
		assertEquals(6, item.getY(), 0);
		assertEquals(7, item.getZ(), 0);
		ds.clear();
		assertEquals(0, ds.size());
		ds.add(8, 9, 10);
		assertEquals(10, ds.get(0).getZ(), 0);
	}

	@Test
	public void duplicatePairsAreRefusedWhateverZ() {
		XYZDatasetImpl ds = new XYZDatasetImpl("s", false);
		ds.add(1, 2, 3);
		// Only y differs from the first item, which is enough for the item to be accepted.
		ds.add(1, 3, 3);
		try {
			// The same (x, y) pair is refused even with a different z.
			ds.add(1, 2, 4);
			fail("duplicate (x, y) accepted");
		} catch (RuntimeException expected) {
		}
		assertEquals(2, ds.size());
	}
}
