/*
 * Emits an EXTENDS row from each normal class to its parent, when the parent is present in the
 * call graph. A name-to-class map is built from every class the graph holds, and it is used to
 * resolve each parent name into the package and simple name needed for the parent's key.
 */
package live.document.generator.export.neo4j;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import live.document.generator.graph.model.ClassModel;
import live.document.scanner.CallGraph;
import live.document.scanner.ClassObject;

public class ClassExtendClassExportTask extends RelationExportTask {

    private CallGraph callGraph;
    private Map<String, ClassObject> classNameMap;

    public ClassExtendClassExportTask(CallGraph callGraph) {
        // Both ends are class nodes, and there are no property columns.
        super("EXTENDS", Collections.emptyList(), Neo4jIndexNames.Clazz, Neo4jIndexNames.Clazz);

        this.callGraph = callGraph;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // The map is rebuilt on every call, so it reflects the call graph's classes at export
        // time.
        Map<String, ClassObject> classNameMap = this.initClassNameMap();

        return this.callGraph.normalClasses()
                .filter(clazz -> clazz.getParent() != null && classNameMap.containsKey(clazz.getParent()))
                .map(clazz -> {
                    ClassObject parent = classNameMap.get(clazz.getParent());

                    return new String[]{
                            ClassModel.createCode(clazz.getPackageName(), clazz.getSimpleName()),
                            ClassModel.createCode(parent.getPackageName(), parent.getSimpleName()),
                    };
                });
    }

    private Map<String, ClassObject> initClassNameMap() {
        Map<String, ClassObject> classNameMap = new HashMap<>();
        // The map covers getClasses, not only normalClasses, so a parent may be found here even
        // when it is not exported as a node itself.
        for (ClassObject aClass : this.callGraph.getClasses()) {
            classNameMap.put(aClass.getClassName(), aClass);
        }

        return classNameMap;
    }
}
