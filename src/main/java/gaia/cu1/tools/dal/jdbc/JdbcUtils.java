/*
 * Static JDBC helpers: they start, create, shut down and drop embedded Derby and H2 databases
 * using URL attributes and SQL commands, and clamp float and double values into DB2-style ranges.
 * They also build connection information from prefixed properties, forward metadata lookups to
 * MetaUtils, replace "{fully.qualified.ClassName}" placeholders in SQL with names from a Getter,
 * count outcomes in a BatchUpdateException and check connections. Derby commands go through
 * issueDerbyCommand, which counts the driver's exception as success when its message ends with the
 * expected text. The one mutable static is the reflected PostgreSQL method, cached under the class
 * lock.
 */
package gaia.cu1.tools.dal.jdbc;

import gaia.cu1.tools.dal.DatabaseStore;
import gaia.cu1.tools.exception.ErrorMessageFormat;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.infra.exceptions.DataAccessFailure;
import gaia.cu1.tools.util.props.GaiaProperties;

import java.lang.reflect.Method;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcUtils
{
	private static final Logger logger = LoggerFactory.getLogger(JdbcUtils.class);

	/**
	 * normalizeDerbyReal uses these bounds: anything below DB2_SMALLEST_REAL is clamped to it, and
	 * DB2_LARGEST_REAL equals Float.MAX_VALUE.
	 */
	public static final float DB2_SMALLEST_REAL = -3.40282347E+38F;
	public static final float DB2_LARGEST_REAL = (float)3.4028235E+38;

	// the smallest value allowed, is negative!
	public static final float DB2_SMALLEST_POSITIVE_REAL = 1.1754944E-37F;
	/**
	 * The two 1.1754944E-37 magnitudes form a gap around zero. normalizeDerbyReal moves nonzero
	 * values inside the gap out to the nearer edge, while zero passes unchanged.
	 */
	public static final float DB2_LARGEST_NEGATIVE_REAL = -1.1754944E-37F;

	public static final double DB2_SMALLEST_DOUBLE = -1.7976931348623157E+308;
	public static final double DB2_LARGEST_DOUBLE = 1.7976931348623157E+308;
	// note, the smallest value allowed in a double, is actually negative!
	public static final double DB2_SMALLEST_POSITIVE_DOUBLE = 2.2250738585072014E-307;
	/**
	 * The 2.2250738585072014E-307 magnitudes form the same kind of gap for doubles, used by
	 * normalizeDerbyDouble.
	 */
	public static final double DB2_LARGEST_NEGATIVE_DOUBLE = -2.2250738585072014E-307;

	private JdbcUtils()
	{
	}

	/**
	 * Matches a driver class name containing "embedded" in any case; a null name yields false.
	 */
	public static boolean isEmbeddedDerby(String driverName)
	{
		return driverName != null && driverName.toLowerCase().contains("embedded");
	}

	public static boolean isEmbeddedH2(String driverName, String url)
	{
		return driverName != null && driverName.toLowerCase().contains(".h2.") && !url.contains("://");
	}

	/**
	 * First instantiates whatever driver class is configured, not only Derby. For an embedded
	 * Derby driver it then opens and closes one connection with ";create=true" appended so the
	 * database exists, unless the URL already says ";create=false". Creation errors surface as
	 * DataAccessFailure, not the declared checked exception.
	 */
	public static void initDerby(JdbcConnectionInformation ci) throws GaiaDataAccessException
	{
		try
		{
			logger.debug("Starting the Derby engine");
			Class.forName(ci.getDriver()).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new GaiaDataAccessException("Failed to startup Derby embedded", e);
		}

		if (isEmbeddedDerby(ci.getDriver()))
		{
			String url = ci.getUrl();
			
			// Don't try to create the DB if the ";create=false" is set.
			if(!url.contains(";create=false"))
			{
				try (Connection conn = DbConnector.getDatabaseConnection(url + ";create=true", ci.getDriver(), ci.getUsername(),
						ci.getPassword());)
				{
					DbConnector.closeConnection(conn);
				}
				catch (GaiaDataAccessException | SQLException e)
				{
					throw new DataAccessFailure("Failed to create the DB", e);
				}
			}
		}
	}

	/**
	 * Opens a fresh connection with the stored URL and credentials and issues H2's SHUTDOWN; any
	 * SQLException is wrapped.
	 */
	public static void shutdownH2(JdbcConnectionInformation jci) throws GaiaDataAccessException
	{
		try (Connection conn = DriverManager.getConnection(jci.getUrl(), jci.getUsername(), jci.getPassword());
				Statement stmnt = conn.createStatement();)
		{
			stmnt.execute("SHUTDOWN");
		}
		catch (SQLException e)
		{
			throw new GaiaDataAccessException("Exception after shutdown", e);
		}
	}
	
	/**
	 * H2's DROP ALL OBJECTS DELETE FILES removes every object and also deletes the database files.
	 */
	public static void dropH2(JdbcConnectionInformation jci) throws GaiaDataAccessException
	{
		try (Connection conn = DriverManager.getConnection(jci.getUrl(), jci.getUsername(), jci.getPassword());
				Statement stmnt = conn.createStatement();)
		{
			stmnt.execute("DROP ALL OBJECTS DELETE FILES");
		}
		catch (SQLException e)
		{
			throw new GaiaDataAccessException("Exception after shutdown", e);
		}
	}

	/**
	 * Differs from dropDerby only in the URL attribute and the message ending passed to
	 * issueDerbyCommand.
	 */
	public static void shutDownDerby(JdbcConnectionInformation jci) throws GaiaDataAccessException
	{
		if (logger.isDebugEnabled())
        {
			logger.debug("Shutting down the Derby engine which has url {}", jci.getUrl());
		}
		issueDerbyCommand(jci, "shutdown=true", "shutdown.");
	}
	
	public static void dropDerby(JdbcConnectionInformation jci) throws GaiaDataAccessException
	{
		if (logger.isDebugEnabled())
        {
			logger.debug("Dropping db which has url {}", jci.getUrl());
		}
		issueDerbyCommand(jci, "drop=true", "dropped.");
	}

	/**
	 * Example: -1e-40f is negative and above -1.1754944E-37F, so it becomes
	 * DB2_LARGEST_NEGATIVE_REAL, and 1e-40f becomes 1.1754944E-37F. -Infinity falls below
	 * DB2_SMALLEST_REAL and is clamped to it. A finite float cannot exceed Float.MAX_VALUE, so
	 * that branch only catches +Infinity. NaN fails every comparison and is returned as is.
	 */
	public static float normalizeDerbyReal(float floatValue)
	{
		// Normalize the non-regular real numbers.
		float tmp = floatValue;

		if (floatValue < DB2_SMALLEST_REAL)
		{
			tmp = DB2_SMALLEST_REAL;
		}
		else if (floatValue < 0 && floatValue > DB2_LARGEST_NEGATIVE_REAL)
		{
			tmp = DB2_LARGEST_NEGATIVE_REAL;
		}
		else if (floatValue > Float.MAX_VALUE)
		{
			tmp = Float.MAX_VALUE;
		}
		else if (floatValue > 0 && floatValue < DB2_SMALLEST_POSITIVE_REAL)
		{
			tmp = DB2_SMALLEST_POSITIVE_REAL;
		}

		return tmp;
	}

	/**
	 * Same rules as normalizeDerbyReal on the double bounds: 1e-310 becomes
	 * 2.2250738585072014E-307, -1e-310 becomes its negative, and the infinities are clamped to the
	 * largest magnitudes.
	 */
	public static double normalizeDerbyDouble(double doubleValue)
	{
		// Normalize the non-regular real numbers.
		double tmp = doubleValue;

		if (doubleValue < DB2_SMALLEST_DOUBLE)
		{
			tmp = DB2_SMALLEST_DOUBLE;
		}
		else if (doubleValue < 0 && doubleValue > DB2_LARGEST_NEGATIVE_DOUBLE)
		{
			tmp = DB2_LARGEST_NEGATIVE_DOUBLE;
		}
		else if (doubleValue > Double.MAX_VALUE)
		{
			tmp = Double.MAX_VALUE;
		}
		else if (doubleValue > 0 && doubleValue < DB2_SMALLEST_POSITIVE_DOUBLE)
		{
			tmp = DB2_SMALLEST_POSITIVE_DOUBLE;
		}

		return tmp;
	}

	/**
	 * Appends ";" and cmd to the URL, for example jdbc:derby:foo becomes
	 * jdbc:derby:foo;shutdown=true. Derby reports a completed shutdown or drop by throwing an
	 * SQLException, so an exception whose message ends with cleanEnd is treated as success. Any
	 * other message is wrapped and rethrown.
	 */
	private static void issueDerbyCommand(JdbcConnectionInformation jci, String cmd, String cleanEnd) throws GaiaDataAccessException
	{
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection(jci.getUrl() + ";" + cmd, jci.getUsername(), jci.getPassword());
		}
		catch (SQLException e)
		{
			if (!e.getMessage().endsWith(cleanEnd))
			{
				throw new GaiaDataAccessException("Exception sending command '" + cmd + "' to Derby database", e);
			}

			// The finally block still runs after this return, but conn is null because
			// getConnection threw.
			return;
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{
					throw new GaiaDataAccessException(e);
				}
			}
		}
	}

	/**
	 * The timing is always measured in wall-clock milliseconds but is only passed to the timer
	 * when its debug flag is on.
	 */
	public static DatabaseMetaData getMetaData(Connection conn, JdbcTimer jdbcTimer) throws GaiaDataAccessException
	{
		try
		{
			long time = System.currentTimeMillis();
			DatabaseMetaData meta = conn.getMetaData();

			if (jdbcTimer.isDebugEnabled())
				jdbcTimer.logMetaData(System.currentTimeMillis() - time);

			return meta;
		}
		catch (SQLException e1)
		{
			throw new GaiaDataAccessException(ErrorMessageFormat.format("Unable to retrieve connection meta data"), e1);
		}
	}

	public static DatabaseMetaData getMetaData(JdbcStore jdbcStore)
			throws GaiaDataAccessException
	{
		return jdbcStore.getDatabaseMetaData();
	}

	/**
	 * With prefix "db" this reads db.url, db.driver, db.username, db.password and
	 * db.useAutoCommit. url and driver must be non-blank or a GaiaConfigurationException names the
	 * missing key; username and password may be null. useAutoCommit stays null when the key is
	 * absent, which is distinct from an explicit false.
	 */
	public static JdbcConnectionInformation connectionInformationFromProperties(String propertyPrefix)
			throws GaiaConfigurationException
	{
		String key = propertyPrefix + ".url";
		String url = GaiaProperties.INSTANCE.getProperty(key);

		if (StringUtils.isBlank(url))
		{
			throw new GaiaConfigurationException("The database url has not been specified using the property " + key);
		}

		key = propertyPrefix + ".driver";
		String driver = GaiaProperties.INSTANCE.getProperty(key);

		if (StringUtils.isBlank(driver))
		{
			throw new GaiaConfigurationException("The database driver has not been specified using the property " + key);
		}

		String username = GaiaProperties.INSTANCE.getProperty(propertyPrefix + ".username");
		String password = GaiaProperties.INSTANCE.getProperty(propertyPrefix + ".password");
		Boolean useAutoCommit;
		String useAutoCommitKey = propertyPrefix + ".useAutoCommit";

		if (GaiaProperties.INSTANCE.getProperty(useAutoCommitKey) != null)
		{
			useAutoCommit = GaiaProperties.INSTANCE.getPropertyAsBoolean(useAutoCommitKey);
		}
		else
		{
			useAutoCommit = null;
		}

		return new JdbcConnectionInformation(url, driver, username, password, useAutoCommit);
	}

  /**
   * Gets the metadata through the timed getMetaData before asking MetaUtils for the schema.
   */
  public static String getCurrentSchema(Connection conn, JdbcTimer jdbcTimer) throws GaiaDataAccessException
  {
    DatabaseMetaData meta = getMetaData(conn, jdbcTimer);
    return MetaUtils.getCurrentSchema(conn, meta);
  }

	/**
	 * Set lazily inside getPostgreSqlTableName. It stays null after a failed lookup, so the next
	 * call tries again.
	 */
	private static Method pgSqlBaseTableNameMethod = null;

	/**
	 * Finds the actual table name for the column for the given result set meta data.
	 * 
	 * @param rMeta
	 *            the meta data of the result set.
	 * @param columnIndex
	 *            the column index.
	 * @return the table name.
	 * @throws GaiaDataAccessException
	 */
	public static String getPostgreSqlTableName(ResultSetMetaData rMeta, int columnIndex) throws GaiaDataAccessException
	{
		// The method is resolved by name under the class lock, so this class needs no compile-time
		// link to the PostgreSQL driver.
		synchronized (JdbcUtils.class)
		{
			if (pgSqlBaseTableNameMethod == null)
			{
				try
				{
					Class<?> pgRsmd = Class.forName("org.postgresql.jdbc4.Jdbc4ResultSetMetaData");
					pgSqlBaseTableNameMethod = pgRsmd.getMethod("getBaseTableName", new Class[]
					{ Integer.TYPE });
				}
				catch (Exception e)
				{
					throw new GaiaDataAccessException("Failed to get postgresql driver method using reflection", e);
				}
			}
		}

		try
		{
			// rMeta must be an instance of the reflected driver class, and columnIndex is 1-based
			// as in JDBC. Any failure, including a wrong metadata type, is wrapped.
			return (String) pgSqlBaseTableNameMethod.invoke(rMeta, new Object[]
			{ columnIndex }
			);
		}
		catch (Exception e)
		{
			throw new GaiaDataAccessException("Failed to invoke postgresql getBaseTableName on meta data", e);
		}
	}
	
	/**
	 * Uses JdbcTimer.defaultTimer(), so the timing follows that timer's debug setting.
	 */
	public static ArrayList<String> getTableNames(Connection conn) throws GaiaDataAccessException
	{
		return MetaUtils.getTableNames(getMetaData(conn, JdbcTimer.defaultTimer()));
	}

	public static ArrayList<String> listTables(DatabaseMetaData meta, String catalogCriteria, String schemaCriteria)
			throws GaiaDataAccessException
	{
		return MetaUtils.listTables(meta, catalogCriteria, schemaCriteria);
	}

	/**
	 * Prints to standard output a header of column names, then one line per row. Values are
	 * tab-separated with a trailing tab on each line, and SQL nulls print as "null". The finally
	 * block closes the result set and statement and then commits, even after a query failure.
	 * Failures while closing or committing are only logged.
	 */
	public static void dumpResultSet(Connection conn, String sql) throws GaiaDataAccessException
	{
		PreparedStatement stmnt = null;
		ResultSet rs = null;

		try
		{
			stmnt = conn.prepareStatement(sql);

			rs = stmnt.executeQuery();

			int colCount = rs.getMetaData().getColumnCount();

			StringBuilder buffer = new StringBuilder();

			for (int i = 0; i < colCount; i++)
			{
				// JDBC columns are 1-based, hence i + 1.
				buffer.append(rs.getMetaData().getColumnName(i + 1));
				buffer.append('\t');
			}

			System.out.println(buffer.toString());

			while (rs.next())
			{
				buffer = new StringBuilder();

				for (int i = 0; i < colCount; i++)
				{
					Object val = rs.getObject(i + 1);
					buffer.append(val);
					buffer.append('\t');
				}

				System.out.println(buffer.toString());
			}
		}
		catch (SQLException e)
		{
			throw new GaiaDataAccessException(e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException ex)
				{
					logger.warn("Exception closing rs", ex);
				}
			}

			if (stmnt != null)
			{
				try
				{
					stmnt.close();
				}
				catch (SQLException ex)
				{
					logger.warn("Exception closing stmnt", ex);
				}
			}

			try
			{
				conn.commit();
			}
			catch (SQLException e)
			{
				logger.warn("Exception committing stmnt", e);
			}
		}
	}

	/**
	 * Replaces occurrence of {dataModelClassName} in the sql statement.
	 * 
	 * @param sqlStatement
	 *            the statement to be translated.
	 * @param dmClass
	 *            the class denoting the table
	 * @param store
	 *            the store to get the table name from
	 * @return the translated sql statement.
	 * @throws GaiaDataAccessException
	 */
	public static String substituteTableName(final String sqlStatement, final Class<?> dmClass, final DatabaseStore store)
			throws GaiaDataAccessException
	{
		// Wraps the store as a Getter; note that the Getter overload takes its arguments in
		// reverse order.
		return substituteTableName(tableNameFromStore(store), dmClass, sqlStatement);
	}

	/**
	 * Replaces occurrence of {dataModelClassName} in the sql statement with the given tableName
	 * 
	 * @param sqlStatement
	 *            the statement to be translated.
	 * @param dmClass
	 *            the class denoting the table
	 * @param tableName
	 *            the tableName to put in the statement
	 * @return the translated sql statement.
	 * @throws GaiaDataAccessException
	 */
	public static String substituteTableName(final String sqlStatement, final Class<?> dmClass, final String tableName)
			throws GaiaDataAccessException
	{
		// Wraps the fixed name as a Getter that ignores the class.
		return substituteTableName(tableNameFromString(tableName), dmClass, sqlStatement);
	}

	/**
	 * Replaces occurrence of {dataModelClassName} in the sql statement
	 * 
	 * @param tableNameGetter
	 *            a Getter<String> which can give the tablename for a datamodelclass
	 * @param dmClass
	 *            the class denoting the table
	 * @param sqlStatement
	 *            the statement to be translated.
	 * @return the translated sql statement.
	 * @throws GaiaDataAccessException
	 */
	public static String substituteTableName(Getter<String> tableNameGetter, final Class<?> dmClass, final String sqlStatement)
			throws GaiaDataAccessException
	{
		// Null SQL returns null. When the placeholder is absent the statement is returned
		// unchanged and the getter is never called. Example: for class com.x.Star, "SELECT * FROM
		// {com.x.Star}" with name STAR_T gives "SELECT * FROM STAR_T", and every occurrence is
		// replaced.
		if (sqlStatement == null)
			return null;

		final String searchString = "{" + dmClass.getName() + "}";

		if (!sqlStatement.contains(searchString))
			return sqlStatement;

		String tableName = tableNameGetter.get(dmClass);
		if (logger.isDebugEnabled())
		{
			logger.debug("Replacing {} by {} in {}", searchString, tableName, sqlStatement);
		}

		return sqlStatement.replace(searchString, tableName);

	}

	/**
	 * Asks the store for the table name on each call, per class.
	 */
	public static Getter<String> tableNameFromStore(final DatabaseStore dbStore)
	{	
		return new Getter<String>()
		{
			@Override
			public String get(final Class<?> clazz) throws GaiaDataAccessException
			{
				return dbStore.getTableName(clazz);
			}
		};
	}
	public static Getter<String> tableNameFromString(final String tableName)
	{
		return new Getter<String>()
		{
			@Override
			public String get(final Class<?> clazz) throws GaiaDataAccessException
			{
				return tableName;
			}
		};
	}

	/**
	 * Counts entries equal to Statement.EXECUTE_FAILED; getUpdateSuccessNoInfoCount does the same
	 * for SUCCESS_NO_INFO.
	 */
	public static long getUpdateFailedCount(BatchUpdateException ex)
	{
		return countItems(ex.getUpdateCounts(), Statement.EXECUTE_FAILED);
	}
	
	public static long getUpdateSuccessNoInfoCount(BatchUpdateException ex)
	{
		return countItems(ex.getUpdateCounts(), Statement.SUCCESS_NO_INFO);
	}
	
	/**
	 * A null array, which a driver may return, counts as zero.
	 */
	private static long countItems(int[] array, int required)
	{
		long c = 0;
		
		if(array != null)
		{
			for (int i : array)
			{
				if(i == required)
					c++;
			}
		}

		return c;
	}

	/**
	 * Sums only positive counts, so the negative SUCCESS_NO_INFO and EXECUTE_FAILED markers add
	 * nothing. Example: {3, -2, 1, -3} gives 4.
	 */
	public static long getRecordsUpdatedCount(BatchUpdateException ex)
	{
		long c = 0;
		
		if(ex.getUpdateCounts() != null)
		{
			for (int i : ex.getUpdateCounts())
			{
				if(i > 0)
					c += i;
			}
		}

		return c;
		
	}
	
	/**
	 * The store's table name is passed through MetaUtils.getDatabaseTableName before the
	 * auto-increment columns are looked up, and both calls use the same metadata.
	 */
	public static ArrayList<String> getAutoIncrementColumnNames(Class<?> dmClass, JdbcStore jdbcStore)
			throws GaiaDataAccessException
	{
		String tableName = jdbcStore.getTableName(dmClass);
		DatabaseMetaData metaData = jdbcStore.getDatabaseMetaData();
		String caseTableName = MetaUtils.getDatabaseTableName(tableName, metaData);
		return MetaUtils.getAutoIncrementColumnNames(caseTableName, metaData);
	}

	/**
	 * Maps a data-model class to a value. substituteTableName uses it to supply table names.
	 */
	public interface Getter<E>
	{
		E get(final Class<?> clazz) throws GaiaDataAccessException;
	}

	/**
	 * A close failure is logged rather than thrown.
	 */
	public static void closeConnection(Connection conn)
	{
		try
		{
			conn.close();
		}
		catch (SQLException e)
		{
			logger.warn("Failed to close the connection", e);
		}		
	}

	/**
	 * Closed is checked first and gives false. isValid(0) means no timeout under JDBC. Driver
	 * errors from either check are wrapped rather than reported as false.
	 */
	public static boolean isConnectionGood(Connection conn) throws GaiaDataAccessException
	{
		boolean isClosed;
		try
		{
			isClosed = conn.isClosed();
		}
		catch (SQLException e)
		{
			throw new GaiaDataAccessException(e);
		}

		if (isClosed)
			return false;

		try
		{
			return conn.isValid(0);
		}
		catch (SQLException e)
		{
			throw new GaiaDataAccessException(e);
		}
	}
}
