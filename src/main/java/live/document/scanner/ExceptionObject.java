/*
 * Holds one "throw new X(...)" found in a method's bytecode: the throwing method, the dotted
 * exception class name and the message text.
 */
package live.document.scanner;

/**
 * An exception thrown in a method: "throw new X(message)".
 */
public class ExceptionObject {
    private final MethodObject caller;
    private final String exceptionClassName;
    private final String message;

    public ExceptionObject(MethodObject caller, String exceptionClassName, String message) {
        this.caller = caller;
        this.exceptionClassName = exceptionClassName;
        // The message is null when no string constant came before the constructor call.
        this.message = message;
    }

    public MethodObject getCaller() {
        return caller;
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public String getMessage() {
        return message;
    }
}
