/*
 * Emits an IS relation from each API node to the method node behind it. Both keys are built from
 * the same class name, method name and descriptor, so each row links the two node kinds for one
 * Java method.
 */
package live.document.generator.export.neo4j;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import live.document.generator.graph.model.ApiModel;
import live.document.generator.graph.model.MethodModel;
import live.document.scanner.MethodObject;

/**
 * Export the is relation ship between api and method.
 */
public class ApisMethodExportTask extends RelationExportTask {
    private List<MethodObject> apiMethods;

    public ApisMethodExportTask(List<MethodObject> apiMethods) {
        // No property columns, so a row is just the API key followed by the method key.
        super("IS", Collections.emptyList(), Neo4jIndexNames.Api, Neo4jIndexNames.Method);

        this.apiMethods = apiMethods;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // One row per API method, with no filtering; the two codes differ only in which model
        // builds them.
        return this.apiMethods
                .stream()
                .map(api -> new String[]{
                        ApiModel.createCode(api.getClassName(), api.getMethodName(), api.getMethodDesc()),
                        MethodModel.createCode(api.getClassName(), api.getMethodName(), api.getMethodDesc())
                });
    }
}
