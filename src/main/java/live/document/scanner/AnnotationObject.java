package live.document.scanner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An annotation as the class file holds it: arrays as lists, enum values as constant names.
 */
public class AnnotationObject {
    private final String fullClassName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public AnnotationObject(String fullClassName) {
        this.fullClassName = fullClassName;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public Object getValue(String name, Object defaultValue) {
        return values.getOrDefault(name, defaultValue);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
