/*
 * Holds a class name, its file name and the JarFileOrModule it belongs to. The values are set once
 * in the constructor and exposed only through getters.
 */
package live.document.generator.launcher.model;

public class ClassFileInfo {
    private String className;
    private String fileName;
    private JarFileOrModule module;

    public String getClassName() {
        return className;
    }

    public String getFileName() {
        return fileName;
    }

    public JarFileOrModule getModule() {
        return module;
    }

    public ClassFileInfo(String className, String fileName, JarFileOrModule module) {
        this.className = className;
        this.fileName = fileName;
        this.module = module;
    }
}
