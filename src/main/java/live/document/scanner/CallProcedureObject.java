/*
 * Holds one stored procedure or function call found in a method, with its argument texts;
 * MethodObject.takeDbOperations turns it into a CALL operation on a PROCEDURE_FUNCTION.
 */
package live.document.scanner;

import java.util.List;

public class CallProcedureObject implements LogicObject {
    private final String procedure;
    private final List<String> params;

    public CallProcedureObject(String procedure, List<String> params) {
        this.procedure = procedure;
        this.params = params;
    }

    public String getProcedure() {
        return procedure;
    }

    public List<String> getParams() {
        return params;
    }

    /**
     * The procedure code: upper case, "PKG.NAME" or "NAME".
     */
    @Override
    public String getCode() {
        // Upper-casing gives "pkg.p" and "PKG.P" one code, so takeDbOperations merges them under
        // one name.
        return procedure.toUpperCase();
    }
}
