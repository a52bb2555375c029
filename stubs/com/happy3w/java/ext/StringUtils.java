// Stand-in for the maker's com.happy3w java.ext library, written from this project's callers.
package com.happy3w.java.ext;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
