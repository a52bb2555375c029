package live.document.generator.launcher.model;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A module folder of a Maven or Gradle build, or a jar file.
 */
public class JarFileOrModule {
    private static final List<String> MAIN_CLASS_FOLDERS = List.of("target/classes", "build/classes/java/main");
    private static final List<String> TEST_CLASS_FOLDERS = List.of("target/test-classes", "build/classes/java/test");
    private static final Set<String> NO_MODULE_FOLDERS = Set.of("target", "build", "src", "node_modules");

    private final String codeRepoUriPath;
    private final String jarFileNameOrModuleName;

    /**
     * A jar file; its module is named after the file.
     */
    public JarFileOrModule(String jarPath) {
        this(new File(jarPath).getName(), jarPath);
    }

    private JarFileOrModule(String codeRepoUriPath, String jarFileNameOrModuleName) {
        this.codeRepoUriPath = codeRepoUriPath;
        this.jarFileNameOrModuleName = jarFileNameOrModuleName;
    }

    /**
     * The root and every folder below it that holds compiled classes of a Maven or Gradle build.
     */
    public static List<JarFileOrModule> searchProjectModules(String projectRoot) {
        Path root = Paths.get(projectRoot).toAbsolutePath().normalize();
        List<JarFileOrModule> modules = new ArrayList<>();
        List<Path> folders = new ArrayList<>(List.of(root));
        while (!folders.isEmpty()) {
            Path folder = folders.remove(0);
            if (MAIN_CLASS_FOLDERS.stream().anyMatch(f -> Files.isDirectory(folder.resolve(f)))) {
                String relative = root.relativize(folder).toString().replace(File.separatorChar, '/');
                modules.add(new JarFileOrModule(relative.isEmpty() ? root.getFileName().toString() : relative,
                        folder.toString()));
            }
            folders.addAll(subFolders(folder));
        }
        return modules;
    }

    private static List<Path> subFolders(Path folder) {
        try (Stream<Path> children = Files.list(folder)) {
            return children.filter(Files::isDirectory)
                    .filter(p -> !NO_MODULE_FOLDERS.contains(p.getFileName().toString()) && !p.getFileName().toString().startsWith("."))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The module's path relative to the project root, '/'-separated; the root module is named
     * after its folder, a jar after its file.
     */
    public String getCodeRepoUriPath() {
        return codeRepoUriPath;
    }

    /**
     * The module's absolute folder, or the jar's path.
     */
    public String getJarFileNameOrModuleName() {
        return jarFileNameOrModuleName;
    }

    /**
     * The module's own class files (a jar has none), test classes only when not skipped, none
     * under an excluded folder.
     */
    public List<String> findAllModuleClasses(boolean skipTests, List<String> excludeFolders) {
        List<String> classFolders = new ArrayList<>(MAIN_CLASS_FOLDERS);
        if (!skipTests) {
            classFolders.addAll(TEST_CLASS_FOLDERS);
        }
        return classFolders.stream()
                .map(f -> Paths.get(jarFileNameOrModuleName, f))
                .filter(Files::isDirectory)
                .flatMap(JarFileOrModule::walk)
                .filter(p -> p.toString().endsWith(".class"))
                .filter(p -> excludeFolders.stream().noneMatch(ex -> p.toAbsolutePath().normalize()
                        .startsWith(Paths.get(ex).toAbsolutePath().normalize())))
                .map(Path::toString)
                .collect(Collectors.toList());
    }

    private static Stream<Path> walk(Path folder) {
        try (Stream<Path> paths = Files.walk(folder)) {
            return paths.filter(Files::isRegularFile).collect(Collectors.toList()).stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
