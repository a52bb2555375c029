/*
 * Tests the text tools on small hand-written inputs: numbering a mind map as a table of contents,
 * converting a mind map to markdown, the cleaners that drop a leaf repeating its parent, and the
 * lines-of-code counter. The local lines() helper adds no final separator, so expected strings end
 * without a line break. The one exception is the markdown cleaner's output, which gains a trailing
 * separator.
 */
package live.document.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import live.document.generator.launcher.LoCScanner;
import live.document.generator.launcher.ScanProjectScope;
import live.document.generator.launcher.model.ModuleModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextToolsTest {
    private static String lines(String... lines) {
        return String.join(System.lineSeparator(), lines);
    }

    @Test
    void tocNumbersMindMapAndMarkdownKeepsLinks() {
        // The blank line is dropped, the **_ leaf gets no number, and numbering goes on with 1.2
        // after it.
        String toc = new MindmapToc().generateToc(lines("* [[uri/A.java Root]]", "** [[uri/B.java Child]]", "", "**_ leaf", "** [[uri/C.java Next]]"));
        assertEquals(lines("* 1 [[uri/A.java Root]]", "** 1.1 [[uri/B.java Child]]", "**_ leaf", "** 1.2 [[uri/C.java Next]]"), toc);

        // A node at depth n becomes 2n spaces of indentation, [[url text]] becomes [text](url),
        // and plain text is kept.
        String markdown = new MarkdownUtils().mindMap2Markdown(lines("* 1 [[uri/A.java Root]]", "** 1.1 [[uri/B.java Child]]", "** 1.2 Plain"));
        assertEquals(lines("  * 1 [Root](uri/A.java)", "    * 1.1 [Child](uri/B.java)", "    * 1.2 Plain"), markdown);
    }

    @Test
    void cleanersDropLeafChildrenRepeatingTheirParent() {
        // Two roots each, an SQL line without a link, and a line back at a level that was skipped.
        String mindMap = lines("@startmindmap", "* root", "** a", "*** a", "** b", "*** c", "* root2", "*** x", "** d", "*** d", "@endmindmap");
        // "*** a" under "** a" and "*** d" under "** d" are removed, while "*** c" under "** b"
        // and "*** x" after a skipped level stay.
        String cleanMindMap = lines("@startmindmap", "* root", "** a", "** b", "*** c", "* root2", "*** x", "** d", "@endmindmap");
        String markdown = lines("  * [A](u1)", "    * [B](u2)", "      * [B](u3)", "    * [WRITE] COPIES ", "  * [C](u4)", "      * [X](u6)", "    * [C](u5)");
        // Texts are compared without their URLs, so B(u3) under B(u2) is dropped. C(u5) stays
        // because the X line comes between it and C(u4).
        String cleanMarkdown = lines("  * [A](u1)", "    * [B](u2)", "    * [WRITE] COPIES ", "  * [C](u4)", "      * [X](u6)", "    * [C](u5)", "");

        assertEquals(cleanMindMap, new CallTreeTextCleaner().cleanMindMap(mindMap));
        assertEquals(cleanMarkdown, new CallTreeTextCleaner().cleanMarkdown(markdown));
        // The class of the same name in the utils package must give the same results.
        assertEquals(cleanMindMap, new live.document.generator.utils.CallTreeTextCleaner().cleanMindMap(mindMap));
        assertEquals(cleanMarkdown, new live.document.generator.utils.CallTreeTextCleaner().cleanMarkdown(markdown));
    }

    @Test
    void locScannerCountsLinesPerExtension(@TempDir Path module) throws IOException {
        Files.createDirectories(module.resolve("src/main/a"));
        Files.writeString(module.resolve("src/main/a/A.java"), "class A {\n}\n// end");
        Files.writeString(module.resolve("src/b.sql"), "select 1 from dual;\n");
        Files.writeString(module.resolve("src/notes.txt"), "x\ny\n");
        Files.writeString(module.resolve("Outside.java"), "class Outside {}\n");

        // The second scope has an empty path and gets an empty count map.
        List<ModuleModel> models = new LoCScanner(true).scan(
                List.of(new ScanProjectScope("m", "M", module.toString()), new ScanProjectScope("n", "N", "")),
                Set.of("java", "sql", "kt"), List.of("src"));

        // Only files under src with a listed extension count. A.java gives 3, its last line
        // counting without a newline, and b.sql gives 1. notes.txt and Outside.java are left out.
        assertEquals(Map.of("java", 3L, "sql", 1L), models.get(0).getLineOfCode());
        assertEquals(Map.of(), models.get(1).getLineOfCode());
    }
}
