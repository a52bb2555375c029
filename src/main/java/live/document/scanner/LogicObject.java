package live.document.scanner;

/**
 * What a method calls or visits: a method, a procedure call, a table visit or SQL to explain.
 */
public interface LogicObject {
    String getCode();
}
