/*
 * Writes each export task's CSV into exportDir and collects the Neo4j import commands the tasks
 * register. It then writes an import shell script and an index-creation Cypher file beside the
 * CSVs. runAllExportTasks shares one ImportShellBuilder across all tasks, so the generated script
 * covers every file written.
 */
package live.document.generator.export.neo4j;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import live.document.generator.export.csv.CsvExportTask;
import live.document.generator.export.csv.CsvFileExporter;
import live.document.generator.utils.FileUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Neo4jExporter {
    private String exportDir;

    public Neo4jExporter(String exportDir) {
        this.exportDir = exportDir;
    }

    private Path getCsvFilePath(String csvFileName) {
        return Paths.get(exportDir, csvFileName);
    }

    public void runAllExportTasks(List<CsvExportTask> tasks) {
        ImportShellBuilder importShellBuilder = new ImportShellBuilder();
        for (CsvExportTask task : tasks) {
            runExportTask(task, importShellBuilder);
        }

        // Both files are written only after every task has run, so they include all appended nodes
        // and relations.
        FileUtils.writeFile(Paths.get(exportDir, "import_shell.sh"), importShellBuilder.buildShell());
        FileUtils.writeFile(Paths.get(exportDir, "create-index.cypher"), importShellBuilder.buildCypher());
    }

    public void runExportTask(CsvExportTask task, ImportShellBuilder importShellBuilder) {
        String fileName = task.getFileName();
        log.info("Create file:{}", fileName);
        CsvFileExporter.export(
                getCsvFilePath(fileName),
                task.getHeaders(),
                task.getExportDatas()
        );

        // Only tasks that also implement ShellExportTask add an entry to the import script. A
        // plain CsvExportTask still gets its CSV file.
        if (task instanceof ShellExportTask) {
            ((ShellExportTask) task).postRunShell(importShellBuilder);
        }
    }
}
