/*
 * Publishes the modules found under the project root as the task output named modules, delegating
 * the whole search to JarFileOrModule.searchProjectModules.
 */
package live.document.generator.launcher.tasks;

import com.happy3w.task.composer.TaskData;

import java.util.List;

import live.document.generator.launcher.model.JarFileOrModule;

public class ModuleGenerator {
    public static final String Modules = "modules";

    @TaskData(Modules)
    public static List<JarFileOrModule> searchProjectModules(@TaskData(InputParams.ProjectRoot) String projectRoot) {
        return JarFileOrModule.searchProjectModules(projectRoot);
    }
}
