/*
 * Exports one PROCEDURE node row per procedure model. Each row combines the procedure's own fields
 * with the referenced-business lists looked up by its code and an exceptions summary. Values in
 * the rows must follow the property list passed to the parent: code first, then name through file,
 * then the two string[] columns, raise, callError and exceptions.
 */
package live.document.generator.export.neo4j;

import com.happy3w.java.ext.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.generator.launcher.model.DBProcedureModel;
import live.document.generator.launcher.tasks.refbiz.RefBizInfo;
import live.document.scanner.ExceptionObject;

public class ProcedureExportTask extends NodeExportTask {
    private Collection<DBProcedureModel> allProcedures;
    private Map<String, RefBizInfo> refBusinessMap;

    public ProcedureExportTask(Collection<DBProcedureModel> allProcedures,
                               Map<String, RefBizInfo> refBusinessMap) {

        // The :string[] and :boolean suffixes set the import types; properties without a suffix
        // import as strings.
        super(Neo4jIndexNames.Procedure, Arrays.asList(
                "name",
                "packageName",
                "business",
                "module",
                "file",
                "selfRefBusiness:string[]", "totalRefBusiness:string[]",
                "raise:boolean",
                "callError",
                "exceptions"
        ));
        this.allProcedures = allProcedures;
        this.refBusinessMap = refBusinessMap;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        return allProcedures.stream()
                .map(p -> {
                    // A procedure absent from refBusinessMap falls back to RefBizInfo.EMPTY, so
                    // the formatting below needs no null check on the info itself.
                    RefBizInfo refBizInfo = refBusinessMap.getOrDefault(p.getCode(), RefBizInfo.EMPTY);

                    String selfRefBusiness = formatNeo4jArray(refBizInfo.getSelfRefBizs());
                    String totalRefBusiness = formatNeo4jArray(refBizInfo.getTotalRefBizs());
                    String callError = regularCallError(p.getCallError());
                    // The escaped callError is passed on, so the exceptions text carries the same
                    // single-line form.
                    String exceptions = buildExceptions(callError, p.isRaise());

                    return new String[]{
                            p.getCode(),
                            p.getName(),
                            p.getPackageName(),
                            p.getBusiness(),
                            p.getModule(),
                            p.getFile(),

                            selfRefBusiness,
                            totalRefBusiness,

                            Boolean.toString(p.isRaise()),
                            callError,
                            exceptions
                    };
                });
    }

    /**
     * Builds up to two exception entries: a SqlRuntimeException when the procedure raises, and a
     * SqlRuleException carrying the call error text when there is any. When neither applies,
     * ExceptionMessageBuilder receives an empty list.
     */
    private String buildExceptions(String callError, boolean raise) {
        ExceptionObject raiseExp = raise ? new ExceptionObject(null, "SqlRuntimeException", "raise") : null;
        ExceptionObject ruleExp = StringUtils.hasText(callError) ? new ExceptionObject(null, "SqlRuleException", callError) : null;
        List<ExceptionObject> exps = Stream.of(raiseExp, ruleExp).filter(Objects::nonNull).collect(Collectors.toList());
        return ExceptionMessageBuilder.build(exps);
    }

    private String regularCallError(String callError) {
        if (callError == null) {
            return null;
        }

        // Replaces each newline with the two characters backslash and n. The replacement needs
        // four backslashes in source because both Java string literals and regex replacement
        // syntax treat backslash as an escape. For example, a, newline, b becomes the single line
        // a\nb.
        return callError.replaceAll("\n", "\\\\n");
    }
}
