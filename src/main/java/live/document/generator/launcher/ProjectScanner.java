/*
 * Builds a call graph for a project and optionally attaches parsed SQL operations to its classes.
 * The jar entry point maps every class entry to its jar and scans the jars with JavaScanner. The
 * module entry point assigns each class name to one module and parses it through
 * AsmCallGraphGenerator. The project-root entry point resolves exclude folders, discovers modules
 * and delegates to the module path. Each path ends in parseSql, and classInfoMap keeps the
 * class-to-origin mapping that classFileInfoStream exposes.
 */
package live.document.generator.launcher;

import com.happy3w.java.ext.ListUtils;
import com.happy3w.toolkits.utils.StepAction;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import live.document.generator.launcher.model.ClassFileInfo;
import live.document.generator.launcher.model.JarFileOrModule;
import live.document.generator.utils.PatternComparator;
import live.document.generator.utils.ScanUtil;
import live.document.plsqlscanner.SqlParser;
import live.document.scanner.CallGraph;
import live.document.scanner.ClassInfo;
import live.document.scanner.asm.AsmCallGraphGenerator;
import live.document.scanner.asm.JavaScanner;
import live.document.scanner.asm.ParseClassTask;
import live.document.scanner.asm.VisitConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectScanner {
    private static final Logger logger = LoggerFactory.getLogger(ProjectScanner.class);

    /**
     * Keyed by dotted class name with one entry per class; later writes replace earlier ones
     * unless the module comparison keeps the existing entry.
     */
    private final Map<String, ClassFileInfo> classInfoMap = new HashMap<>();

    /**
     * Holds resolved paths; assignExcludeFolders appends to it and modules read it when listing
     * their class files.
     */
    private List<String> excludeFolders = new ArrayList<>();
    private final SqlParser sqlParser;
    /**
     * Ranking handed to PatternComparator to pick which module wins a duplicated class; set by
     * withModuleOrders.
     */
    private List<String> moduleOrders;

    public ProjectScanner(SqlParser sqlParser) {
        this.sqlParser = sqlParser;
    }

    public CallGraph scanProject(List<JarFileOrModule> jars, List<String> sqlExecuteMethodNames) {
        // The mapping is filled first so classFileInfoStream reflects these jars.
        initClassJarMapping(jars);
        List<String> jarFiles = getJarFilePaths(jars);
        CallGraph callGraph = analyseCallGraph(jarFiles, sqlExecuteMethodNames);

        parseSql(callGraph);
        return callGraph;
    }

    public CallGraph scanProject(List<JarFileOrModule> modules, boolean skipTests, VisitConfig visitConfig) {
        Stream<ParseClassTask> tasks = initClassModuleMapping(modules, skipTests);
        CallGraph callGraph = new AsmCallGraphGenerator(visitConfig).analyse(tasks);

        parseSql(callGraph);
        return callGraph;
    }

    public CallGraph scanProject(String projectRoot, List<String> excludeFolders, boolean skipTests, List<String> sqlExecuteMethodNames) {
        // Runs first so the exclude list is ready when modules list their classes.
        assignExcludeFolders(excludeFolders, projectRoot);
        List<JarFileOrModule> modules = JarFileOrModule.searchProjectModules(projectRoot);

        return scanProject(
                modules,
                skipTests,
                VisitConfig.builder()
                        .sqlExecuteMethodNames(new HashSet<>(sqlExecuteMethodNames))
                        .build());
    }

    public void assignExcludeFolders(List<String> excludeFolders, String projectRoot) {
        for (String excludeFolder : excludeFolders) {
            // Plain string prefix test: with root "/p", "build" becomes "/p/build" while
            // "/p/build" is kept as given.
            if (!excludeFolder.startsWith(projectRoot)) {
                this.excludeFolders.add(Paths.get(projectRoot, excludeFolder).toString());
            } else {
                this.excludeFolders.add(Paths.get(excludeFolder).toString());
            }
        }
    }

    public Stream<ClassFileInfo> classFileInfoStream() {
        return classInfoMap.values().stream();
    }

    private Stream<ParseClassTask> initClassModuleMapping(List<JarFileOrModule> modules, boolean skipTest) {
        PatternComparator patternComparator = new PatternComparator(moduleOrders);

        for (JarFileOrModule module : modules) {
            logger.debug("scan module {}", module.getJarFileNameOrModuleName());
            List<String> classFiles = module.findAllModuleClasses(skipTest, this.excludeFolders);
            logger.info(module.getJarFileNameOrModuleName() + " found " + classFiles.size() + " classes");
            classFiles.forEach(fileName -> {
                String className = ClassInfo.getClassName(fileName);
                ClassFileInfo orgInfo = classInfoMap.get(className);
                if (orgInfo != null) {
                    // A positive result keeps the existing entry; zero or negative lets the
                    // current module replace it, so on a tie the later module wins.
                    int cr = patternComparator.compare(module.getCodeRepoUriPath(), orgInfo.getModule().getCodeRepoUriPath());
                    if (cr > 0)
                        return;
                }

                classInfoMap.put(className, new ClassFileInfo(className, fileName, module));
            });
        }

        // One parse task per distinct class, carrying the chosen module's repository path.
        return classInfoMap.values().stream()
                .map(info -> new ParseClassTask(info.getFileName(), info.getModule().getCodeRepoUriPath()));
    }

    private void initClassJarMapping(List<JarFileOrModule> jars) {
        // Cleared so only classes from these jars remain; a class in several jars ends up mapped
        // to the last one read.
        classInfoMap.clear();
        jars.stream().forEach(this::initSingleJarMap);
    }

    protected void initSingleJarMap(JarFileOrModule jar) {
        try (JarFile jarFile = new JarFile(jar.getJarFileNameOrModuleName())) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class")) {
                    String className = getClassName(entry.getName());
                    classInfoMap.put(className, new ClassFileInfo(className, null, jar));
                }
            }
        } catch (IOException e) {
            // An unreadable jar is logged and skipped, while classes from the other jars are still
            // mapped.
            logger.error(e.getMessage(), e);
        }
    }

    private String getClassName(String entryName) {
        // E.g. "a/b/C$D.class" becomes "a.b.C$D".
        return entryName.substring(0, entryName.length() - ".class".length()).replace("/", ".");
    }

    private List<String> getJarFilePaths(List<JarFileOrModule> jars) {
        return ListUtils.map(jars, JarFileOrModule::getJarFileNameOrModuleName);
    }

    private CallGraph analyseCallGraph(List<String> jarFiles, List<String> sqlExecuteMethodNames) {
        JavaScanner scanner = new JavaScanner(VisitConfig.builder()
                .sqlExecuteMethodNames(sqlExecuteMethodNames == null ? Collections.EMPTY_SET : new HashSet<>(sqlExecuteMethodNames))
                .build());
        return scanner.scanJars(jarFiles);
    }

    private void parseSql(CallGraph graph) {
        // Without a parser the graph is returned with no SQL analysis.
        if (sqlParser == null) {
            return;
        }

        // Counts classes, not SQL statements; this is the total shown in progress logs.
        long totalSqlSize = graph.getClasses().size();
        logger.info("Class to analyze sql: " + totalSqlSize);
        StepAction<String> logAction = new StepAction<>(
                1000L,
                (step, name) -> logger.info(String.format("%d/%d - read: %s", step, totalSqlSize, name)));
        // Progress is reported through StepAction as classes pass, and extraction runs in
        // parallel, so ScanUtil.initClassDbOperation is called concurrently for different classes.
        graph.getClasses().stream()
                .peek(clazz -> logAction.increase(clazz.getClassName()))
                .parallel()
                .forEach(clazz -> ScanUtil.initClassDbOperation(clazz, sqlParser));
    }

    public ProjectScanner withModuleOrders(List<String> moduleOrders) {
        // Null is stored as an empty list.
        this.moduleOrders = moduleOrders == null ? Collections.emptyList() : moduleOrders;
        return this;
    }
}
