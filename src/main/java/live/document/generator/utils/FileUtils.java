/*
 * Helpers for the file system: creating parent folders, finding .sql files below a folder, and
 * reading, writing and appending UTF-8 text. writeFile records each path it writes in a static
 * list, so a second write to the same path in the same run logs a warning before overwriting. I/O
 * failures are logged rather than thrown, and readMarkdown turns a missing or unreadable file into
 * an empty string.
 */
package live.document.generator.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {


    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);


    /**
     * Shared by every writeFile call for the life of the class; it only grows.
     */
    private static List<Path> paths = new ArrayList<>();

    /**
     * 递归建立文件夹
     */
    public static void makeDirectory(Path path) {
        // The folder part is everything before the last "/", or before the last "\" when no "/"
        // occurs; for "out/a/b.md" that is "out/a".
        int endIndex = path.toString().lastIndexOf("/");
        if (endIndex < 0) {
            endIndex = path.toString().lastIndexOf("\\");
        }
        // 没有目录部分时无需创建
        if (endIndex < 0) {
            return;
        }
        String directory = path.toString().substring(0, endIndex);
        Path directoryPath = Paths.get(directory);
        if (!Files.exists(directoryPath)) {
            try {
                Files.createDirectories(directoryPath);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }


    public static List<String> findSqlFiles(String folder) {
        List<String> results = new ArrayList<>();
        File file = new File(folder);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // Recurses into every entry, so files in nested folders are found at any depth.
            for (File child : files) {
                results.addAll(findSqlFiles(child.getAbsolutePath()));
            }
        } else if (file.isFile() && endsWith(file.getName(), ".sql")) {
            results.add(file.getAbsolutePath());
        }
        return results;
    }


    public static boolean endsWith(String str, String tail) {
        // The same reference, including both being null, counts as a match. The suffix is compared
        // ignoring case, so "A.SQL" ends with ".sql".
        if (str == tail) {
            return true;
        }
        if (str == null || tail == null) {
            return false;
        }
        if (str.length() < tail.length()) {
            return false;
        }
        return str.substring(str.length() - tail.length()).equalsIgnoreCase(tail);
    }


    /**
     * 读取文件的内容，去除头尾的信息
     */
    public String readMarkdown(Path path) {
        if (!Files.exists(path)) {
            return "";
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Lines are rejoined with the platform separator and then trimmed, so leading and
            // trailing blank lines and spaces are removed.
            String result = reader.lines().collect(Collectors.joining(System.lineSeparator()));
            return result.trim();
        } catch (IOException e) {
            logger.info(e.getMessage(), e);
            return "";
        }
    }


    public static void writeFile(Path path, String content) {
        if (paths.contains(path)) {
            logger.warn("Found duplicate files, old one will be overwritten: {}", path);
        }
        paths.add(path);
        makeDirectory(path);
        // TRUNCATE_EXISTING replaces any earlier content instead of overwriting only its first
        // bytes.
        try (BufferedWriter writer = Files.newBufferedWriter(path,
                StandardCharsets.UTF_8,
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            writer.write(content);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 将内容追加到文件末尾
     */
    public void appendFile(Path path, String content) {
        try (BufferedWriter writer = Files.newBufferedWriter(path,
                StandardCharsets.UTF_8,
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND)) {
            writer.write(content);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

}
