/*
 * Copies compiled sample classes from this test class output into a project tree on disk, or packs
 * chosen ones into a jar, for tests to scan. Every class is found through classFile, which
 * resolves its simple name against the code source folder of this class. entry gives the same
 * package path for both the copy target and the jar entry.
 */
package live.document.sample;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Lays out a two-module project from the compiled sample classes: "core" and "app", with Jdbc in
 * both, and the PL/SQL of the order package under "db".
 */
public class SampleProject {
    /**
     * Simple names within live.document.sample; Jdbc appears in both lists, so layout copies it
     * into each module.
     */
    public static final List<String> CORE = List.of("BaseService", "Jdbc", "OrderException", "Businesses");
    public static final List<String> APP = List.of("OrderService", "Jdbc");
    public static final String ORDER_PKG = String.join("\n",
            "CREATE OR REPLACE PACKAGE BODY order_pkg AS",
            "  PROCEDURE write_log(p_id NUMBER) IS",
            "  BEGIN",
            "    INSERT INTO order_log (id) VALUES (p_id);",
            "  END;",
            "  PROCEDURE place(p_id NUMBER) IS",
            "  BEGIN",
            "    UPDATE orders SET state = 1 WHERE id = p_id;",
            "    write_log(p_id);",
            "  END;",
            "END;",
            "/",
            "");

    /**
     * Folders are created as needed, and existing class copies and the SQL file are overwritten,
     * so layout can be rerun on one root. An IOException is rethrown unchecked.
     */
    public static Path layout(Path root) {
        try {
            for (String name : CORE) {
                copyClass(name, root.resolve("core/target/classes"));
            }
            for (String name : APP) {
                copyClass(name, root.resolve("app/target/classes"));
            }
            Files.createDirectories(root.resolve("db"));
            Files.writeString(root.resolve("db/order_pkg.sql"), ORDER_PKG);
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates or truncates the jar file. A missing class file fails with IOException, and the
     * stream is closed before it propagates; a repeated name makes the jar stream reject a
     * duplicate entry.
     */
    public static Path jar(Path jarFile, List<String> classNames) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jarFile))) {
            for (String name : classNames) {
                out.putNextEntry(new JarEntry(entry(name)));
                out.write(Files.readAllBytes(classFile(name)));
                out.closeEntry();
            }
        }
        return jarFile;
    }

    private static void copyClass(String name, Path classesFolder) throws IOException {
        Path target = classesFolder.resolve(entry(name));
        Files.createDirectories(target.getParent());
        Files.copy(classFile(name), target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * For example, "Jdbc" gives live/document/sample/Jdbc.class.
     */
    private static String entry(String name) {
        return "live/document/sample/" + name + ".class";
    }

    private static Path classFile(String name) {
        try {
            return Paths.get(SampleProject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(entry(name));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
