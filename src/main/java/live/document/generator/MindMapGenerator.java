/*
 * Builds PlantUML mind-map text from a call graph and can render it as SVG. generateMindMaps walks
 * each root method of a class depth-first through its callees. Only methods with a non-empty
 * document become nodes, and each node carries its own rule exceptions plus those of undocumented
 * callees below it. Every node and exception becomes a link to its source file under the stored
 * repository URI, and MindmapToc then numbers the node lines. The graph, the URI and the numbering
 * counters are instance state shared by all the helpers.
 */
package live.document.generator;

import com.credibledoc.plantuml.svggenerator.SvgGeneratorService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import live.document.annotation.Doc;
import live.document.scanner.CallGraph;
import live.document.scanner.ClassObject;
import live.document.scanner.ExceptionObject;
import live.document.scanner.MethodObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 脑图生成器
 */
public class MindMapGenerator {
    private static final Logger logger = LoggerFactory.getLogger(MindMapGenerator.class);
    private String currentRepositoryUri;
    /**
     * Label of the node that groups exceptions from undocumented callees.
     */
    public static final String OTHER_EXCEPTIONS = "其它";
    /**
     * Repeated once per level at the start of each line; MindmapToc and MarkdownUtils read the
     * count back as the depth.
     */
    public static final String INDENT = "*";
    /**
     * Placed after the stars on exception lines so that MindmapToc leaves those lines unnumbered.
     */
    public static final String EXCEPTION_LEAF = "_";
    /**
     * 调用图
     */
    protected CallGraph graph;
    private MindmapToc mindmapToc = new MindmapToc();

    public void setCurrentRepositoryUri(String currentRepositoryUri) {
        this.currentRepositoryUri = currentRepositoryUri;
    }

    @Doc(value = "生成脑图", root = true)
    public String generateMindMaps(CallGraph graph, String rootClassName, String codeBaseUri) {
        this.graph = graph;
        StringBuilder stringBuilder = new StringBuilder();

        currentRepositoryUri = codeBaseUri;
        ClassObject aClass = graph.findClass(rootClassName);
        List<MethodObject> methods = aClass.findRootMethods();
        // Each root method yields its own map numbered from 1, and the maps are separated by a
        // line separator.
        for (MethodObject method : methods) {
            String md = generateSingleMindMap(method);
            stringBuilder.append(md);
            stringBuilder.append(System.lineSeparator());
        }
        return stringBuilder.toString();

    }

    /**
     * 从1开始，插入到脑图中
     *
     * @param method 方法对象
     */
    @Doc("生成脑图")
    String generateSingleMindMap(MethodObject method) {
        // A fresh visited set per root method, holding the root, keeps each mind map independent.
        // Numbering is added after the whole tree is built.
        String md = generateSingleMindMap(method, 1, new HashSet<>(Set.of(method)));
        return mindmapToc.generateToc(md);
    }

    /**
     * 插入到脑图中
     *
     * @param method 方法对象
     * @param level  节点在树形结构中的深度
     */
    private String generateSingleMindMap(MethodObject method, int level, Set<MethodObject> scannedMethods) {
        StringBuilder stringBuilder = new StringBuilder();
        int nextLevel = level;
        // 显示被注解方法
        if (isAnnotatedMethod(method)) {

            nextLevel = level + 1;
            String title = getIndent(level)  + getColor(method) + " " + getNodeTextWithHref(method.getDocument(), method.getClassName());
            stringBuilder.append(title);
            stringBuilder.append(System.lineSeparator());

            String exception = generateAllExceptions(method, nextLevel);
            stringBuilder.append(exception);
        }

        // 递归插入子节点
        List<MethodObject> callees = method.calleeStream(MethodObject.class).collect(Collectors.toList());
        for (MethodObject callee : callees) {
            // The visited set is shared across the whole walk, so a method reachable along two
            // paths appears only under the first path reached, and call cycles end.
            if (scannedMethods.contains(callee)) {
                continue;
            }
            scannedMethods.add(callee);
            String calleeMarkDown = generateSingleMindMap(callee, nextLevel, scannedMethods);
            stringBuilder.append(calleeMarkDown);
        }
        return stringBuilder.toString();
    }

    protected String getColor(MethodObject methodObject) {
        return "";
    }

    /**
     * Builds PlantUML link text "[[uri/src/main/java/pkg/path/File.java title]]", with "<空>" for a
     * blank title. The target runs up to the first space, which is also where MarkdownUtils splits
     * it, so the URI must hold no spaces. The graph must already be set, because the class is
     * looked up in it.
     */
    private String getNodeTextWithHref(String title, String className) {
        if (title == null || title.trim().length() == 0) {
            title = "<空>";
        }
        ClassObject aClass = graph.findClass(className);
        return String.format("[[%s/src/main/%s/%s/%s %s]]",
                currentRepositoryUri, getSourceType(aClass.getSourceFileName()),
                aClass.getPackageName().replace(".", "/"),
                aClass.getSourceFileName(), title);
    }

