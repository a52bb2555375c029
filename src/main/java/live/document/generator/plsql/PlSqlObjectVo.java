/*
 * Holds a PL/SQL object's name, type, package, table and column usage, function calls and counts
 * in plain fields with getters and setters, and converts to and from PlSqlObject. The copying
 * constructor takes a PlSqlObject apart, and toPlSqlObject builds a new one back from these
 * fields. The set and list fields start empty, so neither direction meets a null collection unless
 * a setter stores one.
 */
package live.document.generator.plsql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import live.document.plsqlscanner.PlSqlObject;
import live.document.plsqlscanner.PlSqlObjectTypeEnum;

public class PlSqlObjectVo
{
  /**
   * Defaults to an empty string rather than null. The copying constructor overwrites it with
   * whatever the source returns.
   */
  private String packageName = "";
  private PlSqlObjectTypeEnum type;
  private String name;
  private Set<String> queryTables = new HashSet<>();
  private Set<String> queryColumns = new HashSet<>();
  private Set<String> updateTables = new HashSet<>();
  private Set<String> updateColumns = new HashSet<>();
  private Set<String> insertTables = new HashSet<>();
  private Set<String> deleteTables = new HashSet<>();
  /**
   * A List, unlike the other collections, so call order and repeated calls are kept. For example,
   * two calls to the same function stay as two entries.
   */
  private List<String> functionCalls = new ArrayList<>();
  private Map<String, Set<String>> tableWriteStatements = new HashMap<>();
  private String sourceFileName;
  private int lineOfCode;
  private int crudStatements;

  /**
   * Leaves type, name and sourceFileName null and both counts zero until the setters run.
   */
  public PlSqlObjectVo()
  {
    
  }

  /**
   * Set and list contents are copied into this object's own collections, so later edits to those
   * collections here do not reach the source through them.
   */
  public PlSqlObjectVo(PlSqlObject plSqlObject)
  {
    this.packageName = plSqlObject.getPackageName();
    this.type = plSqlObject.getType();
    this.name = plSqlObject.getName();
    this.queryColumns.addAll(plSqlObject.getQueryColumns());
    this.queryTables.addAll(plSqlObject.getQueryTables());
    this.updateTables.addAll(plSqlObject.getUpdateTables());
    this.updateColumns.addAll(plSqlObject.getUpdateColumns());
    this.insertTables.addAll(plSqlObject.getInsertTables());
    this.deleteTables.addAll(plSqlObject.getDeleteTables());
    this.functionCalls.addAll(plSqlObject.getFunctionCalls());
    // Stores the map the getter returns as it is rather than adding its entries to a fresh map, so
    // it can be shared with the source object.
    this.tableWriteStatements = plSqlObject.getTableWriteStatements();
    this.sourceFileName = plSqlObject.getSourceFileName();
    this.lineOfCode = plSqlObject.getLineOfCode();
    this.crudStatements = plSqlObject.getCrudStatements();
  }

  /**
   * Each table and column is added one at a time through the target's add methods. For the sets,
   * the add order follows hash iteration, not the order in which the source scan found them.
   */
  public PlSqlObject toPlSqlObject()
  {
    PlSqlObject result = new PlSqlObject();
    result.setPackageName(packageName);
    result.setType(type);
    result.setName(name);
    this.queryColumns.forEach(c -> result.addQueryColumn(c));
    this.queryTables.forEach(t -> result.addQueryTable(t));
    this.updateColumns.forEach(c -> result.addUpdateColumn(c));
    // This object keeps only table names, so null is passed as the second argument for update,
    // insert and delete tables.
    this.updateTables.forEach(t -> result.addUpdateTable(t, null));
    this.insertTables.forEach(t -> result.addInsertTable(t, null));
    this.deleteTables.forEach(t -> result.addDeleteTable(t, null));
    this.functionCalls.forEach(f -> result.addFunctionCall(f));
    // Hands over this object's map itself, so the rebuilt PlSqlObject and this one refer to the
    // same map.
    result.setTableWriteStatements(this.tableWriteStatements);
    result.setSourceFileName(this.sourceFileName);
    result.setLineOfCode(this.lineOfCode);
    result.setCrudStatements(this.crudStatements);
    
    return result;
  }
  
  public String getPackageName()
  {
    return packageName;
  }

  public void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }

  public PlSqlObjectTypeEnum getType()
  {
    return type;
  }

  public void setType(PlSqlObjectTypeEnum type)
  {
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Set<String> getQueryTables()
  {
    // Returns the live set, so callers adding to it change this object.
    return queryTables;
  }

  public void setQueryTables(Set<String> queryTables)
  {
    // Stores the given set itself, and a null argument replaces the empty default.
    this.queryTables = queryTables;
  }

  public Set<String> getQueryColumns()
  {
    return queryColumns;
  }

  public void setQueryColumns(Set<String> queryColumns)
  {
    this.queryColumns = queryColumns;
  }

  public Set<String> getUpdateTables()
  {
    return updateTables;
  }

  public void setUpdateTables(Set<String> updateTables)
  {
    this.updateTables = updateTables;
  }

  public Set<String> getUpdateColumns()
  {
    return updateColumns;
  }

  public void setUpdateColumns(Set<String> updateColumns)
  {
    this.updateColumns = updateColumns;
  }

  public Set<String> getInsertTables()
  {
    return insertTables;
  }

  public void setInsertTables(Set<String> insertTables)
  {
    this.insertTables = insertTables;
  }

  public Set<String> getDeleteTables()
  {
    return deleteTables;
  }

  public void setDeleteTables(Set<String> deleteTables)
  {
    this.deleteTables = deleteTables;
  }

  public List<String> getFunctionCalls()
  {
    return functionCalls;
  }

  public void setFunctionCalls(List<String> functionCalls)
  {
    this.functionCalls = functionCalls;
  }

  public String getSourceFileName()
  {
    return sourceFileName;
  }

  public void setSourceFileName(String sourceFileName)
  {
    this.sourceFileName = sourceFileName;
  }

  public int getLineOfCode()
  {
    return lineOfCode;
  }

  public void setLineOfCode(int lineOfCode)
  {
    this.lineOfCode = lineOfCode;
  }

  public int getCrudStatements()
  {
    return crudStatements;
  }

  public void setCrudStatements(int crudStatements)
  {
    this.crudStatements = crudStatements;
  }

  public Map<String, Set<String>> getTableWriteStatements()
  {
    return tableWriteStatements;
  }

  public void setTableWriteStatements(Map<String, Set<String>> tableWriteStatements)
  {
    // Stores the given map itself, with no copy made.
    this.tableWriteStatements = tableWriteStatements;
  }
}
