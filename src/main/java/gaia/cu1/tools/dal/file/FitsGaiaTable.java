package gaia.cu1.tools.dal.file;

import gaia.cu1.tools.dal.file.fits.FitsUtil;
import gaia.cu1.tools.dal.file.fits.FitsWriter;
import gaia.cu1.tools.dal.file.fits.GaiaFitsHeader;
import gaia.cu1.tools.dal.file.fits.GaiaNomTamFitsFactory;
import gaia.cu1.tools.dal.table.GaiaAttribute;
import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.dal.table.GaiaTableAttributeGetter;
import gaia.cu1.tools.dal.table.GaiaTableForTime;
import gaia.cu1.tools.dal.table.GaiaTableHeader;
import gaia.cu1.tools.dal.table.GaiaTableLookup;
import gaia.cu1.tools.dal.table.TableAttributes;
import gaia.cu1.tools.exception.ErrorMessageFormat;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.util.RangeTreeMap;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.lang.reflect.Array;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.TableHDU;
import nom.tam.util.Cursor;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FitsGaiaTable is an implementation of the {@link GaiaTable}
 * representing multi-dimensional binary data, read from
 * a disk file in FITS format.
 * <p>
 * The class also implements:
 * </p>
 * <ul>
 * <li>{@link GaiaTableLookup}
 * <li>{@link GaiaTableForTime}
 * <li>{@link GaiaTableAttributeGetter}
 * </ul>
 * 
 */
public class FitsGaiaTable implements GaiaTableLookup, GaiaTableForTime, GaiaTableAttributeGetter {
    
    // fields
    
    private static final Logger logger = LoggerFactory.getLogger(FitsGaiaTable.class);
    
    /** Map between columns names and column indices. */
    protected Map<String, Integer> colNames = null;

    /** 
     * Current row number in the Table, in the range <code>0</code> to 
     * <code>getNumRows()-1</code>.<br/>
     * The initial value is <code>-1</code> which indicates that no row
     * information is loaded. 
     * After the first <code>next()</code> it is assumed to be in the range.
     */
    protected int curRowInd = -1;
    
    /** The FITS file the table is read from. */
    private Fits fits = null;
    
    /** Map between IDs and row numbers. */
    protected Map<Long, Integer> idMap = null;

    /** Number of rows in current table. */
    protected int nRows = 0;
    
    /** 
     * Start time property of the table. 
     */
    protected long startTime = 0L;
    
    /** 
     * Reference to the {@link nom.tam.fits.TableHDU} 
     * in the file. 
     */
    private TableHDU<?> table = null;

    
    /** 
     * Metadata map between time ranges and row numbers.
     * 
     * Only used during {@code forTime()} calls.
     */
    private RangeTreeMap<Integer> timeMap = null;
    
    /**
     * TimeStep property of the table.
     */
    protected long timeStep = 0L;
    
    /** The FitsGaiaTableHeader of this Table. */
    protected GaiaTableHeader header;
    
    /**
     * Filled by loadAttributes during init, so every constructor that completes leaves it set.
     */
    private TableAttributes attributes;
    
    // separates the column name from the attribute name in header keys
    public static final String columnNameSeparator = ":";

    // ctors
    
    /**
     * Create a FITS-fs implementation of the {@link GaiaTable} of the first 
     * BINARY TABLE extension
     * 
     * @param fUrl the URL of the data
     * @throws GaiaException if a non-null name cannot be found on the disk.
     */
    public FitsGaiaTable(final String fUrl) throws GaiaException {
        // HDU 0 is the primary HDU, so 1 selects the first extension.
        this(fUrl, 1);
    }
            
    /**
     * Create a FITS-fs implementation of the {@link GaiaTable} and access
     * the provided extension
     * 
     * @param fUrl the URL of the data
     * @throws GaiaException if a non-null name cannot be found on the disk or the extension does not exist.
     */
    @SuppressWarnings("unchecked")
    public FitsGaiaTable(final String fUrl, int hduNumber) throws GaiaException {
        try {
        	// This is a global nom.tam setting. It is applied before the file is read so that long
        	// HIERARCH keywords arrive as "HIERARCH."-prefixed keys, which loadAttributes relies
        	// on.
        	FitsFactory.setUseHierarch(true);
            fits = new Fits(fUrl);
            
            // An HDU that is not a table fails this cast. The failure is wrapped in the
            // GaiaException below together with any I/O or parse error.
            this.table = (TableHDU<?>) this.fits.getHDU(hduNumber);
            
            init();
        } catch (Exception e) {
            // the file opened here is closed again
            try {
                close();
            } catch (GaiaDataAccessException ce) {
                e.addSuppressed(ce);
            }
            throw new GaiaException("Failed to make FitsGaiaTable " + fUrl + " :", e);
        }
    }
    
    /**
     * Create a FITS-fs implementation of the {@link GaiaTable} of the first 
     * BINARY TABLE extension
     * 
     * @param fUrl the URL of the data
     * @throws GaiaException if a non-null name cannot be found on the disk.
     */
    public FitsGaiaTable(final URL fUrl) throws GaiaException {
        this(fUrl, 1);
    }
            
    /**
     * Create a FITS-fs implementation of the {@link GaiaTable} and access
     * the provided extension
     * 
     * @param fUrl the URL of the data
     * @throws GaiaException if a non-null name cannot be found on the disk or the extension does not exist.
     */
    @SuppressWarnings("unchecked")
    public FitsGaiaTable(final URL fUrl, int hduNumber) throws GaiaException {
        try {
        	FitsFactory.setUseHierarch(true);
            fits = new Fits(fUrl);
            
            this.table = (TableHDU<?>) this.fits.getHDU(hduNumber);
            
            init();
        } catch (Exception e) {
            // the file opened here is closed again
            try {
                close();
            } catch (GaiaDataAccessException ce) {
                e.addSuppressed(ce);
            }
            throw new GaiaException("Failed to make FitsGaiaTable " + fUrl + " :", e);
        }
    }
    
