/*
 * Emits one business node row per business model, with its short name, order, parent code and
 * managed flag. The values are written as strings, and the typed property headers tell the
 * importer how to read them.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import live.document.generator.launcher.model.BusinessModel;

public class BusinessExportTask extends NodeExportTask {

    private List<BusinessModel> businessModels;

    public BusinessExportTask(List<BusinessModel> businessModels) {
        // The property order here must match the column order in formatRow after the leading code
        // column; order is typed as a long and managed as a boolean.
        super(Neo4jIndexNames.Business, Arrays.asList("name", "order:long", "parentCode", "managed:BOOLEAN"));

        this.businessModels = businessModels;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.businessModels.stream().map(this::formatRow);
    }

    private String[] formatRow(BusinessModel model) {
        // The code comes first and serves as the node key; the remaining columns follow the
        // property list in order.
        String code = model.getCode();
        return new String[]{
                code,
                model.calcShortName(), // name
                String.valueOf(model.getOrder()),
                model.getParentCode(),
                Boolean.toString(model.isManaged())
        };
    }
}
