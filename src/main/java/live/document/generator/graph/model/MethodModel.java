/*
 * Mutable record of one scanned method, used to describe METHOD nodes. from copies class name,
 * method name, descriptor, document, chapters and exceptions out of a MethodObject. The code joins
 * the three naming fields with dots and is rebuilt on every call. Line count is not set by from
 * and stays 0 until setLineOfCode runs. Any field can be changed later through its setter, and a
 * change to a naming field changes the code.
 */
package live.document.generator.graph.model;

import java.util.List;
import java.util.Set;

import live.document.scanner.ExceptionObject;
import live.document.scanner.MethodObject;

public class MethodModel {

    public static final String LABEL = "METHOD";

    private String fullClassName;
    private String name;
    private String jvmDesc;
    /**
     * Defaults to empty instead of null; from keeps this by mapping a null document to "", though
     * setDocument can still store null.
     */
    private String document = "";
    private Set<String> chapters;
    private int lineOfCode;
    private List<ExceptionObject> exceptions;

    public String getCode(){
        // Because the code is computed on each call, it follows later setter changes; for example,
        // com.a.Svc, save and (I)V give com.a.Svc.save.(I)V.
        return createCode(fullClassName, name, jvmDesc);
    }

    public static String createCode(String fullClassName, String methodName, String jvmDesc){
        // Same dotted format as ApiModel.createCode, so an API and a method built from the same
        // three inputs get equal codes.
        return fullClassName + "." + methodName + "." + jvmDesc;
    }

    public static MethodModel from(MethodObject method){
        MethodModel model = new MethodModel();
        model.fullClassName = method.getClassName();
        model.name = method.getMethodName();
        model.jvmDesc = method.getMethodDesc();
        String document = method.getDocument();
        model.document = document == null ? "" : document;
        // Chapters and exceptions are stored exactly as MethodObject returns them, with no copy
        // made in this code.
        model.chapters = method.getChapters();
        model.exceptions = method.getExceptions();

        return model;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public String getName() {
        return name;
    }

    public String getJvmDesc() {
        return jvmDesc;
    }

    public String getDocument() {
        return document;
    }

    public Set<String> getChapters() {
        return chapters;
    }

    public int getLineOfCode() {
        return lineOfCode;
    }

    public List<ExceptionObject> getExceptions() {
        return exceptions;
    }

    public void setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJvmDesc(String jvmDesc) {
        this.jvmDesc = jvmDesc;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public void setChapters(Set<String> chapters) {
        this.chapters = chapters;
    }

    /**
     * The only place line count is assigned, because from leaves it at its default of 0.
     */
    public void setLineOfCode(int lineOfCode) {
        this.lineOfCode = lineOfCode;
    }

    public void setExceptions(List<ExceptionObject> exceptions) {
        this.exceptions = exceptions;
    }
}
