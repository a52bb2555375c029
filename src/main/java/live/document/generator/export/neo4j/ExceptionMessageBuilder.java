/*
 * Packs a list of exceptions into one string. Each exception adds its class name, "%:%", its
 * message, then "%;%". A null or empty list gives null, not "".
 */
package live.document.generator.export.neo4j;

import java.util.List;

import live.document.scanner.ExceptionObject;

public class ExceptionMessageBuilder {
    private static final String TypeEnd = "%:%";
    private static final String MessageEnd = "%;%";

    public static String build(List<ExceptionObject> exps) {
        if (exps == null || exps.isEmpty()) {return null;}

        StringBuilder buf = new StringBuilder();
        for (ExceptionObject exp : exps) {
            // StringBuilder writes a null name or message as "null". One IllegalStateException
            // with message "bad" gives "IllegalStateException%:%bad%;%".
            buf.append(exp.getExceptionClassName()).append(TypeEnd)
                    .append(exp.getMessage()).append(MessageEnd);
        }

        return buf.toString();
    }
}
