/*
 * Writes visit rows, the edges between resources: first method callees, then actions of the
 * explained PL/SQL procedures. Both ends are turned into ids through the shared resource holder,
 * so resources must be exported beforehand. The weight column holds the index IndexBinder pairs
 * with each callee or action.
 */
package live.document.generator.export.posgresql;

import com.happy3w.toolkits.utils.MapBuilder;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import live.document.generator.export.csv.BaseCsvExportTask;
import live.document.generator.utils.IndexBinder;
import live.document.plsqlscanner.DbAction;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.scanner.CallGraph;
import live.document.scanner.CallProcedureObject;
import live.document.scanner.DbTableOperationEnum;
import live.document.scanner.LogicObject;
import live.document.scanner.MethodObject;
import live.document.scanner.VisitTableObject;

public class VisitExportTask extends BaseCsvExportTask {
    public static final int TYPE_CALL = 1;
    public static final int TYPE_INSERT = 2;
    public static final int TYPE_QUERY = 3;
    public static final int TYPE_UPDATE = 4;
    public static final int TYPE_DELETE = 5;

    /**
     * Maps both table operation enum values and one-letter PL/SQL action codes to the visit type;
     * a key not listed gives null.
     */
    public static final Map<Object, Integer> dbOpMap = MapBuilder.of(DbTableOperationEnum.Insert, TYPE_INSERT)
            .and(DbTableOperationEnum.Query, TYPE_QUERY)
            .and(DbTableOperationEnum.Update, TYPE_UPDATE)
            .and(DbTableOperationEnum.Delete, TYPE_DELETE)
            .and("C", TYPE_CALL)
            .and("I", TYPE_INSERT)
            .and("Q", TYPE_QUERY)
            .and("U", TYPE_UPDATE)
            .and("D", TYPE_DELETE)
            .build();

    private final CallGraph callGraph;
    private final PlSqlExplained plSqlExplained;
    private final DbIdHolder resIdHolder;

    protected VisitExportTask(CallGraph callGraph, PlSqlExplained plSqlExplained, PostgreSqlContext context) {
        super("visit.csv", new String[] {
                "type",
                "from_id",
                "to_id",
                "weight"
        });
        this.callGraph = callGraph;
        this.plSqlExplained = plSqlExplained;
        this.resIdHolder = context.getResource();
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        return Stream.of(
                methodActions(),
                procedureActions()
        ).flatMap(Function.identity());
    }

    private Stream<Object[]> methodActions() {
        return callGraph.normalClasses()
                .flatMap(c -> c.getMethods().stream())
                .flatMap(method -> {
                    // Method rows are written even when from_id or to_id is -1.
                    long fromId = resIdHolder.getId(method.getCode());
                    // The receiver of a bound method reference is evaluated once, so one
                    // IndexBinder serves all callees of this method and its indexes count within
                    // that method only.
                    return method.getCallees().stream()
                            .map(new IndexBinder<LogicObject>()::zip)
                            .map(ibMethod -> {
                                LogicObject callee = ibMethod.getValue();
                                return new Object[]{
                                        calcVisitType(callee),
                                        fromId,
                                        resIdHolder.getId(callee.getCode()),
                                        ibMethod.getIndex()
                                };
                            });
                });
    }

    /**
     * Methods and procedure calls count as calls; any other callee is cast to VisitTableObject, so
     * another type throws ClassCastException, and an unmapped operation throws on unboxing the
     * null.
     */
    private int calcVisitType(LogicObject callee) {
        if (callee instanceof MethodObject || callee instanceof CallProcedureObject) {
            return TYPE_CALL;
        }

        VisitTableObject table = (VisitTableObject)callee;
        return dbOpMap.get(table.getOperation());
    }

    /**
     * Each explained procedure's actions become rows typed by their one-letter action code. Rows
     * whose target has no resource id are dropped by comparing row[2], the to_id, with NONE_ID,
     * while an unregistered source procedure still yields -1 as from_id.
     */
    private Stream<Object[]> procedureActions() {
        return plSqlExplained.allProcedure()
                .flatMap(from -> {
                    Long fromId = resIdHolder.getId(from.getCode());
                    return from.getActions().stream()
                            .map(new IndexBinder<DbAction>()::zip)
                            .map(ibTo -> {
                                DbAction action = ibTo.getValue();
                                return new Object[]{
                                        dbOpMap.get(action.getAction()), // type
                                        fromId,
                                        resIdHolder.getId(action.getTargetCode()),
                                        ibTo.getIndex()
                                };
                            })
                            .filter(row -> !resIdHolder.getNONE_ID().equals(row[2]));
                });
    }
}
