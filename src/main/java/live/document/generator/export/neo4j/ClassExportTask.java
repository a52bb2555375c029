/*
 * Emits one class node row per normal class in the call graph. Each row holds the class code,
 * simple name, package, annotation names, module and rule-exception flag. After the shared import
 * shell steps, the task also adds a Cypher index on the rule-exception attribute.
 */
package live.document.generator.export.neo4j;

import com.happy3w.java.ext.ListUtils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Stream;

import live.document.generator.graph.model.ClassModel;
import live.document.scanner.AnnotationObject;
import live.document.scanner.CallGraph;

/**
 * Export all classes to csv file for neo4j.
 */
public class ClassExportTask extends NodeExportTask {

    /**
     * This name is shared by the property header and the index statement, so both always refer to
     * the same attribute.
     */
    private static final String IsRuleExceptionAttr = "isRuleException";

    private CallGraph callGraph;

    public ClassExportTask(CallGraph callGraph) {
        // Five property headers follow the key column; anns is a string array and the
        // rule-exception flag is a boolean.
        super(Neo4jIndexNames.Clazz, Arrays.asList("name", "packageName", "anns:string[]", "module", IsRuleExceptionAttr + ":boolean"));

        this.callGraph = callGraph;
    }

    @Override
    public void postRunShell(ImportShellBuilder builder) {
        // The base steps run first, so the extra index is appended after whatever the parent class
        // adds for this label.
        super.postRunShell(builder);

        // IF NOT EXISTS lets the import script run again without failing on an index that already
        // exists.
        builder.appendCypher(MessageFormat.format("CREATE INDEX index_clazz_exception IF NOT EXISTS FOR (n:{0}) ON (n.{1})",
                this.labelName, IsRuleExceptionAttr));
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.callGraph
                .normalClasses()
                .map(clazz -> new String[]{
                        ClassModel.createCode(clazz.getPackageName(), clazz.getSimpleName()),
                        clazz.getSimpleName(),
                        clazz.getPackageName(),
                        formatNeo4jArray(ListUtils.map(clazz.getAnnotations(), AnnotationObject::getFullClassName)),
                        clazz.getModule(),
                        Boolean.toString(clazz.isRuleException())
                });
    }
}