    /**
     * Instantiate a FitsGaiaTable using the same data as the provided
     * GaiaTable using SHDU <code>hduNumber</code>.
     * 
     * @param table structure from which the {@code Fits} is obtained
     * @param hduNumber the SHDU to access
     */
    @SuppressWarnings("unchecked")
    public FitsGaiaTable(final FitsGaiaTable table, int hduNumber) throws GaiaException {
        try {
        	FitsFactory.setUseHierarch(true);
            
            // Both tables share one Fits object. Closing either one closes the underlying stream
            // for both.
            this.fits = table.fits;
            this.table = (TableHDU<?>) this.fits.getHDU(hduNumber);
            
            init();
        } catch (Exception e) {
            throw new GaiaException("Failed to make FitsGaiaTable from " + table + " :", e);
        }
    }
    
    /**
     * Create the object by setting the reference to the TableHDU and
     * initialize the internal structures
     * 
     * @param t table from which to fetch data
     * @throws FitsException
     */
    private FitsGaiaTable(final TableHDU<?> t) throws FitsException {
        // This is used only by forTime and lookup. init() sets nRows from the HDU; callers then
        // overwrite it with setNumRows.
        this.table = t;
        
        init();
    }
    
    /**
     * Create a FITS-fs implementation of the {@link GaiaTable} and access
     * the first SHDU containing a header matching the predicate
     * 
     * @param fUrl the URL of the data
     * @throws GaiaException if a non-null name cannot be found on the disk or the extension does not exist.
     */
    public FitsGaiaTable(final String fUrl, final Predicate<GaiaFitsHeader> headerPredicate) throws GaiaException {
        try {
        	FitsFactory.setUseHierarch(true);
            fits = new Fits(fUrl);
            
            this.table = getHdu(this.fits, headerPredicate);
            
            init();
        } catch (Exception e) {
            // the file opened here is closed again
            try {
                close();
            } catch (GaiaDataAccessException ce) {
                e.addSuppressed(ce);
            }
            throw new GaiaException("Failed to make FitsGaiaTable " + fUrl + " :", e);
        }
    }
    
    /**
     * Create a FITS-fs implementation of the {@link GaiaTable} and access
     * the first SHDU containing a header matching the predicate
     * 
     * @param fUrl the URL of the data
     * @throws GaiaException if a non-null name cannot be found on the disk or the extension does not exist.
     */
    public FitsGaiaTable(final URL fUrl, final Predicate<GaiaFitsHeader> headerPredicate) throws GaiaException {
        try {
        	FitsFactory.setUseHierarch(true);
            fits = new Fits(fUrl);

            this.table = getHdu(this.fits, headerPredicate);
            
            init();
        } catch (Exception e) {
            // the file opened here is closed again
            try {
                close();
            } catch (GaiaDataAccessException ce) {
                e.addSuppressed(ce);
            }
            throw new GaiaException("Failed to make FitsGaiaTable " + fUrl + " :", e);
        }
    }
    
    /**
     * Instantiate a FitsGaiaTable using the same data as the provided
     * GaiaTable using SHDU first table containing a header matching the predicate
     * 
     * @param table structure from which the {@code Fits} is obtained
     * @param headerPredicate the condition the HDU header must fulfill
     * @throws GaiaException if a predicate cannot be matched
     */
    public FitsGaiaTable(final FitsGaiaTable table, final Predicate<GaiaFitsHeader> headerPredicate) throws GaiaException {
        try {
        	FitsFactory.setUseHierarch(true);
            
            this.fits = table.fits;
            this.table = getHdu(this.fits, headerPredicate);
            
            init();
        } catch (Exception e) {
            throw new GaiaException("Failed to make FitsGaiaTable from " + table + " :", e);
        }
    }
    
    /**
     * Obtain the first TableHDU matching the predicate
     * 
     * @param   headerPredicate the condition each HDU must fulfill
     * @return  the first matching HDU
     * @throws  FitsException
     */
    private static TableHDU<?> getHdu(Fits fits, final Predicate<GaiaFitsHeader> headerPredicate) throws FitsException {
    	return GaiaNomTamFitsFactory.getHDU(fits, headerPredicate);
    }
    
    // methods
    
    @Override
    public final void close() throws GaiaDataAccessException {
        // Tables made by forTime or lookup have no Fits reference, so for them this is a no-op.
        if (fits != null) {
            try {
                // Only the stream is closed. Resetting the cursor to -1 means any further
                // cursor-based read fails until it is moved again.
                fits.getStream().close();
                curRowInd = -1;
            } catch (Exception e) {
                throw new GaiaDataAccessException(ErrorMessageFormat.format("Cannot close file {0}"), e);
            }
        }
    }
    
    public final String dumpRow() throws GaiaDataAccessException {
        try {
            // Uses the current row, so the cursor must be in range.
            Object[] row = table.getRow(curRowInd);
            
            StringBuilder sb = new StringBuilder();
            
            // Output looks like "[2]5|1.5|7". Only element 0 of each column is printed, so
            // multi-element columns appear truncated to their first value.
            sb.append('[').append(curRowInd).append(']');
            
            for(int c = 0; c < row.length; c++) {
                sb.append(Array.get(row[c], 0));
                
                if (c < row.length - 1) {
                    sb.append('|');
                }
            }

            return sb.toString();
        } catch (FitsException e) {
            throw new GaiaDataAccessException(ErrorMessageFormat.format("Cannot read file {0}"));
        }
    }
    
