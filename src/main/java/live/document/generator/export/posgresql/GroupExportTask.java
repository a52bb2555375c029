/*
 * Writes one group row per normal class of the call graph, numbered by class name through the
 * shared group holder, with the module column resolved against dimension ids assigned earlier. The
 * parent_group column lists group ids for the superclass and interfaces, keeping only names the
 * call graph can find.
 */
package live.document.generator.export.posgresql;

import java.util.stream.Stream;

import live.document.generator.export.csv.BaseCsvExportTask;
import live.document.scanner.CallGraph;

public class GroupExportTask extends BaseCsvExportTask {
    private final CallGraph callGraph;
    private final PostgreSqlContext context;

    protected GroupExportTask(CallGraph callGraph, PostgreSqlContext context) {
        super("res_group.csv", new String[] {
                "id",
                "code",
                "modifiers",
                "module",
                "business",
                "parent_group",
                "is_enum",
                "is_rule_exception",
        });
        this.callGraph = callGraph;
        this.context = context;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        DbIdHolder groupIdHolder = context.getGroup();
        DbIdHolder dimensionIdHolder = context.getDimension();

        return callGraph.normalClasses()
                .map(clazz -> {
                    String code = clazz.getClassName();
                    // takeIds may number a parent before its own row appears, and takeId returns
                    // that same id when the row is reached; a module without a dimension id gets
                    // -1.
                    return new Object[]{
                            groupIdHolder.takeId(code),
                            code,
                            0,
                            dimensionIdHolder.getId(clazz.getModule()),
                            -1,
                            groupIdHolder.takeIds(Stream.concat(Stream.of(clazz.getParent()), clazz.getInterfaces().stream())
                                    .filter(name -> callGraph.findClass(name) != null)),
                            clazz.isEnum(),
                            clazz.isRuleException(),
                    };
                });
    }
}
