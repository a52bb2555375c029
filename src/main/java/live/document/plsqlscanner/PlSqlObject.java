package live.document.plsqlscanner;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A procedure, a function (standalone or in a package body) or another top-level statement, with
 * its database actions in source order.
 */
@Getter
@Setter
@NoArgsConstructor
public class PlSqlObject {
    private PlSqlObjectTypeEnum type;
    private String name;
    private String packageName;
    private List<DbAction> actions = new ArrayList<>();
    private String module;
    private String fileName;
    /**
     * The body has a RAISE statement or calls RAISE_APPLICATION_ERROR.
     */
    private boolean raise;
    /**
     * The message of each RAISE_APPLICATION_ERROR, joined by "\n".
     */
    private String callError;

    public PlSqlObject(PlSqlObjectTypeEnum type, String name, String packageName) {
        this.type = type;
        this.name = name;
        this.packageName = packageName;
    }

    /**
     * "PKG.NAME" inside a package, else "NAME".
     */
    @JsonIgnore
    public String getFullName() {
        return packageName == null ? name : packageName + "." + name;
    }

    @JsonIgnore
    public String getCode() {
        return getFullName();
    }
}
