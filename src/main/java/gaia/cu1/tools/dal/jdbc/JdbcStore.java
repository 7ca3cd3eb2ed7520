package gaia.cu1.tools.dal.jdbc;

import gaia.cu1.mdb.cu1.timetransformations.dm.TimeScale;
import gaia.cu1.tools.dal.AbstractStore;
import gaia.cu1.tools.dal.DataModelFactory;
import gaia.cu1.tools.dal.DatabaseStore;
import gaia.cu1.tools.dal.StoreQueryOptions;
import gaia.cu1.tools.dal.jdbc.properties.PropertyConfiguration;
import gaia.cu1.tools.dal.table.GaiaTable;
import gaia.cu1.tools.dal.update.AbstractUpdateManager;
import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.ErrorMessageFormat;
import gaia.cu1.tools.exception.GaiaConfigurationException;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.time.GaiaTime;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Store that connects to a database through it's JDBC interface.  This is the main Store implementation used to access the
 * database when reading or writing Gaia data.
 * <p>
 * This Store supports some of the baseline GaiaArchive functionality like range queries and searches.
 */
public class JdbcStore extends AbstractStore implements DatabaseStore {

    private static final Logger logger = LoggerFactory.getLogger(JdbcStore.class);

    /**
     * Query, commit and rollback times are logged only when this timer's debug level is enabled.
     */
    protected final JdbcTimer jdbcTimer;

    /**
     * This is opened and reopened lazily by getConnection(). commit, rollback and close use it
     * directly.
     */
    protected Connection conn = null;
    /**
     * This cache is valid only for the current conn. It is cleared whenever getConnection()
     * replaces the connection.
     */
    protected DatabaseMetaData metaData;

    private final DatabaseType dbType;

    /**
     * This is applied to every connection opened by getNewConnection(), not just the current one.
     */
    private boolean useAutoCommit = true;

    /**
     * There is one cache per store. It is emptied by resetCachedStatements().
     */
    private final JdbcStoreQueryCache queryCache;

    /**
     * This will be needed in order to shutdown the embedded Derby database once
     * the Store is closed.
     */
    private final JdbcConnectionInformation connectionInformation;

    /**
     * In this version of the DAL, the ClassDescriptorManager should be considered read-only.
     */
    private ReadOnlyClassDescriptorManager readOnlyClassDescriptorManager;

    /**
     * Specifies the default property name prefix for JdbcStore properties.
     */
    public static final String defaultJdbcStorePropertyPrefix = "gaia.cu1.tools.db";

    public enum DatabaseType {
        ORACLE("Oracle"),
        SQLITE("SQLite"),
        MYSQL("MySQL"),
        DERBY("Derby"),
        H2("H2"),
        POSTGRESQL("PostgreSQL"),
        CACHE("Cache"),
        SQLSERVER("SQLServer"),
        UNKNOWN("Unknown");

        private String name;

        DatabaseType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Constructs a new <code>JdbcStore</code> that will establish a connection to a database as
     * defined by the properties with the default prefix.
     * 
     * @throws GaiaConfigurationException
     *         indicates incorrect property specification.
     * @throws GaiaException
     */
    public JdbcStore() throws GaiaException {
        this(defaultJdbcStorePropertyPrefix);
    }

    /**
     * Constructs a new <code>JdbcStore</code> that will establish a connection to a database as
     * defined by the property specification.
     * 
     * @throws GaiaConfigurationException
     *         indicates incorrect property specification.
     * @throws GaiaException
     */
    public JdbcStore(final String propertyPrefix) throws GaiaException {
        this(JdbcUtils.connectionInformationFromProperties(propertyPrefix), false);
    }

    /**
     * Constructs a new <code>JdbcStore</code> that will establish a connection to a database as
     * defined by the supplied connection information.
     * 
     * @throws GaiaConfigurationException
     *         indicates incorrect connection information.
     * @throws GaiaException
     */
    public JdbcStore(final JdbcConnectionInformation inConnectionInformation) throws GaiaException {
        this(inConnectionInformation, false);
    }

    /**
     * Constructs a new <code>JdbcStore</code>.
     * 
     * @param url
     *        the JDBC url for the connection.  For derby, this can have a ";create=true" and a ";shutdown=true" option bolted onto the end for auto creating or shutting down the Derby store, respectively ie.<br>
     *        jdbc:derby:/tmp/myDerbyStore;create=true
     * @param driver
     *        the driver to use to create connections.
     * @param username
     *        the username to connect to the db with.
     * @param password
     *        the password to connect to the db with.
     * @throws GaiaConfigurationException
     *         if weird database properties were defined.
     * @throws GaiaException
     */
    public JdbcStore(final String url, final String driver, final String username, final String password)
            throws GaiaException {
        this(new JdbcConnectionInformation(url, driver, username, password), false);
    }

    /**
     * Constructs a new <code>JdbcStore</code>.
     * 
     * @param minimalInitialisation
     *        When true, the ClassDescriptorManager is not created and loaded, so the class table descriptions
     *        are not read from the database.  This makes creating the Store quicker.
     * @throws GaiaConfigurationException
     *         if weird database properties were defined.
     * @throws GaiaException
     * 
     */
    protected JdbcStore(final JdbcConnectionInformation inConnectionInformation, final boolean minimalInitialisation)
            throws GaiaException {

        // getStoreSettings() relies on this argument. It casts the base-class settings back to
        // JdbcStoreSettings.
        super(new JdbcStoreSettings());

        if (inConnectionInformation == null) {
            throw new GaiaConfigurationException("The supplied JdbcConnectionInformation object is null!");
        }

        this.connectionInformation = inConnectionInformation;
        jdbcTimer = JdbcTimer.timerForStore(connectionInformation);

        if (connectionInformation.getDriver() == null) {
            throw new GaiaConfigurationException("The driver has not been specified for the JdbcStore");
        }
        if (connectionInformation.getUrl() == null) {
            throw new GaiaConfigurationException("The JDBC url has not been specified for the JdbcStore");
        }

        // The type is guessed from the driver class name here because no connection exists yet,
        // and embedded Derby needs initialising before one can be opened.
        final DatabaseType databaseType = getDatabaseTypeFromDriverClassName(connectionInformation.getDriver());
        if (DatabaseType.DERBY.equals(databaseType)) {
            JdbcUtils.initDerby(connectionInformation);
        }

        /**
         * This operation must be done before the call to getNewConnection
         * method, as the <code>useAutoCommit</code> member is used to set
         * autocommit on the newly created connection.
         */
        useAutoCommit = connectionInformation.isUseAutoCommit();

        /**
         * Established the connection
         */
        getConnection();

        // The connection is closed again if a later step fails, as the half-built store is discarded.
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("store: {}", this);
            }

