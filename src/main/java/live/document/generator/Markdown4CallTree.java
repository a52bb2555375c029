/*
 * Renders a CallTree as a nested Markdown bullet list. getDocument wraps the output of
 * getFullNodeDocument in a prefix and suffix; that method writes the node's line, then for
 * non-link nodes its own exceptions and a grouped list of isolated exceptions one level deeper,
 * then recurses into visible children. Links point at source files built by getClassHref from
 * codeBaseUri, an optional per-class module segment and the class's package. The protected hooks
 * (prefix, suffix, note, node suffix, indent, node text) let subclasses change the format, and
 * init must run first because getClassHref reads callTree.
 */
package live.document.generator;

import java.util.HashMap;
import java.util.Map;

import live.document.scanner.ClassObject;
import live.document.scanner.ExceptionObject;

public class Markdown4CallTree {
    protected CallTree callTree;
    protected String codeBaseUri = "";
    /**
     * Maps a fully qualified class name to a module path segment that getClassHref inserts after
     * codeBaseUri.
     */
    protected Map<String, String> classModuleMap = new HashMap<>();

    /**
     * Replaces all three fields, so a null map passed here makes later getClassHref calls fail on
     * containsKey.
     */
    public void init(CallTree callTree, String codeBaseUri, Map<String, String> classModuleMap) {
        this.callTree = callTree;
        this.codeBaseUri = codeBaseUri;
        this.classModuleMap = classModuleMap;
    }

    /**
     * Rendering starts at level 1, so the root line is already indented by one getIndent step.
     */
    public String getDocument(CallNode node) {
        StringBuilder result = new StringBuilder(getDocumentPrefix());
        result.append(getFullNodeDocument(node, 1));
        result.append(getDocumentSuffix());
        return result.toString();
    }

    /**
     * Each recursion adds one level; an invisible child is skipped together with its whole
     * subtree.
     */
    public String getFullNodeDocument(CallNode node, int level) {
        StringBuilder result = new StringBuilder();

        result.append(getNodeText(node, level));
        result.append(System.lineSeparator());

        // Link nodes contribute only their own line and their children, never exception entries.
        if (!node.isLink()) {
            result.append(getNodeSelfExceptions(node, level + 1));
            result.append(getNodeIsolatedExceptions(node, level + 1));
        }

        for (CallNode child : node.getChildren()) {
            if (child.isVisible()) {
                result.append(getFullNodeDocument(child, level + 1));
            }
        }

        return result.toString();
    }

    protected String getDocumentSuffix() {return "";}

    protected String getDocumentPrefix() {
        return "";
    }

    protected String getNodeIsolatedExceptions(CallNode node, int level) {
        // With no isolated exceptions the "<其它>" heading is left out entirely.
        if (node.getIsolatedExceptions().isEmpty()) {
            return "";
        }

        // The heading sits at the given level and each exception entry one level below it.
        StringBuilder result = new StringBuilder(getIndent(level) + "* <其它>" + System.lineSeparator());
        for (ExceptionObject exception : node.getIsolatedExceptions()) {
            result.append(String.format("%s* [%s](%s)%n",
                    getIndent(level + 1), getExceptionText(exception),
                    getClassHref(exception.getCaller().getClassName())));
        }
        return result.toString();
    }

    protected String getNodeSelfExceptions(CallNode node, int level) {
        StringBuilder result = new StringBuilder();
        for (ExceptionObject exception : node.getSelfExceptions()) {
            result.append(String.format("%s* [%s](%s)%n",
                    getIndent(level), getExceptionText(exception),
                    getClassHref(exception.getCaller().getClassName())));
        }
        return result.toString();
    }

    protected String getExceptionText(ExceptionObject exceptionObject) {
        // A null, empty or whitespace-only message falls back to "<未知>" followed by the caller's
        // method name, e.g. a caller method "save" gives "<未知>save".
        if (exceptionObject.getMessage() == null || exceptionObject.getMessage().trim().length() == 0) {
            return String.format("<未知>%s", exceptionObject.getCaller().getMethodName());
        }
        return exceptionObject.getMessage();
    }

    protected String getNodeText(CallNode node, int level) {
        // Method nodes show their id and a link to their class source; other nodes show only text,
        // note and suffix, without id or link.
        if (node.getMethodObject() != null) {
            return String.format("%s* %s [%s](%s)%s%s",
                    getIndent(level),
                    node.getId(),
                    node.getText(),
                    getHref(node), getNote(node), getSuffix(node));
        } else {
            return String.format("%s* %s %s%s",
                    getIndent(level),
                    node.getText(), getNote(node), getSuffix(node));
        }
    }

    protected String getNote(CallNode node) {
        return "";
    }

    protected String getSuffix(CallNode node) {
        return "";
    }

    /**
     * The class must be found in the call graph, because its source file name and package are read
     * from the result. Example: codeBaseUri "repo", module "core" mapped for the class, package
     * "a.b", file "Foo.kt" gives "repo/core/src/main/kotlin/a/b/Foo.kt"; without a module entry it
     * gives "repo/src/main/kotlin/a/b/Foo.kt".
     */
    protected String getClassHref(String className) {
        ClassObject aClass = callTree.getCallGraph().findClass(className);
        return String.format("%s/src/main/%s/%s/%s",
                classModuleMap.containsKey(className) ? codeBaseUri + "/" + classModuleMap.get(className) : codeBaseUri,
                getSourceType(aClass.getSourceFileName()),
                aClass.getPackageName().replace(".", "/"),
                aClass.getSourceFileName());
    }

    /**
     * Method nodes link to their class's source file; any other node returns the name of its
     * database operation as the target.
     */
    protected String getHref(CallNode node) {
        if (node.getMethodObject() != null) {
            String className = node.getMethodObject().getClassName();
            return getClassHref(className);
        } else {
            return node.getDbOperation().getName();
        }
    }

    /**
     * Only a ".kt" ending selects "kotlin"; every other file name maps to "java".
     */
    protected String getSourceType(String sourceFileName) {
        if (sourceFileName.endsWith(".kt")) {
            return "kotlin";
        }
        return "java";
    }

    /**
     * Two spaces per level, so level 3 gives six spaces; zero or a negative level gives an empty
     * string.
     */
    protected String getIndent(int level) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            stringBuilder.append("  ");
        }
        return stringBuilder.toString();
    }

    protected String getSimpleClassName(String className) {
        // Returns the text after the last dot, e.g. "a.b.Foo" gives "Foo"; a name without a dot,
        // or whose only dot is its first character, is returned unchanged.
        int i = className.lastIndexOf(".");
        if (i > 0) {
            return className.substring(i + 1);
        } else {
            return className;
        }
    }

    public CallTree getCallTree() {
        return callTree;
    }
}
