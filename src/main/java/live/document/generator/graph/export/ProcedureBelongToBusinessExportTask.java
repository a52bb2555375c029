/*
 * Emits a BELONG_TO row from each procedure to its business code, for procedures whose business
 * has text.
 */
package live.document.generator.graph.export;

import com.happy3w.java.ext.StringUtils;

import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.exporter.task.RelationExportTask;
import live.document.generator.graph.model.DBProcedureModel;

/**
 * Export the belong to relation ship between procedure and business.
 */
public class ProcedureBelongToBusinessExportTask extends RelationExportTask {

    private Collection<DBProcedureModel> allProcedures;

    public ProcedureBelongToBusinessExportTask(Collection<DBProcedureModel> allProcedures) {
        // Start nodes are procedures and end nodes are businesses; no property columns are passed.
        super("BELONG_TO", null, "PROCEDURE", "BUSINESS");
        this.allProcedures = allProcedures;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.allProcedures
                .stream()
                .filter(procedure -> StringUtils.hasText(procedure.getBusiness()))
                .map(procedure -> new String[]{
                        procedure.getCode(),
                        procedure.getBusiness()
                });
    }
}
