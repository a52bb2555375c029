/*
 * Fixtures for the scanner tests. pay passes a constant SQL, while payTraced passes a parameter
 * after a trace call that takes no SQL. payState mixes the constant with a computed argument, and
 * audit calls through a subclass of Jdbc. find throws an exception built by a factory method, and
 * describe reaches an inherited superclass method. RefundController's generic handle makes javac
 * add a bridge method.
 */
package live.document.sample;

import live.document.annotation.Doc;

/**
 * The scanner's rules: which string is the SQL, what is thrown, SQL methods named with their class,
 * the lookup order of calls and javac's bridge methods.
 */
public class ScanCases {
    static final String SQL_UPDATE = "update orders set state = ? where id = ?";

    private final Jdbc jdbc = new Jdbc();
    private final AuditJdbc auditJdbc = new AuditJdbc();

    public static class Jdbc {
        public void update(String sql, Object... args) {
        }

        public void trace(String message) {
        }

        public void call(String sql) {
        }
    }

    public static class AuditJdbc extends Jdbc {
        void notifyCustomer() {
            call("{call notify_customer(?)}");
        }
    }

    void pay(int id) {
        jdbc.update(SQL_UPDATE, "PAID", id);
    }

    void payTraced(String sql) {
        jdbc.trace("audit");
        jdbc.update(sql);
    }

    void payState(String state, int id) {
        jdbc.update(SQL_UPDATE, state.trim(), id);
    }

    void audit() {
        auditJdbc.call("{call notify_customer(?)}");
    }

    void find(boolean missing) {
        Object found = new StringBuilder();
        if (missing) {
            // The thrown value comes from the return of notFound(), an IllegalStateException, not
            // from a new expression at this line.
            throw notFound();
        }
    }

    static RuntimeException notFound() {
        return new IllegalStateException("missing");
    }

    interface Describable {
        default String describe() {
            return "describable";
        }
    }

    static class Shape {
        public String describe() {
            return "shape";
        }
    }

    static class Polygon extends Shape {
    }

    static class Square extends Polygon implements Describable {
    }

    /**
     * Resolves to Shape.describe through Polygon, because a superclass method wins over the
     * Describable default, so this returns "shape".
     */
    String describe(Square square) {
        return square.describe();
    }

    interface Handler<T> {
        void handle(T request);
    }

    /**
     * Implementing Handler<String> makes javac add a synthetic handle(Object) bridge that casts
     * its argument and calls handle(String).
     */
    static class RefundController implements Handler<String> {
        @Doc(value = "退款", root = true)
        public void handle(String refund) {
        }
    }
}
