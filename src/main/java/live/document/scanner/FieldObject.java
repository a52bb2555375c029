package live.document.scanner;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A field of a class: its access flags and its constant value, if any.
 */
@Getter
@AllArgsConstructor
public class FieldObject {
    private final String name;
    private final int opCodes;
    private final Object initialValue;
}
