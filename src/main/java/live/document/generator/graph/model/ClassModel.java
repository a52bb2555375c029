/*
 * Holds a class's simple name, package and line count, and derives its node code from package and
 * name. Both names must be non-null, but an empty package gives a code made of the class name
 * alone. The line count starts at 0 and is set through a chaining setter.
 */
package live.document.generator.graph.model;

import java.util.Objects;

import live.document.scanner.ClassObject;

import org.apache.commons.lang3.StringUtils;

public class ClassModel {

    public static final String LABEL = "CLASS";

    private String name;
    private String packageName;
    private int lineOfCode;

    public ClassModel(String name, String packageName) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(packageName);
        this.name = name;
        this.packageName = packageName;
    }

    public ClassModel(ClassObject aClass) {
        // Delegates to the checked constructor, so a ClassObject with a null simple name or
        // package fails fast with NullPointerException.
        this(aClass.getSimpleName(), aClass.getPackageName());
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCode(){
        return createCode(this.packageName, this.name);
    }

    public static String createCode(String packageName, String className) {
        // Example: package com.x and name Foo give com.x.Foo, while an empty or null package gives
        // just Foo.
        return StringUtils.isEmpty(packageName)
            ? className
            : packageName + "." + className;
    }

    public int getLineOfCode() {
        return lineOfCode;
    }

    /**
     * Returns this, so it can be chained onto construction, as in new
     * ClassModel(c).setLineOfCode(120).
     */
    public ClassModel setLineOfCode(final int lineOfCode) {
        this.lineOfCode = lineOfCode;
        return this;
    }
}
