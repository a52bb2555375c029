package live.document.plsqlscanner;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One database action of a PL/SQL object: "Q" query, "I" insert, "U" update or merge, "D" delete
 * of the target table, or "C" call of the target procedure with the argument texts as params.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DbAction {
    public static final Set<String> TableActions = Set.of("Q", "I", "U", "D");
    public static final Set<String> WriteTableActions = Set.of("I", "U", "D");

    private String action;
    private String targetCode;
    private List<String> params;
}
