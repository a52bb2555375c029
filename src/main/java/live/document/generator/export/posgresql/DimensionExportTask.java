/*
 * Writes dimension rows: every business model first, then every module model, each numbered
 * through the shared dimension holder. Businesses use takeId, so a parent referenced before its
 * own row keeps the same id later; modules use newId, so each module gets a fresh id and replaces
 * any earlier mapping of its code.
 */
package live.document.generator.export.posgresql;

import java.util.List;
import java.util.stream.Stream;

import live.document.generator.export.csv.BaseCsvExportTask;
import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.launcher.model.ModuleModel;
import live.document.generator.utils.JsonUtil;

public class DimensionExportTask extends BaseCsvExportTask {
    public static final int TYPE_BUSINESS = 1;
    public static final int TYPE_MODULE = 2;

    private final List<BusinessModel> businessModels;
    private final List<ModuleModel> moduleModels;
    private final DbIdHolder idHolder;

    protected DimensionExportTask(List<BusinessModel> businessModels, List<ModuleModel> moduleModels, DbIdHolder idHolder) {
        super("dimension.csv", new String[] {"id", "code", "name", "type", "parent", "weight", "managed", "summary"});
        this.businessModels = businessModels;
        this.moduleModels = moduleModels;
        this.idHolder = idHolder;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        return Stream.concat(
                businessModels.stream().map(this::formatBusinessRow),
                moduleModels.stream().map(this::formatModuleRow));
    }

    private Object[] formatModuleRow(ModuleModel module) {
        String code = module.getCode();

        // Modules get -1 for parent and weight and are never marked managed; the summary column
        // holds the module's line counts as JSON.
        return new Object[] {
            idHolder.newId(code),
            code,
            module.getName(),
            TYPE_MODULE,
            -1,
            -1,
            false,
            JsonUtil.toJson(module.getLineOfCode())
        };
    }

    private Object[] formatBusinessRow(BusinessModel model) {
        String code = model.getCode();
        // Array elements are evaluated left to right, so for business B with parent P in a new
        // holder, B takes id 0 and P id 1, and P's own row later reuses 1.
        return new Object[] {
                idHolder.takeId(code),
                code,
                model.calcShortName(),
                TYPE_BUSINESS,
                idHolder.takeId(model.getParentCode()),
                -1,
                model.isManaged(),
                null,
        };
    }
}
