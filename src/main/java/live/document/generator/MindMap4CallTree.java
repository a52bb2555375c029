/*
 * Reuses the traversal of Markdown4CallTree but writes a star-depth outline: indentation becomes a
 * run of '*' characters and links become "[[target label]]". Only the line formats are overridden,
 * so recursion, visibility filtering and link-node handling stay those of the parent. Exception
 * entries carry a "_" marker after the stars, and the per-node suffix is always empty.
 */
package live.document.generator;

import live.document.scanner.ExceptionObject;

public class MindMap4CallTree extends Markdown4CallTree {

    @Override
    protected String getNodeText(CallNode node, int level) {
        // For method nodes the link target comes before the id and text, e.g. at level 2: "**
        // [[path id]] text " followed by the note.
        if (node.getMethodObject() != null) {
            return String.format("%s [[%s %s]] %s %s%s",
                    getIndent(level),
                    getHref(node),
                    node.getId(),
                    node.getText(), getNote(node), getSuffix(node));
        } else {
            return String.format("%s %s %s%s",
                    getIndent(level),
                    node.getText(), getNote(node), getSuffix(node));
        }
    }

    @Override
    protected String getSuffix(CallNode node) {
        return "";
    }

    @Override
    protected String getNodeSelfExceptions(CallNode node, int level) {
        StringBuilder result = new StringBuilder();
        for (ExceptionObject exception : node.getSelfExceptions()) {
            result.append(String.format("%s_ [[%s %s]]%n",
                    getIndent(level),
                    getClassHref(exception.getCaller().getClassName()), getExceptionText(exception)));
        }
        return result.toString();
    }

    @Override
    protected String getNodeIsolatedExceptions(CallNode node, int level) {
        if (node.getIsolatedExceptions().isEmpty()) {
            return "";
        }

        // As in the parent, the "<其它>" heading uses the given depth and its entries one star
        // deeper.
        StringBuilder result = new StringBuilder(getIndent(level) + " <其它>" + System.lineSeparator());
        for (ExceptionObject exception : node.getIsolatedExceptions()) {
            result.append(String.format("%s_ [[%s %s]]%n",
                    getIndent(level + 1),
                    getClassHref(exception.getCaller().getClassName()),
                    getExceptionText(exception)));
        }
        return result.toString();
    }

    @Override
    protected String getIndent(int level) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            stringBuilder.append("*");
        }
        return stringBuilder.toString();
    }
}
