/*
 * Adds outline numbers such as 1, 1.1, 1.2 and 2 to the node lines of mind-map text. generateToc
 * first resets a per-level counter array. For each line, it counts the leading stars as the depth,
 * increments that depth's counter, clears all deeper counters, and inserts the dotted number after
 * the first space. The counters are instance state, so each call starts fresh, but overlapping
 * calls on one instance would share them.
 */
package live.document.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 脑图toc生成器
 */
public class MindmapToc {
    /**
     * One counter per depth, indexed by star count; depths must stay below 10000.
     */
    private int[] levelIndexes = new int[10000];

    private void initIndexes() {
        for (int i = 0; i < levelIndexes.length; i++) {
            levelIndexes[i] = 0;
        }
    }

    public String generateToc(String source) {
        initIndexes();
        List<String> results = new ArrayList<>();
        List<String> lines = Arrays.asList(source.split(System.lineSeparator()));
        for (String line : lines) {
            // Blank lines are dropped from the output, and the result has no trailing line
            // separator.
            if (line == null || line.trim().length() == 0) {
                continue;
            }

            if (needToc(line)) {
                // 添加toc
                int level = getLevel(line);
                incLevelIndex(level);
                String toc = getTocOfLevel(level);
                String newLine = appendToc(line, toc);
                results.add(newLine);
            } else {
                // 不添加toc
                results.add(line);
            }
        }
        return results.stream().collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * A line is numbered unless an underscore appears before its first space, which marks
     * exception leaves such as "**_ ".
     */
    private boolean needToc(String line) {
        for (char c : line.toCharArray()) {
            if (c == '_') {
                return false;
            }
            if (c == ' ') {
                return true;
            }
        }
        return true;
    }

    private String appendToc(String line, String toc) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean isPrefix = true;
        for (char c : line.toCharArray()) {
            stringBuilder.append(c);
            // Only the first space receives the number: "** [[u t]]" with toc 1.2 becomes "** 1.2
            // [[u t]]".
            if (isPrefix && c == ' ') {
                isPrefix = false;
                // 插入toc
                stringBuilder.append(toc);
                stringBuilder.append(" ");
            }
        }
        return stringBuilder.toString();
    }

    private String getTocOfLevel(int level) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 1; i <= level; i++) {
            if (i > 1) {
                stringBuilder.append(".");
            }
            stringBuilder.append(levelIndexes[i]);
        }
        return stringBuilder.toString();
    }

    private void incLevelIndex(int level) {
        // Clearing the deeper counters restarts numbering for new children. After 1.2.3, a new
        // level-2 line gives 1.3, and its first child gives 1.3.1.
        levelIndexes[level] += 1;

        for (int i = level + 1; i < levelIndexes.length; i++) {
            levelIndexes[i] = 0;
        }
    }

    /**
     * A line without leading stars has level 0, whose number is empty, so only an extra space is
     * inserted.
     */
    int getLevel(String line) {
        int result = 0;
        for (char c : line.toCharArray()) {
            if (c != '*') {
                break;
            }
            result++;
        }
        return result;
    }
}
