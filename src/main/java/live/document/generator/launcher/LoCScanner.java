/*
 * Counts lines of source per file extension for each module scope. scan turns each
 * ScanProjectScope into a ModuleModel. When counting is on, it walks the source folders under the
 * module path, adds each file's line count to its extension's bucket, and stores the non-zero
 * totals on the model.
 */
package live.document.generator.launcher;

import com.happy3w.java.ext.FileUtils;
import com.happy3w.java.ext.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import live.document.generator.launcher.model.ModuleModel;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LoCScanner {
    /**
     * Also true after the no-argument constructor; when false, scan returns models without line
     * totals.
     */
    private boolean countLines = true;

    public LoCScanner(boolean countLines) {
        this.countLines = countLines;
    }

    public List<ModuleModel> scan(List<ScanProjectScope> scopes, Set<String> fileExtNames, List<String> sourceFolders) {
        List<ModuleModel> result = new ArrayList<>();
        for (ScanProjectScope scope : scopes) {
            log.info("Start count lines for {}", scope.getModuleName());
            ModuleModel moduleModel = new ModuleModel(scope.getModuleCode(), scope.getModuleName(), scope.getModulePath());
            result.add(moduleModel);
            if (this.countLines) {
                initModuleLines(moduleModel, sourceFolders, fileExtNames);
            }
        }
        return result;
    }

    public void initModuleLines(ModuleModel moduleModel, List<String> sourceFolders, Set<String> fileExtNames) {
        // A module with no path gets no line counts.
        if (StringUtils.isEmpty(moduleModel.getPath())) {
            return;
        }
        Map<String, Long> lineOfCodes = getLineOfCode(moduleModel.getPath(), sourceFolders, fileExtNames);
        for (Map.Entry<String, Long> entry : lineOfCodes.entrySet()) {
            moduleModel.addLineOfCode(entry.getKey(), entry.getValue());
        }
        log.info("Finish count line for {}, result is {}", moduleModel.getName(), moduleModel.getLineOfCode());
    }

    private Map<String, Long> getLineOfCode(String modulePath, List<String> sourceFolders, Set<String> fileExtNames) {
        // Every extension gets its counter before the parallel walk, so worker threads only read
        // the map and add to AtomicLong values, never insert keys.
        Map<String, AtomicLong> result = new HashMap<>();
        for (String fileExtName : fileExtNames) {
            result.put(fileExtName, new AtomicLong(0));
        }

        sourceFolders.stream()
                .flatMap(source -> FileUtils.enumerateFiles(Paths.get(modulePath, source).toFile()))
                .parallel()
                .forEach(file -> {
                    String matchedExt = findMatchedExt(file, fileExtNames);
                    if (matchedExt == null) {
                        return;
                    }

                    long size = getFileLoC(file);
                    result.get(matchedExt).addAndGet(size);
                });

        // Extensions that counted zero lines are left out of the result.
        return result.entrySet()
                .stream()
                .filter((entry) -> entry.getValue().get() > 0)
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get()));
    }

    private String findMatchedExt(File file, Set<String> fileExtNames) {
        String fileName = file.getName();
        // Returns the first extension, in the set's iteration order, whose ".ext" ends the name;
        // with both "js" and "min.js" present, "a.min.js" may land in either bucket.
        for (String fileExtName : fileExtNames) {
            if (!fileName.endsWith("." + fileExtName)) {
                continue;
            }
            return fileExtName;
        }
        return null;
    }

    private long getFileLoC(File file) {
        long result = 0;
        // ISO-8859-1 maps every byte to a character, so any file decodes without charset errors. A
        // final line without a newline still counts, and an empty file counts 0.
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
            while (reader.readLine() != null) {
                result++;
            }
            return result;
        } catch (Exception e) {
            // A read failure is wrapped and propagates out of the parallel forEach, ending the
            // whole count.
            throw new RuntimeException(e);
        }
    }

    public LoCScanner() {
    }

    public boolean isCountLines() {
        return this.countLines;
    }

    public void setCountLines(boolean countLines) {
        this.countLines = countLines;
    }
}
