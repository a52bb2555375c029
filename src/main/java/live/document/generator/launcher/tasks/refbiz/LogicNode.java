/*
 * Gives a common view of a graph node: its identifying code and a stream of the table names it
 * refers to.
 */
package live.document.generator.launcher.tasks.refbiz;

import java.util.stream.Stream;

public interface LogicNode {
    String getCode();

    Stream<String> tableNames();
}
