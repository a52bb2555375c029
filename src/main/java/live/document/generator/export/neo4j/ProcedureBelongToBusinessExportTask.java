/*
 * Emits a BELONG_TO relation from each procedure to its business, with no extra properties, into
 * procedure_business_belong_to_rela.csv.
 */
package live.document.generator.export.neo4j;

import com.happy3w.java.ext.StringUtils;

import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.launcher.model.DBProcedureModel;

public class ProcedureBelongToBusinessExportTask extends RelationExportTask {
    private Collection<DBProcedureModel> allProcedures;

    public ProcedureBelongToBusinessExportTask(Collection<DBProcedureModel> allProcedures) {
        super("BELONG_TO", null, Neo4jIndexNames.Procedure, Neo4jIndexNames.Business);
        this.allProcedures = allProcedures;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        // Procedures without business text are skipped, so every row has both a start code and an
        // end code.
        return allProcedures.stream()
                .filter(procedure -> StringUtils.hasText(procedure.getBusiness()))
                .map(procedure -> new String[]{procedure.getCode(), procedure.getBusiness()});
    }
}
