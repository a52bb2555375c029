package live.document.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error listener of the SQL parsers. Each syntax error is logged with the info that configInfo set
 * on the current thread, such as the file being parsed, until clearInfo.
 */
public class AntlrErrorCollector extends BaseErrorListener {
    private static final Logger log = LoggerFactory.getLogger(AntlrErrorCollector.class);

    public static final AntlrErrorCollector INSTANCE = new AntlrErrorCollector();

    private static final ThreadLocal<Map<String, String>> INFO = ThreadLocal.withInitial(LinkedHashMap::new);

    public static void configInfo(String key, String value) {
        INFO.get().put(key, value);
    }

    public static void clearInfo() {
        INFO.remove();
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                            String msg, RecognitionException e) {
        log.error("Syntax error at {}:{} {} {}", line, charPositionInLine, msg, INFO.get());
    }
}
