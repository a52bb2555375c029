package live.document.scanner;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The constants of an enum class, in declaration order.
 */
@Getter
@AllArgsConstructor
public class EnumConstantObject {
    private final String className;
    private final List<String> constants;
}
