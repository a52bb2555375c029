/*
 * Lexes the text, keeps the default-channel tokens and hands them to a fresh Reader, which splits
 * them into segments, works out the extent of each unit and scans that token range for table
 * actions, calls and raises. The read methods share the cursor pos: each starts at the token it
 * reads and leaves pos just past what it consumed, within the segment end it is given. Every
 * failure is a UnitException carrying a token index, caught only in readAll. Keywords are compared
 * upper-cased.
 */
package live.document.plsqlscanner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import live.document.util.AntlrErrorCollector;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Token;

/**
 * Reads PL/SQL units over the tokens of PlSqlLexer: CREATE PROCEDURE, FUNCTION and PACKAGE BODY
 * give one object per procedure or function, any other top-level statement a STATEMENT object.
 * It stops at the first unit it cannot read, logs it and gives what it read before. Each parse
 * keeps its state in its own Reader, so one parser serves several threads.
 */
public class StandSqlParser implements SqlParser {
    /**
     * Words that open a statement other than a procedure call; a statement starting with any other
     * word is tried as a call, and a name in this set is never an expression call.
     */
    private static final Set<String> STATEMENT_KEYWORDS = Set.of("NULL", "COMMIT", "ROLLBACK", "SAVEPOINT", "RAISE",
            "RETURN", "EXIT", "CONTINUE", "GOTO", "OPEN", "CLOSE", "FETCH", "IF", "ELSIF", "ELSE", "END", "LOOP", "WHILE",
            "FOR", "FORALL", "CASE", "WHEN", "BEGIN", "DECLARE", "EXCEPTION", "SELECT", "INSERT", "UPDATE", "DELETE",
            "MERGE", "EXECUTE", "EXEC", "CALL", "PRAGMA", "WITH", "LOCK", "SET", "THEN", "PIPE", "CREATE", "ALTER", "DROP",
            "TRUNCATE", "GRANT", "PROCEDURE", "FUNCTION", "CURSOR", "TYPE", "SUBTYPE", "RAISE_APPLICATION_ERROR");
    /**
     * Words that end a FROM item or its alias; they are no table name unless a '.' follows, and no
     * function name in an expression call.
     */
    private static final Set<String> CLAUSE_KEYWORDS = Set.of("WHERE", "GROUP", "ORDER", "HAVING", "CONNECT", "START",
            "UNION", "INTERSECT", "MINUS", "EXCEPT", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL",
            "ON", "USING", "SET", "VALUES", "WHEN", "THEN", "FOR", "INTO", "RETURNING", "RETURN", "LOOP", "SELECT", "FROM",
            "WITH", "AND", "OR", "NOT", "IS", "AS", "BEGIN", "END", "PARTITION", "SAMPLE", "PIVOT", "UNPIVOT", "MODEL",
            "FETCH", "OFFSET", "LIMIT", "WINDOW", "LOG", "CASE", "IF", "ELSE", "BULK", "DEFAULT", "ERRORS");
    /**
     * A dotted name ending in one of these before '(' is a collection method, as in
     * v_list.EXTEND(1), and gives no call.
     */
    private static final Set<String> COLLECTION_METHODS = Set.of("COUNT", "EXTEND", "DELETE", "EXISTS", "FIRST", "LAST",
            "NEXT", "PRIOR", "TRIM", "LIMIT");
    /**
     * Tokens after which a new statement begins; '>>' closes a label.
     */
    private static final Set<String> STATEMENT_STARTERS = Set.of(";", "BEGIN", "THEN", "ELSE", "LOOP", "DECLARE", ">>");

    @Override
    public PlSqlExplained parse(String sql, SqlParserOptions options) {
        PlSqlExplained explained = new PlSqlExplained();
        PlSqlLexer lexer = new PlSqlLexer(CharStreams.fromString(sql));
        // The lexer's own error listeners are replaced, so lexing errors are collected together
        // with the unit errors.
        lexer.removeErrorListeners();
        lexer.addErrorListener(AntlrErrorCollector.INSTANCE);
        // Tokens on other channels are dropped, so i + 1 is always the next default-channel token.
        List<Token> tokens = lexer.getAllTokens().stream()
                .filter(t -> t.getChannel() == Token.DEFAULT_CHANNEL)
                .collect(Collectors.toList());
        // The original text goes along so that argument and message texts can be cut out by
        // character index.
        new Reader(sql, tokens, explained, isFaultTolerant()).readAll();
        return explained;
    }

