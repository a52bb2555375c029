/*
 * Builds DEPENDS_ON relations between modules by counting calls from methods in one module to
 * methods in another. getExportDatas first seeds one empty counter map for each known module code.
 * It then walks every method of every class, resolves the caller's module and each callee's module
 * through getModuleName, and increments a count for that pair. Rows come out as {fromModule,
 * toModule, count} string arrays, matching the count:long property declared to the parent.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.generator.launcher.model.ModuleModel;
import live.document.scanner.CallGraph;
import live.document.scanner.MethodObject;

public class ModuleDependsModuleExportTask extends RelationExportTask {
    private final List<ModuleModel> moduleModels;
    private final CallGraph callGraph;

    public ModuleDependsModuleExportTask(List<ModuleModel> moduleModels, CallGraph callGraph) {
        super("DEPENDS_ON", Arrays.asList("count:long"), Neo4jIndexNames.Module, Neo4jIndexNames.Module);
        this.moduleModels = moduleModels;
        this.callGraph = callGraph;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        // A module with no outgoing calls still gets an entry here, but its empty map yields no
        // rows. Module codes must be unique, since Collectors.toMap throws on duplicate keys.
        Map<String, Map<String, Integer>> moduleDepends = moduleModels.stream()
                .collect(Collectors.toMap(
                        ModuleModel::getCode,
                        moduleModel -> new HashMap<String, Integer>()
                ));

        callGraph.getClasses().stream()
                .flatMap(c -> c.getMethods().stream())
                .forEach(method -> {
                    String methodModuleName = getModuleName(method.getClassName());
                    // computeIfAbsent covers classes whose module is not among moduleModels, so
                    // their calls are counted too.
                    Map<String, Integer> methodModuleDepends = moduleDepends.computeIfAbsent(methodModuleName, n -> new HashMap<>());
                    // Calls within the same class and calls to another class of the same module
                    // are both skipped. Each remaining callee adds one, so a method in module A
                    // calling three methods of module B raises A to B by 3.
                    method.calleeStream(MethodObject.class)
                            .filter(callee -> !callee.getClassName().equals(method.getClassName()))
                            .map(callee -> getModuleName(callee.getClassName()))
                            .filter(calleeModuleName -> !methodModuleName.equals(calleeModuleName))
                            .forEach(calleeModuleName -> {
                                Integer count = methodModuleDepends.getOrDefault(calleeModuleName, 0);
                                methodModuleDepends.put(calleeModuleName, count + 1);
                            });
                });

        return moduleDepends.entrySet()
                .stream()
                .flatMap(from -> from.getValue().entrySet().stream()
                        .map(to -> new String[]{from.getKey(), to.getKey(), String.valueOf(to.getValue())})
                );
    }

    private String getModuleName(String className) {
        // Every caller and callee class must resolve through findClass, because its result is used
        // without a check.
        return callGraph.findClass(className).getModule();
    }
}
