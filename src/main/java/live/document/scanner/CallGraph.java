package live.document.scanner;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.Opcodes;

/**
 * The classes of a scanned system with their methods and what each method calls.
 */
public class CallGraph {
    private final Map<String, ClassObject> classes = new LinkedHashMap<>();

    public Collection<ClassObject> getClasses() {
        return classes.values();
    }

    /**
     * All classes but the synthetic ones.
     */
    public Stream<ClassObject> normalClasses() {
        return classes.values().stream().filter(c -> !c.isSynthetic());
    }

    public ClassObject findClass(String name) {
        return name == null ? null : classes.get(name);
    }

    /**
     * The enum's constants for an enum class, else null.
     */
    public EnumConstantObject findEnum(String name) {
        ClassObject enumClass = findClass(name);
        if (enumClass == null || !enumClass.isEnum()) {
            return null;
        }
        return new EnumConstantObject(name, enumClass.getFields().stream()
                .filter(f -> (f.getOpCodes() & Opcodes.ACC_ENUM) != 0)
                .map(FieldObject::getName)
                .collect(Collectors.toList()));
    }

    /**
     * Adds a class; one with the same name replaces the earlier one.
     */
    public ClassObject newClass(String name, String parent, String module) {
        ClassObject classObject = new ClassObject(this, name, parent, module);
        classes.put(name, classObject);
        return classObject;
    }
}
