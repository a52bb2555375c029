/*
 * Writes one resource row per method of every normal class, then per procedure, then per table,
 * all numbered with newId in the shared resource holder. Methods get module and business ids from
 * the dimension holder, so dimensions must be exported first; procedures and tables carry their
 * business as text and leave module null. Referenced businesses come from refBusinessMap, with
 * RefBizInfo.EMPTY for codes it lacks.
 */
package live.document.generator.export.posgresql;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import live.document.generator.export.csv.BaseCsvExportTask;
import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.launcher.model.DBProcedureModel;
import live.document.generator.launcher.model.DBTableModel;
import live.document.generator.launcher.tasks.refbiz.RefBizInfo;
import live.document.scanner.CallGraph;

public class ResourceExportTask extends BaseCsvExportTask {
    /**
     * These type numbers belong to this file only: the annotation file numbers methods 2 and
     * procedures 3.
     */
    public static final int TYPE_METHOD = 1;
    public static final int TYPE_PROCEDURE = 2;
    public static final int TYPE_TABLE = 3;

    private final CallGraph callGraph;
    private final Collection<DBProcedureModel> allProcedures;
    private final Collection<DBTableModel> allTables;
    private final PostgreSqlContext context;

    private Map<String, RefBizInfo> refBusinessMap;

    public ResourceExportTask(CallGraph callGraph, Collection<DBProcedureModel> allProcedures, Collection<DBTableModel> allTables, PostgreSqlContext context, Map<String, RefBizInfo> refBusinessMap) {
        super("resource.csv", new String[] {
                "id",
                "code",
                "type",
                "modifiers",
                "module",
                "business",
                "self_ref_businesses",
                "total_ref_businesses",
        });
        this.callGraph = callGraph;
        this.allProcedures = allProcedures;
        this.allTables = allTables;
        this.context = context;
        this.refBusinessMap = refBusinessMap;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        return Stream.of(
            methodStream(),
            procedureStream(),
            tableStream()
        ).flatMap(Function.identity());
    }

    private Stream<Object[]> procedureStream() {
        DbIdHolder resIdHolder = context.getResource();
        return allProcedures.stream().map(p -> {
            RefBizInfo refBizInfo = refBusinessMap.getOrDefault(p.getCode(), RefBizInfo.EMPTY);
            String code = p.getCode();
            // newId overwrites the code's mapping, so if a procedure shares a code with an earlier
            // resource, later lookups find the procedure's id.
            return new Object[] {
                    resIdHolder.newId(code),
                    code,
                    TYPE_PROCEDURE,
                    0,
                    null,
                    p.getBusiness(),
                    refBizInfo.getSelfRefBizs(),
                    refBizInfo.getTotalRefBizs(),
            };
        });
    }

    /**
     * Tables carry no reference info, so both reference columns are null.
     */
    private Stream<Object[]> tableStream() {
        DbIdHolder resIdHolder = context.getResource();
        return allTables.stream().map(table -> {
            String code = table.getCode();
            return new Object[] {
                    resIdHolder.newId(code),
                    code,
                    TYPE_TABLE,
                    0,
                    null,
                    table.getBusiness(),
                    null,
                    null
            };
        });
    }

    /**
     * A method's module is that of the class found by its class name, and its business is the top
     * code of its first chapter.
     */
    private Stream<Object[]> methodStream() {
        DbIdHolder resIdHolder = context.getResource();
        DbIdHolder dimIdHolder = context.getDimension();
        return callGraph.normalClasses()
                .flatMap(c -> c.getMethods().stream())
                .map(method -> {
                    String code = method.getCode();
                    // Relies on findClass finding the owning class; a null result makes getModule
                    // throw.
                    String module = callGraph.findClass(method.getClassName()).getModule();
                    String business = findFirstChapterBusiness(method.getChapters());
                    RefBizInfo refBizInfo = refBusinessMap.getOrDefault(method.getCode(), RefBizInfo.EMPTY);
                    return new Object[]{
                            resIdHolder.newId(code),
                            code,
                            TYPE_METHOD,
                            method.getModifiers(),
                            dimIdHolder.getId(module),
                            dimIdHolder.getId(business),
                            refBizInfo.getSelfRefBizs(),
                            refBizInfo.getTotalRefBizs(),
                    };
                });
    }

    /**
     * Takes only the first chapter the set's iterator gives, so with several chapters the choice
     * follows the set's iteration order; a null or empty set gives an empty string.
     */
    private String findFirstChapterBusiness(Set<String> chapters) {
        if (chapters == null || chapters.size() < 1) {
            return "";
        }
        String chapter = chapters.iterator().next();
        return BusinessModel.getTopCode(chapter);
    }
}
