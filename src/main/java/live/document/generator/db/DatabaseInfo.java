/*
 * Plain mutable holder for three sets of names (table white list, procedure white list, backend
 * procedures) that the JSON loader fills. Each getter hands back the stored set itself, so callers
 * can add entries in place.
 */
package live.document.generator.db;

import java.util.Set;

public class DatabaseInfo {

    /**
     * Stays null unless set or present in the JSON, and the loader treats null like empty.
     */
    private Set<String> tablesWhiteList;

    private Set<String> proceduresWhiteList;
    private Set<String> backendProcedures;

    public Set<String> getTablesWhiteList() {
        return tablesWhiteList;
    }

    public Set<String> getProceduresWhiteList() {
        return proceduresWhiteList;
    }

    public Set<String> getBackendProcedures() {
        return backendProcedures;
    }

    public void setTablesWhiteList(Set<String> tablesWhiteList) {
        this.tablesWhiteList = tablesWhiteList;
    }

    public void setProceduresWhiteList(Set<String> proceduresWhiteList) {
        this.proceduresWhiteList = proceduresWhiteList;
    }

    public void setBackendProcedures(Set<String> backendProcedures) {
        this.backendProcedures = backendProcedures;
    }
}
