package live.document.scanner;

/**
 * SQL text that a method runs, until the SQL parser turns it into procedure calls and table visits.
 */
public class CallSqlObject implements LogicObject {
    private final String sql;

    public CallSqlObject(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public String getCode() {
        return sql;
    }
}
