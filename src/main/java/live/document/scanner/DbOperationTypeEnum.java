/*
 * How a DbOperation touches its object: read, write or call.
 */
package live.document.scanner;

public enum DbOperationTypeEnum {
    READ,
    WRITE,
    CALL
}
