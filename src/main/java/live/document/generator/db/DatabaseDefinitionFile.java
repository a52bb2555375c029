/*
 * Holds the list of business definitions read as one unit.
 */
package live.document.generator.db;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class DatabaseDefinitionFile {
    private List<BusinessDefinition> businesses;
}
