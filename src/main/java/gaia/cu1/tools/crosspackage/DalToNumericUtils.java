package gaia.cu1.tools.crosspackage;

import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.interpolation.Interpolator;

/**
 * Bridges between the dal and numeric packages.
 */
public class DalToNumericUtils {

	private DalToNumericUtils() {
	};

	/**
	 * Reads two columns of a table into vectors and sets them as the sample
	 * of the given interpolator. The table is closed afterwards.
	 * 
	 * @param gt
	 *            the source table to read from.
	 * @param xColumnName
	 *            the name of the column that will populate X axis.
	 * @param yColumnName
	 *            the name of the column that will populate Y axis.
	 * @param target
	 *            the object to manage the sample from the GaiaTable.
	 * @throws GaiaDataAccessException
	 *             if an error occurs when reading data from the GDAS.
	 */
	public static void gaiaTableToSample(GaiaTable gt, String xColumnName,
			String yColumnName, Interpolator target)
			throws GaiaDataAccessException {
		// Both vectors are sized once from the reported row count, and each row fills the same
		// index i in both, so x and y values stay paired by row order.
		int gtSize = gt.getNumRows();
		GVectorNd xAux = new GVectorNd(gtSize);
		GVectorNd yAux = new GVectorNd(gtSize);
		int i = 0;
		try {
			while (gt.next()) {
				xAux.set(i, gt.getDouble(xColumnName));
				yAux.set(i, gt.getDouble(yColumnName));
				i++;
			}
		} finally {
			// The table is closed after every row has been read, or when a read fails. The
			// interpolator receives the filled vectors and not the table.
			gt.close();
		}
		target.setSample(xAux, yAux);
	}
}
