/*
 * Decorates each node of a mind map call tree with a count of manual transaction commits reachable
 * from its method and a style tag chosen by matching the class name against configurable regexes,
 * and wraps the diagram in a style block and a sample legend. getSuffix drives the per-node work:
 * it walks the callee graph depth-first to count transaction calls, then either tags the node as a
 * link or asks getStyle for the first object type whose patterns match. Class-name regexes come
 * from the colors map and are compiled lazily into a shared cache. Transaction regexes are
 * compiled as soon as they are added.
 */
package live.document.generator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import live.document.scanner.MethodObject;

public class CustomMindMap4CallTree extends MindMap4CallTree {
    /**
     *   class name patterns per object type, used to pick a node style
     */
    private Map<String, String[]> colors = new HashMap<>();

    /**
     * patterns of methods that commit a transaction
     */
    private List<Pattern> transactionPatterns = new ArrayList<>();

    public CustomMindMap4CallTree(){
        // Only domainService gets a default pattern, for example "shop.domain.order.OrderService"
        // matches because it contains ".domain." and ends in "Service". Every other object type
        // stays unstyled until setColors supplies patterns for it.
        this.colors.put("domainService", new String[]{"^(.*)(\\.)domain(\\.)(.*)Service$"});

        // The default commit pattern goes into the list through the same setter callers use, and
        // that setter appends, so later calls add to this pattern rather than replace it.
        this.setTransactionPattern(new String[]{"com(\\.)example(\\.)life(\\.)bean(\\.)pub(\\.)common(\\.)JdbcTemplate(\\.)commit"});
    }

    /**
     * Replaces the whole map, default domainService entry included. Keys must be the exact type
     * names listed in getStyle, or they are never looked up.
     */
    public void setColors(Map<String, String[]> colors) {
        this.colors = colors;
    }

    /**
     * Worked example: a non-link node whose method reaches the commit method twice and whose class
     * matches domainService gives "\\n<T2> <<domainService>>". With no commits and no matching
     * type, a non-link node gives "".
     */
    @Override
    protected String getSuffix(CallNode node){
        // An SQL node has no method, so it has no transaction count and no style.
        if (node.getMethodObject() == null) {
            return "";
        }
        StringBuilder stringBuilder=new StringBuilder();
        // A fresh visited set per node keeps each node's count independent of the counts for
        // earlier nodes. The node's own method is counted too if it matches a transaction pattern.
        int count = this.getNodeTransactionCount(node.getMethodObject(),new HashSet<>());
        if(count>0){
            stringBuilder.append("\\n<T"+count+">");
        }
        // A link node gets the link tag instead of a type style, never both.
        if(node.isLink()){
            stringBuilder.append(" <<link>>");
        } else {
            stringBuilder.append(getStyle(node.getMethodObject()));
        }
        return stringBuilder.toString();
    }

    /**
     * The array order is the priority: the first type whose patterns match wins, so a class
     * matching both controller and domainService is tagged controller. Types with no entry in the
     * colors map are skipped.
     */
    protected String getStyle(MethodObject method) {
        String objectType[] = new String[]{"controller", "applicationService", "domainService", "entity", "repository", "acl", "resourceLayer",
                "applicationLayer", "domainLayer", "infrastructureLayer", "aclLayer"};
        for (String type : objectType) {
            if (this.classNameMatch(type, method.getClassName())) {
                return String.format(" <<%s>>", type);
            }
        }
        return "";
    }

