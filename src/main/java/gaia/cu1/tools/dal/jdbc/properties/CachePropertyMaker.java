package gaia.cu1.tools.dal.jdbc.properties;

import gaia.cu1.tools.dal.jdbc.JdbcStore;

/**
 * CacheJdbcStore requires a property file to translate the SQL. This
 * class generates the properties for Cache
 */
public class CachePropertyMaker extends AbstractPropertyMaker {

    public CachePropertyMaker() {
        // Input SQL is in Oracle form, hence the NUMBER, VARCHAR2 and RAW rewrites below.
        super(JdbcStore.DatabaseType.ORACLE);
    }

    /**
     * Maps a DAL object to a Cache entry by replacing all the types in the SQL.
     *
     * @param className Name of the class mapped to the properties
     * @param propValue SQL in the default format
     * @return Cache-compliant SQL
     */
    @Override
    public String replaceCreateTable(String className, String propValue) {

        // now replace the types
        String tmp = propValue;

        tmp = tmp.replace("NUMBER(3)", "SMALLINT");
        tmp = tmp.replace("NUMBER(6)", "SMALLINT");
        tmp = tmp.replace("NUMBER(12)", "INT");
        tmp = tmp.replace("NUMBER(37)", "BIGINT");
        tmp = tmp.replace("BINARY_FLOAT", "FLOAT");

        tmp = tmp.replace("BINARY_DOUBLE", "DOUBLE");
        
        // The closing parenthesis keeps this from matching NUMBER(12), so where it sits in the
        // order does not matter.
        tmp = tmp.replace("NUMBER(1)", "SMALLINT");
        tmp = tmp.replace("VARCHAR2(", "VARCHAR(");

        // The length is kept: RAW(16) becomes VARBINARY(16).
        tmp = tmp.replaceAll("RAW\\((\\d+)\\)", "VARBINARY\\($1\\)");

        tmp = tmp.replace("BLOB", "LONGVARBINARY");
        tmp = tmp.replace("CLOB", "LONGVARCHAR");

        return tmp;
    }
}
