/*
 * Exports one PROCEDURE node row per model in the given collection. Each row is the procedure code
 * followed by its name, package name and business.
 */
package live.document.generator.graph.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.exporter.task.NodeExportTask;
import live.document.generator.graph.model.DBProcedureModel;

public class ProcedureExportTask extends NodeExportTask {

    private Collection<DBProcedureModel> allProcedures;

    public ProcedureExportTask(Collection<DBProcedureModel> allProcedures) {
        super("PROCEDURE", Arrays.asList("name", "packageName", "business"));
        this.allProcedures = allProcedures;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // The code comes first, and the remaining three values follow the order of the property
        // list passed to super.
        return allProcedures.stream().map(p -> {
            return new String[]{p.getCode(), p.getName(), p.getPackageName(), p.getBusiness()};
        });
    }

}
