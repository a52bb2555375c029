/*
 * Holds the dimension, group and resource id holders shared by the export tasks, so ids written in
 * one file match references in another.
 */
package live.document.generator.export.posgresql;

public class PostgreSqlContext {
    private DbIdHolder dimension = new DbIdHolder();

    public DbIdHolder getDimension() {
        return dimension;
    }

    private DbIdHolder group = new DbIdHolder();

    public DbIdHolder getGroup() {
        return group;
    }

    private DbIdHolder resource = new DbIdHolder();

    public DbIdHolder getResource() {
        return resource;
    }
}
