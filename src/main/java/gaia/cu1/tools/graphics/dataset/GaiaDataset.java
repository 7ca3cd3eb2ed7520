package gaia.cu1.tools.graphics.dataset;

import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.exception.GaiaException;

/**
 * A plottable series of data items that can be filled from the columns of a {@link GaiaTable}.
 * 
 * @param <T> the type of the items
 */
public interface GaiaDataset<T> {

	/**
	 * @param index the index of an item, from 0 to size() - 1
	 * @return the item at that index
	 */
	T get(int index);

	/**
	 * @return the number of items
	 */
	int size();

	/**
	 * Removes every item.
	 */
	void clear();

	/**
	 * Adds one item per row of the table, read from the named columns.
	 * 
	 * @param gt the table, read from its current row on
	 * @param colNames the names of the columns, in the order the dataset documents
	 * @throws GaiaException when the table cannot be read
	 */
	void populate(GaiaTable gt, String... colNames) throws GaiaException;
}