    /**
     * Returns a new table over the same data, positioned just before the
     * row whose time range contains the given time.
     * 
     * @param time the time in ms
     * @return the positioned table
     * @throws GaiaDataAccessException if the table cannot be created
     */
	@Override
	public final GaiaTable forTime(long time) throws GaiaDataAccessException {
		initTimeLookup();

        // get row of interest
        final Integer rowIndex = getRowIndex(time);

        // create a new table to collect matching rows
        try {
		    // The new table shares this TableHDU but keeps fits null. close() on it therefore does
		    // nothing, and the stream stays owned by this table. Its cursor is independent of this
		    // table's cursor.
		    final FitsGaiaTable table = new FitsGaiaTable(this.table);

		    if (rowIndex != null) {
		        // The cursor is placed one row before the match so that the caller's first next()
		        // lands on it. For example, a match at row 5 sets the cursor to 4, and next()
		        // moves it to 5. With no match the cursor is set to nRows, so next() returns false
		        // at once.
		        table.setCurRowInd(rowIndex - 1);
		    } else {
		        table.setCurRowInd(this.nRows);
		    }
		    
		    table.setNumRows(getNumRows());
		    
		    return table;
        } catch (FitsException e) {
        	throw new GaiaDataAccessException(
    				ErrorMessageFormat.format("Cannot create fits table"), e);
        }
	}

    /**
     * Returns the row number for requested time. 
     * 
     * @param time - time in milliseconds 
     * @return the row number. If not found returns null.
     */
    private Integer getRowIndex(final long time) {
        // The query is the single-point range [time, time]. Which stored range is matched is
        // decided by RangeTreeMap.
        return timeMap.get(Range.is(time));
    }
    
    /**
     * Get a value from the table as an Object.
     * <p>
     * Single-dimension FITS-style data are returned as Java primitives.<br/>
     * Java arrays are returned as the corresponding 1D array, e.g. <code>int[]</code> or <code>Object[]</code>.
     * </p> 
     * 
     * @param colIndex is the column index
     * @return the Object stored in the table
     * @throws GaiaDataAccessException -
     * @throws GaiaInvalidDataException -
     */
    @Override
    public final Object getAsObject(final int colIndex) throws GaiaDataAccessException, GaiaInvalidDataException {
        // read to "type"
        DataType type = getColumnType(colIndex);
        
        // read the dimension
        int dimension = getColumnDimension(colIndex);

        // if the element is not scalar, return an Object[]
        // to represent the n-D array of objects; strings are read below, as the array read
        // rejects string columns
        if (dimension > 0 && type != DataType.STRING) {
            return getObject(colIndex);
        }
        
        // The primitive-named branches still return boxed objects here, so this overload and
        // getAsObjectObject(int) behave the same.
        if (type == DataType.LONG) {
            return getLongObject(colIndex);
        }
        if (type == DataType.INT) {
            return getIntObject(colIndex);
        }
        if (type == DataType.SHORT) {
            return getShortObject(colIndex);
        }
        if (type == DataType.FLOAT) {
            return getFloatObject(colIndex);
        }
        if (type == DataType.DOUBLE) {
            return getDoubleObject(colIndex);
        }
        if (type == DataType.BYTE) {
            return getByteObject(colIndex);
        }
        if (type == DataType.BOOLEAN) {
            return getBooleanObject(colIndex);
        }
        if (type == DataType.STRING){
        	return getString(colIndex);
        }
        
        // default (nD arrays)
        return getObject(colIndex);
    }
    
    /**
     * Get a value from the table as an Object.
     * <p>
     * Single-dimension FITS-style data are returned as Java objects.<br/>
     * Java arrays are returned as the corresponding 1D array, e.g. <code>int[]</code> or <code>Object[]</code>.
     * </p> 
     * 
     * @param colIndex is the column index
     * @return the Object stored in the table
     * @throws GaiaDataAccessException -
     * @throws GaiaInvalidDataException -
     */
    @Override
    public final Object getAsObjectObject(final int colIndex) throws GaiaDataAccessException, GaiaInvalidDataException {
        // read to "type"
        DataType type = getColumnType(colIndex);
        
        // read the dimension
        int dimension = getColumnDimension(colIndex);

        // if the element is not scalar, return an Object[]
        // to represent the n-D array of objects; strings are read below, as the array read
        // rejects string columns
        if (dimension > 0 && type != DataType.STRING) {
            return getObject(colIndex);
        }
        
        if (type == DataType.LONG) {
            return getLongObject(colIndex);
        }
        if (type == DataType.INT) {
            return getIntObject(colIndex);
        }
        if (type == DataType.SHORT) {
            return getShortObject(colIndex);
        }
        if (type == DataType.FLOAT) {
            return getFloatObject(colIndex);
        }
        if (type == DataType.DOUBLE) {
            return getDoubleObject(colIndex);
        }
        if (type == DataType.BYTE) {
            return getByteObject(colIndex);
        }
        if (type == DataType.BOOLEAN) {
            return getBooleanObject(colIndex);
        }
        if (type == DataType.STRING){
        	return getString(colIndex);
        }
        
        // default (nD arrays)
        return getObject(colIndex);
    }
    
    /**
     * Get a value from the table as a target Object.
     * <p>
     * Single-dimension FITS-style data are returned as the wrapper objects 
     * corresponding to Java primitives.<br/> 
     * Java arrays are returned as the corresponding 1D array, e.g. <code>int[]</code> or <code>Object[]</code>.
     * </p>  
     * 
     * @param colName is the column name as a string
     * @return the Object stored in the table
     * @throws GaiaDataAccessException -
     * @throws GaiaInvalidDataException - 
     */
    @Override
    public final Object getAsObject(final String colName) throws GaiaDataAccessException, GaiaInvalidDataException {
        // obtain the index and read
        int index = getHeader().getColumnIndex(colName);

        // read to "type"
        GaiaTable.DataType type = getColumnType(index);

        // read the dimension
        int dimension = getColumnDimension(index);

        // STRING is tested before the dimension because getObject(colName) asks for an array, and
        // that rejects string columns.
        if (type == DataType.STRING){
        	return getString(colName);
        }
        // if the element is not scalar, return an Object[]
        // to represent the n-D array of objects
        if (dimension > 0) {
            return getObject(colName);
        }

        if (type == DataType.LONG) {
            return getLong(colName);
        }
        if (type == DataType.INT) {
            return getInt(colName);
        }
        if (type == DataType.SHORT) {
            return getShort(colName);
        }
        if (type == DataType.FLOAT) {
            return getFloat(colName);
        }
        if (type == DataType.DOUBLE) {
            return getDouble(colName);
        }
        if (type == DataType.BYTE) {
            return getByte(colName);
        }
        if (type == DataType.BOOLEAN) {
            return getBoolean(colName);
        }
        
        // default (1D and nD arrays of objects)
        return getObject(colName);
    }
    