    /**
     * Whether reading goes on with the next statement or unit past one it cannot read.
     */
    protected boolean isFaultTolerant() {
        return false;
    }

    /**
     * Ends the reading of one unit; index is the token where reading failed, which can be
     * tokens.size() when the segment ran out.
     */
    private static class UnitException extends RuntimeException {
        final int index;

        UnitException(int index, String message) {
            super(message);
            this.index = index;
        }
    }

    /**
     * State of one parse: pos is the shared cursor, and each end argument is the exclusive token
     * bound of the current segment.
     */
    private static class Reader {
        private final String sql;
        private final List<Token> tokens;
        private final PlSqlExplained explained;
        private final boolean faultTolerant;
        private int pos;

        Reader(String sql, List<Token> tokens, PlSqlExplained explained, boolean faultTolerant) {
            this.sql = sql;
            this.tokens = tokens;
            this.explained = explained;
            this.faultTolerant = faultTolerant;
        }

        /**
         * A CREATE and a "/" alone on its line start a new segment; a unit that cannot be read
         * skips the rest of its segment, a plain statement only itself.
         */
        void readAll() {
            // Example: CREATE PROCEDURE p ... END; / BEGIN q; END; gives bounds at CREATE, at the
            // slash and at tokens.size(). A CREATE after '.' is part of a name, not a new unit.
            List<Integer> bounds = new ArrayList<>();
            for (int i = 0; i < tokens.size(); i++) {
                if (is(i, "CREATE") && !is(i - 1, ".") || isLoneSlash(i)) {
                    bounds.add(i);
                }
            }
            bounds.add(tokens.size());
            int start = 0;
            for (int end : bounds) {
                pos = start;
                while (pos < end) {
                    int unitStart = pos;
                    try {
                        readUnit(end);
                    } catch (UnitException e) {
                        // The failing index can be tokens.size(), so it is capped at the last
                        // token for the report.
                        Token at = tokens.get(Math.min(e.index, tokens.size() - 1));
                        AntlrErrorCollector.INSTANCE.syntaxError(null, at, at.getLine(), at.getCharPositionInLine(),
                                "cannot read unit at line " + tokens.get(unitStart).getLine() + ": " + e.getMessage(), null);
                        // Without fault tolerance reading stops here; the objects accepted before
                        // stay in explained.
                        if (!faultTolerant) {
                            return;
                        }
                        // A CREATE, BEGIN or DECLARE unit skips the rest of its segment; a plain
                        // statement resumes after its next ';', never past the segment end, since
                        // nextSemicolon may give tokens.size().
                        pos = isBlockStart(unitStart) ? end : Math.min(end, nextSemicolon(unitStart) + 1);
                    }
                }
                // A lone slash bound is consumed here; a CREATE bound becomes the first token of
                // the next segment.
                start = isLoneSlash(end) ? end + 1 : end;
            }
        }

        private void readUnit(int end) {
            if (is(pos, "CREATE")) {
                readCreate(end);
            } else if (is(pos, "/")) {
                // A '/' that is not alone on its line still starts a unit and is consumed by
                // itself.
                pos++;
            } else {
                // A top-level statement without ';' may run to the segment end; its whole token
                // range is scanned.
                int from = pos;
                readStatementOrBlock(end, true);
                explained.accept(scan(new PlSqlObject(PlSqlObjectTypeEnum.STATEMENT, null, null), from, pos));
            }
        }

