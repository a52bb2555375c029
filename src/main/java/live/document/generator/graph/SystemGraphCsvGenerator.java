/*
 * Builds a graph of a code base's modules, classes, methods, APIs, database tables, procedures and
 * businesses, and writes it as CSV files for Neo4j. Each static method tagged with @TaskData is a
 * task that makes one or more named outputs from named inputs, and the task composer runs them in
 * the order those names require, not in declaration order. createSystemGraphCsvFiles seeds the
 * composer with this object's settings and asks for Outputs.Neo4jData. That request pulls in SQL
 * parsing, bytecode scanning, backend-call completion, business merging, API detection and line
 * counting. completeDatabaseBackendCall changes the module list and call graph it receives, so
 * later tasks see those additions.
 */
package live.document.generator.graph;

import com.happy3w.java.ext.ListUtils;
import com.happy3w.java.ext.MapBuilder;
import com.happy3w.task.composer.AnnotationTaskDetector;
import com.happy3w.task.composer.DependItem;
import com.happy3w.task.composer.Task;
import com.happy3w.task.composer.TaskComposer;
import com.happy3w.task.composer.TaskData;
import com.happy3w.task.composer.TaskDatas;

import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import live.document.generator.FileUtils;
import live.document.generator.JarFileOrModule;
import live.document.generator.ProjectScanner;
import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.BusinessDefinition;
import live.document.generator.exporter.Neo4jExporter;
import live.document.generator.exporter.task.CsvExportTask;
import live.document.generator.graph.export.ApiBelongModuleExportTask;
import live.document.generator.graph.export.ApiExportTask;
import live.document.generator.graph.export.ApisMethodExportTask;
import live.document.generator.graph.export.BusinessBelongToBusinessExportTask;
import live.document.generator.graph.export.BusinessExportTask;
import live.document.generator.graph.export.ClassBelongModuleExportTask;
import live.document.generator.graph.export.ClassExportTask;
import live.document.generator.graph.export.ClassExtendClassExportTask;
import live.document.generator.graph.export.MethodBelongClassExportTask;
import live.document.generator.graph.export.MethodBelongToBusinessExportTask;
import live.document.generator.graph.export.MethodCallMethodExportTask;
import live.document.generator.graph.export.MethodCallProcedureExportTask;
import live.document.generator.graph.export.MethodExportTask;
import live.document.generator.graph.export.MethodVisitTableExportTask;
import live.document.generator.graph.export.ModuleDependsModuleExportTask;
import live.document.generator.graph.export.ModuleExportTask;
import live.document.generator.graph.export.ProcedureBelongToBusinessExportTask;
import live.document.generator.graph.export.ProcedureCallProcedureExportTask;
import live.document.generator.graph.export.ProcedureExportTask;
import live.document.generator.graph.export.ProcedureVisitTableExportTask;
import live.document.generator.graph.export.TableBelongToBusinessExportTask;
import live.document.generator.graph.export.TableExportTask;
import live.document.generator.graph.model.BusinessModel;
import live.document.generator.graph.model.DBProcedureModel;
import live.document.generator.graph.model.DBTableModel;
import live.document.generator.graph.model.ModuleModel;
import live.document.generator.graph.tasks.AllProcedureCollector;
import live.document.generator.graph.tasks.AllTableCollector;
import live.document.generator.graph.tasks.BusinessDatabaseDefLoader;
import live.document.generator.graph.tasks.ModuleGenerator;
import live.document.generator.graph.tasks.refbiz.RefBizInfo;
import live.document.generator.graph.tasks.refbiz.RefBusinessGenerator;
import live.document.generator.plsql.CachedSqlStatementParser;
import live.document.generator.plsql.PlSqlExplainedFactory;
import live.document.generator.plsql.WhiteListDbSqlParser;
import live.document.plsqlscanner.FaultTolerantAntlrSqlParser;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.SqlParser;
import live.document.scanner.CallGraph;
import live.document.scanner.CallProcedureObject;
import live.document.scanner.ClassObject;
import live.document.scanner.MethodObject;
import live.document.scanner.asm.VisitConfig;

import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the run settings that createInputParams turns into the composer's starting values; the
 * tasks themselves are static and share no instance state.
 */