    /**
     * Get a value from the table as a target Object.
     * <p>
     * Single-dimension FITS-style data are returned as the wrapper objects 
     * corresponding to Java primitives.<br/> 
     * Java arrays are returned as the corresponding 1D array, e.g. <code>int[]</code> or <code>Object[]</code>.
     * </p>  
     * 
     * @param colName is the column name as a string
     * @return the Object stored in the table
     * @throws GaiaDataAccessException -
     * @throws GaiaInvalidDataException - 
     */
    @Override
    public final Object getAsObjectObject(final String colName) throws GaiaDataAccessException, GaiaInvalidDataException {
        // obtain the index and read
        int index = getHeader().getColumnIndex(colName);

        // read to "type"
        GaiaTable.DataType type = getColumnType(index);

        // read the dimension
        int dimension = getColumnDimension(index);

        if (type == DataType.STRING){
        	return getString(colName);
        }
        // if the element is not scalar, return an Object[]
        // to represent the n-D array of objects
        if (dimension > 0) {
            return getObject(colName);
        }

        if (type == DataType.LONG) {
            return getLongObject(colName);
        }
        if (type == DataType.INT) {
            return getIntObject(colName);
        }
        if (type == DataType.SHORT) {
            return getShortObject(colName);
        }
        if (type == DataType.FLOAT) {
            return getFloatObject(colName);
        }
        if (type == DataType.DOUBLE) {
            return getDoubleObject(colName);
        }
        if (type == DataType.BYTE) {
            return getByteObject(colName);
        }
        if (type == DataType.BOOLEAN) {
            return getBooleanObject(colName);
        }
        
        // default (1D and nD arrays of objects)
        return getObject(colName);
    }
    
    /**
     * The primitive getters unbox the stored value, so a null element raises NullPointerException.
     * The *Object variants return null instead.
     */
    @Override
    public final boolean getBoolean(final int index) throws GaiaDataAccessException {
        return (Boolean) getObject(index, false);
    }

    @Override
    public final boolean getBoolean(final String colName) throws GaiaDataAccessException {
    	return (Boolean)getObject(getIndex(colName), false);
    }
    
    @Override
    public final Boolean getBooleanObject(final int index) throws GaiaDataAccessException {
    	Object res = getObject(index, false);
    	return res == null ? null: (Boolean) res;
    }

    @Override
    public final Boolean getBooleanObject(final String colName) throws GaiaDataAccessException {
    	Object res = getObject(getIndex(colName), false);
    	return res == null ? null: (Boolean) res;
    }
    
    @Override
    public final byte getByte(final int index) throws GaiaDataAccessException {
        // Narrowing keeps only the low 8 bits, so 300 becomes 44.
        return getNumber(index).byteValue();
    }

    @Override
    public final byte getByte(final String colName) throws GaiaDataAccessException {
        return getNumber(colName).byteValue();
    }
    
    @Override
    public final Byte getByteObject(final int index) throws GaiaDataAccessException {
    	Number res = getNumber(index);
    	return res == null ? null: Byte.valueOf(res.byteValue());
    }

    @Override
    public final Byte getByteObject(final String colName) throws GaiaDataAccessException {
    	Number res = getNumber(colName);
    	return res == null ? null: Byte.valueOf(res.byteValue());
    }

    @Override
    public final char getCharacter(final int index) throws GaiaDataAccessException {
        // The value is narrowed to 16 bits and read as a UTF-16 code unit, so 65 gives 'A'.
        return (char) getNumber(index).intValue();
    }
    
    @Override
    public final char getCharacter(final String colName) throws GaiaDataAccessException {
        return (char) getNumber(colName).intValue();
    }

    @Override
    public final Character getCharacterObject(final int index) throws GaiaDataAccessException {
    	Number res = getNumber(index);
    	return res == null ? null: Character.valueOf((char)res.intValue());
    }

    @Override
    public final Character getCharacterObject(final String colName) throws GaiaDataAccessException {
    	Number res = getNumber(colName);
    	return res == null ? null: Character.valueOf((char)res.intValue());
    }
    
    public final Object getColumn(final String colName) throws GaiaDataAccessException {
        try {
            return this.table.getColumn(getIndex(colName));
        } catch (FitsException e) {
        	throw new GaiaDataAccessException(
    				ErrorMessageFormat.format("Cannot read data"), e);
        }
    }
    
    @Override
    public final GaiaAttribute getColumnAttribute(final String column, final String name)
            throws GaiaDataAccessException {

        return this.attributes.getColumnAttribute(column, name);
    }
    
    @Override
    public final Map<String, Collection<GaiaAttribute>> getColumnAttributes() throws GaiaDataAccessException {

        return this.attributes.getColumnAttributes();
    }
    
    @Override
    public final Collection<GaiaAttribute> getColumnAttributes(final String column)
            throws GaiaDataAccessException {

        return this.attributes.getColumnAttributes(column);
    }
    
    /**
     * An index the HDU rejects becomes IndexOutOfBoundsException. A column format FitsUtil cannot
     * parse becomes NoSuchElementException.
     */
    @Override
    public final int getColumnDimension(final int index) {
        String columnFormat = "[not set]";
        try {
            columnFormat = table.getColumnFormat(index);
        } catch (FitsException fe) {
            String msg = ErrorMessageFormat.format("Index out of bounds: {0}", index);

            throw new IndexOutOfBoundsException(msg);
        }

        try {
            return FitsUtil.getDimension(columnFormat);
        } catch (GaiaInvalidDataException e) {
            String msg = ErrorMessageFormat.format("The data type {0} is not supported in {1}",
                    columnFormat, "fits");

            throw new NoSuchElementException(msg);
        }
    }
    
