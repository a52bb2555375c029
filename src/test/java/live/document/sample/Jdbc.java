/*
 * Sample SQL executor whose execute accepts any string and does nothing.
 */
package live.document.sample;

public class Jdbc {
    public void execute(String sql) {
    }
}
