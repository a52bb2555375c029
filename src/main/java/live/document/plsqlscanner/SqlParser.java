/*
 * Turns SQL text into the PL/SQL objects and actions it holds.
 */
package live.document.plsqlscanner;

public interface SqlParser {
    PlSqlExplained parse(String sql, SqlParserOptions options);
}
