/*
 * Emits CALL relations between PL/SQL procedures, weighted by the position of the call in the
 * caller's action list. getAllProcedureHolderByProcedure pairs each action with an index, keeps
 * only call actions and resolves the target procedure.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.stream.Stream;

import live.document.generator.utils.IndexBinder;
import live.document.plsqlscanner.DbAction;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;

public class ProcedureCallProcedureExportTask extends RelationExportTask {
    protected PlSqlExplained plSqlExplained;

    public ProcedureCallProcedureExportTask(PlSqlExplained plSqlExplained) {
        super("CALL", Arrays.asList("weight:long"), Neo4jIndexNames.Procedure, Neo4jIndexNames.Procedure);
        this.plSqlExplained = plSqlExplained;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        return plSqlExplained.allProcedure()
                .flatMap(from -> getAllProcedureHolderByProcedure(from)
                        .map(ibTo -> new String[]{
                                from.getCode(),
                                ibTo.getValue().getCode(),
                                String.valueOf(ibTo.getIndex())
                        })
                );
    }

    /**
     * The IndexBinder is created once per caller, so each caller's numbering starts afresh and
     * counts all of its actions, including those that are not calls.
     */
    private Stream<IndexBinder.IndexItem<PlSqlObject>> getAllProcedureHolderByProcedure(PlSqlObject procedure) {
        // Action code "C" marks a call. Targets for which findByCode yields null are dropped by
        // the final filter, so every row's end ID names a procedure that findByCode resolved.
        return procedure.getActions().stream()
                .map(new IndexBinder<DbAction>()::zip)
                .filter(ib -> ib.getValue().getAction().equals("C"))
                .map(ib -> new IndexBinder.IndexItem<>(
                        ib.getIndex(),
                        plSqlExplained.findByCode(ib.getValue().getTargetCode())
                ))
                .filter(ibCallee -> ibCallee.getValue() != null);
    }
}
