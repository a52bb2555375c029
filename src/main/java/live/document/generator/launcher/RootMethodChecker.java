/*
 * Decides whether a method is a root by testing its full name against regex sets and its
 * annotations against a set of annotation class names. The checks run in a fixed order: any
 * exclude match rejects, every scope pattern must match, and any root pattern accepts. Failing
 * those, a matching annotation accepts. Empty sets impose no condition, and the setters add to the
 * sets rather than replace them.
 */
package live.document.generator.launcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import live.document.scanner.MethodObject;

public class RootMethodChecker {
    /**
     * Compiled patterns cached by regex text, so each regex is compiled once.
     */
    private Map<String, Pattern> patterns = new HashMap<>();
    private Set<String> rootMethodPatterns = new HashSet<>();
    private Set<String> rootMethodAnnotations = new HashSet<>();
    private Set<String> rootMethodExcludePatterns = new HashSet<>();
    private Set<String> rootMethodScopePatterns = new HashSet<>();

    public boolean isRootMethod(MethodObject methodObject) {
        for (String excludePattern : rootMethodExcludePatterns) {
            Pattern pattern = getPattern(excludePattern);
            // matches() needs the whole full name to fit the regex, not just a substring.
            if (pattern.matcher(methodObject.getFullName()).matches()) {
                return false;
            }
        }
        
        // Every scope pattern must match, so with "com\\.a\\..*" and ".*Controller.*" a method
        // must satisfy both.
        for (String rootMethodScopePattern : rootMethodScopePatterns) {
            Pattern pattern = getPattern(rootMethodScopePattern);
            if (!pattern.matcher(methodObject.getFullName()).matches()) {
                return false;
            }
        }
        
        for (String rootMethodPattern : rootMethodPatterns) {
            Pattern pattern = getPattern(rootMethodPattern);
            if (pattern.matcher(methodObject.getFullName()).matches()) {
                return true;
            }
        }

        Set<String> annotations = methodObject.getAnnotations().stream()
                .map(annotation -> annotation.getFullClassName())
                .collect(Collectors.toSet());
        // removeAll returns true when at least one of the method's annotation names is in
        // rootMethodAnnotations.
        return annotations.removeAll(rootMethodAnnotations);
    }

    protected Pattern getPattern(String regex) {
        if (!patterns.containsKey(regex)) {
            Pattern pattern = Pattern.compile(regex);
            patterns.put(regex, pattern);
        }
        return patterns.get(regex);
    }
    
    public void setRootMethodPatterns(String ... rootMethodPatterns) {
        // A null array is ignored, and duplicate entries collapse in the set.
        if (rootMethodPatterns != null) {
            this.rootMethodPatterns.addAll(Arrays.asList(rootMethodPatterns));
        }
    }

    public void setRootMethodAnnotations(String ... rootMethodAnnotations) {
        if (rootMethodAnnotations != null) {
            this.rootMethodAnnotations.addAll(Arrays.asList(rootMethodAnnotations));
        }
    }
    
    
    public void setRootMethodExcludePatterns(String ... rootMethodExcludePatterns) {
        if (rootMethodExcludePatterns != null) {
            this.rootMethodExcludePatterns.addAll(Arrays.asList(rootMethodExcludePatterns));
        }
    }
    
    public void setRootMethodScopePatterns(String ... rootMethodScopePatterns) {
        if (rootMethodScopePatterns != null) {
            this.rootMethodScopePatterns.addAll(Arrays.asList(rootMethodScopePatterns));
        }
    }
}
