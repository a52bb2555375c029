/*
 * Unchecked exception that carries only a message and is thrown by the sample order checks.
 */
package live.document.sample;

public class OrderException extends RuntimeException {
    public OrderException(String message) {
        super(message);
    }
}
