/*
 * Models one class read from bytecode: its names, parent, interfaces, flags, annotations, fields
 * and methods. It keeps a back-reference to the CallGraph that made it, which isRuleException uses
 * to climb parent names through other classes and which MethodObject reaches through getGraph.
 * Methods are made only through newMethod, so each one knows its owner. The lists are handed out
 * live and are filled in by the bytecode reader.
 */
package live.document.scanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ClassObject {
    /**
     * The names at which the parent walk in isRuleException stops with true.
     */
    private static final Set<String> THROWABLE_ROOTS = Set.of("java.lang.Throwable", "java.lang.Exception",
            "java.lang.RuntimeException", "java.lang.Error");

    private final CallGraph graph;
    private final String className;
    private final String parent;
    private final String module;
    /**
     * Not final, because the reader replaces the whole list with the class's dotted interface
     * names.
     */
    private List<String> interfaces = new ArrayList<>();
    private boolean isEnum;
    private boolean synthetic;
    private String sourceFileName;
    private final List<AnnotationObject> annotations = new ArrayList<>();
    private final List<FieldObject> fields = new ArrayList<>();
    private final List<MethodObject> methods = new ArrayList<>();

    public ClassObject(CallGraph graph, String className, String parent, String module) {
        this.graph = graph;
        this.className = className;
        this.parent = parent;
        this.module = module;
    }

    /**
     * Package-private, so only scanner types, such as MethodObject when it looks up exception
     * classes, reach the graph.
     */
    CallGraph getGraph() {
        return graph;
    }

    public String getClassName() {
        return className;
    }

    /**
     * For "a.b.C" the result is "a.b"; a class in the default package has no dot and yields "".
     */
    public String getPackageName() {
        int index = className.lastIndexOf('.');
        return index < 0 ? "" : className.substring(0, index);
    }

    /**
     * Without a dot, lastIndexOf gives -1 and the whole name is kept; nested classes keep their
     * '$' part, e.g. "Outer$Inner".
     */
    public String getSimpleName() {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public String getModule() {
        return module;
    }

    public String getParent() {
        return parent;
    }

    public List<String> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<String> interfaces) {
        this.interfaces = interfaces;
    }

    public boolean isEnum() {
        return isEnum;
    }

    public void setEnum(boolean isEnum) {
        this.isEnum = isEnum;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    public void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }

    /**
     * The SourceFile attribute; without one, the outer class's simple name + ".java".
     */
    public String getSourceFileName() {
        if (sourceFileName != null) {
            return sourceFileName;
        }
        // E.g. "com.x.Outer$Inner" gives "Outer.java"; a '$' at index 0 is not taken as nesting,
        // so "$Proxy" gives "$Proxy.java".
        String simpleName = getSimpleName();
        int inner = simpleName.indexOf('$');
        return (inner > 0 ? simpleName.substring(0, inner) : simpleName) + ".java";
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public List<AnnotationObject> getAnnotations() {
        return annotations;
    }

    public List<FieldObject> getFields() {
        return fields;
    }

    public List<MethodObject> getMethods() {
        return methods;
    }

    /**
     * Overloads share a name, hence a list; it is empty when no method matches.
     */
    public List<MethodObject> findMethod(String name) {
        return methods.stream().filter(m -> m.getMethodName().equals(name)).collect(Collectors.toList());
    }

    /**
     * The methods whose @Doc has root = true.
     */
    public List<MethodObject> findRootMethods() {
        return methods.stream().filter(MethodObject::isRoot).collect(Collectors.toList());
    }

    /**
     * The method is appended in the order the reader visits it, with this class as its owner.
     */
    public MethodObject newMethod(String name, String desc, String signature) {
        MethodObject method = new MethodObject(this, name, desc, signature);
        methods.add(method);
        return method;
    }

    /**
     * A Throwable: its chain of parents, followed through the graph, reaches Throwable, Exception,
     * RuntimeException or Error.
     */
    public boolean isRuleException() {
        // The seen set ends the walk if parent names form a cycle, which would otherwise loop
        // forever.
        Set<String> seen = new HashSet<>();
        String current = parent;
        while (current != null && seen.add(current)) {
            if (THROWABLE_ROOTS.contains(current)) {
                return true;
            }
            // A parent outside the graph ends the walk: a chain X -> com.lib.BaseError with no
            // BaseError class loaded returns false.
            ClassObject parentClass = graph.findClass(current);
            current = parentClass == null ? null : parentClass.getParent();
        }
        return false;
    }

    @Override
    public String toString() {
        return className;
    }
}
