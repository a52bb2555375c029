/*
 * Models one method read from bytecode and what it uses. Its @Doc data (document text, chapters,
 * child visibility, root flag) is looked up on each call by finding the first annotation named as
 * Doc. Its callee list holds resolved methods, SQL texts, procedure calls and table visits in
 * bytecode order; takeDbOperations folds the procedure calls and table visits into one database
 * operation per name. Thrown exceptions are kept as read and are filtered against the owner's
 * graph by getRuleExceptions.
 */
package live.document.scanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.annotation.Doc;

public class MethodObject implements LogicObject {
    private final ClassObject owner;
    private final String methodName;
    private final String methodDesc;
    private final String signature;
    /**
     * Raw ASM access flags, e.g. the Opcodes.ACC_STATIC bit.
     */
    private int modifiers;
    private final List<AnnotationObject> annotations = new ArrayList<>();
    /**
     * Not final, so setCallees can replace the whole list.
     */
    private List<LogicObject> callees = new ArrayList<>();
    private final List<ExceptionObject> exceptions = new ArrayList<>();
    /**
     * Set when the method calls a configured SQL-execute method, even when no SQL text was
     * captured for that call.
     */
    private boolean execSql;

    public MethodObject(ClassObject owner, String methodName, String methodDesc, String signature) {
        this.owner = owner;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        this.signature = signature;
    }

    public String getClassName() {
        return owner.getClassName();
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    public String getSignature() {
        return signature;
    }

    public int getModifiers() {
        return modifiers;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    public List<AnnotationObject> getAnnotations() {
        return annotations;
    }

    /**
     * class + "." + name + "." + descriptor, as MethodModel.createCode.
     */
    @Override
    public String getCode() {
        // The descriptor keeps overloads apart: "a.B.run.(I)V" differs from "a.B.run.()V".
        return getClassName() + "." + methodName + "." + methodDesc;
    }

    /**
     * class + "." + name, what root method patterns match.
     */
    public String getFullName() {
        return getClassName() + "." + methodName;
    }

    /**
     * The @Doc value, null without @Doc.
     */
    public String getDocument() {
        // The cast expects the reader to have stored the value as a String.
        return (String) doc().map(d -> d.getValue("value", null)).orElse(null);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getChapters() {
        // The reader stores array values as Lists; each element becomes text through
        // String.valueOf, and duplicates collapse with first-seen order kept.
        List<Object> chapters = (List<Object>) doc().map(d -> d.getValue("chapters", null)).orElse(null);
        return chapters == null ? Collections.emptySet()
                : chapters.stream().map(String::valueOf).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public boolean isChildrenVisible() {
        // Defaults to true both without @Doc and with an @Doc that lacks childrenVisible.
        return (Boolean) doc().map(d -> d.getValue("childrenVisible", true)).orElse(true);
    }

    /**
     * Package-private; ClassObject.findRootMethods uses it.
     */
    boolean isRoot() {
        return (Boolean) doc().map(d -> d.getValue("root", false)).orElse(false);
    }

    private Optional<AnnotationObject> doc() {
        // Matches by fully qualified name, because annotations are kept as names read from
        // bytecode rather than as loaded classes; only the first @Doc counts.
        return annotations.stream().filter(a -> a.getFullClassName().equals(Doc.class.getName())).findFirst();
    }

    /**
     * Mutable, in bytecode order.
     */
    public List<LogicObject> getCallees() {
        return callees;
    }

    public void setCallees(List<LogicObject> callees) {
        this.callees = callees;
    }

    public void addCallee(LogicObject callee) {
        callees.add(callee);
    }

    /**
     * E.g. calleeStream(MethodObject.class) yields only the resolved method calls, already cast.
     */
    public <T extends LogicObject> Stream<T> calleeStream(Class<T> type) {
        return callees.stream().filter(type::isInstance).map(type::cast);
    }

    public boolean isExecSql() {
        return execSql;
    }

    public void setExecSql(boolean execSql) {
        this.execSql = execSql;
    }

    /**
     * The procedure calls and table visits as operations, one per name, merged.
     */
    public List<DbOperation> takeDbOperations() {
        // LinkedHashMap keeps the groups in the order in which each name first appears.
        Map<String, List<DbOperation>> byName = new LinkedHashMap<>();
        for (LogicObject callee : callees) {
            DbOperation operation;
            if (callee instanceof CallProcedureObject) {
                // Keyed by the upper-cased code, so differently cased calls of one procedure
                // merge.
                operation = new DbOperation(callee.getCode(), DbObjectTypeEnum.PROCEDURE_FUNCTION, DbOperationTypeEnum.CALL);
            } else if (callee instanceof VisitTableObject) {
                VisitTableObject table = (VisitTableObject) callee;
                // Keyed by the table name as written. Only Query counts as READ, and Insert,
                // Update and Delete all become WRITE: a Query and an Update of ORDERS merge into
                // "[READ,WRITE] ORDERS".
                operation = new DbOperation(table.getTableName(), DbObjectTypeEnum.TABLE,
                        table.getOperation() == DbTableOperationEnum.Query ? DbOperationTypeEnum.READ : DbOperationTypeEnum.WRITE);
            } else {
                // Method callees and SQL texts are not database operations and are skipped.
                continue;
            }
            byName.computeIfAbsent(operation.getName(), k -> new ArrayList<>()).add(operation);
        }
        // Each list holds at least one entry, because computeIfAbsent only makes a list it then
        // adds to, so the get(0) in mergeDbOperation has an element.
        return byName.values().stream().map(DbOperation::mergeDbOperation).collect(Collectors.toList());
    }

    public List<ExceptionObject> getExceptions() {
        return exceptions;
    }

    /**
     * The thrown exceptions whose class is a rule exception of the graph.
     */
    public List<ExceptionObject> getRuleExceptions() {
        return exceptions.stream().filter(e -> {
            // Exception classes that are not in the graph, such as library exceptions, are left
            // out.
            ClassObject exceptionClass = owner.getGraph().findClass(e.getExceptionClassName());
            return exceptionClass != null && exceptionClass.isRuleException();
        }).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return getCode();
    }
}