@Getter
public class SystemGraphCsvGenerator {
    private static final Logger log = LoggerFactory.getLogger(SystemGraphCsvGenerator.class);
    /**
     * Base directory that each entry of plsqlPaths is resolved against in createPlSqlExplained;
     * also passed to the code scan and its SQL cache.
     */
    @Setter
    private String projectRoot;
    /**
     * Serves as both the parse cache directory and the Neo4j CSV output directory; only the
     * constructor falls back to java.io.tmpdir when it is null, the setter does not.
     */
    @Setter
    private String analysisResultOutputDir;
    /**
     * Directories relative to projectRoot that are searched for SQL files; never null after
     * construction.
     */
    @Setter
    private List<String> plsqlPaths;
    @Setter
    private VisitConfig classVisitConfig;
    @Setter
    private List<String> databaseDefineFiles;
    /**
     * Decides which methods findApiMethods reports as API entry points; it is passed in under the
     * same key as Outputs.RootMethodChecker.
     */
    @Setter
    private RootMethodChecker rootMethodChecker;
    /**
     * Handed unchanged to ProjectScanner.withModuleOrders; it has no default, so it may be null.
     */
    @Setter
    private List<String> moduleOrders;
    /**
     * When false, initModuleModelsLines skips counting and returns "skip".
     */
    @Setter
    private boolean countLines = true;

    /**
     * Defaults the output dir, SQL paths and visit config when they are null; databaseDefineFiles
     * and rootMethodChecker are stored as given.
     */
    public SystemGraphCsvGenerator(String projectRoot, String analysisResultOutputDir, List<String> plsqlPaths, VisitConfig classVisitConfig, List<String> databaseDefineFiles, RootMethodChecker rootMethodChecker) {
        this.projectRoot = projectRoot;
        this.analysisResultOutputDir = analysisResultOutputDir == null ? System.getProperty("java.io.tmpdir") : analysisResultOutputDir;
        this.plsqlPaths = plsqlPaths == null ? new ArrayList<>() : plsqlPaths;
        this.classVisitConfig = (classVisitConfig == null) ? VisitConfig.builder().build() : classVisitConfig;
        this.databaseDefineFiles = databaseDefineFiles;
        this.rootMethodChecker = rootMethodChecker;
    }

    /**
     * Task that makes the SQL parser used for PL/SQL files and for SQL found in code; with a white
     * list it wraps the fault-tolerant parser so it only accepts table and procedure names the
     * business definition knows.
     */
    @TaskData(Outputs.CoreSqlParser)
    public static SqlParser createCoreSqlParser(
            @TaskData("business-database-definition") BusinessDatabaseDefinition bdd,
            @TaskData("white-list") Boolean whiteList
    ) {
        SqlParser parser = new FaultTolerantAntlrSqlParser();
        // Boolean.TRUE.equals treats a null flag as false; createInputParams always sets FALSE, so
        // a run started by createSystemGraphCsvFiles gets the plain parser.
        if (Boolean.TRUE.equals(whiteList)) {
            Set<String> tables = new HashSet<>();
            Set<String> procedures = new HashSet<>();
            // Names are gathered across every business into sets, so a table shared by two
            // businesses is counted once.
            bdd.allBusiness().stream().forEach(bd -> {
                bd.allTables().stream().forEach(tables::add);
                bd.allProcedures().stream().forEach(procedures::add);
            });
            parser = WhiteListDbSqlParser.newParser(parser, tables, procedures);
        }
        return parser;
    }

