/*
 * Replaces the raw SQL calls recorded in scanned methods with the database actions found in that
 * SQL. initClassDbOperation walks a class's SQL-executing methods and parses each CallSqlObject
 * through the given SqlParser. Every parsed action becomes a procedure call or a table visit,
 * while other callees keep their place. A method left with neither kind of callee gets the
 * UNSUPPORTED_SQL_CALL marker and an error log holding its SQL.
 */
package live.document.generator.utils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;
import live.document.plsqlscanner.SqlParser;
import live.document.scanner.CallProcedureObject;
import live.document.scanner.CallSqlObject;
import live.document.scanner.ClassObject;
import live.document.scanner.DbTableOperationEnum;
import live.document.scanner.LogicObject;
import live.document.scanner.MethodObject;
import live.document.scanner.VisitTableObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanUtil {
    private static final Logger log = LoggerFactory.getLogger(ScanUtil.class);

    private static Stream<LogicObject> expandSqlAction(CallSqlObject sqlObject, SqlParser sqlParser, MethodObject ownerMethod) {
        // Parsed with null options; a null result contributes no callees.
        PlSqlExplained sqlExplained = sqlParser.parse(sqlObject.getSql(), null);
        if (sqlExplained == null) {
            return Stream.empty();
        }
        return sqlExplained.getPlSqlObjects().stream().flatMap(ScanUtil::collectDbActions);
    }

    public static void initClassDbOperation(ClassObject clazz, SqlParser sqlParser) {
        for (MethodObject method : clazz.getMethods()) {
            if (!method.isExecSql()) {
                continue;
            }
            StringBuilder sqlBuf = new StringBuilder();
            List<LogicObject> newCallees = method.getCallees().stream().flatMap(callee -> {
                if (callee instanceof CallSqlObject) {
                    CallSqlObject sqlCall = (CallSqlObject) callee;
                    // All SQL of the method is concatenated only for the unsupported-SQL log
                    // message.
                    sqlBuf.append(sqlCall.getSql());
                    return expandSqlAction(sqlCall, sqlParser, method);
                }
                return Stream.of(callee);
            }).collect(Collectors.toList());

            method.setCallees(newCallees);
            markUnsupportedSql(method, sqlBuf);
        }
    }

    private static void markUnsupportedSql(MethodObject method, StringBuilder sqlBuf)
    {
        // 存在procedure或者table认为解析成功。
        boolean explainSuccess = method.getCallees().stream()
                .anyMatch(c -> c instanceof CallProcedureObject || c instanceof VisitTableObject);
        if (!explainSuccess) {
            method.getCallees().add(VisitTableObject.UNSUPPORTED_SQL_CALL);
            // "NoSql" is logged when the method had no CallSqlObject callee at all.
            String sql = sqlBuf.length() > 0 ? sqlBuf.toString() : "NoSql";
            log.error("Add unsupported method:{}, sql:{}", method.getCode(), sql);
        }
    }


    private static Stream<LogicObject> collectDbActions(PlSqlObject plSqlObject) {
        return plSqlObject.getActions().stream().map(action -> {
            // Action code "C" becomes a procedure call with its parameters; any other code is
            // mapped to a table operation by DbTableOperationEnum.fromValue.
            if (Objects.equals(action.getAction(), "C")) {
                return new CallProcedureObject(action.getTargetCode(), action.getParams());
            } else {
                return new VisitTableObject(action.getTargetCode(), DbTableOperationEnum.fromValue(action.getAction()));
            }
        });
    }
}