    @Override
    public final String getColumnName(final int index) {
        try {
            return this.table.getColumnName(index);
        } catch (Exception e) {
            throw new IndexOutOfBoundsException(ErrorMessageFormat
                    .format("Index out of bounds: {0}", index));
        }
    }
    
    @Override
    public final GaiaTable.DataType getColumnType(final int index) throws GaiaInvalidDataException {
        GaiaTable.DataType ret = GaiaTable.DataType.STRING;
        try {
            // Any FitsException from the format lookup is reported as an out-of-bounds index, so
            // the initial STRING value is never returned.
            ret = FitsUtil.getDataType(this.table.getColumnFormat(index));
        } catch (FitsException fe) {
            throw new IndexOutOfBoundsException(
                    ErrorMessageFormat.format("Index out of bounds: {0}", index));
        }

        return ret;
    }
    
    /**
     * This returns the cursor index, not a count of rows. It is -1 before the first next() and
     * after close().
     */
    public final long getCurrentRowCount() {
        return this.curRowInd;
    }
    
    /**
     * Fetches element as a double.
     * @param colIndex - column index, starting from 0
     * @return - the value of column <code>col</code> in current row ({@code getCurRowInd()}th row).
     * @throws GaiaDataAccessException - 
     */
    @Override
    public final double getDouble(final int colIndex) throws GaiaDataAccessException {
        // The cast happens here rather than in getNumber. A non-numeric value therefore escapes as
        // ClassCastException instead of GaiaDataAccessException, and a null value gives
        // NullPointerException on unboxing.
        Number val = (Number) getObject(colIndex, false); 
        return val.doubleValue();
    }
    
    /**
     * Fetches element as a double.
     * @param iRow - row number starting from 0, up to <code>getNumRows()-1</code>
     * @param colIndex - column index, starting from 0
     * @return - the value of column <code>col</code> in row number <code>iRow</code>
     * @throws GaiaDataAccessException - 
     */
    public final double getDouble(final int iRow, final int colIndex) throws GaiaDataAccessException {
    	return ((Number) getObject(iRow, colIndex)).doubleValue();
    }

    /**
     * Fetches element as a double.
     * @param iRow - row number starting from 0, up to <code>getNumRows()-1</code>
     * @param colName - column name
     * @return - the value of column <code>col</code> in row number <code>iRow</code>
     * @throws GaiaDataAccessException - 
     */
    public final double getDouble(final int iRow, final String colName) throws GaiaDataAccessException {
    	return ((Number) getObject(iRow, colName)).doubleValue();
    }

    /**
     * Fetches element as a double.
     * @param colName - column name
     * @return - the value of column <code>col</code> in current row ({@code getCurRowInd()}th row).
     * @throws GaiaDataAccessException - 
     */
    @Override
    public final double getDouble(final String colName) throws GaiaDataAccessException {
        return getNumber(colName).doubleValue();
    }
    
    /**
     * Fetches the element as a Double.
     * @param colIndex the column index, starting from 0
     * @return the double stored in column <code>col</code>
     */
    @Override
    public final Double getDoubleObject(final int colIndex) throws GaiaDataAccessException {
    	Number res = (Number) getObject(colIndex, false);
    	return res == null ? null: Double.valueOf(res.doubleValue());
    }

    /**
     * Get the double object corresponding to the element <code>colName</code>
     * @param colName is the column name
     * @return      the double 
     */
    @Override
    public final Double getDoubleObject(final String colName) throws GaiaDataAccessException {
    	Number res = getNumber(colName);
    	return res == null ? null: Double.valueOf(res.doubleValue());
    }
    
    @Override
    public final float getFloat(final int index) throws GaiaDataAccessException {
        return getNumber(index).floatValue();
    }
    
    /**
     * Get the float corresponding to the table element <code>colName</code>
     * @param colName is the column name
     * @return      the float 
     */
    @Override
    public final float getFloat(final String colName) throws GaiaDataAccessException {
        return getNumber(colName).floatValue();
    }
    
    /**
     * Fetches the element as a Float.
     * 
     * @param colIndex the column index, starting from 0
     * @return the float stored in column <code>colIndex</code>
     */
    @Override
    public Float getFloatObject(final int colIndex) throws GaiaDataAccessException {
    	Number res = getNumber(colIndex);
    	return res == null ? null: Float.valueOf(res.floatValue());
    }

    @Override
    public Float getFloatObject(final String colName) throws GaiaDataAccessException {
    	Number res = getNumber(colName);
    	return res == null ? null: Float.valueOf(res.floatValue());
    }
    
    /**
     * The header is built from this table on first use and then cached.
     */
    @Override
    public final GaiaTableHeader getHeader() throws GaiaDataAccessException {
        // lazily initialize
        if (this.header == null) {
            this.header = new GaiaTableHeader(this);
        }

        return this.header;
    }

    /**
     * Matching is case-insensitive. An unknown name throws the unchecked IndexOutOfBoundsException
     * rather than GaiaDataAccessException.
     */
    public final int getIndex(final String colName) throws GaiaDataAccessException {
        Integer ind = this.colNames.get(colName.toLowerCase());

        if (ind != null) {
            return ind;
        }

        throw new IndexOutOfBoundsException(ErrorMessageFormat.format(
                "There is no column with name {0}", colName));

    }
    
    /**
     * Returns the element in current row, column <code>index</code> as an
     * <code>int</code>.
     * @param index - colum index starting from 0
     * @return the value of element referred to by <code>index</code>
     * @throws GaiaDataAccessException - 
     */
    @Override
    public final int getInt(final int index) throws GaiaDataAccessException {
        return getNumber(index).intValue();
    }
    
    /**
     * Returns the element in row 'ind', column 'index' as an
     * <code>int</code>.
     * @param iRow - row number starting from 0
     * @param index - colum index starting from 0
     * @return the value of element referred to by <code>index</code>
     * @throws GaiaDataAccessException - 
     */
    public final int getInt(final int iRow, final int index) throws GaiaDataAccessException {
        return getNumber(iRow, index).intValue();
    }
    
