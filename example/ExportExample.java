package example;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import live.document.annotation.Doc;
import live.document.generator.launcher.RootMethodChecker;
import live.document.generator.launcher.TaskLauncher;
import live.document.scanner.asm.VisitConfig;

/**
 * Example run of both exports. Arguments: project root, output folder, SQL folders relative to the
 * project root (comma-separated) and definition file patterns (comma-separated).
 */
public class ExportExample {
    public static void main(String[] args) {
        RootMethodChecker rootMethodChecker = new RootMethodChecker();
        rootMethodChecker.setRootMethodAnnotations(Doc.class.getName());
        VisitConfig visitConfig = VisitConfig.builder()
                .sqlExecuteMethodNames(Set.of("execute", "executeQuery", "executeUpdate", "prepareCall"))
                .build();
        List<String> sqlPaths = Arrays.asList(args[2].split(","));
        List<String> definitionFiles = Arrays.asList(args[3].split(","));

        TaskLauncher launcher = new TaskLauncher(args[0], args[1], sqlPaths, visitConfig, definitionFiles, rootMethodChecker);
        launcher.launch("neo4j-data");
        launcher.launch("postgresql-data");
    }
}
