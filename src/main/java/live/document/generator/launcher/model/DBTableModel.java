/*
 * A table to export, keyed by a code built from schema and name, with a business set later.
 */
package live.document.generator.launcher.model;

import com.happy3w.java.ext.StringUtils;

import lombok.Getter;
import lombok.Setter;

@Getter
public class DBTableModel {
    private final String name;
    private final String schema;
    @Setter
    private String business;

    public DBTableModel(String name, String schema) {
        this.name = name;
        this.schema = schema;
    }

    /**
     * Built on each call, e.g. schema HR and name EMP give "HR.EMP".
     */
    public String getCode() {
        return createCode(schema, name);
    }

    /**
     * "SCHEMA.NAME", or the name alone when the schema is empty.
     */
    public static String createCode(String schema, String name) {
        return StringUtils.isEmpty(schema) ? name : schema + "." + name;
    }
}
