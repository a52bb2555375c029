/*
 * Builds a named-task pipeline that scans a Java project and its PL/SQL files into a call graph,
 * module, business, table and procedure models, and writes them out through a set of Neo4j export
 * tasks. Each static method tagged @TaskData declares one named output and takes its inputs by
 * name, and the TaskComposer links producers to consumers by those exact strings, so tasks run in
 * data-dependency order, not source order. launch() finds the tasks, seeds the composer with
 * values built from this object's fields, and evaluates the one requested task by name. The
 * instance fields reach the static tasks only through createInputParams, so a setter takes effect
 * on the next launch call.
 */
package live.document.generator.launcher;

import com.happy3w.java.ext.ListUtils;
import com.happy3w.java.ext.MapBuilder;
import com.happy3w.task.composer.AnnotationTaskDetector;
import com.happy3w.task.composer.DependItem;
import com.happy3w.task.composer.Task;
import com.happy3w.task.composer.TaskComposer;
import com.happy3w.task.composer.TaskData;
import com.happy3w.task.composer.TaskDatas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.BusinessDefinition;
import live.document.generator.export.neo4j.ApiBelongModuleExportTask;
import live.document.generator.export.neo4j.ApiExportTask;
import live.document.generator.export.neo4j.ApisMethodExportTask;
import live.document.generator.export.neo4j.BusinessBelongToBusinessExportTask;
import live.document.generator.export.neo4j.BusinessExportTask;
import live.document.generator.export.neo4j.ClassBelongModuleExportTask;
import live.document.generator.export.neo4j.ClassExportTask;
import live.document.generator.export.neo4j.ClassExtendClassExportTask;
import live.document.generator.export.neo4j.MethodBelongClassExportTask;
import live.document.generator.export.neo4j.MethodBelongToBusinessExportTask;
import live.document.generator.export.neo4j.MethodCallMethodExportTask;
import live.document.generator.export.neo4j.MethodCallProcedureExportTask;
import live.document.generator.export.neo4j.MethodExportTask;
import live.document.generator.export.neo4j.MethodVisitTableExportTask;
import live.document.generator.export.neo4j.ModuleDependsModuleExportTask;
import live.document.generator.export.neo4j.ModuleExportTask;
import live.document.generator.export.neo4j.Neo4jExporter;
import live.document.generator.export.neo4j.ProcedureBelongToBusinessExportTask;
import live.document.generator.export.neo4j.ProcedureCallProcedureExportTask;
import live.document.generator.export.neo4j.ProcedureExportTask;
import live.document.generator.export.neo4j.ProcedureVisitTableExportTask;
import live.document.generator.export.neo4j.TableBelongToBusinessExportTask;
import live.document.generator.export.neo4j.TableExportTask;
import live.document.generator.export.posgresql.PostgreSqlExporter;
import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.launcher.model.DBProcedureModel;
import live.document.generator.launcher.model.DBTableModel;
import live.document.generator.launcher.model.JarFileOrModule;
import live.document.generator.launcher.model.ModuleModel;
import live.document.generator.launcher.tasks.AllProcedureCollector;
import live.document.generator.launcher.tasks.AllTableCollector;
import live.document.generator.launcher.tasks.BusinessDatabaseDefLoader;
import live.document.generator.launcher.tasks.InputParams;
import live.document.generator.launcher.tasks.ModuleGenerator;
import live.document.generator.launcher.tasks.refbiz.RefBizInfo;
import live.document.generator.launcher.tasks.refbiz.RefBusinessGenerator;
import live.document.generator.plsql.CachedSqlStatementParser;
import live.document.generator.plsql.PlSqlExplainedFactory;
import live.document.generator.plsql.WhiteListDbSqlParser;
import live.document.generator.utils.FileUtils;
import live.document.plsqlscanner.FaultTolerantAntlrSqlParser;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.SqlParser;
import live.document.scanner.CallGraph;
import live.document.scanner.CallProcedureObject;
import live.document.scanner.ClassObject;
import live.document.scanner.MethodObject;
import live.document.scanner.asm.VisitConfig;