        private void readCreate(int end) {
            int from = pos;
            pos++;
            // OR REPLACE and the edition keywords are skipped so that the object keyword follows.
            if (is(pos, "OR") && is(pos + 1, "REPLACE")) {
                pos += 2;
            }
            while (is(pos, "EDITIONABLE") || is(pos, "NONEDITIONABLE") || is(pos, "EDITIONING")) {
                pos++;
            }
            if (is(pos, "PROCEDURE") || is(pos, "FUNCTION")) {
                PlSqlObject object = readSubprogram(end, null);
                if (object == null) {
                    throw new UnitException(pos, "no body");
                }
                explained.accept(object);
            } else if (is(pos, "PACKAGE") && is(pos + 1, "BODY")) {
                pos += 2;
                readPackageBody(end);
            } else if (is(pos, "PACKAGE")) {
                // A package specification yields no objects: its declarations are skipped up to
                // the END that closes it.
                pos++;
                readName(end);
                expectIsOrAs(end);
                while (!is(pos, "END")) {
                    skipStatement(end);
                }
                readEnd(end);
            } else {
                // Any other CREATE, such as a view or trigger, reads as one statement, through its
                // block if it has one, and its whole range from CREATE is scanned.
                readStatementOrBlock(end, false);
                explained.accept(scan(new PlSqlObject(PlSqlObjectTypeEnum.STATEMENT, null, null), from, pos));
            }
        }

        private void readPackageBody(int end) {
            String packageName = readName(end);
            expectIsOrAs(end);
            // Procedures are held back and accepted only once the body closes, so a body that
            // fails adds none of them.
            List<PlSqlObject> objects = new ArrayList<>();
            while (true) {
                if (pos >= end) {
                    throw new UnitException(pos, "package body " + packageName + " is not closed");
                }
                if (is(pos, "END")) {
                    readEnd(end);
                    break;
                } else if (is(pos, "BEGIN")) {
                    // An initialization section reads as a block whose END also closes the
                    // package.
                    readBlock(end);
                    break;
                } else if (is(pos, "PROCEDURE") || is(pos, "FUNCTION")) {
                    PlSqlObject object = readSubprogram(end, packageName);
                    if (object != null) {
                        objects.add(object);
                    }
                } else {
                    // Variables, types, cursors and other declarations are skipped without being
                    // scanned.
                    skipStatement(end);
                }
            }
            objects.forEach(explained::accept);
        }

        /**
         * A procedure or function from its keyword; null for a declaration without body.
         */
        private PlSqlObject readSubprogram(int end, String packageName) {
            PlSqlObjectTypeEnum type = is(pos, "PROCEDURE") ? PlSqlObjectTypeEnum.PROCEDURE : PlSqlObjectTypeEnum.FUNCTION;
            pos++;
            String name = readName(end);
            int depth = 0;
            // Skips the parameter list and any RETURN clause; only an IS, AS or ';' outside
            // parentheses ends the header.
            while (depth > 0 || !(is(pos, "IS") || is(pos, "AS") || is(pos, ";"))) {
                if (pos >= end) {
                    throw new UnitException(pos, "IS or AS expected after " + name);
                }
                depth += is(pos, "(") ? 1 : is(pos, ")") ? -1 : 0;
                pos++;
            }
            // pos++ consumes the IS, AS or ';', whichever it is.
            if (is(pos++, ";")) {
                return null;
            }
            // The scanned range starts after IS or AS, so queries in cursor declarations count as
            // actions of this subprogram.
            int bodyStart = pos;
            while (!is(pos, "BEGIN")) {
                if (pos >= end) {
                    throw new UnitException(pos, "BEGIN expected in " + name);
                }
                if (is(pos, "PROCEDURE") || is(pos, "FUNCTION")) {
                    // A nested subprogram is read only to get past it; its object is dropped, but
                    // its tokens lie inside this range, so its actions count for the enclosing
                    // one.
                    readSubprogram(end, null);
                } else {
                    skipStatement(end);
                }
            }
            readBlock(end);
            return scan(new PlSqlObject(type, name, packageName), bodyStart, pos);
        }

