/*
 * Wraps a scanned Java method as a logic node. The method's code serves as the identifier. Its
 * tables are the names taken from its table-visit callees, with each name listed once.
 */
package live.document.generator.launcher.tasks.refbiz;

import java.util.stream.Stream;

import live.document.scanner.MethodObject;
import live.document.scanner.VisitTableObject;

public class MethodNode implements LogicNode {
    private final MethodObject methodObject;

    public MethodNode(MethodObject methodObject) {
        this.methodObject = methodObject;
    }

    @Override
    public String getCode() {
        return methodObject.getCode();
    }

    @Override
    public Stream<String> tableNames() {
        return methodObject.calleeStream(VisitTableObject.class)
                .map(VisitTableObject::getTableName)
                .distinct();
    }
}
