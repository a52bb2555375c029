/*
 * Identifies a SQL statement within a context by the MD5 hex digest of its text. The digest is
 * computed once in the constructor. The code joins the context name and the digest with a dot.
 * Identical text in the same context therefore always yields the same code.
 */
package live.document.generator.graph.model;

import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

public class SqlStatementModel {

    public static final String LABEL = "STATEMENT";

    private String contextName;
    private String sqlStatement;
    private String md5;

    public SqlStatementModel(String contextName, String sqlStatement) {
        Objects.requireNonNull(contextName);
        Objects.requireNonNull(sqlStatement);
        this.contextName = contextName;
        this.sqlStatement = sqlStatement;
        // DigestUtils.md5Hex hashes the string's UTF-8 bytes and returns 32 lowercase hex
        // characters.
        this.md5 = DigestUtils.md5Hex(sqlStatement);
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public String getMd5() {
        return md5;
    }

    public String getCode() {
        return this.contextName + "." + this.md5;
    }
}
