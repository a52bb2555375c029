package live.document.plsqlscanner;

public enum PlSqlObjectTypeEnum {
    PROCEDURE,
    FUNCTION,
    /**
     * Any other top-level statement: plain DML, an anonymous block, a CALL or a JDBC escape.
     */
    STATEMENT
}