    /**
     * The class names in this style block are the names that the suffix tags refer to, so a node
     * tagged <<entity>> takes the .entity colours.
     */
    @Override
    protected String getDocumentPrefix(){
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append("<style>\n" +
                "node {\n" +
                "    HorizontalAlignment center\n" +
                "    MaximumWidth 300\n" +
                "    BackgroundColor White\n" +
                "    LineColor #4f514e\n" +
                "}\n" +
                "\n" +
                "mindmapDiagram {\n" +
                "    HyperLinkColor #000000\n" +
                "    Arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                ".resourceLayer {\n" +
                "    LineColor #b2dabe\n" +
                "    LineThickness 3.0\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".controller {\n" +
                "    LineColor #b2dabe\n" +
                "    LineThickness 3.0\n" +
                "    BackgroundColor #b2dabe\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".ACLLayer {\n" +
                "    LineColor #ff6a6a\n" +
                "    LineThickness 3.0\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".acl {\n" +
                "    LineColor #ff6a6a\n" +
                "    LineThickness 3.0\n" +
                "    BackgroundColor #ff6a6a\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".applicationLayer {\n" +
                "    LineColor #ffe56c\n" +
                "    LineThickness 3.0\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".applicationService {\n" +
                "    LineColor #ffe56c\n" +
                "    LineThickness 3.0\n" +
                "    BackgroundColor #ffe56c\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".domainLayer {\n" +
                "    LineColor #4ecdc4\n" +
                "    LineThickness 3.0\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".entity {\n" +
                "    LineColor #5ac0ea\n" +
                "    LineThickness 3.0\n" +
                "    BackgroundColor #5ac0ea\n" +
                "    HyperLinkColor Black\n" +
                "    FontColor Black\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "\n" +
                "}\n" +
                "\n" +
                ".domainService {\n" +
                "    LineColor #4ecdc4\n" +
                "    LineThickness 3.0\n" +
                "    BackgroundColor #4ecdc4\n" +
                "    HyperLinkColor Black\n" +
                "    FontColor Black\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".infrastructureLayer {\n" +
                "    LineColor #19535c\n" +
                "    LineThickness 3.0\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".repository {\n" +
                "    LineColor #19535c\n" +
                "    LineThickness 3.0\n" +
                "    BackgroundColor #19535c\n" +
                "    HyperLinkColor white\n" +
                "    FontColor white\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                ".link {\n" +
                "     BackgroundColor #4f514e\n" +
                "     LineColor #4f514e\n" +
                "     FontColor White\n" +
                "     RoundCorner 1\n" +
                "     HyperLinkColor white\n" +
                "    arrow {\n" +
                "        LineColor #4f514e\n" +
                "        LineThickness 1.0\n" +
                "    }\n" +
                " }\n" +
                "</style>\n");
        return stringBuilder.toString();
    }
    /**
     * Appends a sample branch after the tree that shows one node per style tag, the <Tn>
     * transaction marker, square-bracket wording and a link label. The leading dashes set each
     * line's depth in the mind map.
     */
    @Override
    protected String getDocumentSuffix(){
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append("\n");
        stringBuilder.append("-- Diagram Sample\n");
        stringBuilder.append("--- Resource Layer Object <<resourceLayer>>\n");
        stringBuilder.append("--- XXController <<controller>>\n");
        stringBuilder.append("--- XXDisposal <<controller>>\n");
        stringBuilder.append("--- Application Layer Object <<applicationLayer>>\n");
        stringBuilder.append("--- ApplicationService <<applicationService>>\n");
        stringBuilder.append("--- ACL layter object <<ACLLayer>>\n");
        stringBuilder.append("--- ACL.doSomething <<acl>>\n");
        stringBuilder.append("--- Infrastructure Layer Object <<infrastructureLayer>>\n");
        stringBuilder.append("--- Repository <<repository>>\n");
        stringBuilder.append("--- Domain Layer Object <<domainLayer>>\n");
        stringBuilder.append("--- DomainService <<domainService>>\n");
        stringBuilder.append("--- Entity <<entity>>\n");
        stringBuilder.append("--- Some Object has 3 manual transactions <T3>\n");
        stringBuilder.append("--- 这里是 [统一语言词汇] 用中括号\n");
        stringBuilder.append("--- Link(1.1) 链接到1.1 <<link>>\n");
        return stringBuilder.toString();
    }

    /**
     * Returns false when the type has no entry. A null or blank entry stops the scan with false,
     * so entries after it in the same array are not tried.
     */
    private boolean classNameMatch(String objectType,String className){
        String[] regexPatterns = this.colors.get(objectType);
        if(regexPatterns == null){
            return false;
        }
        for(String regexPattern: regexPatterns){
            if(regexPattern == null || regexPattern.trim().length()==0 ){
                return false;
            }
            Pattern pattern = this.getPattern(regexPattern);
            // find() rather than matches() means an unanchored pattern matches anywhere in the
            // class name. The default pattern anchors itself with ^ and $.
            if(pattern.matcher(className).find()){
                return true;
            }
        }
        return false;
    }
    /**
     * Caches compiled patterns by their regex text, so each distinct class-name regex is compiled
     * once for the life of this object.
     */
    private final Map<String, Pattern> patterns = new HashMap<>();
    private Pattern getPattern(String regex){
        if(!patterns.containsKey(regex)){
            Pattern pattern = Pattern.compile(regex);
            patterns.put(regex,pattern);
        }
        return patterns.get(regex);
    }

    /**
     * scannedMethods is shared across the whole recursion, so each method's callees are expanded
     * at most once, and a cycle such as A calling B calling A terminates. The transaction check
     * runs before the visited check, so a commit method reached by several paths counts once per
     * path. Trace: R calls A and B, and both call commit C. A reaches C, counting 1 and marking C.
     * B reaches C again, counting 1 and returning early. The total is 2.
     */
    private int getNodeTransactionCount(MethodObject methodObject, Set<MethodObject> scannedMethods) {
        int result=0;
        if(isTransactionMethod(methodObject)){
            result++;
        }
        if (scannedMethods.contains(methodObject)) {
            return result;
        }
        scannedMethods.add(methodObject);
        // Each callee's count is added to this method's own count, so the result sums the whole
        // reachable subtree.
        for (MethodObject callee : methodObject.calleeStream(MethodObject.class).collect(Collectors.toList())) {
            result+=getNodeTransactionCount(callee,scannedMethods);
        }
        return result;
    }

    private boolean isTransactionMethod(MethodObject methodObject) {
        // The patterns are matched against "className.methodName". find() lets a pattern match
        // part of that text.
        String fullMethodName = methodObject.getClassName()+"."+methodObject.getMethodName();
        for(Pattern transactionPattern : transactionPatterns){
            if(transactionPattern.matcher(fullMethodName).find()){
                return true;
            }
        }
        return false;
    }

    /**
     * A null array is ignored. Each regex is compiled at once, so an invalid one throws
     * PatternSyntaxException here, and the regexes before it in the array have already been added.
     */
    public void setTransactionPattern(String[] transactionRegexes) {
        if(transactionRegexes==null){
            return;
        }
        for(String regex:transactionRegexes){
            this.transactionPatterns.add(Pattern.compile(regex));
        }
    }
}
