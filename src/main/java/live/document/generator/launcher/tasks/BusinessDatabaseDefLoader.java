/*
 * Reads business definitions from every JSON file that matches the configured file patterns and
 * merges them into one definition for later tasks. Each pattern expands to files, each file is
 * parsed as a definition file, and its businesses are flattened into one list in the order the
 * streams yield them.
 */
package live.document.generator.launcher.tasks;

import com.happy3w.java.ext.FileUtils;
import com.happy3w.java.ext.StringUtils;
import com.happy3w.task.composer.TaskData;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.BusinessDefinition;
import live.document.generator.db.DatabaseDefinitionFile;
import live.document.generator.utils.JsonUtil;

public class BusinessDatabaseDefLoader {
    public static final String BizDataBaseDef = "business-database-definition";

    @TaskData(BizDataBaseDef)
    public static BusinessDatabaseDefinition loadDefByPattern(@TaskData(InputParams.DatabaseDefineFiles) List<String> databaseDefineFiles) {
        // A null list means no definitions. Blank and repeated patterns are dropped before any
        // files are enumerated.
        List<BusinessDefinition> bizDefs = Optional.ofNullable(databaseDefineFiles)
            .orElse(Collections.emptyList()).stream()
            .filter(filePattern -> StringUtils.hasText(filePattern))
            .distinct()
            .flatMap(filePattern -> FileUtils.enumerateFilesByPattern(filePattern))
            .flatMap(file -> JsonUtil.readValue(file, DatabaseDefinitionFile.class).getBusinesses().stream())
            .collect(Collectors.toList());

        // from is called even when the list is empty, so later tasks still receive a definition
        // object.
        return BusinessDatabaseDefinition.from(bizDefs);
    }
}