            /**
             * Cache the dbType
             */
            final DatabaseMetaData meta = getDatabaseMetaData();
            // The stored type comes from the live connection's metadata. The driver-name type above is
            // used only to decide whether Derby needs initialising before connecting. DDL generation,
            // property configuration and Oracle statement tuning all read dbType.
            dbType = getDatabaseTypeFromMetaData(meta);

            // The cache is built with a reference to this partly constructed store, before init() and
            // before the class descriptors load.
            queryCache = new JdbcStoreQueryCache(this);

            // This must follow the assignment of dbType, because property configuration depends on the
            // detected database type.
            checkProperties(dbType);

            initJdbcStore(minimalInitialisation);
        } catch (GaiaException e) {
            DbConnector.closeConnection(conn);
            throw e;
        }
    }

    /**
     * init() always runs. With minimal initialisation the descriptor manager is never created, so
     * getClassDescriptorManager() returns null for such a store.
     */
    private void initJdbcStore(final boolean minimalInitialisation) throws GaiaException {

        init();

        if (minimalInitialisation) {
            return;
        }

        readOnlyClassDescriptorManager = new ReadOnlyClassDescriptorManager(this);

        try {
            readOnlyClassDescriptorManager.initialize();
        } catch (GaiaException e) {
            throw new GaiaDataAccessException("Error loading class descriptors", e);
        }

        /**
         * Commit the work done while loading the class descriptors.
         */
        internalCommit();
    }

    private void internalCommit() throws GaiaDataAccessException {
        try {
            getConnection().commit();
        } catch (SQLException e) {
            throw new GaiaDataAccessException(
                    ErrorMessageFormat.format("Failed to commit the current database transaction."), e);
        }
    }

    /**
     * The default data model's class map is loaded before database-specific properties are
     * configured. This method is static so the storeless table creation path can share it.
     */
    private static void checkProperties(final DatabaseType dbType) throws GaiaException {
        // Force the default data model to get loaded.
        DataModelFactory.instance().getDefaultDataModel().initClassMap();
        PropertyConfiguration.configureProperties(dbType);
    }

    /**
     * @return the classDescriptorManager
     * @throws gaia.cu1.tools.exception.GaiaDataAccessException
     */
    @Deprecated
    public ClassDescriptorManager getClassDescriptorManager() throws GaiaDataAccessException {
        // This is null when the store was built with minimal initialisation.
        return readOnlyClassDescriptorManager;
    }

    /**
     * Gets the current schema.
     * 
     * @return the name of the current schema.
     * @throws GaiaDataAccessException
     */
    public String getCurrentSchema() throws GaiaDataAccessException {
        final Connection currentConnection = getConnection();
        return MetaUtils.getCurrentSchema(currentConnection, getDatabaseMetaData());
    }

    public static DatabaseType getDatabaseTypeFromDriverClassName(final String driverClassName) {
        return MetaUtils.getDatabaseTypeFromDriverClassName(driverClassName);
    }

    public static DatabaseType getDatabaseTypeFromMetaData(final DatabaseMetaData metaData)
            throws GaiaDataAccessException {
        return MetaUtils.getDatabaseTypeFromMetaData(metaData);
    }

    private static void checkTableNameNotNull(final String tableName, final Class<?> dmClass)
            throws GaiaDataAccessException {
        if (tableName == null) {
            // The class name fills both placeholders, once in the message and once in the property
            // name to define.
            throw new GaiaDataAccessException(
                    ErrorMessageFormat.format("No table mapping for class {0} was found.  Has the property gaia.cu1.tools.table.{0} been defined?",
                            dmClass.getName()));
        }
    }

    @Override
    public void createTableIfMissing(final Class<?> dmClass) throws GaiaDataAccessException {

        final JdbcExecutor executor = executor();
        final TableSchemaIdentifier tIdent = getTableIdentifier(dmClass);
        createTableIfMissing(executor, dmClass, tIdent);
    }

    /**
     * Test to see if a table exists for this class
     * 
     * @throws GaiaDataAccessException
     * 
     */
    @Override
    public boolean hasTable(final Class<?> dmClass) throws GaiaDataAccessException {
        final TableSchemaIdentifier tIdent = getTableIdentifier(dmClass);
        return MetaUtils.doesTableExist(getDatabaseMetaData(), tIdent);
    }

    public TableSchemaIdentifier getSchemaIdentifier() throws GaiaDataAccessException {
        final String schemaName = MetaUtils.getSchemaFilterCriteria(getDatabaseMetaData());
        // The table name is left null, so the identifier selects only the schema.
        return new TableSchemaIdentifier(schemaName, null);
    }

    public TableSchemaIdentifier getTableIdentifier(final Class<?> dmClass) throws GaiaDataAccessException {
        final String tableName = getTableName(dmClass);
        checkTableNameNotNull(tableName, dmClass);
        final String schemaName = MetaUtils.getSchemaFilterCriteria(getDatabaseMetaData());
        return new TableSchemaIdentifier(schemaName, tableName);
    }

    public final DatabaseMetaData getDatabaseMetaData() throws GaiaDataAccessException {

        // getConnection() must run before the null check. It clears metaData whenever it opens a
        // replacement connection, so this order keeps the cached metadata tied to the live
        // connection.
        final Connection connection = getConnection();
        if (metaData == null) {
            metaData = JdbcUtils.getMetaData(connection, jdbcTimer);
        }
        return metaData;
    }

    @Override
    public String getTableName(final Class<?> dmClass) throws GaiaDataAccessException {
        return AbstractStore.getMappedTable(dmClass);
    }

    /**
     * Test to see if a table exists in this connection.
     * 
     * @param meta
     *        the DatabaseMetaData
     * @param dmClass the dm class to check for.
     * @return true if the schema of the connection specified + the table name (as specified by the supplied class) exists.
     * @throws GaiaDataAccessException
     *         a problem with something database related.
     */
    public static boolean doesTableExist(final DatabaseMetaData meta, final Class<?> dmClass)
            throws GaiaDataAccessException {

        final TableSchemaIdentifier tIdent = getStorelessTableIdentifier(meta, dmClass);
        return MetaUtils.doesTableExist(meta, tIdent);
    }

    protected static TableSchemaIdentifier getStorelessTableIdentifier(final DatabaseMetaData meta, final Class<?> dmClass)
            throws GaiaDataAccessException {

        final String tableName = AbstractStore.getMappedTable(dmClass);
        checkTableNameNotNull(tableName, dmClass);
        final String schemaCriteria = MetaUtils.getSchemaFilterCriteria(meta);
        return new TableSchemaIdentifier(schemaCriteria, tableName);
    }

    /**
     * Test to see if a table exists in this connection.
     * 
     * @param meta
     *        the DatabaseMetaData
     * @return true if the schema of the connection specified + the table name supplied exists.
     * @throws GaiaDataAccessException
     *         a problem with something database related.
     */
    public static boolean doesTableExist(final DatabaseMetaData meta, final String tableName)
            throws GaiaDataAccessException {

        final String schemaCriteria = MetaUtils.getSchemaFilterCriteria(meta);
        return MetaUtils.doesTableExist(meta, new TableSchemaIdentifier(schemaCriteria, tableName));
    }

    /**
     * Test to see if a table exists in this connection.
     * 
     * @param meta
     *        the DatabaseMetaData
     * @return true if a table matching the supplied catalog, schema and table name exists.
     * @throws GaiaDataAccessException
     *         a problem with something database related.
     */
    public static boolean doesTableExist(final DatabaseMetaData meta, final String catalogCriteria,
            final String schemaCriteria, final String tableName) throws GaiaDataAccessException {

        // Unlike the other overloads, this one uses the caller's catalog and schema criteria
        // instead of the schema filter taken from the metadata.
        return MetaUtils.doesTableExist(meta, new TableSchemaIdentifier(catalogCriteria, schemaCriteria, tableName, true));
    }

    /**
     * This will create the table for the specified class if it does not exist, using the mapped table name of the class.
     * 
     * @param conn
     *        A database connection.
     * @param dmClass
     *        the gaia class to create.
     * @throws GaiaDataAccessException
     *         failed to create the table.
     */
    public static void createTableIfNotExists(final Connection conn, final Class<?> dmClass) throws GaiaDataAccessException {

        // No store constructor has run on this path. The database-specific property configuration
        // is therefore applied here before any DDL is generated.
        final JdbcExecutor executor = storelessExecutor(conn);

        try {
            checkProperties(executor.getDatabaseType());
        } catch (GaiaException e) {
            throw new GaiaDataAccessException("Failed to set any database specific properties", e);
        }

        final TableSchemaIdentifier tIdent = getStorelessTableIdentifier(executor.getMetaData(), dmClass);
        createTableIfMissing(executor, dmClass, tIdent);
    }

    public DatabaseType getDbType() {
        return dbType;
    }

    @Override
    public void createTableConstraints(final Class<?> dmClass) throws GaiaDataAccessException {

        // Each constraint runs as a separate statement. The first failure stops the remaining
        // ones.
        final ArrayList<String> constraint = ddlGenerator().getCreateConstraintStatements(dmClass, getTableName(dmClass));

        for (final String stmnt : constraint) {
            executor().executeInternalUpdate(stmnt, dmClass,
                    "Failed to add a constraint for class {0} : {1}",
                    "Adding constraint: {}",
                    "to create constraint");
        }
    }

    @Override
    public void createTableIndexes(final Class<?> dmClass) throws GaiaDataAccessException {
        // get a list of the create indexer statements.
        final ArrayList<String> indexStmts = ddlGenerator().getCreateIndexStatements(dmClass, getTableName(dmClass));

        // Each index runs as a separate statement. The first failure stops the remaining ones.
        for (final String stmnt : indexStmts) {
            executor().executeInternalUpdate(stmnt, dmClass, "Failed to add an index for class {0} : {1}", "Adding index: {}",
                    "to create index");
        }
    }

    /**
     * Gets rid of a table
     * 
     * @param dmClass
     *        the gaia class to drop the table for.
     * @throws GaiaDataAccessException
     */
    @Override
    public void dropTable(final Class<?> dmClass) throws GaiaDataAccessException {

        final String tableName = getTableName(dmClass);
        final String dropTableStmt = ddlGenerator().getDropTableStatement(dmClass, tableName);
        executor().executeInternalUpdate(dropTableStmt, dmClass,
                "Failed to drop table {0} : {1}", "Dropping table: {}", "to drop table");
    }

    public static void dropTable(final Connection inConn, final String tableName) throws GaiaDataAccessException {

        // The table name goes into the statement text as given. No class is passed, so messages
        // and timing carry no class.
        storelessExecutor(inConn).executeInternalUpdate("drop table " + tableName, null,
                "Failed to drop table {0} : {1}", "Dropping table: {}", "to drop table");
    }

    protected static void createTableIfMissing(final JdbcExecutor executor, final Class<?> dmClass,
            final TableSchemaIdentifier tIdent) throws GaiaDataAccessException {
        // Locking on the Class object makes the existence check and the create one step for every
        // caller in this JVM that uses the same class, store-backed or storeless. It does not
        // coordinate with other processes sharing the database.
        synchronized (dmClass) {
            if (!MetaUtils.doesTableExist(executor.getMetaData(), tIdent)) {
                // The pattern part of the identifier is used as the literal table name for the
                // create statement.
                createTable(executor, dmClass, tIdent.tablePattern);
            }
        }
    }

    protected static void createTable(final JdbcExecutor executor, final Class<?> dmClass, final String tableName)
            throws GaiaDataAccessException {

        // This is a static path with no store, so the DDL dialect comes from the executor's
        // database type rather than dbType.
        final String createTableStmt = new JdbcDdlGenerator(executor.getDatabaseType()).getCreateTableStatement(dmClass, tableName);
        executor.executeInternalUpdate(createTableStmt, dmClass, "Failed to create table for class {0} : {1}",
                "Creating table: {}", "to create table");
    }

    /**
     * A convenience method.
     * 
     * @return A fully configured executor which a client may use for executing their own statements.
     */
    protected JdbcExecutor executor() {
        // A new executor is created on every call and bound to this store.
        return new JdbcExecutor(this);
    }

    /**
     * A convenience method for a Store-less instance of the executor.
     * 
     * @param conn
     *        The connection that the executor will use.
     * @return A fully configured executor which a client may use for executing their own statements.
     */
    protected static JdbcExecutor storelessExecutor(final Connection conn) {
        return new JdbcExecutor(conn);
    }

    /**
     * A convenience method.
     * 
     * @return A generator that will generate some common DDL statements required to (re)create schemas.
     */
    public JdbcDdlGenerator ddlGenerator() {
        return new JdbcDdlGenerator(dbType);
    }

    @Override
    public void truncate(final Class<?> classRef) throws GaiaDataAccessException {
        final String tabName = getTableName(classRef);
        logger.debug("Truncating table {}", tabName);
        // This runs on the store connection, so whether it takes effect at once depends on the
        // autocommit setting.
        executeSQL("truncate table " + tabName);
    }

    @Override
    protected AbstractUpdateManager createUpdateManager() throws GaiaException {
        return new JdbcUpdateManager();
    }

    /**
     * Override <code>reset()</code> to wipe our property configuration in affect.
     * 
     * @throws GaiaException
     */
    @Override
    public void reset() throws GaiaException {
        reset(true);
    }

    /**
     * The base state is reset first, then the configured property types are cleared and init()
     * runs again. The descriptor cache is reset last, and only when asked.
     */
    protected void reset(final boolean resetClassDescriptorManager) throws GaiaException {
        super.reset();
        PropertyConfiguration.clearConfiguredTypesList();
        init();

        // Need to reset the ClassDescriptorManager cache  
        if (resetClassDescriptorManager && readOnlyClassDescriptorManager != null) {
            // A store built with minimal initialisation has no descriptor manager to reset.
            getClassDescriptorManager().reset();
        }
    }

    @Override
    public void resetCachedStatements() throws GaiaConfigurationException {
        super.resetCachedStatements();

        logger.debug("Resetting query cache");
        queryCache.reset();
    }

    @Override
    public void commit() throws GaiaDataAccessException {
        // flush elements in the internal queue to the DB.
        flush();

        try {
            final long time = System.currentTimeMillis();
            // This uses the field directly, not getConnection(), so it never opens a fresh
            // connection just to commit it.
            conn.commit();
            if (jdbcTimer.isDebugEnabled()) {
                jdbcTimer.logCommit(System.currentTimeMillis() - time);
            }
        } catch (SQLException e) {
            throw new GaiaDataAccessException("Cannot commit", e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @start-html <br>
     *             Closing a JdbcStore closes the update manager and the store connection.
     */
    @Override
    public void close() throws GaiaDataAccessException {
        // closeStore() runs even if closing the update manager or the connection throws, and the
        // connection is closed even if closing the update manager throws. The cast matches
        // createUpdateManager(), which returns a JdbcUpdateManager.
        try {
            try {
                ((JdbcUpdateManager) updMgr).close();
            } finally {
                DbConnector.closeConnection(conn);
            }
        } finally {
            closeStore();
        }
    }

    /**
     * Shuts down an embedded Derby or H2 database used by this Store.  Normally, one would use the close method.
     * 
     * @throws GaiaDataAccessException
     *         there was a problem in the store shutdown process.
     */
    @Override
    public void shutdown() throws GaiaDataAccessException {

        // This does nothing for server databases or for Derby and H2 run in client mode.
        if (DatabaseType.DERBY.equals(dbType) && connectionInformation != null
                && JdbcUtils.isEmbeddedDerby(connectionInformation.getDriver())) {
            JdbcUtils.shutDownDerby(connectionInformation);
        } else if (DatabaseType.H2.equals(dbType) && connectionInformation != null
                && JdbcUtils.isEmbeddedH2(connectionInformation.getDriver(), connectionInformation.getUrl())) {
            JdbcUtils.shutdownH2(connectionInformation);
        }
    }

    public JdbcConnectionInformation getConnectionInformation() {
        return connectionInformation;
    }

    @Override
    public void addAllObjects(final Class<? extends GaiaRoot> dmClass, final Iterable<? extends GaiaRoot> gaiaRootList,
            final boolean commitAfterwards) throws GaiaDataAccessException {

        // The commit here is in addition to whatever the base class does. commit() flushes the
        // queue once more before committing the connection.
        super.addAllObjects(dmClass, gaiaRootList, commitAfterwards);

        if (commitAfterwards) {
            commit();
        }
    }

    /**
     * {@inheritDoc} 
     * 
     * @start-html <br>
     *             This method also executes a rollback on the database connection.
     */
    @Override
    public void rollback() throws GaiaDataAccessException {
        // The base-class rollback runs first. The JDBC rollback follows on the store connection.
        super.rollback();
        try {
            final long time = System.currentTimeMillis();

            // This uses the field directly, not getConnection(), so it acts on the connection that
            // did the work and never opens a new one.
            conn.rollback();
            if (jdbcTimer.isDebugEnabled()) {
                jdbcTimer.logRollback(System.currentTimeMillis() - time);
            }
        } catch (SQLException ex) {
            throw new GaiaDataAccessException("Cannot rollback", ex);
        }
    }

    @Override
    public void addObject(final GaiaRoot row) throws GaiaDataAccessException {
        super.addObject(row);
    }

    /**
     * This goes to the base class directly, so only the queued objects of the given class are
     * written. The connection transaction stays open.
     */
    public void flush(final Class<?> aClass) throws GaiaDataAccessException {
        super.commit(aClass);
    }

    /**
     * This must call super.commit() and not commit(). The overridden commit() calls flush() first,
     * so routing through it here would recurse. This pushes queued objects to the database but
     * does not commit the JDBC transaction.
     */
    public void flush() throws GaiaDataAccessException {
        super.commit();
    }

    /**
     * Provides direct access to the underlying JDBC {@link java.sql.Connection} and will establish it if it is not already there. 
     * 
     * This method is useful if you want to use SQL code directly to perform your operation. This connection is tied to the
     * store and will be committed and rolled-back by any commit and rollback methods that this <code>Store</code>
     * encapsulates.
     * 
     * @return a connection to a database
     * @throws GaiaDataAccessException
     */
    public final Connection getConnection() throws GaiaDataAccessException {

        try {
            // A connection that was closed elsewhere is replaced transparently on the next call.
            if (null == conn || conn.isClosed()) {
                conn = getNewConnection();
                // The cached metadata belonged to the old connection. Clearing it forces
                // getDatabaseMetaData() to fetch it again from the new one.
                metaData = null;
            }
        } catch (SQLException e) {
            throw new GaiaDataAccessException(ErrorMessageFormat.format("Could not get connection to DB :{0}", e));
        }
        return conn;
    }

    /**
     * Changes whether or not autocommit is on.
     * 
     * @param in_useAutoCommit
     *        true to allow autocommit, false to disable it.
     * @throws GaiaDataAccessException
     *         an error occurred changing autocommit.
     */
    public void setAutoCommit(final boolean in_useAutoCommit) throws GaiaDataAccessException {
        try {
            getConnection().setAutoCommit(in_useAutoCommit);
            // The flag is recorded only after the connection accepts it. Later replacement
            // connections from getNewConnection() inherit it.
            useAutoCommit = in_useAutoCommit;
        } catch (SQLException e) {
            throw new GaiaDataAccessException("Failed to set auto-commit to " + in_useAutoCommit, e);
        }
    }

    /**
     * Sets the transaction isolation level of the current connection.
     * 
     * @param level
     *        the level to use - note, not all databases allow you to change the transaction isolation level once a transaction
     *        has been started.
     * @throws GaiaDataAccessException
     *         there was some database issue.
     * @see java.sql.Connection#setTransactionIsolation(int)
     */
    public void setTransactionIsolation(final int level) throws GaiaDataAccessException {
        try {
            getConnection().setTransactionIsolation(level);
        } catch (SQLException e) {
            throw new GaiaDataAccessException(
                    "Failed to change transaction isolation level.  "
                            + "Depending on the db, it may not be possible if you are in a transaction.", e);
        }
    }

    /**
     * Gets the transaction isolation mode set by this modules connection.
     * 
     * @return transactionIsolation level set in connection
     * @throws GaiaDataAccessException
     *         there was some database issue.
     * @see java.sql.Connection#setTransactionIsolation(int)
     */
    public long getTransactionIsolation() throws GaiaDataAccessException {
        // The JDBC isolation level is an int, widened here to long.
        try {
            return getConnection().getTransactionIsolation();
        } catch (SQLException e) {
            throw new GaiaDataAccessException(
                    "Failed to change transaction isolation level.  Depending on the db,"
                            + " it may not be possible if you are in a transaction.", e);
        }
    }

    /**
     * Creates a new connection using the data in this Store.  <code>Connection.setAutoCommit()</code> is called using the member variable <code>useAutoCommit</code>, so the autoCommit status is set by calling the <code>setAutoCommit</code> method.
     * 
     * @return a subsequent call to this method will return a new connection instance.
     * @throws GaiaDataAccessException
     *         a problem in the db connectivity.
     */
    public Connection getNewConnection() throws GaiaDataAccessException {
        // Every call opens a new connection that is not stored in conn. The caller owns it and
        // must close it.
        final Connection newConn = connectionInformation.getConnection();

        if (logger.isDebugEnabled()) {
            logger.debug("Got Connection {}", newConn);
        }

        try {
            // Autocommit comes from the store flag, so the constructor must set useAutoCommit
            // before the first connection is opened.
            newConn.setAutoCommit(useAutoCommit);
        } catch (SQLException e) {
            DbConnector.closeConnection(newConn);
            throw new GaiaDataAccessException("Failed to set the connection autoCommit to " + useAutoCommit, e);
        }
        return newConn;
    }

    /**
     * Executes a query and returns the <code>ResultSet</code>.
     * <p>
     * The existing connection will be used.
     * <p>
     * 
     * @param stmnt
     *        a select query.
     * @param params
     *        an array of parameters required to run this query.
     * @return a resultset from the query and parameters supplied (See java.sql.ResultSet).
     * @throws GaiaDataAccessException
     */
    public ResultSet executeQuerySQL(final String stmnt, final Object params[]) throws GaiaDataAccessException {

        return executeQuerySQL(getConnection(), stmnt, params);
    }

    public ResultSet executeQuerySQL(final StoreQueryOptions queryOptions, final String stmnt, final Object params[])
            throws GaiaDataAccessException {

        return executeQuerySQL(getConnection(), queryOptions, stmnt, params);
    }

    /**
     * Executes a query and returns the <code>ResultSet</code>.
     * <p>
     * The existing connection will be used.
     * <p>
     * 
     * @param stmnt
     *        a select query.
     * @return a resultset from the query and parameters supplied (See java.sql.ResultSet).
     * @throws GaiaDataAccessException
     */
    public ResultSet executeQuerySQL(final String stmnt) throws GaiaDataAccessException {
        return executeQuerySQL(getConnection(), stmnt);
    }

    /**
     * Returns a <code>ResultSet</code> from the query and parameters supplied.
     * <p>
     * An Object array of parameters passed in will be used to set parameters in the query supplied.
     * <p>
     * These parameters must be supplied in the correct order.
     * <p>
     * 
     * @param in_conn
     *        the connection to use for the query.
     * @param stmnt
     *        a valid select query.  Use question marks to insert parameter placeholders which will be set in the object arrays supplied in the order supplied in the stmnt.
     * @param params
     *        a Object[] to pass to the query.
     * 
     * @return a resultset from the query and values supplied (see java.sql.ResultSet).
     * 
     * @throws GaiaDataAccessException
     *         executing the query failed.
     */
    public ResultSet executeQuerySQL(final Connection in_conn, final String stmnt, final Object... params)
            throws GaiaDataAccessException {

        // The store default settings supply the fetch size and LOB prefetch.
        return executeQuerySQL(in_conn, storeSettings.getDefaultSettings(), stmnt, params);
    }

    public ResultSet executeQuerySQL(final Connection in_conn, final StoreQueryOptions queryParams, final String stmnt,
            final Object... params)
            throws GaiaDataAccessException {

        return executeInternalQuery(in_conn, null, queryParams, stmnt, params);
    }

    /**
     * Creates a GaiaTable from the query and parameters supplied.
     * <p>
     * An Object array of parameters passed in will be used to set parameters in the query supplied.
     * <p>
     * These parameters must be supplied in the correct order.
     * <p>
     * The existing connection will be used.
     * 
     * @param stmnt
     *        a valid select query.  Use question marks to insert parameter placeholders which will be set in the object arrays supplied in the order supplied in the stmnt.
     * @param params
     *        a Object[] to pass to the query.
     * @return a GaiaTable from the query and values supplied.
     * @throws GaiaDataAccessException
     *         executing the query failed.
     */
    @Override
    public GaiaTable executeQueryGT(final String stmnt, final Object... params) throws GaiaDataAccessException {
        return executeQueryGT(getConnection(), stmnt, params);
    }

    public GaiaTable executeQueryGT(final Connection in_conn, final String stmnt, final Object... params)
            throws GaiaDataAccessException {

        final ResultSet rs = executeInternalQuery(in_conn, null, storeSettings.getDefaultSettings(), stmnt, params);
        // The column descriptors are derived from the SQL text rather than from a class
        // configuration, using the class descriptor manager. That manager is null after a minimal
        // initialisation.
        return new JdbcGaiaTable(rs, TableDescriptors.forSqlStatement(stmnt, getClassDescriptorManager()));
    }

    private ResultSet executeInternalQuery(final Connection in_conn, final Class<?> dmClass,
            final StoreQueryOptions queryOptions, final String stmnt, final Object... params) throws GaiaDataAccessException {

        // Query options must never be null. Callers without their own options pass the store
        // default settings.
        if (queryOptions == null) {
            throw new IllegalArgumentException("queryParameters argument *must* be supplied.");
        }

        final PreparedStatement pStmt = setupPreparedStatement(in_conn, queryOptions, stmnt, params);

        // The timing covers only execution, not statement preparation or parameter binding.
        long startTime = System.currentTimeMillis();
        ResultSet result = StatementUtility.executeSqlQueryAndCloseIfException(pStmt, stmnt);

        if (jdbcTimer.isDebugEnabled()) {
            final long duration = System.currentTimeMillis() - startTime;
            // With no class, the timing is logged as a general query. With a class, it is logged
            // per class.
            if (dmClass == null) {
                jdbcTimer.logGeneral(duration, stmnt, params, "general query");
            } else {
                jdbcTimer.logQuery(duration, dmClass, stmnt, params);
            }
        }
        return result;
    }

    public GaiaTable executeQueryGTClass(final String stmnt, final Class<?> dmClass, final Object... params)
            throws GaiaDataAccessException {
        return executeQueryGTClass(getQueryInformationForClass(dmClass), stmnt, params);
    }

    public GaiaTable executeQueryGTClass(final JdbcClassConfiguration jdbcClassConf, final String stmnt, final Object... params)
            throws GaiaDataAccessException {
        final Connection c = getConnection();
        // The class configuration serves both as the query options, supplying fetch size and LOB
        // prefetch, and as the source of the table descriptors.
        final ResultSet rs = executeInternalQuery(c, jdbcClassConf.getDmClass(), jdbcClassConf, stmnt, params);
        return new JdbcGaiaTable(rs, jdbcClassConf.getDescriptors());
    }

    public long executeQueryGTCount(final Class<?> dmClass, final String stmnt, final Object... params)
            throws GaiaDataAccessException {
        final Connection c = getConnection();
        // The statement must return a single long value. The time comes from StatementUtility's
        // measurement.
        final StatementUtility.TimedResult<Long> result = StatementUtility.executeLongQuery(c, stmnt, params);
        if (jdbcTimer.isDebugEnabled()) {
            jdbcTimer.logCount(result.executeTime, dmClass, result.value, stmnt, params);
        }
        return result.value;
    }

    /**
     * Executes a query on the backend.
     * 
     * @param stmnt
     *        the query to be executed.
     * @param params
     *        the parameters required by the query to be executed.
     * @return the result of the query.
     * @throws GaiaDataAccessException
     *         if there was a problem anywhere in the execution.
     */
    @Override
    public int executeSQL(final String stmnt, final Object... params) throws GaiaDataAccessException {
        return executeSQL(getConnection(), stmnt, params);
    }

    /**
     * Executes a statement without parameters on the store connection.
     * 
     * @param stmnt
     *        query to run.
     */
    public int executeSQL(final String stmnt) throws GaiaDataAccessException {
        return executeSQL(getConnection(), stmnt);
    }

    /**
     * Executes a query on the backend.
     * 
     * @param in_conn
     *        the Connection required to execute the statement.
     * @param stmnt
     *        the query to be executed.
     * @param params
     *        the parameters required by the query to be executed.
     * @return the result of the query.
     * @throws gaia.cu1.tools.exception.GaiaDataAccessException
     */
    public int executeSQL(final Connection in_conn, final String stmnt, final Object... params) throws GaiaDataAccessException {
        final PreparedStatement pst = StatementUtility.createPreparedStatement(stmnt, in_conn);
        return executeSQL(pst, stmnt, params);
    }

    /**
     * The statement is always closed in the finally block. The caught exception is passed along,
     * so a failure while closing does not hide the original error.
     */
    private int executeSQL(final PreparedStatement pst, final String query, final Object... params)
            throws GaiaDataAccessException {
        Exception exception = null;
        try {
            try {
                StatementUtility.setStatementParameters(pst, params);
                final long time = System.currentTimeMillis();
                final boolean isResultSet = pst.execute();
                final long duration = System.currentTimeMillis() - time;
                final int returnValue;
                // The result is -1 when execute() yields a ResultSet, otherwise the update count.
                // For example, an update touching 3 rows returns 3, and a select returns -1.
                if (isResultSet) {
                    returnValue = -1;
                } else {
                    returnValue = pst.getUpdateCount();
                }
                if (jdbcTimer.isDebugEnabled()) {
                    jdbcTimer.logGeneral(duration, query, params, "general update: count = " + returnValue);
                }
                return returnValue;
            } catch (SQLException | GaiaDataAccessException e) {
                exception = e;
                throw new GaiaDataAccessException(
                        ErrorMessageFormat.format("Failed to execute the database query ''{0}''", query), e);
            }
        } finally {
            StatementUtility.closeStatement(pst, exception);
        }
    }

    public int executeSqlUpdate(final String stmnt, final Object... params) throws GaiaDataAccessException {
        return executeSqlUpdate(getConnection(), stmnt, params);
    }

    public int executeSqlUpdate(final Connection in_conn, final String stmnt, final Object... params)
            throws GaiaDataAccessException {
        final StatementUtility.TimedResult<Integer> result = StatementUtility.executeSqlUpdate(in_conn, stmnt, params);
        if (jdbcTimer.isDebugEnabled()) {
            jdbcTimer.logGeneral(result.executeTime, stmnt, params, "general update: count = " + result.value);
        }
        return result.value;
    }

    /**
     * On success the caller owns the returned statement and must close it, along with any
     * ResultSet taken from it. The statement is closed here only when configuring it throws.
     */
    private PreparedStatement setupPreparedStatement(final Connection in_conn,
            final StoreQueryOptions queryOptions, final String stmnt, final Object... params) throws GaiaDataAccessException {
        Throwable caughtException = null;
        final PreparedStatement pStmt = StatementUtility.createStatementAndSetParameters(in_conn, stmnt, params);
        try {
            configureStatementForQuery(pStmt, queryOptions);
        } catch (SQLException ex) {
            caughtException = ex;
            final String errorMsg = ErrorMessageFormat.format("{0} when configuring the statement parameters",
                    ex.getMessage());
            throw new GaiaDataAccessException(errorMsg, ex);
        } catch (Throwable e) {
            caughtException = e;
            throw e;
        } finally {
            if (caughtException != null) {
                StatementUtility.closeStatement(pStmt, caughtException);
            }
        }
        return pStmt;
    }

    private void configureStatementForQuery(final PreparedStatement pStmt, final StoreQueryOptions queryOptions)
            throws SQLException {
        final int rowFetchSize = queryOptions.getRowFetchSize();
        // -1 means the row fetch size is left unchanged
        if (-1 != rowFetchSize) {
            logger.trace("Setting Row Fetch Size to: {}", rowFetchSize);
            pStmt.setFetchSize(rowFetchSize);
        }

        // LOB prefetch is set only for Oracle. For every other database the value is ignored.
        if (DatabaseType.ORACLE.equals(dbType)) {
            // set the lob prefetch size for a given statement; -2 means it is left unchanged.
            final int lobPrefetchSize = queryOptions.getLobPrefetchSize();
            // -2, not -1, is the marker here for leaving the driver setting unchanged.
            if (-2 != lobPrefetchSize) {
                logger.trace("Setting lob prefetch size to: {}", lobPrefetchSize);
                JdbcOracleSpecific.setLobPrefetch(pStmt, lobPrefetchSize);
            }
        }
    }

    /**
     * Returns a <code>PreparedStatement</code> for the supplied query.
     * <p>
     * An Object array of parameters passed in will be used to set the parameters in the query supplied. An existing connection will be used.
     * <p>
     * 
     * @param stmnt
     *        a valid select query.  Use question marks to insert parameter placeholders which will be set in the object arrays supplied in the order supplied in the stmnt.
     * @param params
     *        a Object[] to pass to the query.
     * @return a PreparedStatement from the query and values supplied.
     * @throws GaiaDataAccessException
     */
    public PreparedStatement getPreparedStatement(final String stmnt, final Object[] params) throws GaiaDataAccessException {
        return getPreparedStatement(getConnection(), stmnt, params);
    }

    /**
     * Returns a <code>PreparedStatement</code> that can be used to execute the supplied query.
     * <p>
     * An Object array of parameters passed in will be used to set the parameters in the query supplied and the PreparedStatement returned from this method.
     * <p>
     * 
     * @param in_conn
     *        the connection to use for the prepared statement.
     * @param stmnt
     *        a valid select query.  Use question marks to insert parameter placeholders which will be set in the object arrays supplied in the order supplied in the stmnt.
     * @param params
     *        a Object[] to pass to the query.
     * @return a PreparedStatement from the query and values supplied.
     * @throws GaiaDataAccessException
     */
    public PreparedStatement getPreparedStatement(final Connection in_conn, final String stmnt, final Object[] params)
            throws GaiaDataAccessException {

        return getPreparedStatement(in_conn, storeSettings.getDefaultSettings(), stmnt, params);
    }

    public PreparedStatement getPreparedStatement(final Connection in_conn, final StoreQueryOptions queryOptions,
            final String stmnt, final Object[] params)
            throws GaiaDataAccessException {

        return setupPreparedStatement(in_conn, queryOptions, stmnt, params);
    }

    public TableDescriptors getTableDescriptorsForClass(final Class<?> dmClass)
            throws GaiaDataAccessException {

        return TableDescriptors.forTable(getTableName(dmClass), getClassDescriptorManager());
    }

    public JdbcClassConfiguration getQueryInformationForClass(final Class<?> dmClass)
            throws GaiaDataAccessException {

        // Settings are looked up per class, so fetch sizes can differ between classes.
        return new JdbcClassConfiguration(dmClass, storeSettings.getSettings(dmClass), getTableDescriptorsForClass(dmClass));
    }

    @Override
    public GaiaTable forTime(final Class<?> classRef, final long time) throws GaiaException {
        // A raw long time is interpreted on the TCB scale.
        return forTime(classRef, new GaiaTime(TimeScale.TCB, time));
    }

    public GaiaTable forTime(final Class<?> classRef, final GaiaTime time) throws GaiaException {
        // The solution id comes from the tracker for the class.
        return forTime(getSolutionIdTrackerInstance().getSolutionId(classRef), classRef, time);
    }

    public GaiaTable forTime(final long solutionId, final Class<?> classRef, final GaiaTime time) throws GaiaException {
        final String stmnt = queryCache.getLookupStatement(classRef);
        // The argument array is built around the cached statement, with the solution id placed
        // according to that statement. The time is passed in elapsed nanoseconds.
        final Object[] args = JdbcSolutionIdUtil.setArgumentsWithSolutionId(stmnt, solutionId, time.getElapsedNanoSecs());
        return executeQueryGTClass(stmnt, classRef, args);
    }

    @Override
    public long getCount(final Class<?> classRef, final long low, final long high) throws GaiaException {
        return getCount(getSolutionIdTrackerInstance().getSolutionId(classRef), classRef, low, high);
    }

    @Override
    public long getCount(final long solutionId, final Class<?> classRef, final long low, final long high) throws GaiaException {
        if (logger.isDebugEnabled()) {
            logger.debug("Counting {} objects in range [{}, {}] for solutionId={}", classRef.getName(), low, high, solutionId);
        }
        final String stmnt = queryCache.getCountStatement(classRef);
        final Object[] args = JdbcSolutionIdUtil.setArgumentsWithSolutionId(stmnt, solutionId, low, high);
        return executeQueryGTCount(classRef, stmnt, args);
    }

    @Override
    public long getCount(final Class<?> classRef, final String predicate) throws GaiaDataAccessException {
        // The explicit empty array is required. Without it, a call with two arguments resolves to
        // this same two-argument overload rather than the varargs one, and would recurse forever.
        return getCount(classRef, predicate, new Object[0]);
    }

    @Override
    public long getCount(final Class<?> classRef, final String predicate, final Object... args)
            throws GaiaDataAccessException {

        if (logger.isDebugEnabled()) {
            logger.debug("Counting {} objects objects matching predicate \"{}\" with arguments {}", classRef.getName(),
                    predicate, Arrays.toString(args));
        }
        // The count statement is cached per class and predicate. Its arguments are bound in order
        // to the predicate's placeholders.
        final String squery = queryCache.getCountStatement(classRef, predicate);
        return executeQueryGTCount(classRef, squery, args);
    }

    @Override
    public GaiaTable getRange(final Class<?> classRef, final long low, final long high) throws GaiaException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all {} objects in range [{}, {}]", classRef.getName(), low, high);
        }
        final String stmnt = queryCache.getRangeStatement(classRef);
        final Object[] args = JdbcSolutionIdUtil.setArgumentsWithSolutionId(stmnt, getSolutionIdTrackerInstance().getSolutionId(classRef), low, high);
        return executeQueryGTClass(stmnt, classRef, args);
    }

    @Override
    public GaiaTable getRange(final long solutionId, final Class<?> classRef, final long low, final long high)
            throws GaiaException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all {} objects in range [{}, {}] for solutionId={}", classRef.getName(), low, high, solutionId);
        }
        final String stmnt = queryCache.getRangeStatement(classRef);
        // Only the overloads taking an explicit solution id check that the cached statement
        // carries one. The tracker-based overloads leave argument building to
        // setArgumentsWithSolutionId.
        JdbcSolutionIdUtil.checkSolutionIdPresence(stmnt);
        final Object[] args = JdbcSolutionIdUtil.setArgumentsWithSolutionId(stmnt, solutionId, low, high);
        return executeQueryGTClass(stmnt, classRef, args);
    }

    @Override
    public GaiaTable getRange(final Class<?> classRef, final Object... params) throws GaiaDataAccessException {
        // No solution id is added here. The parameters are bound as given, in order, to the cached
        // range statement.
        final String stmnt = queryCache.getRangeStatement(classRef);
        return executeQueryGTClass(stmnt, classRef, params);
    }

    @Override
    public GaiaTable getRangeBySolutionId(final long solutionId, final Class<?> classRef) throws GaiaException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting all {} objects for solutionId={}", classRef.getName(), solutionId);
        }
        final String stmnt = queryCache.getLookupBySolutionIdStatement(classRef);
        final Object[] args = JdbcSolutionIdUtil.setArgumentsWithSolutionId(stmnt, solutionId);
        return executeQueryGTClass(stmnt, classRef, args);
    }

    @Override
    public GaiaTable lookup(final Class<?> classRef, final long id) throws GaiaException {
        final String stmnt = queryCache.getLookupStatement(classRef);
        final Object[] args = JdbcSolutionIdUtil.setArgumentsWithSolutionId(stmnt,
                getSolutionIdTrackerInstance().getSolutionId(classRef), id);
        return executeQueryGTClass(stmnt, classRef, args);
    }

    @Override
    public GaiaTable lookup(final long solutionId, final Class<?> classRef, final long id) throws GaiaException {
        final String stmnt = queryCache.getLookupStatement(classRef);
        // An explicit solution id is checked against the cached lookup statement before the
        // arguments are built.
        JdbcSolutionIdUtil.checkSolutionIdPresence(stmnt);
        final Object[] args = JdbcSolutionIdUtil.setArgumentsWithSolutionId(stmnt, solutionId, id);
        return executeQueryGTClass(stmnt, classRef, args);
    }

    @Override
    public GaiaTable lookupBySolutionId(final Class<?> classRef, final long solutionId) throws GaiaException {
        final String stmnt = queryCache.getLookupBySolutionIdStatement(classRef);
        final Object[] args = JdbcSolutionIdUtil.setArgumentsWithSolutionId(stmnt, solutionId);
        return executeQueryGTClass(stmnt, classRef, args);
    }

    @Override
    public GaiaTable matchedLookup(final Class<?> classRef, final short solutionId0, final short solutionId1)
            throws GaiaDataAccessException {
        // The matched statement must take exactly two parameters, bound in the order solutionId0,
        // then solutionId1.
        final String stmt = getMatchedProperty(classRef, null);

        if (stmt == null) {
            throw new GaiaDataAccessException("No 'matched' property set for " + classRef);
        }
        final Object[] args = { solutionId0, solutionId1 };
        // This runs as a general query, so the descriptors come from the SQL text and not from the
        // class.
        return executeQueryGT(stmt, args);
    }

    @Override
    public GaiaTable search(final Class<?> classRef, final String predicate) throws GaiaDataAccessException {
        // The explicit empty array is required. Without it, a call with two arguments resolves
        // back to this overload instead of the varargs version, recursing without end.
        return search(classRef, predicate, new Object[0]);
    }

    @Override
    public GaiaTable search(final Class<?> classRef, final String predicate, final Object... args)
            throws GaiaDataAccessException {

        if (logger.isDebugEnabled()) {
            logger.debug("Searching {} objects matching predicate \"{}\" with arguments {}",
                    classRef.getName(), predicate, Arrays.toString(args));
        }
        // The search statement is cached per class and predicate. The arguments must match the
        // predicate's placeholders in order.
        final String searchStmt = queryCache.getSearchStmt(classRef, predicate);
        return executeQueryGTClass(searchStmt, classRef, args);
    }

    public JdbcStoreQueryCache getQueryCache() {
        return queryCache;
    }

    @Override
    public JdbcStoreSettings getStoreSettings() {
        // The cast holds because the constructor passes a JdbcStoreSettings to the superclass.
        return (JdbcStoreSettings) super.getStoreSettings();
    }
}
