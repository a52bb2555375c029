package live.document.plsqlscanner;

/**
 * Options of one parse. Every caller passes null: the parsers have no option yet.
 */
public class SqlParserOptions {
}
