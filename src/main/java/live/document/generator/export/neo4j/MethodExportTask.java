/*
 * Emits one method node row per method of each normal class. MethodModel builds the key, name,
 * chapters, document and exceptions for each method, and the first chapter yields a top-level
 * business code. The method's self and total referenced businesses are taken from a map keyed by
 * method code. Text fields are flattened to single lines so that each row stays on one CSV line.
 */
package live.document.generator.export.neo4j;

import com.happy3w.java.ext.ListUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.graph.model.MethodModel;
import live.document.generator.launcher.tasks.refbiz.RefBizInfo;
import live.document.scanner.AnnotationObject;
import live.document.scanner.CallGraph;
import live.document.scanner.ExceptionObject;

/**
 * Export all methods to csv file for neo4j.
 */
public class MethodExportTask extends NodeExportTask {

    private CallGraph callGraph;
    /**
     * Keyed by method code; methods missing from the map fall back to RefBizInfo.EMPTY.
     */
    private Map<String, RefBizInfo> refBusinessMap;

    public MethodExportTask(CallGraph callGraph, Map<String, RefBizInfo> refBusinessMap) {
        // Ten property headers follow the key column, and the row built in getExportDatas lists
        // its values in the same order.
        super(Neo4jIndexNames.Method, Arrays.asList("name", "modifiers:int", "fullClassName", "anns:string[]", "document",
                "chapters:string[]", "business", "selfRefBusiness:string[]", "totalRefBusiness:string[]", "exceptions"));

        this.callGraph = callGraph;
        this.refBusinessMap = refBusinessMap;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.callGraph
                .normalClasses()
                .flatMap(c -> c.getMethods().stream())
                .map(method -> {
                    MethodModel model = MethodModel.from(method);

                    String chapters = formatNeo4jArray(model.getChapters());
                    // Only one chapter decides the business column; see findFirstChapterBusiness.
                    String business = this.findFirstChapterBusiness(model.getChapters());
                    // The exception summary is later passed through formatDocument like the
                    // document text, so it gets the same newline escaping.
                    String expMessage = ExceptionMessageBuilder.build(model.getExceptions());

                    RefBizInfo refBizInfo = this.refBusinessMap.getOrDefault(model.getCode(), RefBizInfo.EMPTY);
                    String selfRefBusiness = formatNeo4jArray(refBizInfo.getSelfRefBizs());
                    String totalRefBusiness = formatNeo4jArray(refBizInfo.getTotalRefBizs());

                    // The row has eleven cells: the key and then one cell per property header.
                    return new String[] {
                            model.getCode(),
                            model.getName(),
                            Integer.toString(method.getModifiers()),
                            model.getFullClassName(),
                            formatNeo4jArray(ListUtils.map(method.getAnnotations(), AnnotationObject::getFullClassName)),
                            this.formatDocument(model.getDocument()),
                            chapters,
                            business,
                            selfRefBusiness,
                            totalRefBusiness,
                            this.formatDocument(expMessage),
                    };
                });
    }

    /**
     * Null stays null, so an absent document gives an empty cell rather than a literal string.
     */
    private String formatDocument(String document) {
        if (document == null) {
            return null;
        }

        // CRLF is replaced before LF; done the other way round, a stray carriage return would
        // remain. For example "a\r\nb" becomes a, then backslash-n, then b.
        return document.replace("\r\n", "\\n").replace("\n", "\\n");
    }

    /**
     * An empty or null set gives an empty string. Otherwise the first element in the set's
     * iteration order is used, which depends on the Set implementation passed in.
     */
    private String findFirstChapterBusiness(Set<String> chapters) {
        if (chapters == null || chapters.size() < 1) {
            return "";
        }

        String chapter = chapters.iterator().next();
        return BusinessModel.getTopCode(chapter);
    }
}
