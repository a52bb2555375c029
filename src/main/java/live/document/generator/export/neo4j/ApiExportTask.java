/*
 * Emits one API node row per given method, holding the code and display name that ApiModel derives
 * from it.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import live.document.generator.graph.model.ApiModel;
import live.document.scanner.MethodObject;

/**
 * Export all APIs to csv file for neo4j.
 */
public class ApiExportTask extends NodeExportTask {
    private List<MethodObject> apiMethods;

    public ApiExportTask(List<MethodObject> apiMethods) {
        // The only declared property is name, so each row carries the node key first and then the
        // name.
        super(Neo4jIndexNames.Api, Arrays.asList("name"));

        this.apiMethods = apiMethods;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.apiMethods
                .stream()
                .map(api -> {
                    // ApiModel derives both the key and the display name, so the key here matches
                    // what the relation tasks build with ApiModel.createCode.
                    ApiModel model = new ApiModel(api);
                    return new String[]{model.getCode(), model.getName()};
                });
    }
}
