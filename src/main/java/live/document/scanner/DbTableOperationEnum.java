/*
 * The statement kinds a table visit can have, each with a one-letter code; fromValue maps a code
 * back to its constant.
 */
package live.document.scanner;

import java.util.Arrays;

public enum DbTableOperationEnum {
    Insert("I"),
    Query("Q"),
    Update("U"),
    Delete("D");

    private final String value;

    DbTableOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DbTableOperationEnum fromValue(String value) {
        // Case-sensitive: "q" is rejected, and a null code also throws IllegalArgumentException,
        // since equals(null) is false.
        return Arrays.stream(values()).filter(v -> v.value.equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown table operation:" + value));
    }
}
