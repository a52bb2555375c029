// Stand-in for the maker's com.happy3w java.ext library, written from this project's callers.
package com.happy3w.java.ext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {
    /**
     * Every file below the folder, recursively; a plain file gives itself, a missing one nothing.
     */
    public static Stream<File> enumerateFiles(File folder) {
        if (!folder.exists()) {
            return Stream.empty();
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            List<File> files = paths.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
            return files.stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The files matching a glob pattern, relative to the working folder or absolute. The walk
     * starts at the longest leading part of the pattern that holds no wildcard. Matches come sorted
     * by path.
     */
    public static Stream<File> enumerateFilesByPattern(String pattern) {
        Path absolute = Paths.get(pattern.replace('\\', '/')).toAbsolutePath().normalize();
        Path base = absolute.getRoot();
        for (Path part : absolute) {
            if (part.toString().matches(".*[*?\\[{].*")) {
                break;
            }
            base = base.resolve(part);
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + absolute);
        return enumerateFiles(base.toFile()).filter(file -> matcher.matches(file.toPath().toAbsolutePath())).sorted();
    }

    public static String loadTextFile(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
