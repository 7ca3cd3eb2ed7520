package gaia.cu1.tools.dal.jdbc.properties;

import gaia.cu1.tools.dal.jdbc.JdbcStore;

/**
 * PostgresJdbcStore requires a property file to translate the SQL. This
 * class generates the properties for Postgres
 */
public class PostgresPropertyMaker extends AbstractPropertyMaker {

    public PostgresPropertyMaker() {
        // Input SQL is in MySQL form.
        super(JdbcStore.DatabaseType.MYSQL);
    }

    /**
     * Maps a DAL object to a Postgres entry by replacing all the types in the SQL.
     *
     * @param className Name of the class mapped to the properties
     * @param createTable SQL in the default format
     * @return Postgres-compliant SQL
     */
    @Override
    public String replaceCreateTable(String className, String createTable) {
        // now replace the types
        String tmp = createTable;

        tmp = tmp.replace("TINYINT", "SMALLINT");
        // This must run before the BLOB rewrite so that LONGBLOB ends up as BYTEA; the other order
        // would leave LONGBYTEA.
        tmp = tmp.replace("LONGBLOB", "BLOB");
        tmp = tmp.replace("BLOB", "BYTEA");

        tmp = tmp.replace("LONGTEXT", "TEXT");

        tmp = tmp.replace("DOUBLE", "DOUBLE PRECISION");
        // DOUBLE PRECISION contains no FLOAT, so this step leaves it alone.
        tmp = tmp.replace("FLOAT", "REAL");

        return tmp;
    }
}
