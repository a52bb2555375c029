/*
 * Holds the label strings used as Neo4j node labels and ID spaces, which also form the CSV file
 * names.
 */
package live.document.generator.export.neo4j;

public class Neo4jIndexNames {
    public static final String Api = "API";
    public static final String Business = "BUSINESS";
    public static final String Clazz = "CLASS";
    public static final String Procedure = "PROCEDURE";
    public static final String Table = "TABLE";
    public static final String Method = "METHOD";
    public static final String Module = "MODULE";
}
