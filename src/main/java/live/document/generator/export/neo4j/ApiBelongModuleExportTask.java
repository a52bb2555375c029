/*
 * Emits one BELONG_TO row per API method, linking the API's code to the module of the class that
 * declares it. The module is looked up through the call graph when each method is mapped. Methods
 * whose class reports no module produce no row.
 */
package live.document.generator.export.neo4j;

import com.happy3w.java.ext.Pair;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import live.document.generator.graph.model.ApiModel;
import live.document.scanner.CallGraph;
import live.document.scanner.MethodObject;

/**
 * Export the belong to relation ship between api and module.
 */
public class ApiBelongModuleExportTask extends RelationExportTask {

    /**
     * API methods whose rows are exported; each becomes at most one row.
     */
    private final List<MethodObject> apiMethods;
    private final CallGraph callGraph;

    public ApiBelongModuleExportTask(List<MethodObject> apiMethods, CallGraph callGraph) {
        // The relation has no extra property columns, so each row holds only the start key (API
        // code) and the end key (module).
        super("BELONG_TO", Collections.emptyList(), Neo4jIndexNames.Api, Neo4jIndexNames.Module);

        this.apiMethods = apiMethods;
        this.callGraph = callGraph;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // Each method is paired with its module first so that the lookup happens once and the null
        // check can drop the method before any row is built.
        return this.apiMethods
                .stream()
                .map(method -> new Pair<>(method, this.getModuleName(method)))
                .filter(pair -> pair.getValue() != null)
                .map(pair -> {
                    MethodObject method = pair.getKey();
                    String module = pair.getValue();
                    // The API code is built from class name, method name and descriptor, the same
                    // three parts used for API node keys.
                    return new String[]{
                            ApiModel.createCode(method.getClassName(), method.getMethodName(), method.getMethodDesc()),
                            module
                    };
                });
    }

    private String getModuleName(MethodObject mo) {
        return this.callGraph.findClass(mo.getClassName()).getModule();
    }
}
