package gaia.cu1.tools.dal.jdbc.properties;

import gaia.cu1.tools.dal.jdbc.JdbcStore;

/**
 * SqlServerJdbcStore requires a property file to translate the SQL. This
 * class generates the properties for SqlServer
 */
public class SqlServerPropertyMaker extends AbstractPropertyMaker {

    public SqlServerPropertyMaker() {
        // Input SQL is in Oracle form.
        super(JdbcStore.DatabaseType.ORACLE);
    }

    /**
     * Maps a DAL object to a SqlServer entry by replacing all the types in the SQL.
     *
     * @param className Name of the class mapped to the properties
     * @param propValue SQL in the default format
     * @return SqlServer-compliant SQL
     */
    @Override
    public String replaceCreateTable(String className, String propValue) {

        // now replace the types
        String tmp = propValue;

        tmp = tmp.replace("NUMBER(3)", "SMALLINT");
        tmp = tmp.replace("NUMBER(6)", "SMALLINT");
        tmp = tmp.replace("NUMBER(12)", "INT");
        tmp = tmp.replace("NUMBER(37)", "BIGINT");
        tmp = tmp.replace("BINARY_FLOAT", "REAL");
        // BINARY_FLOAT maps to REAL and BINARY_DOUBLE to FLOAT, since SQL Server's default FLOAT
        // is double precision.
        tmp = tmp.replace("BINARY_DOUBLE", "FLOAT");

        tmp = tmp.replace("NUMBER(1)", "SMALLINT");

        tmp = tmp.replace("VARCHAR2(", "VARCHAR(");

        // RAW(16) becomes VARBINARY(16), which contains no BLOB, and VARBINARY(MAX) contains no
        // CLOB, so no rule rewrites another rule's output.
        tmp = tmp.replaceAll("RAW\\((\\d+)\\)", "VARBINARY\\($1\\)");

        tmp = tmp.replace("BLOB", "VARBINARY(MAX)");
        tmp = tmp.replace("CLOB", "VARCHAR(MAX)");
        return tmp;
    }
}
