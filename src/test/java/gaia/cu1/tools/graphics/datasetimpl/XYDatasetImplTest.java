/*
 * Tests XYDatasetImpl. It covers items with and without errors, whether duplicate x values are
 * refused or allowed, growth past the initial capacity, and filling from two or four table
 * columns. It also checks that arrays of unequal length are refused. A row table held in memory
 * stands in for the data source.
 */
package gaia.cu1.tools.graphics.datasetimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.graphics.dataset.XYDataItem;
import gaia.cu1.tools.graphics.dataset.XYErrorDataItem;
import gaia.cu1.tools.numeric.algebra.GVectorNd;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class XYDatasetImplTest {

	/** A table over rows held in memory; an unknown column is a data-access failure. */
	private static class RowTable implements GaiaTable {
		private final List<String> columns;
		private final double[][] rows;
		/**
		 * The cursor starts before the first row, so the first next() moves to row 0.
		 */
		private int row = -1;

		RowTable(String[] columns, double[]... rows) {
			this.columns = Arrays.asList(columns);
			this.rows = rows;
		}

		@Override
		public int getNumRows() {
			return rows.length;
		}

		@Override
		public boolean next() {
			return ++row < rows.length;
		}

		@Override
		public double getDouble(String columnName) throws GaiaDataAccessException {
			int col = columns.indexOf(columnName);
			if (col < 0) {
				throw new GaiaDataAccessException("no column " + columnName);
			}
			return rows[row][col];
		}

		@Override
		public void close() {
		}
	}

	private static void assertItem(XYDataItem item, double x, double y) {
		assertEquals(x, item.getX(), 0);
		assertEquals(y, item.getY(), 0);
	}

	@Test
	public void addAndGetWithAndWithoutErrors() {
		XYDatasetImpl ds = new XYDatasetImpl("s");
		ds.add(1, 2);
		// A plain x, y pair is stored without errors.
		assertFalse(ds.get(0) instanceof XYErrorDataItem);
		assertFalse(ds.areErrorsSet());
		ds.add(new XYErrorDataItemImpl(3, 4, 0.1, 0.2));
		assertEquals(2, ds.size());
		XYErrorDataItem item = (XYErrorDataItem) ds.get(1);
		assertItem(item, 3, 4);
		assertEquals(0.1, item.getXError(), 0);
		assertEquals(0.2, item.getYError(), 0);
		// once errors are set, every item comes back with errors
		assertEquals(0, ((XYErrorDataItem) ds.get(0)).getXError(), 0);
		// Each item prints on a line of its own, starting with a newline.
		assertEquals("\n[1.0, 2.0]\n[3.0, 4.0]", ds.toString());
	}

	@Test
	public void duplicatesAreRefusedOrArraysReplaceTheContent() {
		// false refuses a second item with the same x, and the populate test below expects the
		// unknown-column failure wrapped in a RuntimeException.
		XYDatasetImpl strict = new XYDatasetImpl("strict", false);
		strict.add(1, 2);
		try {
			strict.add(new XYDataItemImpl(1, 3));
			fail("duplicate x accepted");
		} catch (RuntimeException expected) {
		}
		// without duplicates, arrays are appended item by item
		strict.add(new double[] { 2, 3 }, new double[] { 4, 6 });
		assertEquals(3, strict.size());
		// The arrays add (2, 4) and (3, 6) after (1, 2), so index 2 holds (3, 6).
		assertItem(strict.get(2), 3, 6);

		XYDatasetImpl loose = new XYDatasetImpl("loose", true);
		loose.add(1, 2);
		loose.add(1, 3);
		assertEquals(2, loose.size());
		// with duplicates, arrays replace the content
		loose.add(new double[] { 5, 6, 7 }, new double[] { 8, 9, 10 }, new double[] { 1, 1, 1 },
				new double[] { 2, 2, 2 });
		// Three array items replace the two earlier items instead of being added to them.
		assertEquals(3, loose.size());
		assertEquals(2, ((XYErrorDataItem) loose.get(2)).getYError(), 0);
		assertItem(loose.get(0), 5, 8);
	}

	@Test
	public void growsPastTheInitialSizeAndAfterClear() {
		// The initial capacity of 2 is only a starting size, since ten items fit.
		XYDatasetImpl ds = new XYDatasetImpl("s", false, 2);
		for (int i = 0; i < 10; i++) {
			ds.add(i, 2 * i);
		}
		assertEquals(10, ds.size());
		assertItem(ds.get(9), 9, 18);
		ds.clear();
		assertEquals(0, ds.size());
		ds.add(5, 6);
		assertItem(ds.get(0), 5, 6);
	}

	@Test
	public void populatesFromTwoOrFourColumns() throws Exception {
		String[] cols = { "a", "b", "ea", "eb" };
		XYDatasetImpl ds = new XYDatasetImpl("s");
		// Naming two columns adds items without errors.
		ds.populate(new RowTable(cols, new double[] { 1, 2, 0, 0 }, new double[] { 3, 4, 0, 0 }), "a", "b");
		assertEquals(2, ds.size());
		assertFalse(ds.areErrorsSet());
		// Naming four columns adds items with errors, and the two earlier items are kept.
		ds.populate(new RowTable(cols, new double[] { 5, 6, 0.5, 0.6 }), "a", "b", "ea", "eb");
		assertEquals(3, ds.size());
		assertEquals(0.6, ((XYErrorDataItem) ds.get(2)).getYError(), 0);
		assertItem(ds.get(1), 3, 4);
		try {
			// Three columns fit neither the two-column form nor the four-column form.
			ds.populate(new RowTable(cols, new double[] { 1, 2, 0, 0 }), "a", "b", "ea");
			fail("three columns accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			ds.populate(new RowTable(cols, new double[] { 1, 2, 0, 0 }), "a", "z");
			fail("unknown column accepted");
		} catch (RuntimeException expected) {
			// The data-access failure from the table arrives as the cause of a runtime exception.
			assertTrue(expected.getCause() instanceof GaiaDataAccessException);
		}
	}

	@Test
	public void unequalArraysAreRefused() {
		XYDatasetImpl ds = new XYDatasetImpl("s");
		try {
			// 3 + 4 + 2 + 3 = 4 * 3: lengths that only add up must still be refused
			ds.add(vector(3), vector(4), vector(2), vector(3));
			fail("unequal arrays accepted");
		} catch (RuntimeException expected) {
		}
		try {
			ds.add(vector(2), vector(3));
			fail("unequal arrays accepted");
		} catch (RuntimeException expected) {
		}
		// A refused add leaves no partial items behind.
		assertEquals(0, ds.size());
		// Four vectors of length 2 read as x, y, x error and y error, giving two items.
		ds.add(vector(2), vector(2), vector(2), vector(2));
		assertEquals(2, ds.size());
	}

	/**
	 * Fills a vector of length n with 0 to n - 1.
	 */
	private static GVectorNd vector(int n) {
		GVectorNd v = new GVectorNd(n);
		for (int i = 0; i < n; i++) {
			v.set(i, i);
		}
		return v;
	}
}
