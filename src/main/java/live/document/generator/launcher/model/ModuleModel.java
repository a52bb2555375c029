/*
 * Describes a module with a fixed code, name and optional path, plus mutable per-language line
 * counts and an owner list. The two-argument constructor leaves the path null. FILE_TYPES is a
 * fixed list of six file type names.
 */
package live.document.generator.launcher.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleModel {

    public static final String LABEL = "MODULE";
    public static final List<String> FILE_TYPES = Arrays.asList("java", "js", "sql", "jsp", "kt", "html");

    private final String code;
    private final String name;
    private final String path;
    private Map<String, Long> lineOfCode = new HashMap<>();
    private List<String> owners = new ArrayList<>();

    public ModuleModel(String code, String name) {
        this(code, name, null);
    }

    public ModuleModel(String code, String name, String path) {
        this.code = code;
        this.name = name;
        this.path = path;
    }

    public void addLineOfCode(String language, long lines) {
        // Despite the name, put replaces any earlier count for the same language instead of adding
        // to it: java 100 followed by java 50 leaves 50.
        lineOfCode.put(language, lines);
    }

    public void addOwners(List<String> owners) {
        // Appends in order without removing duplicates; passing a null list throws
        // NullPointerException from ArrayList.addAll.
        this.owners.addAll(owners);
    }

    public void addOwner(String owner) {
        this.owners.add(owner);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the live map, so outside changes alter this module's counts, and getOwners likewise
     * returns the live list.
     */
    public Map<String, Long> getLineOfCode() {
        return lineOfCode;
    }

    public List<String> getOwners() {
        return owners;
    }
}
