/*
 * Exports one MODULE node row per module: its code, its name, then one line-of-code count for each
 * entry of ModuleModel.FILE_TYPES.
 */
package live.document.generator.export.neo4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import live.document.generator.launcher.model.ModuleModel;

public class ModuleExportTask extends NodeExportTask {
    private final List<ModuleModel> moduleModels;

    public ModuleExportTask(List<ModuleModel> moduleModels) {
        // A mutable list is passed so the constructor can append the name column and one :long
        // column per file type, in the same order getExportDatas writes the values.
        super(Neo4jIndexNames.Module, new ArrayList<String>());
        properties.add("name");
        for (String type : ModuleModel.FILE_TYPES) {
            properties.add(type + ":long");
        }

        this.moduleModels = moduleModels;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        return moduleModels.stream()
                .map(m -> {
                    List<String> values = new ArrayList<>();
                    values.add(m.getCode());
                    values.add(m.getName());
                    Map<String, Long> lines = m.getLineOfCode();
                    for (String type : ModuleModel.FILE_TYPES) {
                        Long count = lines.get(type);
                        // A file type with no recorded count gives a null cell rather than zero.
                        values.add(count == null ? null : String.valueOf(count));
                    }
                    return values.toArray(new String[0]);
                });
    }
}
