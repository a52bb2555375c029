/*
 * Builds an API node from a scanned MethodObject. Its code joins class name, method name and
 * descriptor with dots, the same shape MethodModel.createCode builds. Its name is the method's
 * document text, or the method name when that text is null or empty. Chapters start as an empty
 * list and grow through addChapter.
 */
package live.document.generator.graph.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import live.document.scanner.MethodObject;

import org.apache.commons.lang3.StringUtils;

public class ApiModel {

    public static final String LABEL = "API";

    private List<String> chapters = new ArrayList<>();
    private String name;
    private String fullMethodDesc;

    public ApiModel(MethodObject method){
        Objects.requireNonNull(method);

        // Example: class a.B, method run and descriptor ()V give the code a.B.run.()V.
        this.fullMethodDesc = createCode(method.getClassName(), method.getMethodName(), method.getMethodDesc());

        this.name = method.getDocument();
        // isEmpty is true for null and "", but a document holding only spaces is kept as the name.
        if(StringUtils.isEmpty(name)){
            this.name = method.getMethodName();
        }
    }

    /**
     * Returns the live list, so a caller's changes alter this model.
     */
    public List<String> getChapters() {
        return chapters;
    }

    public String getCode() {
        return fullMethodDesc;
    }

    public static String createCode(String className,  String methodName, String desc){
        return className + "." + methodName + "." + desc;
    }

    public void addChapter(String chapter) {
        // Duplicates are kept, since the list is never checked.
        this.chapters.add(chapter);
    }

    public String getName() {
        return name;
    }
}
