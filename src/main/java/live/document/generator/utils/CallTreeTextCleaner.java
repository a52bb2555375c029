/*
 * Rewrites a call-tree text, either a Markdown bullet list or a mind-map outline, by rebuilding it
 * as a tree of sections and printing it back with redundant leaves removed. Each public method
 * builds a SectionTree with a level function and a display-text function for its format. The tree
 * reads the lines and nests each one under the nearest shallower line. Its toString prints every
 * section but skips the children of a section whose children are all leaves showing the same
 * display text as it. In mind-map mode, lines not starting with "*" are kept aside and printed
 * around the tree unchanged.
 */
package live.document.generator.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CallTreeTextCleaner {


    public String cleanMarkdown(String text) {
        SectionTree sectionTree = new SectionTree(text, this::getLevelOfMarkdown, this::getDisplayTextOfMarkdown, false);
        return sectionTree.toString();
    }

    /**
     * 将建立新的按行处理的解析器，基于树形结构处理
     */
    public String cleanMindMap(String text) {
        SectionTree sectionTree = new SectionTree(text, this::getLevelOfMindMap, this::getDisplayTextOfMindMap, true);
        return sectionTree.toString();
    }


    private String getDisplayTextOfMarkdown(String line) {
        // Link line: the display text lies between the first "[" and the next "](". A "[" with no
        // "](" after it takes the text after "* ", as a line without a link does.
        int i = line.indexOf("[");
        if (i >= 0) {
            String text = line.substring(i + 1);
            int j = text.indexOf("](");
            if (j >= 0) {
                return text.substring(0, j);
            }

        }
        int j = line.indexOf("* ");
        if (j >= 0) {
            return line.substring(j + 2);
        }
        throw new RuntimeException(line);
    }

    /**
     * Three line shapes are accepted, tried in order; any other line throws with the line as its
     * message.
     */
    private String getDisplayTextOfMindMap(String line) {
        int i = line.indexOf("_ [[");
        if (i >= 0) {
            String text = line.substring(i + "_ [[".length());
            int j = text.indexOf("]]");
            if (j >= 0) {
                text = text.substring(0, j);
                // Drops everything up to the first space inside the brackets; with no space,
                // indexOf gives -1 and the whole bracket text is kept.
                return text.substring(text.indexOf(" ") + 1);
            } else {
                throw new RuntimeException(line);
            }
        }

        int j = line.indexOf("* [[");
        if (j >= 0) {
            // The display text is what follows the first "]]" on the line, cut before any "<<"
            // suffix.
            j = line.indexOf("]]");
            String text = line.substring(j + 2);
            j = text.indexOf("<<");
            if (j >= 0) {
                text = text.substring(0, j);
            }
            return text;
        }

        int k = line.indexOf("* ");
        if (k >= 0) {
            String text = line.substring(k + 2);
            k = text.indexOf("<<");
            if (k >= 0) {
                text = text.substring(0, k);
            }
            return text;
        }
        throw new RuntimeException(line);
    }

    private Integer getLevelOfMarkdown(String line) {
        // The bullet column sets the level at two spaces per level: "*" at column 2 gives 0, and
        // at column 4 gives 1.
        int i = line.indexOf("*");
        if (i >= 0) {
            return i / 2 - 1;
        } else {
            throw new RuntimeException("* not found");
        }
    }

    private Integer getLevelOfMindMap(String line) {
        // Counts leading asterisks: "*" is level 0, "***" is level 2, and a line starting with
        // anything else gives -1.
        int result = 0;
        for (char c : line.toCharArray()) {
            if (c == '*') {
                result++;
            } else {
                break;
            }
        }
        return result - 1;
    }

    private class Section {
        String text;

        String displayText;

        int depth;
        List<Section> children;

        Section parent;

        public Section(String text, String displayText, int depth) {
            this.text = text;
            this.displayText = displayText;
            this.depth = depth;
            this.children = new ArrayList<>();
            this.parent = null;
        }

        public Section(String text, String displayText, int depth, Section parent) {
            this.text = text;
            this.displayText = displayText;
            this.depth = depth;
            this.children = new ArrayList<>();
            this.parent = parent;
        }

        public void addChild(Section section) {
            children.add(section);
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder(this.text)
                    .append(System.lineSeparator());
            // Children are left out when they would only repeat this section, so a node with one
            // leaf child of the same display text prints as a single line.
            if (!hasSameChildren()) {
                for (Section child : children) {
                    stringBuilder.append(child.toString());
                }
            }

            return stringBuilder.toString();
        }

        private boolean hasSameChildren() {
            for (Section child : this.children) {
                // A child with its own children keeps the whole child list printed, so that deeper
                // calls below it are not lost.
                if (child.children.size() > 0) {
                    return false;
                }
                if (!this.displayText.equals(child.displayText)) {
                    return false;
                }
            }
            return true;
        }
    }

    private class SectionTree {
        private final List<String> before = new ArrayList<>();
        private final List<String> after = new ArrayList<>();
        private final List<String> body = new ArrayList<>();

        private List<Section> nodes = new ArrayList<>();

        public SectionTree(String content, Function<String, Integer> getLevel, Function<String, String> getDisplayContent, boolean isMindMap) {
            // Lines are split on the platform line separator, so the text must use the platform's
            // line endings to be split into lines.
            String[] lines = content.split(System.lineSeparator());

            if (isMindMap) {
                findBody(lines);
            } else {
                body.addAll(Arrays.asList(lines));
            }

            Section prev = null;
            for (String line : body) {
                Integer currentLevel = getLevel.apply(line);
                String displayText = getDisplayContent.apply(line);
                // A level-0 line starts a new root. The first body line must be one, because prev
                // is dereferenced below for any other line.
                if (currentLevel == 0) {
                    Section root = new Section(line, displayText, currentLevel);
                    nodes.add(root);
                    prev = root;
                    continue;
                }

                // A deeper line always becomes a child of the previous line, even when it skips
                // levels: a level-3 line after a level-1 line is nested directly under it.
                if (currentLevel > prev.depth) {
                    Section section = new Section(line, displayText, currentLevel, prev);
                    prev.addChild(section);
                    prev = section;
                    continue;
                }

                if (currentLevel == prev.depth) {
                    // Same level means a sibling, so the new section shares the previous line's
                    // parent.
                    Section section = new Section(line, displayText, currentLevel, prev.parent);
                    prev.parent.addChild(section);
                    prev = section;
                    continue;
                }

                // Climb to the first ancestor above this line's level, also when the line returns
                // to a level that was skipped. The new line is then attached to that ancestor.
                while (currentLevel <= prev.depth) {
                    prev = prev.parent;
                }

                Section section = new Section(line, displayText, currentLevel, prev);
                prev.addChild(section);
                prev = section;
            }

        }

        /**
         * 将mindMap文本分割成 before,body,after三个部分
         * before: 以 * 开头的行之前的行
         * after: 以 * 开头的行之后的行
         * body: 以 * 开头的行
         */
        private void findBody(String[] lines) {
            int stage = 1;
            for (String line : lines) {
                // Every line starting with "*" joins the body, wherever it appears. Lines before
                // the first such line go to before, and every other line goes to after, including
                // lines that sit between two body lines.
                if (line.startsWith("*")) {
                    stage = 2;
                    body.add(line);
                } else if (stage == 1) {
                    before.add(line);
                } else if (stage == 2) {
                    stage = 3;
                    after.add(line);
                } else {
                    after.add(line);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            for (Section node : nodes) {
                stringBuilder.append(node.toString());
            }
            // Each section already ends with a line separator, while before and after are joined
            // without a trailing one, so after follows the last tree line directly.
            return before.stream().collect(Collectors.joining(System.lineSeparator())) +
                    (before.size() > 0 ? System.lineSeparator() : "") +
                    stringBuilder +
                    after.stream().collect(Collectors.joining(System.lineSeparator()));
        }
    }
}
