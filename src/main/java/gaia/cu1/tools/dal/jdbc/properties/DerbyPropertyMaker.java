package gaia.cu1.tools.dal.jdbc.properties;

import gaia.cu1.tools.dal.jdbc.JdbcStore;

/**
 * DerbyJdbcStore requires a property file to translate the SQL. This
 * class generates the properties for Derby
 */
public class DerbyPropertyMaker extends AbstractPropertyMaker {

    public DerbyPropertyMaker() {
        // Input SQL is in MySQL form, so the rewrites below look for MySQL type names.
        super(JdbcStore.DatabaseType.MYSQL);
    }

    /**
     * Maps a DAL object to a Derby entry by replacing all the types in the SQL.
     *
     * @param className Name of the class mapped to the properties
     * @param createTable SQL in the default format
     * @return Derby-compliant SQL
     */
    @Override
    public String replaceCreateTable(String className, String createTable) {
        // now replace the types
        String tmp = createTable;

        tmp = tmp.replace("TINYINT", "SMALLINT");
        // BOOLEAN columns are stored as SMALLINT, just like TINYINT.
        tmp = tmp.replace("BOOLEAN", "SMALLINT");

        // LONGBLOB collapses to BLOB and LONGTEXT to CLOB.
        tmp = tmp.replace("LONGBLOB", "BLOB");
        tmp = tmp.replace("FLOAT", "REAL");
        tmp = tmp.replace("LONGTEXT", "CLOB");

        return tmp;
    }
}
