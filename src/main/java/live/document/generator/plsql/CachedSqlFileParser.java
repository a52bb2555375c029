/*
 * Parses SQL files by path and caches results keyed by file path and checked by the md5 of the
 * content, so an unchanged file is not parsed twice. parse reads the file, asks the cache, and on
 * a miss runs the inner parser, strips STATEMENT objects and stores the result. createParser
 * builds an instance whose cache file is derived from the scanned directory and loads it.
 */
package live.document.generator.plsql;

import com.happy3w.java.ext.FileUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;
import live.document.plsqlscanner.PlSqlObjectTypeEnum;
import live.document.plsqlscanner.SqlParser;
import live.document.plsqlscanner.SqlParserOptions;
import live.document.util.AntlrErrorCollector;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedSqlFileParser extends AbstractCachedSqlParser {
    private static final Logger log = LoggerFactory.getLogger(CachedSqlFileParser.class);

    public CachedSqlFileParser(SqlParser parser) {
        super(parser);
    }

    @Override
    public PlSqlExplained parse(String sqlFile, SqlParserOptions options) {
        try {
            // Tags error collection with the file name for the duration of the parse; the finally
            // block clears it even when reading or parsing throws.
            AntlrErrorCollector.configInfo("file", sqlFile);
            try {
                String fileContent = FileUtils.loadTextFile(Paths.get(sqlFile));
                String md5 = DigestUtils.md5Hex(fileContent);
                // Edited content yields a different md5, so a stale entry returns null and is
                // overwritten below.
                PlSqlExplained sqlExplained = cache.get(sqlFile, md5);
                if (sqlExplained == null) {
                    sqlExplained = parser.parse(fileContent, options);
                    // Stripping happens before caching, so results from the cache and fresh
                    // results both lack STATEMENT objects.
                    cleanStatements(sqlExplained);
                    cache.put(sqlFile, md5, sqlExplained);
                }

                return sqlExplained;
            } catch (IOException e) {
                // Read failures are rethrown unchecked, which aborts the caller's iteration over
                // files.
                throw new RuntimeException(e);
            }
        } finally {
            AntlrErrorCollector.clearInfo();
        }
    }

    private void cleanStatements(PlSqlExplained sqlExplained) {
        // Removes through the iterator so the list can be changed while it is walked; this mutates
        // the passed result in place.
        for (Iterator<PlSqlObject> it = sqlExplained.getPlSqlObjects().iterator(); it.hasNext(); ) {
            PlSqlObject sqlObj = it.next();
            if (sqlObj.getType() == PlSqlObjectTypeEnum.STATEMENT) {
                it.remove();
            }
        }
    }

    /**
     * Load failures are only logged, so a missing or corrupt cache file still yields a working
     * parser with an empty cache.
     */
    public static CachedSqlFileParser createParser(String sqlFilePath, String cacheDir, SqlParser coreSqlParser) {
        Path cachePath = PlSqlExplainedCache.createCacheFileName(cacheDir, sqlFilePath);
        log.info("load cache: " + cachePath);
        CachedSqlFileParser analyzer = new CachedSqlFileParser(coreSqlParser);
        analyzer.load(cachePath);
        return analyzer;
    }
}
