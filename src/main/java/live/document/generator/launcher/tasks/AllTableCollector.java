/*
 * Collects every table name seen in the Java call graph or the PL/SQL scan into a map of table
 * models keyed by code, then assigns businesses to them. Names from both sources are merged and
 * deduplicated before models are built. Business patterns from the loaded definitions then run
 * against the map, and they are given a factory for new table models. Tables still left without a
 * business get the unknown business.
 */
package live.document.generator.launcher.tasks;

import com.happy3w.task.composer.TaskData;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.BusinessSetItem;
import live.document.generator.launcher.TaskLauncher.Outputs;
import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.launcher.model.DBTableModel;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.scanner.CallGraph;
import live.document.scanner.VisitTableObject;

public class AllTableCollector {
    public static final String TableModelMap = "table-model-map";

    /**
     * The returned map is published under the TableModelMap key, and the inputs are looked up by
     * the keys on the parameters.
     */
    @TaskData(TableModelMap)
    public static Map<String, DBTableModel> collectAllTables(@TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
                                                             @TaskData(Outputs.ExplainedSql) PlSqlExplained plSqlExplained,
                                                             @TaskData(BusinessDatabaseDefLoader.BizDataBaseDef) BusinessDatabaseDefinition businessDatabaseDefinition) {
        // Table names come from two sources: table visits in Java methods and the PL/SQL scan.
        Stream<String> tableFromMethod = callGraph.getClasses().stream()
                .flatMap(c -> c.getMethods().stream())
                .flatMap(m -> m.calleeStream(VisitTableObject.class))
                .map(VisitTableObject::getTableName);
        // Both streams are lazy, so neither source is read until the map below is collected.
        Stream<String> tableFromProc = plSqlExplained.getAllTables();

        // distinct must come before toMap, which throws IllegalStateException on a repeated key;
        // for example, a table read by a Java method and also written by a procedure appears in
        // both streams.
        Map<String, DBTableModel> tableMap = Stream.of(tableFromMethod, tableFromProc)
                .flatMap(Function.identity())
                .distinct()
                .map(n -> new DBTableModel(n, ""))
                .collect(Collectors.toMap(DBTableModel::getCode, Function.identity()));

        // Patterns assign businesses only after the full set of table names is known.
        businessDatabaseDefinition.allBusiness().stream()
                .flatMap(business -> business.allTables().stream()
                        .map(tablePattern -> new BusinessSetItem(business.getName(), tablePattern)))
                .forEach(setItem -> BusinessSetItem.processPatterns(setItem, tableMap, DBTableModel::setBusiness, name -> new DBTableModel(name, "")));

        // Unmatched tables fall back to the unknown business, so maps built from these tables
        // never hold a null business.
        for (DBTableModel table : tableMap.values()) {
            // This check runs after the patterns, so a business set by a pattern is never
            // overwritten here.
            if (table.getBusiness() == null) {
                table.setBusiness(BusinessModel.UNKNOWN_BUSINESS.getCode());
            }
        }

        return tableMap;
    }
}
