package gaia.cu1.tools.dal.table;

import gaia.cu1.tools.exception.GaiaDataAccessException;

/**
 * A table of data read row by row: a cursor starts before the first row and {@link #next()} moves it on.
 */
public interface GaiaTable {

   /**
    * @return the number of rows of the table
    */
   int getNumRows() throws GaiaDataAccessException;

   /**
    * Moves the cursor to the next row.
    *
    * @return false when there is no further row
    */
   boolean next() throws GaiaDataAccessException;

   /**
    * @param columnName the name of a column
    * @return the value of that column in the current row
    */
   double getDouble(String columnName) throws GaiaDataAccessException;

   /**
    * Releases the table's resources.
    */
   void close() throws GaiaDataAccessException;
}
