/*
 * Names a variable within a context; both parts must be non-null, and the code joins them as
 * context, dot, name.
 */
package live.document.generator.graph.model;

import java.util.Objects;

public class VariableModel {

    public static final String LABEL = "VARIABLE";

    private String name;
    private String contextName;

    public VariableModel(String name, String contextName) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(contextName);
        this.name = name;
        this.contextName = contextName;
    }

    public String getName() {
        return name;
    }

    public String getContextName() {
        return contextName;
    }

    /**
     * Example: context pkg.proc and name v_count give pkg.proc.v_count, so the same name in two
     * contexts yields two codes.
     */
    public String getCode() {
        return this.contextName + "." + this.name;
    }
}