    /**
     * Returns the element in row 'ind', column 'index' as an
     * <code>int</code>.
     * @param iRow - row number starting from 0
     * @param colName - colum name
     * @return the value of element referred to by <code>index</code>
     * @throws GaiaDataAccessException - 
     */
    public final int getInt(final int iRow, final String colName) throws GaiaDataAccessException {
        return getNumber(iRow, colName).intValue();
    }

    /**
     * Returns the element as an int.
     * @param colName - column name
     * @return the value of element referred to by <code>colName</code>
     * @throws GaiaDataAccessException - 
     */
    @Override
    public final int getInt(final String colName) throws GaiaDataAccessException {
        return getNumber(colName).intValue();
    }
    
    /**
     * Fetches the element as an Integer.
     * 
     * @param colIndex the column index, starting from 0
     * @return the integer stored in column <code>colIndex</code>
     */
    @Override
    public Integer getIntObject(final int colIndex) throws GaiaDataAccessException {
    	Number res = getNumber(colIndex);
    	return res == null ? null: Integer.valueOf(res.intValue());
    }

    @Override
    public Integer getIntObject(final String colName) throws GaiaDataAccessException {
    	Number res = getNumber(colName);
    	return res == null ? null: Integer.valueOf(res.intValue());
    }

    @Override
    public final long getLong(final int index) throws GaiaDataAccessException {
        return getNumber(index).longValue();
    }

    @Override
    public final long getLong(final String colName) throws GaiaDataAccessException {
        return getNumber(colName).longValue();
    }

    /**
     * Returns the element at the given column as a long.
     * 
     * @param colIndex the column index, starting at 0
     * @return the value as a <code>long</code>
     */
    @Override
    public Long getLongObject(final int colIndex) throws GaiaDataAccessException { 
    	Number res = getNumber(colIndex);
    	return res == null ? null: Long.valueOf(res.longValue());

    }

    /**
     * Returns the element in 'colName' as a long.
     * 
     * @param colName column name
     * @return the value as a <code>long</code>
     */
    @Override
    public Long getLongObject(final String colName) throws GaiaDataAccessException {
    	Number res = getNumber(colName);
    	return res == null ? null: Long.valueOf(res.longValue());
    }
    
    /**
     * Turns a value that is not a Number, such as a multi-element array, into a
     * GaiaDataAccessException.
     */
    private Number getNumber(final int index) throws GaiaDataAccessException {
    	try {
            return (Number) getObject(index, false);
    	} catch (ClassCastException e){
    		throw new GaiaDataAccessException(ErrorMessageFormat.format("Inconsistent type: this is not a {0}","number"),e);
    	}
    }
    
    private Number getNumber(final int iRow, final int index) throws GaiaDataAccessException {
    	try {
            return (Number) getObject(iRow, index);
    	} catch (ClassCastException e){
    		throw new GaiaDataAccessException(ErrorMessageFormat.format("Inconsistent type: this is not a {0}","number"),e);
    	}
    }
    
    private Number getNumber(final int iRow, final String colName) throws GaiaDataAccessException {
    	try {
            return (Number) getObject(iRow, colName);
    	} catch (ClassCastException e){
    		throw new GaiaDataAccessException(ErrorMessageFormat.format("Inconsistent type: this is not a {0}","number"),e);
    	}
    }

    private Number getNumber(final String colName) throws GaiaDataAccessException {
    	try {
            return (Number) getObject(getIndex(colName), false);
    	} catch (ClassCastException e){
    		throw new GaiaDataAccessException(ErrorMessageFormat.format("Inconsistent type: this is not a {0}","number"),e);
    	}
    }
    
    @Override
    public final int getNumCols() {
        return this.table.getNCols();
    }

    @Override
    public final int getNumRows() {
        return this.nRows;
    }

    
    @Override
    public final Object getObject(final int index) throws GaiaDataAccessException {
        return getObject(index, true);
    }
    
    /**
     * colClass is ignored. The call is the same as getObject(index), which returns the raw array.
     */
    public final Object getObject(final int index, final Class<?> colClass) throws GaiaDataAccessException {
        return getObject(index);
    }
    
    /**
     * Reads from the current row, so next() or setCurRowInd must have placed the cursor first. At
     * -1 the read fails and is rethrown as GaiaDataAccessException. With isArray true the raw
     * array is returned. Otherwise a one-element array is unwrapped to its element, and longer
     * arrays are still returned whole.
     */
    public final Object getObject(final int index, final boolean isArray) throws GaiaDataAccessException {
        try {
            // string columns cannot be returned as arrays
            if (isArray && getColumnType(index) == GaiaTable.DataType.STRING) {
                throw new GaiaDataAccessException("Arrays of Strings not supported in the FitsGaiaTable");
            }

            // otherwise read normally the array
            Object array = this.table.getElement(this.curRowInd, index);

            // if the requested element is a 1D array or it has more than 1
            // element, the array should not be cast
            if (isArray || Array.getLength(array) > 1) {
                return array;
            }

            // scalar: cast
            return Array.get(array, 0);
        } catch (Exception e) {
            throw new GaiaDataAccessException("Failed to get col " + getColumnName(index) + 
            		" row " + curRowInd, e);
        }
    }

    public final Object getObject(final int iRow, final int index) throws GaiaDataAccessException {
    	return getObject(iRow, index, false);
    }
    
    /**
     * Unlike the other overloads, this one takes an explicit row and neither reads nor moves the
     * cursor.
     */
    public final Object getObject(final int iRow, final int index, final boolean isArray) throws GaiaDataAccessException {
        try {
            Object array = this.table.getElement(iRow, index);

            // string columns cannot be returned as arrays
            if (isArray && getColumnType(index) == GaiaTable.DataType.STRING) {
                throw new GaiaDataAccessException("Arrays of Strings not supported in the FitsGaiaTable");
            }

            // if the requested element is a 1D array or it has more than 1
            // element, the array should not be cast
            if (isArray || Array.getLength(array) > 1) {
                return array;
            }

            // scalar: cast
            return Array.get(array, 0);
        } catch (Exception e) {
            throw new GaiaDataAccessException("Failed to get col " + index + 
            		" row " + iRow, e);
        }
    }
    
