/*
 * Turns the call graph, PL/SQL model, tables, procedures, businesses and modules into CSV files
 * under exportDir. exportPostgresqlData creates one fresh context, so each run numbers ids from 0,
 * hands its id holders to five CSV tasks and runs them one after another. Rows are built lazily,
 * so ids reach the holders only as each task's row stream is consumed.
 */
package live.document.generator.export.posgresql;

import com.happy3w.task.composer.TaskData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import live.document.generator.export.csv.CsvExportTask;
import live.document.generator.export.csv.CsvFileExporter;
import live.document.generator.launcher.TaskLauncher.Outputs;
import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.launcher.model.DBProcedureModel;
import live.document.generator.launcher.model.DBTableModel;
import live.document.generator.launcher.model.ModuleModel;
import live.document.generator.launcher.tasks.AllProcedureCollector;
import live.document.generator.launcher.tasks.AllTableCollector;
import live.document.generator.launcher.tasks.refbiz.RefBizInfo;
import live.document.generator.launcher.tasks.refbiz.RefBusinessGenerator;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.scanner.CallGraph;
import live.document.scanner.MethodObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSqlExporter {
    private static final Logger log = LoggerFactory.getLogger(PostgreSqlExporter.class);

    public static final String PostgresqlData = "postgresql-data";

    private final String exportDir;

    public PostgreSqlExporter(String exportDir) {
        this.exportDir = exportDir;
    }

    public @TaskData(PostgresqlData) String exportPostgresqlData(
            @TaskData(Outputs.ExplainedSql) PlSqlExplained plSqlExplained,
            @TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
            @TaskData(Outputs.ModuleModelsWithBackendCall) List<ModuleModel> moduleModels,
            @TaskData(Outputs.ModuleModelsWithLineCount) String waitLineCountFlag,
            @TaskData(Outputs.BusinessModels) List<BusinessModel> businessModels,
            @TaskData(Outputs.ApiMethods) List<MethodObject> apiMethods,
            @TaskData(AllTableCollector.TableModelMap) Map<String, DBTableModel> tableModelMap,
            @TaskData(AllProcedureCollector.ProcedureModelMap) Map<String, DBProcedureModel> procedureModelMap,
            @TaskData(RefBusinessGenerator.RefBusinessMap) Map<String, RefBizInfo> refBusinessMap) {

        PostgreSqlContext context = new PostgreSqlContext();
        // Only the values of the two model maps are used; their keys play no part in the export.
        Collection<DBTableModel> allTables = tableModelMap.values();
        Collection<DBProcedureModel> allProcedures = procedureModelMap.values();

        // The list order matters. Dimensions must come first, because groups and resources only
        // look up dimension ids. Resources must come before visits and annotations, which look up
        // resource ids (annotations of classes look up group ids); otherwise those lookups return -1.
        runAllExportTasks(Arrays.asList(
                new DimensionExportTask(businessModels, moduleModels, context.getDimension()),
                new GroupExportTask(callGraph, context),
                new ResourceExportTask(callGraph, allProcedures, allTables, context, refBusinessMap),
                new VisitExportTask(callGraph, plSqlExplained, context),
                new AnnExportTask(callGraph, allProcedures, context.getResource()::getId, context.getGroup()::getId)
        ));

        // Reached only when every task finished without an exception.
        return "success";
    }

    /**
     * Resolves a CSV file name against exportDir.
     */
    private Path createCsvFilePath(String csvFileName) {
        return Paths.get(exportDir, csvFileName);
    }

    /**
     * Runs tasks one at a time in list order; an exception from one task stops the loop, so later
     * files are not written.
     */
    public void runAllExportTasks(List<CsvExportTask> tasks) {
        for (CsvExportTask task : tasks) {
            runExportTask(task);
        }
    }

    /**
     * Reads the file name, headers and row stream from the task and passes them to
     * CsvFileExporter.export with the full path.
     */
    public void runExportTask(CsvExportTask task) {
        String fileName = task.getFileName();

        log.info("Create file:{}", fileName);
        CsvFileExporter.export(
                createCsvFilePath(fileName),
                task.getHeaders(),
                task.getExportDatas());
    }
}
