/*
 * The kind of database object a DbOperation names.
 */
package live.document.scanner;

public enum DbObjectTypeEnum {
    TABLE,
    PROCEDURE_FUNCTION
}
