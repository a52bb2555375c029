/*
 * Lets a task register its written CSV with the import script builder.
 */
package live.document.generator.export.neo4j;

public interface ShellExportTask {
    void postRunShell(ImportShellBuilder importShellBuilder);
}
