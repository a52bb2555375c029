/*
 * Builds one call graph from a list of jar files. Every entry whose name ends in .class is read
 * whole into bytes. Each is handed to a single generator together with the jar's file name as its
 * module. The generator gathers classes from all jars, and resolve() is called once, after the
 * last jar, to produce the CallGraph.
 */
package live.document.scanner.asm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import live.document.scanner.CallGraph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the classes of jars; each class belongs to the module named after its jar file. A jar that
 * cannot be read is logged and skipped.
 */
public class JavaScanner {
    private static final Logger logger = LoggerFactory.getLogger(JavaScanner.class);

    private final VisitConfig visitConfig;

    public JavaScanner(VisitConfig visitConfig) {
        // The config is normalized once here, so the generator never sees a null set of SQL method
        // names; the same object is changed and kept.
        this.visitConfig = visitConfig.normalize();
    }

    public CallGraph scanJars(List<String> jarPaths) {
        AsmCallGraphGenerator generator = new AsmCallGraphGenerator(visitConfig);
        for (String jarPath : jarPaths) {
            // The module is the bare file name with its extension, so "lib/app.jar" gives module
            // "app.jar".
            String module = new File(jarPath).getName();
            try (JarFile jar = new JarFile(jarPath)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            generator.readClass(in.readAllBytes(), module);
                        }
                    }
                }
            } catch (IOException e) {
                // A failure opening the jar or reading any of its entries ends that jar only.
                // Classes already read from it stay in the generator, and the loop goes on with
                // the next path.
                logger.error("Failed to read jar " + jarPath, e);
            }
        }
        return generator.resolve();
    }
}
