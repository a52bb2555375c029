/*
 * Counts calls between modules and emits one DEPENDS_ON row per module pair that has at least one
 * call, with the count as a property. Each method of every class in the call graph is scanned.
 * Calls to methods in the same class or the same module are skipped, and each remaining callee
 * adds one to the caller-module to callee-module tally. The tallies are then flattened into rows.
 */
package live.document.generator.graph.export;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.generator.exporter.task.RelationExportTask;
import live.document.generator.graph.model.ModuleModel;
import live.document.scanner.CallGraph;
import live.document.scanner.MethodObject;

/**
 * Export the depends on relation ship between module and module.
 */
public class ModuleDependsModuleExportTask extends RelationExportTask {
    private final List<ModuleModel> moduleModels;
    private final CallGraph callGraph;

    public ModuleDependsModuleExportTask(List<ModuleModel> moduleModels, CallGraph callGraph) {
        // Both ends use the MODULE label, and count holds the number of cross-module method calls.
        super("DEPENDS_ON", Arrays.asList("count:long"), "MODULE", "MODULE");
        this.moduleModels = moduleModels;
        this.callGraph = callGraph;
    }

    @Override
    public Stream<String[]> getExportDatas() {

        // Every known module starts with an empty tally. Modules that never call another module
        // still have an entry, but an empty entry yields no rows.
        Map<String, Map<String, Integer>> moduleDependencies = this.moduleModels.stream()
                .collect(Collectors.toMap(ModuleModel::getCode, m -> new HashMap<>()));

        // This scans getClasses rather than normalClasses, so calls from every class the graph
        // holds are counted.
        this.callGraph
                .getClasses()
                .stream()
                .flatMap(c -> c.getMethods().stream())
                .forEach(method -> {
                    String methodModuleName = this.getModuleName(method.getClassName());
                    // computeIfAbsent adds modules that are not in moduleModels, so calls from
                    // them are still tallied.
                    Map<String, Integer> methodModuleDepends = moduleDependencies.computeIfAbsent(methodModuleName, n -> new HashMap<>());

                    // Only callees that are methods are counted, and each call counts once. If a
                    // method in module A calls two methods in module B, A to B gains 2.
                    method.calleeStream(MethodObject.class)
                            .filter(callee -> !callee.getClassName().equals(method.getClassName()))
                            .map(callee -> this.getModuleName(callee.getClassName()))
                            .filter(calleeModuleName -> !methodModuleName.equals(calleeModuleName))
                            .forEach(calleeModuleName -> {
                                Integer count = methodModuleDepends.getOrDefault(calleeModuleName, 0);
                                methodModuleDepends.put(calleeModuleName, count + 1);
                            });
                });

        // HashMap iteration order is unspecified, so row order can vary between runs.
        return moduleDependencies.entrySet()
                .stream()
                .flatMap(from -> from.getValue().entrySet()
                        .stream()
                        .map(to -> new String[]{
                                from.getKey(),
                                to.getKey(),
                                String.valueOf(to.getValue())
                        })
                );
    }

    private String getModuleName(String className) {
        // The module is found through the class that declares the method, for callers and callees
        // alike.
        return this.callGraph.getClass(className).getModule();
    }
}
