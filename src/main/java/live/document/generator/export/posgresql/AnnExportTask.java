/*
 * Builds annotation rows by chaining three streams: class annotations, then method annotations,
 * then raising procedures. No ids are assigned here; they come from the two lookup functions
 * passed in, so the codes they resolve must be registered before the rows are consumed. Class and
 * method owners whose lookup gives null or -1 contribute no rows.
 */
package live.document.generator.export.posgresql;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import live.document.generator.export.csv.BaseCsvExportTask;
import live.document.generator.launcher.model.DBProcedureModel;
import live.document.generator.utils.JsonUtil;
import live.document.scanner.CallGraph;

/**
 * Writes annotation_ext.csv with one row per class or method annotation, plus one row per
 * procedure that raises. The owner column holds whatever id idGetter returns for the owner's code;
 * a class owner's id comes from classIdGetter.
 */
public class AnnExportTask extends BaseCsvExportTask {
    /**
     * Values of the type column, telling which kind of owner a row belongs to.
     */
    public static final int TYPE_CLASS = 1;
    public static final int TYPE_METHOD = 2;
    public static final int TYPE_PROCEDURE = 3;

    private final CallGraph callGraph;
    private final Collection<DBProcedureModel> allProcedures;
    private final Function<String, Long> idGetter;
    private final Function<String, Long> classIdGetter;

    protected AnnExportTask(CallGraph callGraph, Collection<DBProcedureModel> allProcedures, Function<String, Long> idGetter,
                            Function<String, Long> classIdGetter) {
        super("annotation_ext.csv", new String[] {"type", "owner", "ann_type", "values" });
        this.callGraph = callGraph;
        this.allProcedures = allProcedures;
        this.idGetter = idGetter;
        this.classIdGetter = classIdGetter;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        return Stream.of(
                classAnns(),
                methodAnns(),
                procedureAnns()
        ).flatMap(Function.identity());
    }

    /**
     * Procedures that don't raise give no row, and ann_type stays null. The owner id is written as
     * idGetter returns it, without the -1 check the other two streams apply. A null call error is
     * formatted as the text null inside the quotes.
     */
    private Stream<Object[]> procedureAnns() {
        return allProcedures.stream()
                .filter(DBProcedureModel::isRaise)
                .map(p -> new Object[]{
                        TYPE_PROCEDURE,
                        idGetter.apply(p.getCode()),
                        null,
                        String.format("{\"error\":\"%s\"}", regularCallError(p.getCallError()))
                });
    }

    /**
     * quoteAsString returns the escaped characters without surrounding quotes, so the result fits
     * between the quotes of the format string.
     */
    private String regularCallError(String callError) {
        if (callError == null) {
            return null;
        }
        // Escaped as a JSON string: quotes, backslashes and line breaks.
        return new String(JsonStringEncoder.getInstance().quoteAsString(callError));
    }

    /**
     * Each annotation of each method of every normal class becomes one row, with the annotation's
     * full class name and its values as JSON.
     */
    private Stream<Object[]> methodAnns() {
        return callGraph.normalClasses()
                .flatMap(clazz -> clazz.getMethods().stream())
                .flatMap(method -> {
                    Long methodId = idGetter.apply(method.getCode());
                    // flatMap treats a returned null as an empty stream, so a method without a
                    // registered id adds no rows.
                    if (methodId == null || methodId.intValue() == -1) {
                        return null;
                    }

                    return method.getAnnotations().stream()
                            .map(ann -> new Object[]{
                                    TYPE_METHOD,
                                    methodId,
                                    ann.getFullClassName(),
                                    JsonUtil.toJson(ann.getValues())
                            });
                })
                .filter(Objects::nonNull);
    }

    private Stream<Object[]> classAnns() {
        return callGraph.normalClasses()
                .flatMap(clazz -> {
                    // The exporter wires classIdGetter to the group ids, so classes are matched by
                    // class name against group rows, not resource rows.
                    Long classId = classIdGetter.apply(clazz.getClassName());
                    if (classId == null || classId.intValue() == -1) {
                        return null;
                    }

                    return clazz.getAnnotations().stream()
                            .map(ann -> new Object[]{
                                    TYPE_CLASS,
                                    classId,
                                    ann.getFullClassName(),
                                    JsonUtil.toJson(ann.getValues())
                            });
                })
                .filter(Objects::nonNull);
    }
}
