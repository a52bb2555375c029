/*
 * Produces a mind-map document for one named method's call tree. It finds the class and method in
 * the call graph and builds a CallTree whose methods are filtered by qualifiedMethodFunc. It can
 * then change node visibility with visibleFunc. Finally it initialises the single MindMap4CallTree
 * held by this generator and renders from the tree's first node.
 */
package live.document.generator.method;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import live.document.generator.CallNode;
import live.document.generator.CallTree;
import live.document.generator.MindMap4CallTree;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.scanner.CallGraph;
import live.document.scanner.ClassObject;
import live.document.scanner.MethodObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMethodMindMapGenerator {
    private static final Logger logger = LoggerFactory.getLogger(BaseMethodMindMapGenerator.class);
    private MindMap4CallTree mindmap4CallTree;
    public BaseMethodMindMapGenerator(MindMap4CallTree mindmap4CallTree) {
        this.mindmap4CallTree = mindmap4CallTree;
    }

    public String generate(CallGraph callGraph, PlSqlExplained plSqlExplained,
                           String className, String methodName,
                           Function<MethodObject, Boolean> qualifiedMethodFunc,
                           Function<CallNode,Boolean> visibleFunc) {
        ClassObject aClass = callGraph.findClass(className);
        // A missing class fails here with a NullPointerException naming the class, while a missing
        // method fails below with an IllegalArgumentException.
        Objects.requireNonNull(aClass, "Failed to find class: " + className);
        List<MethodObject> methods = aClass.findMethod(methodName);
        if (methods.isEmpty()) {
            throw new IllegalArgumentException("Failed to find method: " + methodName);
        }
        // Overloads share a name, so if there are two matches, only the first in findMethod's
        // order is used and a warning is logged.
        if (methods.size() > 1) {
            logger.warn("Found {} {} method, choose the first one.", methods.size(), methodName);
        }
        MethodObject method = methods.get(0);
        CallTree callTree = new CallTree(callGraph, plSqlExplained,
                method,
                qualifiedMethodFunc);
        // A null visibleFunc leaves node visibility as the CallTree constructor set it.
        if (visibleFunc != null) {
            callTree.updateNodesVisible(visibleFunc);
        }

        // This must run before getDocument, since the same renderer instance is reused by every
        // generate call and gets a new empty map each time.
        this.mindmap4CallTree.init(callTree, "", new HashMap<>());
        // The first node is the root of the call tree
        return mindmap4CallTree.getDocument(callTree.getNodes().get(0));
    }
}
