/*
 * Reads only the class name from a compiled class file with ASM and returns it in the dotted form
 * that CallGraph uses as its key.
 */
package live.document.scanner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;

public class ClassInfo {
    /**
     * The dotted name of the class in a class file.
     */
    public static String getClassName(String classFile) {
        try {
            return new ClassReader(Files.readAllBytes(Paths.get(classFile))).getClassName().replace('/', '.');
        } catch (IOException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
