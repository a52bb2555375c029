package live.document.plsqlscanner;

/**
 * Reads as StandSqlParser does, but goes on past a unit it cannot read: the unit is logged
 * through AntlrErrorCollector and reading carries on with the next statement or unit.
 */
public class FaultTolerantAntlrSqlParser extends StandSqlParser {
    @Override
    protected boolean isFaultTolerant() {
        return true;
    }
}
