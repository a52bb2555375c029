/*
 * Parses every SQL file found under a path and combines the per-file results into one
 * PlSqlExplained, reusing per-file results from a cache stored in a file named after that path.
 * analyse finds the files, looks each one up in the cache, parses and stores it on a miss,
 * combines it, and saves the cache once at the end. The cache directory is the temp directory
 * unless setCachePath is called before analyse.
 */
package live.document.generator.plsql;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import live.document.generator.FileUtils;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysePlSql {
    private static Logger logger = LoggerFactory.getLogger(AnalysePlSql.class);


    protected String cachePath;

    private FileUtils fileUtils;

    public AnalysePlSql(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }

    public PlSqlExplained analyse(String sqlPath) {
        logger.info("analyse plsql");
        PlSqlExplained result = new PlSqlExplained();

        // --- Disable if sqlPath is empty.
        if (sqlPath == null || sqlPath.length() == 0) {
            // An empty result is returned without reading or writing any cache.
            return result;
        }

        Path fileName = getCacheFileName(sqlPath);
        logger.info("load cache: " + fileName);

        PlSqlExplainedCache cache = new PlSqlExplainedCache(fileName);
        List<String> sqlFiles = findSqlFiles(sqlPath);
        logger.info("Sql files: " + sqlFiles.size());


        PlSqlReader reader = new PlSqlReader();

        for (int i = 0; i < sqlFiles.size(); i++) {
            String sqlFile = sqlFiles.get(i);
            // The logged index counts from 0, so the last of 10 files shows as 9/10.
            logger.info(String.format("%d/%d - read: %s", i, sqlFiles.size(), sqlFile));
            PlSqlExplained explained = cache.get(sqlFile);
            if (explained == null) {
                explained = reader.parseSqlFile(Paths.get(sqlFile));
                // Files that parse to null are neither cached nor combined, so they are parsed
                // again on the next run.
                if (explained == null) {
                    continue;
                }

                cache.put(sqlFile, explained);
            }
            result.combine(explained);
        }

        // Save cache
        cache.save();

        return result;
    }

    /**
     * Flattens the path into one file name, for example "C:\sql/pkg" becomes
     * "C.sql.pkg.v5.plsqlExplained" in the chosen directory.
     */
    protected Path getCacheFileName(String sqlPath) {
        String tmpPath;
        if (cachePath != null) {
            tmpPath = cachePath;
        } else {
            tmpPath = System.getProperty("java.io.tmpdir");
        }
        Path fileName = Paths.get(tmpPath, sqlPath.replace("/", ".").replace("\\", ".").replace(":", "")
                + "." + "v5" + "." + "plsqlExplained");
        return fileName;
    }

    protected List<String> findSqlFiles(String folder) {
        return fileUtils.findSqlFiles(folder);
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }


}