    public final Object getObject(final int iRow, final String colName) throws GaiaDataAccessException {
    	return getObject(iRow, getIndex(colName));
    }
    
    
    @Override
    public final Object getObject(final String colName) throws GaiaDataAccessException {
        return getObject(getIndex(colName), true);
    }

    /**
     * colClass is ignored, as in the index-based overload.
     */
    public final Object getObject(final String colName, final Class<?> colClass) throws GaiaDataAccessException {
        return getObject(colName);
    }

    @Override
    public final short getShort(final int colIndex) throws GaiaDataAccessException {
        return getNumber(colIndex).shortValue();
    }
    
    @Override
    public final short getShort(final String colName) throws GaiaDataAccessException {
        return getNumber(colName).shortValue();
    }
   
    /**
     * Fetches the value at the given column as a short.
     * 
     * @param colIndex The column index, starting from 0
     * @return the value as a <code>short</code>
     */
    @Override
    public Short getShortObject(final int colIndex) throws GaiaDataAccessException {
    	Number res = getNumber(colIndex);
    	return res == null ? null: Short.valueOf(res.shortValue());
    }

    /**
     * Returns the value in column name 'colName' as a short.
     * 
     * @param colName The column name
     * @return the value as a <code>short</code>
     */
    @Override
    public Short getShortObject(final String colName) throws GaiaDataAccessException {
    	Number res = getNumber(colName);
    	return res == null ? null: Short.valueOf(res.shortValue());
    }
    
    @Override
    public final String getString(final int index) throws GaiaDataAccessException {
        try {
            // The element is cast straight to String, without the array unwrapping used for other
            // types.
            return (String) this.table.getElement(this.curRowInd, index);
        } catch (FitsException e) {
        	throw new GaiaDataAccessException("Failed to get col " + index + " row " + curRowInd, e);
        }
    }

    
    @Override
    public final String getString(final String colName) throws GaiaDataAccessException {
        return getString(getIndex(colName));
    }
    
    @Override
    public final GaiaAttribute getTableAttribute(final String name) throws GaiaDataAccessException {

        return this.attributes.getTableAttribute(name);
    }
    
    @Override
    public final Collection<GaiaAttribute> getTableAttributes() throws GaiaDataAccessException {

        return this.attributes.getTableAttributes();
    }
    
    private final void init() throws FitsException {
        this.nRows = this.table.getNRows();
        
        // colNames must be complete before loadAttributes runs, because column attributes are
        // validated against it. Keys are lowercased. Two columns whose names differ only in case
        // map to the later column index.
        this.colNames = new HashMap<String, Integer>();

        for(int c = 0; c < this.table.getNCols(); c++) {
            final Integer col = Integer.valueOf(c);
            
            this.colNames.put(this.table.getColumnName(c).toLowerCase(), col);
        }
         
        // load attributes
        this.loadAttributes();
    }
    
    protected final void initLookupMaps() throws GaiaException {

        // The map is built once, on the first lookup, by scanning every row of the table. Later
        // calls reuse it.
        if (this.idMap != null) {
            return;
        }
        
        // Filled in a local map and kept only once complete, so a failed scan is repeated on
        // the next lookup.
        final Map<Long, Integer> map = new HashMap<Long, Integer>();

        
        int ind = -1;
        ind = getIndex("id");

        long previd = -1;
        try {
            Integer r = Integer.valueOf(0);
            while (r < this.table.getNRows()) {

                long id;
                // LONG columns are cast to Long directly. Other column types go through Number, so
                // any numeric id column is accepted and widened to long.
                if (getColumnType(ind).equals(GaiaTable.DataType.LONG)) {
                    id = ((Long) Array.get(table.getElement(r,ind), 0)).longValue();
                }
                else {
                    id = ((Number) Array.get(table.getElement(r, ind), 0)).longValue();
                }

                // only the first row of each run of equal ids is recorded
                if (Long.compare(id, previd) != 0) {
                    previd = id;
                    map.put(id, r);
                }
                r = r + 1;
            }
            this.idMap = map;
        } catch (Exception e) {
            throw  new GaiaException("Failed to initialise lookup map" + e);
        }
    }
    
    /**
     * Initialize the internal map used in the forTime(long time) method,
     * mapping the time range of each row to its row number.
     * <p>
     * The start and end time column names are read from the properties
     * <code>gaia.cu1.tools.io.table.StartTimeName</code> and
     * <code>gaia.cu1.tools.io.table.EndTimeName</code>.
     * </p>
     * 
     * @throws GaiaDataAccessException - if the start time and end time column names are undefined,
     * or if they are not contained in the table.
     */
    protected final void initTimeLookup() throws GaiaDataAccessException {
        // The time map is built once, on the first successful forTime call, by reading every row.
        // It is never rebuilt.
        if (this.timeMap != null) {
            return;
        }

        // Init; the map is kept only once complete, so a failed read is repeated on the next call
        final RangeTreeMap<Integer> map = new RangeTreeMap<Integer>();

        String startTimeName = GaiaProperties.INSTANCE
                .getProperty("gaia.cu1.tools.io.table.StartTimeName");
        // The column names come from properties. An unknown name makes getIndex throw
        // IndexOutOfBoundsException before the map is filled.
        int startTimeCol = getIndex(startTimeName);

        String endTimeName = GaiaProperties.INSTANCE
                .getProperty("gaia.cu1.tools.io.table.EndTimeName");
        int endTimeCol = getIndex(endTimeName);
        try {
            Integer rowIndex = Integer.valueOf(0);

            while (rowIndex < this.table.getNRows()) {
                final Object[] row = this.table.getRow(rowIndex);

                long startTimeLoop = ((Number) Array.get(row[startTimeCol], 0)).longValue();
                long endTimeLoop = ((Number) Array.get(row[endTimeCol], 0)).longValue();

                // Range.between includes both ends and orders its two arguments, so a row whose
                // end precedes its start still yields a valid range.
                final Range<Long> range = Range.between(startTimeLoop, endTimeLoop);

                map.put(range, rowIndex);

                rowIndex = rowIndex + 1;
            }
            this.timeMap = map;
        } catch (FitsException e) {
            String msg = ErrorMessageFormat.format("Failed to initialize {0}", "timeMap");
            throw new GaiaDataAccessException(msg, e);
        }
    }
    
