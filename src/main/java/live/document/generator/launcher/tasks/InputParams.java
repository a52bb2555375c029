/*
 * Holds the key strings under which launcher inputs are published. Tasks such as the module search
 * and the definition loader use these constants in their TaskData annotations, so the keys match.
 */
package live.document.generator.launcher.tasks;

public class InputParams {
    public static final String ProjectRoot = "projectRoot";
    public static final String SqlPaths = "sql-paths";
    public static final String AnalyzeSqlWithWhiteList = "white-list";
    public static final String CountLines = "countLines";
    public static final String CacheDir = "cache-dir";
    public static final String DatabaseDefineFiles = "databaseDefineFiles";
    public static final String ModuleOrders = "moduleOrders";
    public static final String ClassVisitConfig = "classVisitConfig";
    public static final String Neo4jOutputDir = "neo4j-output-dir";
}
