/*
 * Emits one MODULE node row per module model, holding its code, name and a line count for each
 * file type in ModuleModel.FILE_TYPES. The property headers are built from the same FILE_TYPES
 * list as the row values, so headers and cells stay aligned.
 */
package live.document.generator.graph.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import live.document.generator.exporter.task.NodeExportTask;
import live.document.generator.graph.model.ModuleModel;

/**
 * Export all modules to csv file for neo4j.
 */
public class ModuleExportTask extends NodeExportTask {

    private final List<ModuleModel> moduleModels;

    public ModuleExportTask(List<ModuleModel> moduleModels) {
        // An empty mutable list is passed so the constructor can fill properties after the base
        // constructor has run.
        super("MODULE", new ArrayList<>());

        this.properties.add("name");
        for (String type : ModuleModel.FILE_TYPES) {
            // Each file type becomes a long property; these headers are added in FILE_TYPES order.
            this.properties.add(type + ":long");
        }

        this.moduleModels = moduleModels;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.moduleModels.stream()
                .map(module -> {
                    List<String> values = new ArrayList<>();

                    // The code is the node key and must come before the properties; name then
                    // matches the first header.
                    values.add(module.getCode());
                    values.add(module.getName());

                    Map<String, Long> lines = module.getLineOfCode();
                    for (String type : ModuleModel.FILE_TYPES) {
                        Long count = lines.get(type);
                        // A file type with no count gets a null cell, not 0, so a missing count is
                        // not read as zero lines.
                        values.add(count == null ? null : String.valueOf(count));
                    }

                    return values.toArray(new String[0]);
                });
    }
}
