/*
 * A table that SQL reads or writes, with the kind of statement. UNSUPPORTED_SQL_CALL uses Query,
 * so it shows up as a READ of its placeholder name.
 */
package live.document.scanner;

public class VisitTableObject implements LogicObject {
    /**
     * Marks SQL that could not be explained into a table or a procedure.
     */
    public static final VisitTableObject UNSUPPORTED_SQL_CALL = new VisitTableObject("<UNSUPPORTED_SQL>", DbTableOperationEnum.Query);

    private final String tableName;
    private final DbTableOperationEnum operation;

    public VisitTableObject(String tableName, DbTableOperationEnum operation) {
        this.tableName = tableName;
        this.operation = operation;
    }

    public String getTableName() {
        return tableName;
    }

    public DbTableOperationEnum getOperation() {
        return operation;
    }

    @Override
    public String getCode() {
        // Upper-cased only for the code; getTableName keeps the case as given.
        return tableName.toUpperCase();
    }
}
