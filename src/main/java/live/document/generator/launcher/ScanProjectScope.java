/*
 * Immutable holder of a module's code, name and path, which LoCScanner.scan copies into a
 * ModuleModel and then uses to locate the module's source folders.
 */
package live.document.generator.launcher;

public class ScanProjectScope {
    private String moduleCode;
    private String moduleName;
    private String modulePath;

    public ScanProjectScope(String moduleCode, String moduleName, String modulePath) {
        this.moduleCode = moduleCode;
        this.moduleName = moduleName;
        this.modulePath = modulePath;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModulePath() {
        return modulePath;
    }
}