    private String getSourceType(String sourceFileName) {
        if (sourceFileName.endsWith(".kt")) {
            return "kotlin";
        }
        return "java";
    }

    /**
     * 输出所有异常
     *
     * @param method 方法对象
     * @param level  参考{@link #generateSingleMindMap(MethodObject, int, Set)}的{@code level}
     * @return 异常信息
     */
    private String generateAllExceptions(MethodObject method, int level) {
        // Own exceptions sit one level below the node. Exceptions of undocumented callees go under
        // a single grouping node at that same level, each one a level deeper still.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getSelfExceptions(method, level));

        // This set is separate from the main walk's, so an undocumented helper reached from two
        // documented methods lists its exceptions under both.
        List<String> allIsolatedChildrenException = getAllIsolatedChildrenException(method, new HashSet<>());
        if (!allIsolatedChildrenException.isEmpty()) {
            stringBuilder.append(getIndent(level) + " " + OTHER_EXCEPTIONS + System.lineSeparator());
            for (int i = 0; i < allIsolatedChildrenException.size(); i++) {
                stringBuilder.append(getExceptionIndent(level + 1));
                // Every grouped message links to the documented method's class file, not to the
                // callee's.
                String nodeText = getNodeTextWithHref(allIsolatedChildrenException.get(i), method.getClassName());
                stringBuilder.append(nodeText);
                stringBuilder.append(System.lineSeparator());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 遍历当前节点的所有非{@link live.document.annotation.Doc}方法
     *
     * @param method 方法对象
     * @return 这些子节点的异常信息
     */
    private List<String> getAllIsolatedChildrenException(MethodObject method, Set<MethodObject> scannedMethods) {
        List<String> result = new ArrayList<>();

        List<MethodObject> callees = method.calleeStream(MethodObject.class).collect(Collectors.toList());
        for (MethodObject callee : callees) {
            // Descends only through undocumented callees; a documented callee is a node of its own
            // and reports its exceptions there.
            if (isAnnotatedMethod(callee)) {
                continue;
            }
            if (scannedMethods.contains(callee)) {
                continue;
            }
            scannedMethods.add(callee);
            result.addAll(callee.getRuleExceptions().stream().map(ExceptionObject::getMessage).collect(Collectors.toList()));
            result.addAll(getAllIsolatedChildrenException(callee, scannedMethods));
        }
        return result;
    }

    private boolean isAnnotatedMethod(MethodObject method) {
        if (method == null) {
            return false;
        }
        // A non-empty document alone decides whether a method becomes a node and where exception
        // collection stops.
        return method.getDocument() != null && method.getDocument().length() > 0;
    }

    /**
     * 获取方法的所有异常标题
     *
     * @param method 方法
     * @param level  节点层级
     */
    private String getSelfExceptions(MethodObject method, int level) {
        if (method.getRuleExceptions().isEmpty()) {
            return "";
        }
        String indent = getExceptionIndent(level);
        // The prefix, delimiter and suffix put each message on its own line behind the indent. At
        // level 2 this gives "**_ [[...msg]]" per exception, followed by a trailing line break.
        return method.getRuleExceptions().stream()
                .map(e -> getNodeTextWithHref(e.getMessage(), method.getClassName()))
                .collect(Collectors.joining(System.lineSeparator() + indent, indent, System.lineSeparator()));
    }

    /**
     * 获取缩进
     *
     * @param level 缩进等级
     * @return 一个缩进
     */
    private String getIndent(int level) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            stringBuilder.append(INDENT);
        }
        return stringBuilder.toString();
    }

    /**
     * 获取异常标题缩进
     *
     * @param level 缩进等级
     * @return 一个缩进
     */
    private String getExceptionIndent(int level) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            stringBuilder.append(INDENT);
        }
        // For example, level 2 gives "**_ ".
        return stringBuilder.toString() + EXCEPTION_LEAF + " ";
    }

    public void setGraph(CallGraph graph) {
        this.graph = graph;
    }

    /**
     * Text that does not start with "@start" is wrapped as a mind map.
     */
    public String generateSvg(String mindMap) {
        // Text that already starts with @start is passed through unchanged, so complete diagrams
        // of any kind can be rendered.
        if (!mindMap.startsWith("@start")) {
            mindMap = "@startmindmap\n" + mindMap + "\n@endmindmap\n";
        }
        String svg = SvgGeneratorService.getInstance().generateSvgFromPlantUml(mindMap);
        return fixSvgStyle(svg);
    }

    /**
     * 修复脑图svg格式
     *
     * @param svg svg
     * @return svg
     */
    protected String fixSvgStyle(String svg) {
        // Drops underlines and turns blue link text black; only these exact attribute strings are
        // rewritten.
        return svg.replace(" text-decoration=\"underline\"", "")
                .replace("<text fill=\"#0000FF\" ", "<text fill=\"#000000\" ");
    }
}
