/*
 * Wraps a parsed PL/SQL object as a logic node. Its full name serves as the identifier. Its table
 * names are the distinct targets of those actions whose action code is in DbAction.TableActions.
 */
package live.document.generator.launcher.tasks.refbiz;

import java.util.stream.Stream;

import live.document.plsqlscanner.DbAction;
import live.document.plsqlscanner.PlSqlObject;

public class ProcedureNode implements LogicNode {
    private final PlSqlObject sqlObject;

    public ProcedureNode(PlSqlObject sqlObject) {
        this.sqlObject = sqlObject;
    }

    @Override
    public String getCode() {
        return sqlObject.getFullName();
    }

    @Override
    public Stream<String> tableNames() {
        return sqlObject.getActions().stream()
                .filter(d -> DbAction.TableActions.contains(d.getAction()))
                .map(DbAction::getTargetCode)
                .distinct();
    }
}
