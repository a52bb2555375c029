package live.document.plsqlscanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The PL/SQL objects parsed from one or more sources.
 */
public class PlSqlExplained {
    private final List<PlSqlObject> plSqlObjects = new ArrayList<>();
    private Map<String, PlSqlObject> codeIndex;
    private int indexedSize = -1;

    public synchronized void accept(PlSqlObject plSqlObject) {
        plSqlObjects.add(plSqlObject);
    }

    public synchronized void combine(PlSqlExplained other) {
        plSqlObjects.addAll(other.plSqlObjects);
    }

    public List<PlSqlObject> getPlSqlObjects() {
        return plSqlObjects;
    }

    /**
     * The procedures and functions.
     */
    public Stream<PlSqlObject> allProcedure() {
        return plSqlObjects.stream().filter(o -> o.getType() != PlSqlObjectTypeEnum.STATEMENT);
    }

    /**
     * The distinct codes of every table that an action visits.
     */
    public Stream<String> getAllTables() {
        return plSqlObjects.stream()
                .flatMap(o -> o.getActions().stream())
                .filter(a -> DbAction.TableActions.contains(a.getAction()))
                .map(DbAction::getTargetCode)
                .distinct();
    }

    public PlSqlObject findByCode(String code) {
        return index().get(code);
    }

    /**
     * By full name ("PKG.NAME") or, failing that, by bare name, in any case.
     */
    public PlSqlObject findByName(String name) {
        String code = regularName(name);
        PlSqlObject found = findByCode(code);
        if (found != null) {
            return found;
        }
        return allProcedure().filter(o -> code.equals(o.getName())).findFirst().orElse(null);
    }

    /**
     * The code under which findByCode finds a callee: a bare name called inside a package means the
     * package's own procedure when it has one.
     */
    public String regularProcedureCode(String packageName, String name, int paramCount) {
        String code = regularName(name);
        if (packageName != null && !code.contains(".")) {
            String inPackage = packageName + "." + code;
            if (findByCode(inPackage) != null) {
                return inPackage;
            }
        }
        return code;
    }

    /**
     * Rewrites the target of every call to its regular code; a call in an expression stays only
     * when it names a declared procedure or function.
     */
    public PlSqlExplained regular() {
        for (PlSqlObject object : plSqlObjects) {
            for (Iterator<DbAction> it = object.getActions().iterator(); it.hasNext(); ) {
                DbAction action = it.next();
                if ("C".equals(action.getAction()) || DbAction.EXPRESSION_CALL.equals(action.getAction())) {
                    int paramCount = action.getParams() == null ? 0 : action.getParams().size();
                    String code = regularProcedureCode(object.getPackageName(), action.getTargetCode(), paramCount);
                    if (DbAction.EXPRESSION_CALL.equals(action.getAction()) && findByCode(code) == null) {
                        it.remove();
                        continue;
                    }
                    action.setAction("C");
                    action.setTargetCode(code);
                }
            }
        }
        return this;
    }

    /**
     * Qualifies the calls (regular()), then drops the table actions and calls whose target the
     * checker refuses.
     */
    public PlSqlExplained regularByWhiteList(Predicate<String> tableChecker, Predicate<String> procedureChecker) {
        regular();
        for (PlSqlObject object : plSqlObjects) {
            for (Iterator<DbAction> it = object.getActions().iterator(); it.hasNext(); ) {
                DbAction action = it.next();
                Predicate<String> checker = "C".equals(action.getAction()) ? procedureChecker : tableChecker;
                if (!checker.test(action.getTargetCode())) {
                    it.remove();
                }
            }
        }
        return this;
    }

    private static String regularName(String name) {
        return name.replace("\"", "").toUpperCase();
    }

    private synchronized Map<String, PlSqlObject> index() {
        if (codeIndex == null || indexedSize != plSqlObjects.size()) {
            Map<String, PlSqlObject> newIndex = new HashMap<>();
            allProcedure().forEach(o -> newIndex.putIfAbsent(o.getCode(), o));
            codeIndex = newIndex;
            indexedSize = plSqlObjects.size();
        }
        return codeIndex;
    }
}