        /**
         * From BEGIN to its END, the optional name after it and the ';'.
         */
        private void readBlock(int end) {
            // depth counts BEGIN, IF, LOOP and CASE openers not preceded by END, and each END
            // closes one: BEGIN IF x THEN p; END IF; END; goes 1, 2, 1 and stops on the last END
            // at 0. parens must be zero at every ';' and at that END.
            int depth = 0;
            int parens = 0;
            for (int i = pos; ; i++) {
                if (i >= end) {
                    throw new UnitException(i, "END expected");
                }
                if (is(i, "(")) {
                    parens++;
                } else if (is(i, ")") && --parens < 0 || is(i, ";") && parens != 0) {
                    throw new UnitException(i, "unbalanced parentheses");
                } else if ((is(i, "BEGIN") || is(i, "IF") || is(i, "LOOP") || is(i, "CASE")) && !is(i - 1, "END")) {
                    depth++;
                } else if (is(i, "END") && --depth == 0) {
                    if (parens != 0) {
                        throw new UnitException(i, "unbalanced parentheses");
                    }
                    pos = i;
                    readEnd(end);
                    return;
                }
            }
        }

        private void readEnd(int end) {
            pos++;
            // A word after END other than IF, LOOP or CASE is taken as the unit's name or label,
            // as in END pkg;.
            if (pos < end && isWord(pos) && !is(pos, "IF") && !is(pos, "LOOP") && !is(pos, "CASE")) {
                pos++;
            }
            if (!is(pos, ";")) {
                throw new UnitException(pos, "';' expected after END");
            }
            pos++;
        }

        /**
         * A statement to its ';' (at top level also to the end of its segment), or a block when
         * it starts one.
         */
        private void readStatementOrBlock(int end, boolean topLevel) {
            int parens = 0;
            while (pos < end) {
                // BEGIN or DECLARE outside parentheses turns the statement into a block; DECLARE
                // skips its declarations up to the first BEGIN.
                if (parens == 0 && (is(pos, "BEGIN") || is(pos, "DECLARE"))) {
                    while (!is(pos, "BEGIN")) {
                        if (pos >= end) {
                            throw new UnitException(pos, "BEGIN expected");
                        }
                        pos++;
                    }
                    readBlock(end);
                    return;
                }
                if (is(pos, "(")) {
                    parens++;
                } else if (is(pos, ")") && --parens < 0) {
                    throw new UnitException(pos, "unbalanced parentheses");
                } else if (is(pos, ";")) {
                    if (parens != 0) {
                        throw new UnitException(pos, "unbalanced parentheses");
                    }
                    pos++;
                    return;
                }
                pos++;
            }
            // Only a top-level statement with balanced parentheses may end at the segment end
            // without ';', e.g. a last statement before a lone slash or the end of the text.
            if (parens != 0 || !topLevel) {
                throw new UnitException(pos, "';' expected");
            }
        }

        /**
         * Reads past one declaration or statement without scanning it.
         */
        private void skipStatement(int end) {
            readStatementOrBlock(end, false);
        }

        private void expectIsOrAs(int end) {
            if (!is(pos, "IS") && !is(pos, "AS")) {
                throw new UnitException(pos, "IS or AS expected");
            }
            pos++;
        }

        private String readName(int end) {
            if (pos >= end || !isWord(pos)) {
                throw new UnitException(pos, "name expected");
            }
            String name = name(pos++);
            // Only the last part of a dotted name is kept: HR.PKG gives PKG.
            while (is(pos, ".") && isWord(pos + 1)) {
                name = name(pos + 1);
                pos += 2;
            }
            return name;
        }