    private void loadAttributes() {
        this.attributes = new TableAttributes();

        // Every card of the HDU header is visited in file order. Later cards are added after
        // earlier ones, whatever TableAttributes does with repeated names.
        Cursor<String, HeaderCard> iter = table.getHeader().iterator();
        while(iter.hasNext()) {
            HeaderCard hc = iter.next();

            String name = hc.getKey();
            // Defaults to "" so the bracket parsing below never sees null.
            String comment = "";
            if (hc.getComment() != null)
                comment = hc.getComment();
            String unit = null;

            // hierarchical keys may carry the unit in brackets at the start of the comment
            if (name.length() > 9 && name.substring(0, 9).equals("HIERARCH.")) {
                name = name.substring(9);
                if (comment.length() > 0 && comment.charAt(0) == '[') {
                    String[] unitAndComment = comment.substring(1).split("]");
                    unit = unitAndComment[0];
                    if (unitAndComment.length == 2) {
                        comment = unitAndComment[1].substring(1);
                    } else
                        comment = "";
                }
            }

            // A key with no separator becomes a table attribute. "COL:ATTR" becomes a column
            // attribute. Keys with two or more separators match neither case and are silently
            // ignored.
            String[] nameElements = name.split(columnNameSeparator);

            switch (nameElements.length) {
            case 1:
                attributes.addTableAttribute(new GaiaAttribute(name, hc.getValue(), unit, comment));
                break;
            case 2:
                String colName = nameElements[0].trim();
                String colAttributeName = nameElements[1].trim();

                // Column existence is checked case-insensitively against colNames. The attribute
                // is still stored under the column name exactly as written in the key.
                if (!colNames.containsKey(colName.toLowerCase())) {
                    logger.error("Omitting GaiaAttribute defined for column which does not exist: {}", colName);
                    break;
                }
                attributes.addColumnAttribute(colName, new GaiaAttribute(
                        colAttributeName, hc.getValue(), unit, comment));
                break;
            }
        }
    }
    
    /**
     * Looks up an observation by id. As the id cannot identify single
     * observations this method always returns the first observation of the id.
     * 
     * @param id - the lookup id
     * @return This {@link GaiaTable} with cursor set to position of the id.
     * @throws GaiaDataAccessException -
     */
    @Override
    public final GaiaTable lookup(final long id) throws GaiaDataAccessException {
        try {
        	this.initLookupMaps();
        } catch (GaiaException e) {
        	throw new GaiaDataAccessException(e);
        }

        Integer r = this.idMap.get(id);

        try {
			FitsGaiaTable fg = new FitsGaiaTable(this.table);

			if (r != null) {
				// Same convention as forTime: the first next() on the returned table reaches the
				// first row of the id, and an unknown id leaves it exhausted.
				fg.setCurRowInd(r - 1);
				// The cursor of this table is moved as well, not only that of the returned copy.
				this.setCurRowInd(r - 1);
			} else {
				fg.setCurRowInd(this.nRows);
				this.setCurRowInd(this.nRows);
			}

			fg.setNumRows(this.getNumRows());

			return fg;
        } catch (FitsException e) {
        	throw new GaiaDataAccessException("Error instantiating FitsGaiatable", e);
        }
    }

    @Override
    public final boolean next() throws GaiaDataAccessException {
        // The cursor starts at -1. With nRows = 3 the calls move it to 0, 1 and 2, and the fourth
        // call returns false. An empty table returns false on the first call.
        if (this.curRowInd < this.nRows-1) {
            this.curRowInd++;
            return true;
        }

        return false;
    }
    
    public final void setCurRowInd(int aCurRowInd) {
        curRowInd = aCurRowInd;
    }
    
    public final void setDouble(final int index, final double value) throws GaiaException {
        // cast value as object(double)
        // TODO: should the object have been declared as a primitive
        // as double[] no matter it is scalar or array?
        // (how should it be expressed in the FITS file for floats and doubles?)
        setObject(index, new double[] { value });
    }
    
    /**
     * The value is wrapped in a one-element array for the same reason as setDouble(int, double).
     */
    public final void setDouble(final String colName, final double value) throws GaiaException {
    	setObject(colName, new double[] {value});
    }
    
    /**
     * nRows bounds next() and getNumRows only. initLookupMaps, initTimeLookup and init still read
     * the HDU's own row count.
     */
    public final void setNumRows(int rows) {
        this.nRows  = rows;
    }

    /**
     * Writes into the current row, so the cursor must already be on a valid row. The value must
     * match the array type of the column.
     */
    public final void setObject(final int index, final Object value) throws GaiaException {
        try {
            // for writing to a specific row, set calls to setElement
            this.table.setElement(this.curRowInd, index, value);
        } catch (FitsException e) {
            throw new GaiaException(e.getMessage());
        }
    }
    
    public final void setObject(final String colName, final Object value) throws GaiaException {
    	setObject(getIndex(colName), value);
    }
    
    /**
     * The table is handed to FitsWriter, which writes it column by column. The append flag is
     * passed through unchanged.
     */
    public static void writeToFile(GaiaTable gt, String fileName, boolean append) throws GaiaException {
        FitsWriter fw = new FitsWriter();
        fw.writeColByCol(gt, fileName, append);
    }
    
    public final void writeToFile(String fileName, boolean append) throws GaiaException {
        writeToFile(this, fileName, append);
    }
    
    public final void writeToFile(String fileName) throws GaiaException {
        writeToFile(this, fileName, false);
    }
}
