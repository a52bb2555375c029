/*
 * Rewrites generated call-tree text, either a markdown bullet list or a mind map, by rebuilding
 * the lines into a tree of sections and printing it back. A section's children are left out when
 * every one of them is a leaf with the same display text as the section. A level function gives
 * each line its depth, with 0 for roots, and a display function extracts the label that is
 * compared. For mind maps only lines starting with "*" form the tree, and the other lines are kept
 * around it.
 */
package live.document.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Cleans markdown or mind map call tree text by dropping children that all repeat their parent's text
 */
public class CallTreeTextCleaner {


    public String cleanMarkdown(String text) {
        SectionTree sectionTree = new SectionTree(text, this::getLevelOfMarkdown, this::getDisplayTextOfMarkdown, false);
        return sectionTree.toString();
    }

    public String cleanMindMap(String text) {
        SectionTree sectionTree = new SectionTree(text, this::getLevelOfMindMap, this::getDisplayTextOfMindMap, true);
        return sectionTree.toString();
    }

    /**
     * Takes the link text between the first "[" and the following "](", so "  * [Foo.bar](x)"
     * gives "Foo.bar". Otherwise it takes the text after "* ". A line with neither throws.
     */
    private String getDisplayTextOfMarkdown(String line) {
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
     * Three forms are handled. For "_ [[" the label is the text inside the brackets after its
     * first space, so "**_ [[x Foo.bar]]" gives "Foo.bar". For "* [[" it is the text after the
     * first "]]", and for a plain "* " it is the text after the bullet, both cut at "<<".
     */
    private String getDisplayTextOfMindMap(String line) {
        int i = line.indexOf("_ [[");
        if (i >= 0) {
            String text = line.substring(i + "_ [[".length());
            int j = text.indexOf("]]");
            if (j >= 0) {
                text = text.substring(0, j);
                return text.substring(text.indexOf(" ") + 1);
            } else {
                throw new RuntimeException(line);
            }
        } else {
            int j = line.indexOf("* [[");
            if (j >= 0) {
                j = line.indexOf("]]");
                String text = line.substring(j + 2);
                j = text.indexOf("<<");
                if (j >= 0) {
                    text = text.substring(0, j);
                }
                return text;
            } else {
                int k = line.indexOf("* ");
                if (k >= 0) {
                    String text = line.substring(k + 2);
                    k = text.indexOf("<<");
                    if (k >= 0) {
                        text = text.substring(0, k);
                    }
                    return text;
                } else {
                    throw new RuntimeException(line);
                }
            }
        }
    }

    /**
     * Markdown depth comes from the column of the first "*", using integer division. Column 2
     * gives 0, column 4 gives 1, and column 0 or 1 gives -1.
     */
    private Integer getLevelOfMarkdown(String line) {
        int i = line.indexOf("*");
        if (i >= 0) {
            return (i / 2) - 1;
        }
        throw new RuntimeException("* not found");
    }

    /**
     * The count of leading "*" minus one, so "*" is 0 and "***" is 2. A line that does not start
     * with "*" gives -1.
     */
    private Integer getLevelOfMindMap(String line) {
        int result = 0;
        for (char c : line.toCharArray()) {
            if (c != '*') break;
            result++;
        }
        return result - 1;
    }

    private class SectionTree {
        private final List<String> before = new ArrayList<>();
        private final List<String> after = new ArrayList<>();
        private final List<String> body = new ArrayList<>();
        private List<Section> nodes = new ArrayList<>();

        public SectionTree(String content, Function<String, Integer> getLevel, Function<String, String> getDisplayContent, boolean isMindMap) {
            // Splits on the platform line separator only, so text using other line endings stays a
            // single line.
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
                // A level-0 line starts a new root. The first body line must be one; otherwise prev
                // is still null below.
                if (currentLevel == 0) {
                    Section root = new Section(line, displayText, currentLevel);
                    nodes.add(root);
                    prev = root;
                    continue;
                }
                //choose a parent
                if (currentLevel > prev.depth) {
                    Section section = new Section(line, displayText, currentLevel, prev);
                    prev.addChild(section);
                    prev = section;
                } else if (currentLevel == prev.depth) {
                    Section section = new Section(line, displayText, currentLevel, prev.parent);
                    prev.parent.addChild(section);
                    prev = section;
                } else {
                    // Climbs to the first ancestor above this line's level, then attaches the line
                    // as its child, also when the line returns to a level that was skipped.
                    while (currentLevel <= prev.depth) {
                        prev = prev.parent;
                    }
                    Section section = new Section(line, displayText, currentLevel, prev);
                    prev.addChild(section);
                    prev = section;
                }
            }
        }

        /**
         * Every line starting with "*" goes to the body, even after a gap. Non-"*" lines before
         * the first body line go to before, and every later non-"*" line goes to after.
         */
        private void findBody(String[] lines) {
            int stage = 1;
            for (String line : lines) {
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
            // The before lines are followed by one separator, and every section line ends with a
            // separator. The after lines are joined with no trailing separator.
            return before.stream().collect(Collectors.joining(System.lineSeparator())) +
                    (before.size() > 0 ? System.lineSeparator() : "") +
                    stringBuilder + after.stream().collect(Collectors.joining(System.lineSeparator()));
        }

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

        /**
         * Prints this line and then, unless hasSameChildren holds, every child in order.
         */
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder(text).append(System.lineSeparator());
            //similar children
            if (!hasSameChildren()) {
                for (Section child : children) {
                    stringBuilder.append(child.toString());
                }
            }
            return stringBuilder.toString();
        }

        /**
         * Example: "Foo.bar" with two leaf children that both read "Foo.bar" prints alone. With
         * one child "Baz", or with any grandchild, all children are kept. No children also returns
         * true, which prints the same thing.
         */
        private boolean hasSameChildren() {
            for (Section child : children) {
                if (child.children.size() > 0) {
                    //the grandchildren exist
                    return false;
                }
                //similar children
                if (!this.displayText.equals(child.displayText)) {
                    return false;
                }
            }
            return true;
        }
    }

}
