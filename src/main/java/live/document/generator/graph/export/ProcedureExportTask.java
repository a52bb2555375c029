/*
 * Exports one PROCEDURE node row per DBProcedureModel, adding business-reference data looked up by
 * procedure code. The collection and the map are supplied at construction and read each time
 * getExportDatas runs. Each row starts with the procedure code and then follows the column list
 * given to the superclass. Those columns are name, package, business, the self and total reference
 * lists formatted as arrays, the raise flag and the call error text.
 */
package live.document.generator.graph.export;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import live.document.generator.exporter.task.NodeExportTask;
import live.document.generator.graph.model.DBProcedureModel;
import live.document.generator.graph.tasks.refbiz.RefBizInfo;

public class ProcedureExportTask extends NodeExportTask {

    private Collection<DBProcedureModel> allProcedures;

    private Map<String, RefBizInfo> refBusinessMap;

    public ProcedureExportTask(
        Collection<DBProcedureModel> allProcedures,
        Map<String, RefBizInfo> refBusinessMap) {
        // The value array built in getExportDatas follows this order after its leading code, so
        // adding or moving a column means changing both places.
        super("PROCEDURE", Arrays.asList(
            "name", "packageName", "business", "selfRefBusiness:string[]", "totalRefBusiness:string[]", "raise:boolean", "callError"
        ));
        this.allProcedures = allProcedures;
        this.refBusinessMap = refBusinessMap;
    }


    @Override
    public Stream<String[]> getExportDatas() {
        return allProcedures.stream()
            .map(p -> {
                // A procedure with no map entry falls back to RefBizInfo.EMPTY, so the lookup
                // never yields null here.
                RefBizInfo refBizInfo = refBusinessMap.getOrDefault(p.getCode(), RefBizInfo.EMPTY);

                String selfRefBusiness = formatNeo4jArray(refBizInfo.getSelfRefBizs());
                String totalRefBusiness = formatNeo4jArray(refBizInfo.getTotalRefBizs());

                // A null error stays null; other text has each newline replaced by a backslash
                // followed by n.
                String callError = regularCallError(p.getCallError());
                return new String[]{
                    p.getCode(),
                    p.getName(),
                    p.getPackageName(),
                    p.getBusiness(),
                    selfRefBusiness,
                    totalRefBusiness,
                    Boolean.toString(p.isRaise()),
                    callError
                };
            });
    }

    // Escapes line breaks so the error text stays on one line
    private String regularCallError(String callError) {
        // Only "\n" is replaced, so a carriage return in the text is kept as it is.
        return callError == null ?
            null : callError.replace("\n", "\\n");
    }
}
