/*
 * Caches parse results of SQL text itself: the content's md5 serves as both key and checksum, so
 * identical text is parsed once and cached entries record no file name. The factory methods build
 * an instance whose cache file is named after a project root and load it before returning.
 */
package live.document.generator.plsql;

import java.nio.file.Path;

import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.SqlParser;
import live.document.plsqlscanner.SqlParserOptions;
import live.document.plsqlscanner.StandSqlParser;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 在另一个 SqlParser 外面再包一层缓存，以 SQL 内容的 md5 为键
 */
public class CachedSqlStatementParser extends AbstractCachedSqlParser {

    /**
     * Falls back to the parent's no-argument constructor, so the inner parser is a StandSqlParser.
     */
    public CachedSqlStatementParser() {

    }

    public CachedSqlStatementParser(SqlParser parser) {
        super(parser);
    }

    @Override
    public PlSqlExplained parse(String sqlContent, SqlParserOptions options) {
        String md5 = DigestUtils.md5Hex(sqlContent);
        // Key and checksum are the same md5, which also makes put skip recording a file name.
        PlSqlExplained sqlExplained = cache.get(md5, md5);
        if (sqlExplained == null) {
            sqlExplained = parser.parse(sqlContent, options);
            cache.put(md5, md5, sqlExplained);
        }

        return sqlExplained;
    }

    public static CachedSqlStatementParser parserFromProjectRoot(String cachePath, String projectRoot) {
        // Uses a StandSqlParser as the inner parser.
        return parserFromProjectRoot(new StandSqlParser(), cachePath, projectRoot);
    }

    public static CachedSqlStatementParser parserFromProjectRoot(SqlParser innerSqlParser, String cachePath, String projectRoot) {
        Path realCachePath = PlSqlExplainedCache.createCacheFileName(cachePath, projectRoot);
        CachedSqlStatementParser sqlAnalyzer = new CachedSqlStatementParser(innerSqlParser);
        sqlAnalyzer.load(realCachePath);
        return sqlAnalyzer;
    }
}
