/*
 * Emits a BELONG_TO row from each managed business to its parent business, as a pair of business
 * codes.
 */
package live.document.generator.export.neo4j;

import java.util.List;
import java.util.stream.Stream;

import live.document.generator.launcher.model.BusinessModel;

/**
 * Export the belong to relation ship between business parent and child.
 */
public class BusinessBelongToBusinessExportTask extends RelationExportTask {
    private List<BusinessModel> businessModels;

    public BusinessBelongToBusinessExportTask(List<BusinessModel> businessModels) {
        // Both ends are business nodes, so the relation forms the parent and child tree among
        // businesses.
        super("BELONG_TO", null, Neo4jIndexNames.Business, Neo4jIndexNames.Business);
        this.businessModels = businessModels;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.businessModels.stream()
                .filter(BusinessModel::isManaged)
                .map(b -> new String[]{b.getCode(), b.getParentCode()});
    }
}
