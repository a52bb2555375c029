package live.document.plsqlscanner;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One database action of a PL/SQL object: "Q" query, "I" insert, "U" update or merge, "D" delete
 * of the target table, or "C" call of the target procedure with the argument texts as params. "F"
 * is a bare name( in an expression of a procedure or function: PlSqlExplained.regular() makes it a
 * "C" call when it names a declared procedure or function, and drops it otherwise (a built-in).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DbAction {
    public static final Set<String> TableActions = Set.of("Q", "I", "U", "D");
    public static final Set<String> WriteTableActions = Set.of("I", "U", "D");
    public static final String EXPRESSION_CALL = "F";

    private String action;
    private String targetCode;
    private List<String> params;
}