        /**
         * Finds the actions of the tokens from..to and adds them to the object in source order.
         */
        private PlSqlObject scan(PlSqlObject object, int from, int to) {
            // found pairs each action with its token index, so the final sort restores source
            // order.
            List<Object[]> found = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            // withNames collects WITH subquery names; reads of them are dropped at the end, so
            // WITH x AS (SELECT ...) SELECT * FROM x records no Q X.
            Set<String> withNames = new HashSet<>();
            // queryParens is a stack telling, for each open '(', whether it starts a subquery; a
            // FROM counts only at top level or directly inside one, so the FROM in EXTRACT(YEAR
            // FROM d) reads no table.
            List<Boolean> queryParens = new ArrayList<>();
            // Set by MERGE INTO, so that the next USING is read as the source table.
            boolean mergeTarget = false;
            for (int i = from; i < to; i++) {
                // The first token, or one after a starter, begins a statement, except after END
                // LOOP, so in END LOOP my_loop; the label is not taken as a call.
                boolean statementStart = i == from || STATEMENT_STARTERS.contains(upper(i - 1)) && !(is(i - 1, "LOOP") && is(i - 2, "END"));
                if (is(i, "(")) {
                    queryParens.add(is(i + 1, "SELECT") || is(i + 1, "WITH"));
                    // WITH t AS ( or , t AS ( before a subquery names a WITH subquery.
                    if (isWord(i - 2) && is(i - 1, "AS") && (is(i - 3, "WITH") || is(i - 3, ",")) && queryParens.get(queryParens.size() - 1)) {
                        withNames.add(name(i - 2));
                    }
                } else if (is(i, ")") && !queryParens.isEmpty()) {
                    queryParens.remove(queryParens.size() - 1);
                } else if (is(i, "RAISE") && !is(i - 1, ".")) {
                    object.setRaise(true);
                } else if (is(i, "RAISE_APPLICATION_ERROR") && is(i + 1, "(")) {
                    object.setRaise(true);
                    // The second argument is the message: RAISE_APPLICATION_ERROR(-20001, 'Bad
                    // id') adds Bad id.
                    List<int[]> args = arguments(i + 1);
                    if (args.size() > 1) {
                        errors.add(message(args.get(1)));
                    }
                } else if (is(i, "INSERT") && is(i + 1, "INTO")) {
                    table(found, "I", i + 2);
                } else if (is(i, "UPDATE") && !is(i - 1, "FOR") && !is(i + 1, "SET")) {
                    // UPDATE after FOR locks rows, and UPDATE SET is a MERGE branch whose target
                    // MERGE INTO already recorded.
                    table(found, "U", i + 1);
                } else if (is(i, "MERGE") && is(i + 1, "INTO")) {
                    table(found, "U", i + 2);
                    mergeTarget = true;
                } else if (is(i, "USING") && mergeTarget) {
                    // A subquery source is no word and records nothing; the flag clears either
                    // way.
                    table(found, "Q", i + 1);
                    mergeTarget = false;
                } else if (is(i, "DELETE") && !is(i - 1, ".") && !is(i + 1, "WHERE") && !is(i + 1, "(")) {
                    // DELETE after '.' is a collection method and DELETE WHERE a MERGE branch;
                    // FROM after DELETE is optional.
                    table(found, "D", is(i + 1, "FROM") ? i + 2 : i + 1);
                } else if (is(i, "FROM") && !is(i - 1, "DELETE") && (queryParens.isEmpty() || queryParens.get(queryParens.size() - 1))) {
                    // A FROM right after DELETE was already taken as the delete target.
                    fromList(found, i + 1);
                } else if (is(i, "JOIN")) {
                    table(found, "Q", i + 1);
                } else if (is(i, "CALL") && !is(i - 1, ".") && isWord(i + 1)
                        || (is(i, "EXEC") || is(i, "EXECUTE")) && statementStart && isWord(i + 1) && !is(i + 1, "IMMEDIATE")) {
                    // CALL, EXEC or EXECUTE before a name calls it; EXECUTE IMMEDIATE runs dynamic
                    // SQL and records nothing.
                    i = call(found, i + 1, false);
                } else if (statementStart && isWord(i) && !STATEMENT_KEYWORDS.contains(upper(i))) {
                    // A statement starting with another word is a call only if the call is the
                    // whole statement, as in p(1); but not v := 1;.
                    i = call(found, i, true);
                } else if (isWord(i) && is(i + 1, ".") && isWord(i + 2) && !is(i - 1, ".")) {
                    // A dotted name mid-statement is a call only when '(' follows its last part: x
                    // := pkg.f(1) records C PKG.F, and t.col records nothing.
                    int j = i;
                    while (is(j + 1, ".") && isWord(j + 2)) {
                        j += 2;
                    }
                    if (is(j + 1, "(") && !COLLECTION_METHODS.contains(upper(j))) {
                        i = call(found, i, false);
                    }
                } else if (object.getType() != PlSqlObjectTypeEnum.STATEMENT && isWord(i) && is(i + 1, "(") && !is(i - 1, ".")
                        && !STATEMENT_KEYWORDS.contains(upper(i)) && !CLAUSE_KEYWORDS.contains(upper(i))) {
                    // In a procedure or function, v := calc(a) records F CALC; a STATEMENT object
                    // records no such call.
                    call(found, i, false);
                    ((DbAction) found.get(found.size() - 1)[1]).setAction(DbAction.EXPRESSION_CALL);
                }
            }
            found.stream().sorted(Comparator.comparingInt(a -> (Integer) a[0]))
                    .map(a -> (DbAction) a[1])
                    .filter(a -> !("Q".equals(a.getAction()) && withNames.contains(a.getTargetCode())))
                    .forEach(object.getActions()::add);
            if (!errors.isEmpty()) {
                object.setCallError(String.join("\n", errors));
            }
            return object;
        }

