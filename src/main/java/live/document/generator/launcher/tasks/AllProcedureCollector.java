/*
 * Builds the procedure-model-map task output, which maps each procedure code to its model, with a
 * business assigned to each entry. It starts from the procedures found in the explained PL/SQL. It
 * then applies each business's procedure patterns from the business database definition. Finally
 * it tags any procedure still without a business as the unknown business. The task framework
 * supplies both inputs through their TaskData keys.
 */
package live.document.generator.launcher.tasks;

import com.happy3w.task.composer.TaskData;

import java.util.HashMap;
import java.util.Map;

import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.BusinessSetItem;
import live.document.generator.launcher.TaskLauncher.Outputs;
import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.launcher.model.DBProcedureModel;
import live.document.plsqlscanner.PlSqlExplained;

public class AllProcedureCollector {
    public static final String ProcedureModelMap = "procedure-model-map";

    @TaskData(ProcedureModelMap)
    public static Map<String, DBProcedureModel> collectAllProcedures(@TaskData(Outputs.ExplainedSql) PlSqlExplained plSqlExplained,
                                                                     @TaskData(BusinessDatabaseDefLoader.BizDataBaseDef) BusinessDatabaseDefinition businessDatabaseDefinition) {
        final Map<String, DBProcedureModel> procedureMap = new HashMap<>();
        // The map is keyed by code, so procedures that share a code overwrite one another and the
        // last one streamed wins.
        plSqlExplained.allProcedure()
                .map(DBProcedureModel::from)
                .forEach(procedure -> procedureMap.put(procedure.getCode(), procedure));

        // Each business is flattened into one (business name, pattern) item per procedure pattern.
        // processPatterns receives the shared map, setBusiness as the way to tag a model, and a
        // factory for new models. The factory passes the given name as both of the first two
        // constructor arguments and an empty string as the third.
        businessDatabaseDefinition.allBusiness().stream()
                .flatMap(business -> business.allProcedures().stream()
                        .map(procedurePattern -> new BusinessSetItem(business.getName(), procedurePattern)))
                .forEach(setItem -> BusinessSetItem.processPatterns(setItem, procedureMap, DBProcedureModel::setBusiness, name -> new DBProcedureModel(name, name, "")));

        // This loop runs after every pattern has been applied, so only procedures whose business
        // is still null fall back to the unknown business code.
        for (DBProcedureModel p : procedureMap.values()) {
            if (p.getBusiness() == null) {
                p.setBusiness(BusinessModel.UNKNOWN_BUSINESS.getCode());
            }
        }

        return procedureMap;
    }
}
