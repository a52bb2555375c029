/*
 * Holds what the export needs of one procedure, taken from a parsed PlSqlObject or from a
 * definition alone, plus a business assigned afterwards.
 */
package live.document.generator.launcher.model;

import live.document.plsqlscanner.PlSqlObject;

import lombok.Getter;
import lombok.Setter;

@Getter
public class DBProcedureModel {
    private final String code;
    private final String name;
    private final String packageName;
    private String module;
    private String file;
    private boolean raise;
    private String callError;
    /**
     * business is the one field that can change after construction.
     */
    @Setter
    private String business;

    /**
     * A procedure that only a definition names.
     */
    public DBProcedureModel(String code, String name, String packageName) {
        this.code = code;
        this.name = name;
        this.packageName = packageName;
    }

    /**
     * Copies module, file and the raise facts; the plain constructor leaves them null and false.
     */
    public static DBProcedureModel from(PlSqlObject plSqlObject) {
        DBProcedureModel model = new DBProcedureModel(plSqlObject.getCode(), plSqlObject.getName(), plSqlObject.getPackageName());
        model.module = plSqlObject.getModule();
        model.file = plSqlObject.getFileName();
        model.raise = plSqlObject.isRaise();
        model.callError = plSqlObject.getCallError();
        return model;
    }
}