        /**
         * A call at i of a dotted name with optional arguments; a schema before a package is dropped.
         * A statement call must end there, else it is no call (an assignment or a declaration).
         * Gives the index to go on from.
         */
        private int call(List<Object[]> found, int i, boolean wholeStatement) {
            int j = i;
            String name = name(i);
            while (is(j + 1, ".") && isWord(j + 2)) {
                j += 2;
                name = name + "." + name(j);
            }
            // j - i >= 4 means three or more parts, and only the last two stay: HR.PKG.PROC at i =
            // 10 ends at j = 14 and gives PKG.PROC.
            if (j - i >= 4) {
                name = name(j - 2) + "." + name(j);
            }
            List<String> params = new ArrayList<>();
            int after = j + 1;
            if (is(after, "(")) {
                for (int[] arg : arguments(after)) {
                    // Each parameter is the argument's source text, and after moves past the
                    // closing ')'.
                    params.add(text(arg[0], arg[1]));
                }
                after = matching(after) + 1;
            }
            // Running off the end of the tokens also counts as the end of the statement.
            if (wholeStatement && !is(after, ";") && after < tokens.size()) {
                return i;
            }
            found.add(new Object[]{i, new DbAction("C", name, params)});
            // Returning j, the last name part, lets the scan go on inside the argument list, so
            // nested calls and subqueries there are found too.
            return j;
        }

        private void table(List<Object[]> found, String action, int i) {
            // A clause keyword is no table name unless a '.' follows, as with a schema prefix.
            if (!isWord(i) || CLAUSE_KEYWORDS.contains(upper(i)) && !is(i + 1, ".")) {
                return;
            }
            String name = name(i);
            int j = i;
            while (is(j + 1, ".") && isWord(j + 2)) {
                j += 2;
                name = name + "." + name(j);
            }
            // A read followed by '(' is not recorded, while a write is, as in INSERT INTO t (a,
            // b).
            if (!is(j + 1, "(") || !"Q".equals(action)) {
                found.add(new Object[]{i, new DbAction(action, name, null)});
            }
        }

