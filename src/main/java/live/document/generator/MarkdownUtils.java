/*
 * Turns mind-map text into a nested Markdown bullet list, one line at a time. mindMap2Markdown
 * splits the text on the platform line separator, passes each line to toMarkdown, and joins the
 * results again. toMarkdown is a small character-driven state machine that keeps no state between
 * lines.
 */
package live.document.generator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import live.document.annotation.Doc;

public class MarkdownUtils {
    @Doc("将脑图转换成Markdown")
    public String mindMap2Markdown(String mindMap) {
        List<String> list = Arrays.asList(mindMap.split(System.lineSeparator()));
        List<String> result = list.stream()
                .map(this::toMarkdown)
                .collect(Collectors.toList());
        return result.stream()
                .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Phases of parsing one line: the leading markers, the number after them, the link target,
     * then the label.
     */
    private enum State {
        INDENT,
        INDENT_END,
        HREF,
        CONTENT
    }

    /**
     * For "** 1.2 [[u/F.java doc]]", each star adds two spaces and the first space closes the
     * prefix with "* ". Then "1.2 " is copied, the brackets switch to HREF, "u/F.java" becomes the
     * target up to the next space, and "doc" becomes the label. The result is "    * 1.2
     * [doc](u/F.java)".
     */
    String toMarkdown(String line) {
        State state = State.INDENT;
        StringBuilder result = new StringBuilder("");
        StringBuilder href = new StringBuilder();
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (state == State.INDENT) {
                if (c == '*') {
                    result.append("  ");
                } else if (c == '_') {
                    // do nothing
                } else if (c == ' ') {
                    result.append("* ");
                    state = State.INDENT_END;
                }

            } else if (state == State.INDENT_END) {
                if (c == '.' || (c >= '0' && c <= '9')) {
                    result.append(c);
                } else if (c == '[') {
                    state = State.HREF;

                } else if (c == ' ') {
                    result.append(c);
                    // A space followed by a bracket means a link comes next; otherwise the rest of
                    // the line is plain label text.
                    if (i + 1 < line.length() && line.charAt(i + 1) != '[') {
                        state = State.CONTENT;
                    } else {
                        state = State.HREF;
                    }
                }
            } else if (state == State.HREF) {
                if (c == '[') {
                    continue;
                } if (c == ' ') {
                    state = State.CONTENT;
                } else {
                    href.append(c);
                }
            } else if (state == State.CONTENT) {
                // Stops at the first of the two closing brackets, so neither enters the label.
                if (line.endsWith("]]") && i == (line.length() - "]]".length())) {
                    // remove last two
                    break;
                }
                content.append(c);
            }
        }

        // Without a link target, the label is appended as plain text, as for the grouping node
        // that carries no link.
        if (href.length() == 0) {
            return result.toString() + content;
        } else {
            return String.format("%s[%s](%s)", result, content, href);
        }
    }
}
