/*
 * Wraps another SqlParser so that every parse result is passed through two name checkers, one for
 * tables and one for procedures. newParser builds each checker from a set of names. Entries that
 * BusinessDefinition.isPattern accepts become regular expressions, and the rest are exact names;
 * an empty or null set yields a checker that accepts everything. parse delegates to the inner
 * parser first and then hands both checkers to the result's regularByWhiteList.
 */
package live.document.generator.plsql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import live.document.generator.db.BusinessDefinition;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.SqlParser;
import live.document.plsqlscanner.SqlParserOptions;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class WhiteListDbSqlParser implements SqlParser {

    private final SqlParser innerParser;

    private final Predicate<String> tableChecker;
    private final Predicate<String> procedureChecker;

    @Override
    public PlSqlExplained parse(String sql, SqlParserOptions options) {
        // A null result from the inner parser is returned as is, without applying the checkers.
        PlSqlExplained plSqlExplained = innerParser.parse(sql, options);
        if (plSqlExplained != null) {
            plSqlExplained.regularByWhiteList(tableChecker, procedureChecker);
        }
        return plSqlExplained;
    }

    public static WhiteListDbSqlParser newParser(SqlParser innerParser, Set<String> tableWhiteListIn, Set<String> procedureWhiteListIn) {
        Predicate<String> tableChecker = createChecker(tableWhiteListIn);
        Predicate<String> procedureChecker = createChecker(procedureWhiteListIn);
        return WhiteListDbSqlParser.builder()
                .innerParser(innerParser)
                .tableChecker(tableChecker)
                .procedureChecker(procedureChecker)
                .build();
    }

    private static Predicate<String> createChecker(Set<String> listIn) {
        Set<String> whiteList = new HashSet<>();
        List<Pattern> whitePatterns = new ArrayList<>();
        initListAndPatterns(listIn, whiteList, whitePatterns);
        // No names at all means no restriction: for example, a null table set lets every table
        // name pass.
        if (whiteList.isEmpty() && whitePatterns.isEmpty()) {
            return (s) -> true;
        }
        // Exact names are tried first. A pattern must match the whole name, because matches() is
        // used rather than find().
        return (s) -> {
            if (whiteList.contains(s)) {
                return true;
            }
            for (Pattern p : whitePatterns) {
                if (p.matcher(s).matches()) {
                    return true;
                }
            }
            return false;
        };
    }

    private static void initListAndPatterns(Set<String> whiteIn, Set<String> whiteList, List<Pattern> whitePatterns) {
        if (whiteIn == null) {
            return;
        }
        for (String nameIn : whiteIn) {
            if (BusinessDefinition.isPattern(nameIn)) {
                whitePatterns.add(BusinessDefinition.createPattern(nameIn));
            } else {
                whiteList.add(nameIn);
            }
        }
    }
}