        /**
         * Walks comma-separated FROM items: FROM a x, hr.b, (SELECT ...) s WHERE records Q A and Q
         * HR.B; a subquery item is skipped here and scanned by the main loop.
         */
        private void fromList(List<Object[]> found, int i) {
            while (i < tokens.size()) {
                if (is(i, "(")) {
                    i = matching(i) + 1;
                } else if (isWord(i) && !CLAUSE_KEYWORDS.contains(upper(i))) {
                    table(found, "Q", i);
                    // Skips the rest of a dotted or @-linked name; table() takes only the dotted
                    // parts, so emp@link is recorded as EMP.
                    while (is(i + 1, ".") || is(i + 1, "@")) {
                        i += 2;
                    }
                    i++;
                    if (is(i, "(")) {
                        i = matching(i) + 1;
                    }
                } else {
                    return;
                }
                if (is(i, "AS")) {
                    i++;
                }
                if (isWord(i) && !CLAUSE_KEYWORDS.contains(upper(i))) {
                    i++;
                }
                // Anything but ',' after an item and its optional alias ends the list.
                if (!is(i, ",")) {
                    return;
                }
                i++;
            }
        }

        /**
         * The token ranges of the arguments in the parentheses opening at i.
         */
        private List<int[]> arguments(int open) {
            // Only commas at nesting depth 0 split: (a, f(b, c)) gives two ranges, and () gives
            // none.
            List<int[]> args = new ArrayList<>();
            int close = matching(open);
            int start = open + 1;
            int depth = 0;
            for (int i = open + 1; i < close; i++) {
                depth += is(i, "(") ? 1 : is(i, ")") ? -1 : 0;
                if (depth == 0 && is(i, ",")) {
                    args.add(new int[]{start, i});
                    start = i + 1;
                }
            }
            if (start < close) {
                args.add(new int[]{start, close});
            }
            return args;
        }

        /**
         * Gives the index of the ')' that closes the one at open, or the last token when none
         * does.
         */
        private int matching(int open) {
            int depth = 0;
            for (int i = open; i < tokens.size(); i++) {
                depth += is(i, "(") ? 1 : is(i, ")") ? -1 : 0;
                if (depth == 0) {
                    return i;
                }
            }
            return tokens.size() - 1;
        }

        private String message(int[] arg) {
            // A single string literal is unquoted, dropping any prefix before the first quote and
            // undoing doubled quotes: 'It''s' gives It's; anything else keeps its source text.
            if (arg[1] - arg[0] == 1 && tokens.get(arg[0]).getType() == PlSqlLexer.STRING) {
                String literal = tokens.get(arg[0]).getText();
                return literal.substring(literal.indexOf('\'') + 1, literal.length() - 1).replace("''", "'");
            }
            return text(arg[0], arg[1]);
        }

        private String text(int from, int to) {
            // Stop indexes are inclusive, hence the + 1.
            return sql.substring(tokens.get(from).getStartIndex(), tokens.get(to - 1).getStopIndex() + 1);
        }

        private int nextSemicolon(int from) {
            int i = from;
            while (i < tokens.size() && !is(i, ";")) {
                i++;
            }
            return i;
        }

        private boolean isBlockStart(int i) {
            return is(i, "CREATE") || is(i, "BEGIN") || is(i, "DECLARE");
        }

        private boolean isLoneSlash(int i) {
            // A slash with no other token on its line: the previous token starts on an earlier
            // line and the next one on a later line.
            return is(i, "/") && (i == 0 || tokens.get(i - 1).getLine() < tokens.get(i).getLine())
                    && (i + 1 >= tokens.size() || tokens.get(i + 1).getLine() > tokens.get(i).getLine());
        }

        private boolean isWord(int i) {
            if (i < 0 || i >= tokens.size()) {
                return false;
            }
            int type = tokens.get(i).getType();
            return type == PlSqlLexer.ID || type == PlSqlLexer.QUOTED_ID;
        }

        private String name(int i) {
            // Quotes are stripped and the case is folded: "Emp" and emp both give EMP.
            return tokens.get(i).getText().replace("\"", "").toUpperCase();
        }

        private String upper(int i) {
            // Out-of-range indexes give an empty string, which equals no keyword, so callers may
            // look at i - 1 or i + 1 freely.
            return i < 0 || i >= tokens.size() ? "" : tokens.get(i).getText().toUpperCase();
        }

        private boolean is(int i, String text) {
            return upper(i).equals(text) && (i < 0 || i >= tokens.size() || tokens.get(i).getType() != PlSqlLexer.QUOTED_ID);
        }
    }
}