import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskLauncher {
    private static final Logger log = LoggerFactory.getLogger(TaskLauncher.class);
    /**
     * Java source code root folder.
     */
    private String projectRoot;
    /**
     * Folder for analysis results and intermediate cache data.
     */
    private String analysisResultOutputDir;
    /**
     * List of folder for PlSql files.
     */
    private List<String> plsqlPaths;
    /**
     * Holds the normalized config when set by the constructor; the setter stores whatever it is
     * given.
     */
    private VisitConfig classVisitConfig;

    /**
     * Stored as given and may be null; it is passed on under InputParams.DatabaseDefineFiles
     * without a default.
     */
    private List<String> databaseDefineFiles;
    /**
     * Must be non-null whenever ApiMethods is evaluated, because findApiMethods calls it once for
     * each method in the call graph.
     */
    private RootMethodChecker rootMethodChecker;
    /**
     * No constructor argument sets this, so it stays null and is seeded as null unless
     * setModuleOrders is called before launch.
     */
    private List<String> moduleOrders;
    /**
     * Defaults to true, so line counting runs unless it is turned off; initModuleModelsLines reads
     * it through the CountLines seed value.
     */
    private boolean countLines = true;

    /**
     * Fills in defaults for three nullable arguments: the output dir falls back to the JVM temp
     * dir, plsqlPaths to an empty list, and visitConfig to a default-built config that is then
     * normalized. databaseDefineFiles and rootMethodChecker are kept exactly as passed.
     */
    public TaskLauncher(String projectRoot, String analysisResultOutputDir, List<String> plsqlPaths,
                        VisitConfig visitConfig, List<String> databaseDefineFiles,
                        RootMethodChecker rootMethodChecker) {
        this.projectRoot = projectRoot;
        this.analysisResultOutputDir = analysisResultOutputDir == null ? System.getProperty("java.io.tmpdir") : analysisResultOutputDir;
        this.plsqlPaths = plsqlPaths == null ? new ArrayList<>() : plsqlPaths;

        VisitConfig newConfig = visitConfig == null ? VisitConfig.builder().build() : visitConfig;
        // Normalization happens only on this constructor path; setClassVisitConfig skips it.
        this.classVisitConfig = newConfig.normalize();
        this.databaseDefineFiles = databaseDefineFiles;
        this.rootMethodChecker = rootMethodChecker;
    }

    /**
     * Names of task outputs and inputs that the composer joins by exact string.
     */
    public final static class Outputs {
        public static final String ModuleModelsFromDir        = "module-models-from-dir";
        public static final String ModuleModelsWithBackendCall = "module-models-backend-call";
        public static final String ModuleModelsWithLineCount = "module-models-lines";
        public static final String ExplainedSql = "explained-sql";
        public static final String CoreSqlParser = "core-sql-parser";
        public static final String CallGraphWithBackend = "call-graph-with-backend";
        public static final String CallGraphFromCode = "call-graph-from-code";
            public static final String BusinessModels="business-models";
        public static final String ApiMethods = "api-methods";
        public static final String Neo4jData = "neo4j-data";

        /**
         * No task in this pipeline produces this name; createInputParams supplies it as a seed
         * value, and findApiMethods reads it by this key.
         */
        public static final String RootMethodChecker = "root-method-checker";
    }

    /**
     * Always starts from the fault-tolerant ANTLR parser. Only when the flag is exactly
     * Boolean.TRUE does it gather every table and procedure name from all businesses and wrap the
     * parser in a white-list filter. A null flag counts as false. Names that repeat across
     * businesses collapse into one set entry. Because createInputParams seeds the flag as FALSE,
     * launch() gets the plain parser.
     */
    @TaskData(Outputs.CoreSqlParser)
    public static SqlParser createCoreSqlParser(@TaskData(BusinessDatabaseDefLoader.BizDataBaseDef) BusinessDatabaseDefinition bdd,
                                                @TaskData(InputParams.AnalyzeSqlWithWhiteList) Boolean whiteList){
        SqlParser parser = new FaultTolerantAntlrSqlParser();
        if (Boolean.TRUE.equals(whiteList)) {
            Set<String> tables = new HashSet<>();
            Set<String> procedures = new HashSet<>();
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
        params.put(InputParams.CacheDir, analysisResultOutputDir);
        params.put(InputParams.CountLines, this.countLines);
        params.put(InputParams.AnalyzeSqlWithWhiteList, Boolean.FALSE);
        params.put("output-dir", analysisResultOutputDir);
        params.put(InputParams.ModuleOrders, moduleOrders);
        params.put(InputParams.ProjectRoot, projectRoot);
        params.put(InputParams.SqlPaths, plsqlPaths);
        params.put(InputParams.DatabaseDefineFiles, databaseDefineFiles);
        params.put(Outputs.RootMethodChecker, rootMethodChecker);
        params.put(InputParams.ClassVisitConfig, classVisitConfig);

        return params;
    }

    /**
     * Task sources are a mix of classes, whose static annotated methods are scanned, and two
     * instances, one of which is built with the current output dir. A fresh composer is built on
     * each call, so no evaluated value carries over between launches. The dependency log prints
     * one CSV row per edge under a from,to,weight header, which helps when checking that names
     * line up.
     */
    public void launch(String taskName) {
        log.info("Start to launch task:{}", taskName);
        List<Task> tasks = AnnotationTaskDetector.detectTasks(
                ModuleGenerator.class, TaskLauncher.class, BusinessDatabaseDefLoader.class, AllTableCollector.class,
                new RefBusinessGenerator(), new PostgreSqlExporter(analysisResultOutputDir),
                AllProcedureCollector.class);
        TaskComposer taskComposer = TaskComposer.build(tasks);
        log.info("All Task DependInfo\nfrom,to,weight\n{}", taskComposer.dependItemList().stream()
                .map(DependItem::formatGraphItem).collect(Collectors.joining("\n")));

        // Only the named task and whatever it transitively needs are evaluated. Passing
        // Outputs.Neo4jData, for example, pulls in almost every task in this class.
        taskComposer.withValues(createInputParams())
                .evaluate(taskName);
    }

    /**
     * Runs the listed export tasks through one Neo4jExporter that writes under the "output-dir"
     * value, and returns "OK" as a completion marker. waitLineCountFlag is not read in the body,
     * but because it is declared as an input, the composer must finish initModuleModelsLines
     * before this runs. The table and procedure models come in as maps keyed by name, and only
     * their values are exported.
     */
    @TaskData(Outputs.Neo4jData)
    public static String exportNeo4jData(@TaskData(Outputs.ExplainedSql) PlSqlExplained plSqlExplained,
                                         @TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
                                         @TaskData(Outputs.ModuleModelsWithBackendCall) List<ModuleModel> moduleModels,
                                         @TaskData(Outputs.ModuleModelsWithLineCount) String waitLineCountFlag,
                                         @TaskData(Outputs.BusinessModels) List<BusinessModel> businessModels,
                                         @TaskData(Outputs.ApiMethods)List<MethodObject> apiMethods,
                                         @TaskData(AllTableCollector.TableModelMap) Map<String, DBTableModel> tableModelMap,
                                         @TaskData(AllProcedureCollector.ProcedureModelMap) Map<String, DBProcedureModel> procedureModelMap,
                                         @TaskData(RefBusinessGenerator.RefBusinessMap) Map<String, RefBizInfo> refBusinessMap,
                                         @TaskData("output-dir") String neo4jOutputDir){
        // These are views over the map values, and the same collection is shared by the node and
        // belong-to-business export tasks.
        Collection<DBTableModel> allTables = tableModelMap.values();
        Collection<DBProcedureModel> allProcedures = procedureModelMap.values();
        new Neo4jExporter(neo4jOutputDir).runAllExportTasks(Arrays.asList(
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
        ));
        return "OK";
    }

    /**
     * Starts with the businesses that BusinessAnalyzer finds in the call graph, including the
     * synthetic backend calls, then adds any business that appears only in the database
     * definition.
     */
    @TaskData(Outputs.BusinessModels)
    public static List<BusinessModel> loadBusinessModels(@TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
                                                         @TaskData(BusinessDatabaseDefLoader.BizDataBaseDef) BusinessDatabaseDefinition businessDatabaseDefinition) {
        List<BusinessModel> businessModels = new BusinessAnalyzer().collectBusiness(callGraph);
        return mergeBusinessFromDb(businessModels, businessDatabaseDefinition);
    }

    /**
     * Parses every SQL file that FileUtils::findSqlFiles finds under each entry of plsqlPaths,
     * with results cached under cacheDir relative to projectRoot. With the constructor default,
     * plsqlPaths is an empty list rather than null.
     */
    @TaskData(Outputs.ExplainedSql)
    public static PlSqlExplained createPlSqlExplained(@TaskData(InputParams.SqlPaths) List<String> plsqlPaths,
                                                      @TaskData(InputParams.ProjectRoot) String projectRoot,
                                                      @TaskData(InputParams.CacheDir) String cacheDir,
                                                      @TaskData(Outputs.CoreSqlParser) SqlParser coreSqlParser) {
        return PlSqlExplainedFactory.builder().coreSqlParser(coreSqlParser)
                .cacheDir(cacheDir)
                .sqlFileEnumerator(FileUtils::findSqlFiles)
                .projectRoot(projectRoot)
                .build().buildByDirs(plsqlPaths);
    }

    /**
     * Scans all modules into one call graph, using a SQL parser backed by an on-disk cache so that
     * SQL strings found in code are resolved against the same core parser as the PL/SQL files.
     */
    @TaskData(value=Outputs.CallGraphFromCode)
    public static CallGraph analyzeModule(@TaskData(ModuleGenerator.Modules) List<JarFileOrModule> modules,
                                          @TaskData(Outputs.CoreSqlParser) SqlParser coreSqlParser,
                                          @TaskData(InputParams.CacheDir) String analysisResultOutputDir,
                                          @TaskData(InputParams.ProjectRoot) String projectRoot,
                                          @TaskData(InputParams.ModuleOrders) List<String> moduleOrders,
                                          @TaskData(InputParams.ClassVisitConfig) VisitConfig classVisitConfig) {
        // Cache location comes from both the cache dir and the project root, so analysing a
        // different root does not reuse the same cached entries.
        CachedSqlStatementParser parser = CachedSqlStatementParser.parserFromProjectRoot(coreSqlParser, analysisResultOutputDir, projectRoot);
        CallGraph callGraph = new ProjectScanner(parser)
                .withModuleOrders(moduleOrders)
                .scanProject(modules, true, classVisitConfig);
        // Saving comes after the scan so that statements parsed during it are written back.
        // Without this step, the next run would parse them again.
        parser.save();

        return callGraph;
    }

    /**
     * The two keys in the returned map must equal these output names exactly.
     */
    @TaskDatas({@TaskData(Outputs.ModuleModelsWithBackendCall),
            @TaskData(Outputs.CallGraphWithBackend)})
    public static Map<String, Object> completeDatabaseBackendCall(@TaskData(Outputs.CallGraphFromCode) CallGraph callGraph,
                                                                  @TaskData(BusinessDatabaseDefLoader.BizDataBaseDef) BusinessDatabaseDefinition bdd,
                                                                  @TaskData(Outputs.ModuleModelsFromDir) List<ModuleModel> moduleModels){
        // Duplicate backend names across businesses collapse in the set, so each procedure gets
        // only one callee edge.
        Set<String> backendProcedures = bdd.allBusiness().stream()
                .flatMap(bd -> bd.allBackends().stream())
                .collect(Collectors.toSet());
        if (backendProcedures != null && !backendProcedures.isEmpty()) {
            ModuleModel mm = new ModuleModel("database", "database");
            // This adds to the list received from ModuleModelsFromDir instead of a copy, so the
            // synthetic module is appended to that list object.
            moduleModels.add(mm);
            // The synthetic class is placed in the new module by its code, which keeps
            // ClassBelongModule and ModuleDependsModule exports consistent with the added module.
            ClassObject co = callGraph.newClass("database", "", mm.getCode());
            MethodObject mo = co.newMethod("database", "()V", null);
            // The synthetic method is given only the abstract flag, with no body, and its callees
            // are added directly below.
            mo.setModifiers(Opcodes.ACC_ABSTRACT);
            for (String procedure : backendProcedures) {
                mo.addCallee(new CallProcedureObject(procedure , null));
            }
        }

        return MapBuilder.of(Outputs.ModuleModelsWithBackendCall, moduleModels)
                .and(Outputs.CallGraphWithBackend, callGraph)
                .build();
    }

    /**
     * Indexes the found businesses by code, then appends a new BusinessModel for each database
     * business whose name is not already present, using Integer.MAX_VALUE and false. The new entry
     * is also added to the map, so a name repeated in the database definition adds only one model.
     * The list passed in is modified and returned. For example, found [orders] plus definitions
     * orders and billing gives [orders, billing].
     */
    private static List<BusinessModel> mergeBusinessFromDb(List<BusinessModel> businessModels, BusinessDatabaseDefinition businessDatabaseDefinition){
        Map<String, BusinessModel> businessMap = ListUtils.toMap(businessModels, BusinessModel::getCode);
        for (BusinessDefinition md : businessDatabaseDefinition.allBusiness()){
            BusinessModel business = businessMap.get(md.getName());
            if (business == null){
                business = new BusinessModel(md.getName(), Integer.MAX_VALUE, false);
                businessModels.add(business);
                businessMap.put(business.getCode(), business);
            }
        }
        return businessModels;
    }

    /**
     * Scans every method of every class in the graph, including the synthetic "database" method,
     * and keeps those the checker accepts, in class-then-method order.
     */
    @TaskData(Outputs.ApiMethods)
    public static List<MethodObject> findApiMethods(@TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
                                                    @TaskData(Outputs.RootMethodChecker) RootMethodChecker rootMethodChecker){
        return callGraph.getClasses().stream()
                .flatMap(c -> c.getMethods().stream())
                .filter(m -> rootMethodChecker.isRootMethod(m))
                .collect(Collectors.toList());
    }

    /**
     * Builds one model per scanned module in the same order, passing the repository URI path as
     * both of the first two arguments and the jar or module name as the third.
     */
    @TaskData(Outputs.ModuleModelsFromDir)
    public static List<ModuleModel> initModuleModels(@TaskData(ModuleGenerator.Modules) List<JarFileOrModule> projectModules) {
        return projectModules.stream()
                .map(m -> new ModuleModel(m.getCodeRepoUriPath(), m.getCodeRepoUriPath(), m.getJarFileNameOrModuleName()))
                .collect(Collectors.toList());
    }

    /**
     * Returns a marker string instead of data: "skip" when counting is off, including when the
     * flag is null, and "finish" after filling line counts into each model in place. Only the
     * "src" folder of each module is scanned, and only for ModuleModel.FILE_TYPES. It reads
     * ModuleModelsFromDir, so the synthetic "database" module is counted only if it is already in
     * that list when this runs.
     */
    @TaskData(Outputs.ModuleModelsWithLineCount)
    public static String initModuleModelsLines(@TaskData(Outputs.ModuleModelsFromDir) List<ModuleModel> moduleModels,
                                                @TaskData(InputParams.CountLines) Boolean countLines) {
        if (!Boolean.TRUE.equals(countLines)) {
            return "skip";
        }
        LoCScanner loCScanner = new LoCScanner(true);
        List<String> sourceFolders = Arrays.asList("src");
        Set<String> filterTypes = new HashSet<>(ModuleModel.FILE_TYPES);
        // Iterating over a copy means any model added to the list during the loop is not visited.
        for (ModuleModel mm : new ArrayList<>(moduleModels)) {
            loCScanner.initModuleLines(mm, sourceFolders, filterTypes);
        }

        return "finish";
    }

    public String getProjectRoot() {
        return projectRoot;
    }

    public String getAnalysisResultOutputDir() {
        return analysisResultOutputDir;
    }

    public List<String> getPlsqlPaths() {
        return plsqlPaths;
    }

    public VisitConfig getClassVisitConfig() {
        return classVisitConfig;
    }

    public List<String> getDatabaseDefineFiles() {
        return databaseDefineFiles;
    }

    public RootMethodChecker getRootMethodChecker() {
        return rootMethodChecker;
    }

    public List<String> getModuleOrders() {
        return moduleOrders;
    }

    public boolean isCountLines() {
        return countLines;
    }

    public void setProjectRoot(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    /**
     * Unlike the constructor, this setter does not replace null with the temp dir.
     */
    public void setAnalysisResultOutputDir(String analysisResultOutputDir) {
        this.analysisResultOutputDir = analysisResultOutputDir;
    }

    /**
     * Null is stored as given here, whereas the constructor would turn it into an empty list.
     */
    public void setPlsqlPaths(List<String> plsqlPaths) {
        this.plsqlPaths = plsqlPaths;
    }

    /**
     * The value is stored without normalize() and without a null default, so it is used exactly as
     * given.
     */
    public void setClassVisitConfig(VisitConfig classVisitConfig) {
        this.classVisitConfig = classVisitConfig;
    }

    public void setDatabaseDefineFiles(List<String> databaseDefineFiles) {
        this.databaseDefineFiles = databaseDefineFiles;
    }

    public void setRootMethodChecker(RootMethodChecker rootMethodChecker) {
        this.rootMethodChecker = rootMethodChecker;
    }

    /**
     * This is the only way to set module orders; analyzeModule passes the value to ProjectScanner.
     */
    public void setModuleOrders(List<String> moduleOrders) {
        this.moduleOrders = moduleOrders;
    }

    /**
     * Setting this to false makes initModuleModelsLines return "skip" on the next launch.
     */
    public void setCountLines(boolean countLines) {
        this.countLines = countLines;
    }
}
