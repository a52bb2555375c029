/*
 * Builds the list of business models from classes annotated with BusinessDefinition. Each string
 * constant field of such a class becomes a slash-separated business path. That path and each of
 * its ancestor prefixes become models, unless a model with that code was already created. The
 * result always starts with BusinessModel.ROOT and BusinessModel.UNKNOWN_BUSINESS, and repeated
 * calls on one analyzer skip codes seen before.
 */
package live.document.generator.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.annotation.BusinessDefinition;
import live.document.generator.launcher.model.BusinessModel;
import live.document.scanner.AnnotationObject;
import live.document.scanner.CallGraph;
import live.document.scanner.ClassObject;
import live.document.scanner.EnumConstantObject;

/**
 * Used to analysis out the business modules.
 */
public class BusinessAnalyzer {
    /**
     * Codes of models already emitted; it outlives each collectBusiness call and keeps one model
     * per path.
     */
    private Map<String, BusinessModel> businessNameModelMap = new HashMap<>();
    private static final int CONST_FIELD_OP_CODE = 25;

    /**
     * Collect all business module defined in code.
     *
     * @param graph the call graph to read business definitions from
     */
    public List<BusinessModel> collectBusiness(CallGraph graph) {
        // The stream is lazy, so models and order numbers are only produced when the final collect
        // runs.
        Stream<BusinessModel> normalNodes = graph.getClasses().stream()
                .filter(this::withBusinessAnn)
                .flatMap(classObject -> convertClassToModel(classObject, graph.findEnum(classObject.getClassName())));
        return Stream.concat(
                        Stream.of(BusinessModel.ROOT, BusinessModel.UNKNOWN_BUSINESS),
                        normalNodes)
                .collect(Collectors.toList());
    }

    /**
     * Create a business map of all business information in current class.
     */
    private Stream<BusinessModel> convertClassToModel(ClassObject classObject, EnumConstantObject enumObject) {
        AnnotationObject businessAnn = classObject.getAnnotations().stream()
                .filter(ac -> ac.getFullClassName().equals(BusinessDefinition.class.getName()))
                .findFirst().get();
        int highOrder = (int)businessAnn.getValue("order", 0);
        String baseBusiness = (String)businessAnn.getValue("baseBusiness", "");
        // Class order times 10000 leaves room for per-field numbers: order 2 gives 20000, 20001
        // and so on for the class's fields in stream order.
        AtomicInteger order = new AtomicInteger(highOrder * 10000);
        return classObject.getFields().stream()
                .filter(f -> f.getOpCodes() == CONST_FIELD_OP_CODE && f.getInitialValue() instanceof String)
                .flatMap(f -> convertItemToModel(f.getInitialValue().toString(), baseBusiness, order.getAndIncrement()));
    }

    private Stream<BusinessModel> convertItemToModel(String businessItem, String baseBusiness, int order) {
        // Base "sales" and item "order/create" give "sales/order/create"; a null or empty base
        // leaves the item unchanged.
        String fullValue = (baseBusiness != null && !baseBusiness.isEmpty()) ? baseBusiness + "/" + businessItem : businessItem;
        return genPathItems(fullValue).stream()
                .filter(item -> !businessNameModelMap.containsKey(item))
                .map(item -> {
                    // Ancestors created here share the order of the leaf that first introduced
                    // them.
                    BusinessModel model = new BusinessModel(item, order);
                    businessNameModelMap.put(model.getCode(), model);
                    return model;
                });
    }

    /**
     * Split and generate all business item from a full name
     */
    private List<String> genPathItems(String path) {
        List<String> pathList = new ArrayList<>();
        pathList.add(path);
        // Walks slashes right to left, so "a/b/c" gives "a/b/c", "a/b", "a"; the index > 0 bound
        // keeps a leading slash from adding an empty prefix.
        for (int index = path.lastIndexOf('/'); index > 0; index = path.lastIndexOf('/', index - 1)) {
            pathList.add(path.substring(0, index));
        }
        return pathList;
    }

    private boolean withBusinessAnn(ClassObject classObject) {
        return classObject.getAnnotations().stream()
                .anyMatch(ac -> ac.getFullClassName().equals(BusinessDefinition.class.getName()));
    }
}
