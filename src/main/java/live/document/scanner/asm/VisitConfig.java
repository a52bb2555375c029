package live.document.scanner.asm;

import java.util.HashSet;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * What the class visitor looks for: the methods (name, or owner class + "." + name) that run SQL.
 */
@Getter
@Builder
public class VisitConfig {
    private Set<String> sqlExecuteMethodNames;

    /**
     * A null set of SQL method names becomes empty.
     */
    public VisitConfig normalize() {
        if (sqlExecuteMethodNames == null) {
            sqlExecuteMethodNames = new HashSet<>();
        }
        return this;
    }
}