    private Map<String, Object> createInputParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("cache-dir", analysisResultOutputDir);
        params.put("countLines", countLines);
        params.put("white-list", Boolean.FALSE);
        params.put("neo4j-output-dir", analysisResultOutputDir);
        params.put("moduleOrders", moduleOrders);
        params.put("projectRoot", projectRoot);
        params.put("sql-paths", plsqlPaths);
        params.put("databaseDefineFiles", databaseDefineFiles);
        params.put("root-method-checker", rootMethodChecker);
        params.put("classVisitConfig", classVisitConfig);
        return params;
    }

    /**
     * Detects the annotated tasks and evaluates them up to the neo4j-data output.
     */
    public void createSystemGraphCsvFiles() {
        log.info("Generate CSV files");
        // Classes are scanned for annotated static tasks, while RefBusinessGenerator is passed as
        // an instance, so its tasks can be instance methods.
        List<Task> tasks = AnnotationTaskDetector.detectTasks(
                ModuleGenerator.class,
                SystemGraphCsvGenerator.class,
                BusinessDatabaseDefLoader.class,
                AllTableCollector.class,
                new RefBusinessGenerator(),
                AllProcedureCollector.class);
        TaskComposer taskComposer = TaskComposer.build(tasks);
        // Logs each dependency edge as one "from,to,weight" CSV row under a header, which helps
        // trace why a task ran.
        log.info("All Task DependInfo\nfrom,to,weight\n{}", taskComposer.dependItemList().stream()
                .map(DependItem::formatGraphItem)
                .collect(Collectors.joining("\n")));
        // Only the tasks needed to produce neo4j-data are evaluated, using the starting values as
        // inputs.
        taskComposer.withValues(createInputParams())
                .evaluate(Outputs.Neo4jData);
    }

    /**
     * Writes all node and relationship CSV files into the Neo4j output directory.
     */
    @TaskData(Outputs.Neo4jData)
    public static String exportNeo4jData(@TaskData(Outputs.ExplainedSql) PlSqlExplained plSqlExplained,
                                         @TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
                                         @TaskData(Outputs.ModuleModelsWithBackendCall) List<ModuleModel> moduleModels,
                                         @TaskData(Outputs.ModuleModelsWithLineCount) String waitLineCountFlag,
                                         @TaskData(Outputs.BusinessModels) List<BusinessModel> businessModels,
                                         @TaskData(Outputs.ApiMethods) List<MethodObject> apiMethods,
                                         @TaskData("table-model-map") Map<String, DBTableModel> tableModelMap,
                                         @TaskData("procedure-model-map") Map<String, DBProcedureModel> procedureModelMap,
                                         @TaskData("ref-biz-map") Map<String, RefBizInfo> refBusinessMap,
                                         @TaskData("neo4j-output-dir") String neo4jOutputDir
    ) {
        // Table and procedure models are exported from the maps' values, so each key gives one
        // node.
        Collection<DBTableModel> allTables = tableModelMap.values();
        Collection<DBProcedureModel> allProcedures = procedureModelMap.values();
        Neo4jExporter neo4jExporter = new Neo4jExporter(neo4jOutputDir);
        // Node exports (business, module, class, method, API, table, procedure) and relationship
        // exports (belongs-to, depends, calls, visits, extends) are built together and handed to
        // the exporter in one batch; waitLineCountFlag is unused here and only forces line
        // counting to finish before export.
        List<CsvExportTask> allTasks = Arrays.asList(
                new BusinessExportTask(businessModels),
                new BusinessBelongToBusinessExportTask(businessModels),
                new ModuleExportTask(moduleModels),
                new ModuleDependsModuleExportTask(moduleModels, callGraph),

                new ClassExportTask(callGraph),
                new MethodExportTask(callGraph, refBusinessMap),
                new MethodBelongToBusinessExportTask(callGraph),
                new ApiExportTask(apiMethods),
                new TableExportTask(allTables),

                new TableBelongToBusinessExportTask(allTables),
                new ProcedureExportTask(allProcedures, refBusinessMap),
                new ProcedureBelongToBusinessExportTask(allProcedures),
                new ProcedureVisitTableExportTask(plSqlExplained),
                new ProcedureCallProcedureExportTask(plSqlExplained),

                new MethodVisitTableExportTask(callGraph),
                new MethodCallProcedureExportTask(callGraph, plSqlExplained),
                new MethodCallMethodExportTask(callGraph),
                new ApiBelongModuleExportTask(apiMethods, callGraph),
                new ApisMethodExportTask(apiMethods),

                new ClassBelongModuleExportTask(callGraph),
                new ClassExtendClassExportTask(callGraph),
                new MethodBelongClassExportTask(callGraph)

        );
        neo4jExporter.runAllExportTasks(allTasks);
        // The returned string is just a marker value for the neo4j-data output.
        return "OK";
    }

    /**
     * Businesses found in the call graph come first, then businesses that exist only in the
     * database definition are appended.
     */
    @TaskData(Outputs.BusinessModels)
    public static List<BusinessModel> loadBusinessModels(@TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
                                                         @TaskData("business-database-definition") BusinessDatabaseDefinition businessDatabaseDefinition) {
        List<BusinessModel> businessModels = new BusinessAnalyzer().collectBusiness(callGraph);
        return mergeBusinessFromDb(businessModels, businessDatabaseDefinition);
    }

    @TaskData(Outputs.ExplainedSql)
    public static PlSqlExplained createPlSqlExplained(
            @TaskData("sql-paths") List<String> plsqlPaths,
            @TaskData("projectRoot") String projectRoot,
            @TaskData("cache-dir") String cacheDir,
            @TaskData(Outputs.CoreSqlParser) SqlParser coreSqlParser
    ) {
        // Each SQL path is joined to projectRoot, made absolute and normalized, e.g. root "/repo"
        // with "db/../sql" becomes "/repo/sql", before its SQL files are found and parsed with
        // results cached in cacheDir.
        return PlSqlExplainedFactory.builder()
                .coreSqlParser(coreSqlParser)
                .cacheDir(cacheDir)
                .sqlFileEnumerator(FileUtils::findSqlFiles)
                .build()
                .buildByDirs(plsqlPaths.stream().map(p -> Paths.get(projectRoot, p).toAbsolutePath().normalize().toString()));
    }

    @TaskData(Outputs.CallGraphFromCode)
    public static CallGraph analyzeModule(@TaskData("modules") List<JarFileOrModule> modules,
                                          @TaskData(Outputs.CoreSqlParser) SqlParser coreSqlParser,
                                          @TaskData("cache-dir") String analysisResultOutputDir,
                                          @TaskData("projectRoot") String projectRoot,
                                          @TaskData("moduleOrders") List<String> moduleOrders,
                                          @TaskData("classVisitConfig") VisitConfig classVisitConfig) {
        // The statement parser keeps a cache in the output dir keyed to the project root, so later
        // runs can reuse SQL parsed earlier.
        CachedSqlStatementParser parser = CachedSqlStatementParser.parserFromProjectRoot(coreSqlParser, analysisResultOutputDir, projectRoot);
        CallGraph callGraph = new ProjectScanner(parser)
                .withModuleOrders(moduleOrders)
                .scanProject(modules, true, classVisitConfig);
        // Saving after the scan writes the statements parsed during this scan to the cache;
        // skipping it would lose them for the next run.
        parser.save();
        return callGraph;
    }

    @TaskDatas({@TaskData(Outputs.ModuleModelsWithBackendCall), @TaskData(Outputs.CallGraphWithBackend)})
    public static Map<String, Object> completeDatabaseBackendCall(
            @TaskData(Outputs.CallGraphFromCode) CallGraph callGraph,
            @TaskData("business-database-definition") BusinessDatabaseDefinition bdd,
            @TaskData(Outputs.ModuleModelsFromDir) List<ModuleModel> moduleModels) {
        // Gathers every backend procedure named by any business, with duplicates removed by the
        // set.
        Set<String> backendProcedures = bdd.allBusiness().stream().flatMap(bd -> bd.allBackends().stream()).collect(Collectors.toSet());
        if (backendProcedures != null && !backendProcedures.isEmpty()) {
            // With backends present, a synthetic "database" module, class and abstract method are
            // added so that backend procedures show up as called from somewhere in the graph.
            ModuleModel mm = new ModuleModel("database", "database");
            // This changes the list that came from module-models-from-dir, so every task holding
            // that list sees the extra module.
            moduleModels.add(mm);
            ClassObject co = callGraph.addClass("database");
            co.setModule(mm.getCode());
            MethodObject mo = co.newMethod("database", "()V");
            mo.setModifiers(Modifier.ABSTRACT);
            // Each backend becomes a callee of database.database()V, e.g. backends {P1, P2} give
            // that method two procedure calls.
            for (String procedure : backendProcedures) {
                mo.addCallee(new CallProcedureObject(procedure, null));
            }
        }
        return MapBuilder.of(Outputs.ModuleModelsWithBackendCall, moduleModels)
                .and(Outputs.CallGraphWithBackend, callGraph)
                .build();
    }

    /**
     * Businesses are matched by definition name against model code; unmatched definitions become
     * new models with Integer.MAX_VALUE and false. E.g. call graph [A] with definitions A and B
     * gives [A, B]. The input list is changed and returned.
     */
    private static List<BusinessModel> mergeBusinessFromDb(List<BusinessModel> businessModels, BusinessDatabaseDefinition businessDatabaseDefinition) {
        Map<String, BusinessModel> businessMap = ListUtils.toMap(businessModels, BusinessModel::getCode);
        for (BusinessDefinition md : businessDatabaseDefinition.allBusiness()) {
            BusinessModel business = businessMap.get(md.getName());
            if (business == null) {
                business = new BusinessModel(md.getName(), Integer.MAX_VALUE, false);
                businessModels.add(business);
                // Registering the new model stops a name that is defined twice from adding a
                // second model.
                businessMap.put(business.getCode(), business);
            }
        }
        return businessModels;
    }

    /**
     * Checks every method of every class, including the synthetic database method, against
     * rootMethodChecker.
     */
    @TaskData(Outputs.ApiMethods)
    public static List<MethodObject> findApiMethods(@TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
                                                    @TaskData(Outputs.RootMethodChecker) RootMethodChecker rootMethodChecker) {
        return callGraph.getClasses()
                .stream()
                .flatMap(c -> c.getMethods().stream())
                .filter(m -> rootMethodChecker.isRootMethod(m))
                .collect(Collectors.toList());
    }

    /**
     * One model per scanned module, using its repository URI path for both code and name, plus the
     * jar file or module name.
     */
    @TaskData(Outputs.ModuleModelsFromDir)
    public static List<ModuleModel> initModuleModels(
            @TaskData("modules") List<JarFileOrModule> projectModules
    ) {
        return projectModules.stream()
                .map(m -> new ModuleModel(m.getCodeRepoUriPath(), m.getCodeRepoUriPath(), m.getJarFileNameOrModuleName()))
                .collect(Collectors.toList());
    }

    @TaskData(Outputs.ModuleModelsWithLineCount)
    public static String initModuleModelsLines(
            @TaskData(Outputs.ModuleModelsFromDir) List<ModuleModel> moduleModels,
            @TaskData("countLines") Boolean countLines) {
        // A null flag also counts as false, so counting then runs only when it is explicitly true.
        if (!Boolean.TRUE.equals(countLines)) {
            return "skip";
        }

        LoCScanner loCScanner = new LoCScanner(true);
        // Only "src" folders are scanned, and only files whose types are in
        // ModuleModel.FILE_TYPES.
        List<String> sourceFolders = Arrays.asList("src");
        Set<String> filterTypes = new HashSet<>(ModuleModel.FILE_TYPES);
        // The loop runs over a snapshot, so additions to the shared list made elsewhere, such as
        // the database module, do not disturb the iteration.
        for (ModuleModel mm : new ArrayList<ModuleModel>(moduleModels)) { // iterate over a copy of the list
            loCScanner.initModuleLines(mm, sourceFolders, filterTypes);
        }
        return "finish";
    }

    /**
     * Output names that tasks use to link to each other; RootMethodChecker shares its key with an
     * input from createInputParams, so it is supplied directly rather than computed.
     */
    public static final class Outputs {
        public static final String ModuleModelsFromDir = "module-models-from-dir";
        public static final String ModuleModelsWithBackendCall = "module-models-backend-call";
        public static final String ModuleModelsWithLineCount = "module-models-lines";
        public static final String ExplainedSql = "explained-sql";
        public static final String CoreSqlParser = "core-sql-parser";
        public static final String CallGraphWithBackend = "call-graph-with-backend";
        public static final String CallGraphFromCode = "call-graph-from-code";
        public static final String BusinessModels = "business-models";
        public static final String ApiMethods = "api-methods";
        public static final String Neo4jData = "neo4j-data";
        public static final String RootMethodChecker = "root-method-checker";
    }
}
