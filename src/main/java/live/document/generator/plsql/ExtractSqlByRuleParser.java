/*
 * Trims leading text before passing SQL to an inner parser: everything up to and including the
 * first "--" is cut, then, if a "{call" escape appears, everything before it is cut too. Options
 * pass through unchanged.
 */
package live.document.generator.plsql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.SqlParser;
import live.document.plsqlscanner.SqlParserOptions;

public class ExtractSqlByRuleParser implements SqlParser {
	private static final String CommentTag = "--";
	/**
	 * Matches "{", optional whitespace and "call" in any letter case ending at a word boundary, so
	 * "{callx" does not match.
	 */
	private static final Pattern CallPattern = Pattern.compile("\\{\\s*[Cc][Aa][Ll]{2}\\b");

	private final SqlParser innerParser;

	public ExtractSqlByRuleParser(SqlParser innerParser) {
		this.innerParser = innerParser;
	}

	@Override
	public PlSqlExplained parse(String sql, SqlParserOptions options) {
		// The tag cut runs first, so the call pattern is searched only in text after the first
		// "--". Example: "x -- {call p(?)}" becomes " {call p(?)}", then "{call p(?)}".
		sql = adaptSqlByTag(sql, CommentTag);
		sql = adaptSqlByPattern(sql, CallPattern);
		return innerParser.parse(sql, options);
	}

	private String adaptSqlByPattern(String sql, Pattern pattern) {
		Matcher match = pattern.matcher(sql);
		if (match.find()) {
			sql = sql.substring(match.start());
		}
		return sql;
	}

	private String adaptSqlByTag(String sql, String tag) {
		// Without the tag the SQL is returned unchanged.
		int tagIndex = sql.indexOf(tag);
		if (tagIndex >= 0) {
			sql = sql.substring(tagIndex + tag.length());
		}
		return sql;
	}
}
