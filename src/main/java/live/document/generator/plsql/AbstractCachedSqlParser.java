/*
 * Base for SqlParser wrappers that place a PlSqlExplainedCache in front of an inner parser;
 * subclasses implement parse using both fields. load and save pass straight to the cache, and
 * save() without a path works only after a load of a non-directory path or a save(path) has set
 * the cache file.
 */
package live.document.generator.plsql;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import live.document.plsqlscanner.SqlParser;
import live.document.plsqlscanner.StandSqlParser;

public abstract class AbstractCachedSqlParser implements SqlParser {
    protected final SqlParser parser;
    protected PlSqlExplainedCache cache = new PlSqlExplainedCache(new ConcurrentHashMap<>());

    /**
     * Defaults the inner parser to StandSqlParser.
     */
    public AbstractCachedSqlParser() {
        this(new StandSqlParser());
    }

    public AbstractCachedSqlParser(SqlParser parser) {
        this.parser = parser;
    }

    public void load(Path cachePath) {
        cache.load(cachePath);
    }

    public void save(Path cachePath) {
        cache.save(cachePath);
    }

    public void save() {
        cache.save();
    }
}
