package live.document.scanner.asm;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A class file to read and the module its class belongs to.
 */
@Getter
@AllArgsConstructor
public class ParseClassTask {
    private final String fileName;
    private final String module;
}
