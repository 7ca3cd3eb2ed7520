package gaia.cu1.tools.dal.jdbc.properties;

import gaia.cu1.tools.dal.jdbc.JdbcStore;

/**
 * H2 requires a property file to translate the SQL. This
 * class generates the properties for H2
 */
public class H2PropertyMaker extends AbstractPropertyMaker {

    public H2PropertyMaker() {
        // Input SQL is in Oracle form.
        super(JdbcStore.DatabaseType.ORACLE);
    }

    /**
     * Maps a DAL object to a H2 entry by replacing all the types in the SQL.
     *
     * @param className Name of the class mapped to the properties
     * @param propValue SQL in the Oracle format
     * @return H2-compliant SQL
     */
    @Override
    public String replaceCreateTable(String className, String propValue) {

        // now replace the types
        String tmp = propValue;

        // (?i) makes every rewrite here match lower-case type names too. The escaped parentheses
        // keep NUMBER(1) from matching NUMBER(12). Unlike the Cache and SqlServer makers,
        // NUMBER(1) becomes BOOLEAN.
        tmp = tmp.replaceAll("(?i)NUMBER\\(1\\)", "BOOLEAN");
        tmp = tmp.replaceAll("(?i)NUMBER\\(3\\)", "TINYINT");
        tmp = tmp.replaceAll("(?i)NUMBER\\(6\\)", "SMALLINT");
        tmp = tmp.replaceAll("(?i)NUMBER\\(12\\)", "INT"); // Use (?i) to make case insensitive
        tmp = tmp.replaceAll("(?i)NUMBER\\(37\\)", "BIGINT");
        tmp = tmp.replaceAll("(?i)BINARY_FLOAT", "REAL");
        
        tmp = tmp.replaceAll("(?i)BINARY_DOUBLE", "DOUBLE");
        tmp = tmp.replaceAll("(?i)VARCHAR2\\(", "VARCHAR\\(");

        // RAW(16) becomes BINARY(16). BLOB and CLOB are left unchanged.
        tmp = tmp.replaceAll("(?i)RAW\\((\\d+)\\)", "BINARY\\($1\\)");

        return tmp;
    }
}
