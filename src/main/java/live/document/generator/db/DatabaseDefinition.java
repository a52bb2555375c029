/*
 * Loads database definition files matched by path patterns, parses each one into a
 * DatabaseDefinitionFile with Jackson, and gathers their business definitions into one map keyed
 * by business name. loadDefByPattern drops blank and repeated patterns, expands each pattern into
 * files, parses each file, and folds the results into a single instance with accept, using merge
 * to join partial results. Both accept and merge reject a business name that is already present.
 * The map stays null until some input actually carries businesses, so callers should use
 * allBusiness for a null-free view.
 */
package live.document.generator.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.happy3w.java.ext.FileUtils;
import com.happy3w.java.ext.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class DatabaseDefinition {
    /**
     * One shared mapper serves every file load.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Null until the first non-empty input arrives, not an empty map.
     */
    private Map<String, BusinessDefinition> businesses;

    /**
     * Returns an empty list while nothing has been loaded, otherwise a live view of the map's
     * values.
     */
    public Collection<BusinessDefinition> allBusiness() {
        if (businesses == null) {
            return Collections.emptyList();
        }
        return businesses.values();
    }

    /**
     * Adds one parsed file's businesses in place and returns this instance so it can act as the
     * accumulator in a stream reduce.
     */
    public DatabaseDefinition accept(DatabaseDefinitionFile databaseDefinitionFile) {
        if (databaseDefinitionFile.getBusinesses() != null) {
            if (businesses == null) {
                businesses = new HashMap<>();
            }
            for (BusinessDefinition businessDefinition : databaseDefinitionFile.getBusinesses()) {
                // The duplicate check depends on put returning the previous value, so the new
                // definition is already in the map when the exception is thrown.
                BusinessDefinition orgBusiness = businesses.put(businessDefinition.getName(), businessDefinition);
                if (orgBusiness != null) {
                    throw new IllegalArgumentException("Duplicate define Business:" + businessDefinition.getName());
                }
            }
        }
        return this;
    }

    public DatabaseDefinition merge(DatabaseDefinition otherDatabaseDefinition) {
        if (otherDatabaseDefinition.businesses != null) {
            if (businesses == null) {
                businesses = new HashMap<>();
            }

            // Copies the key set so that retainAll computes the shared names without removing
            // entries from this map.
            Set<String> curKeySet = new HashSet<>(businesses.keySet());
            Set<String> newKeySet = otherDatabaseDefinition.businesses.keySet();
            curKeySet.retainAll(newKeySet);
            // The whole merge is refused before any entry is copied, so a conflict leaves this map
            // unchanged.
            if(!curKeySet.isEmpty()){
                throw new IllegalArgumentException("Duplicate define Business:" + curKeySet);
            }

            businesses.putAll(otherDatabaseDefinition.businesses);
        }
        return this;
    }


    public static DatabaseDefinition loadDefByPattern(List<String> databaseDefineFiles) {
        return Optional.ofNullable(databaseDefineFiles).orElse(Collections.emptyList()).stream()
                .filter(StringUtils::hasText).distinct()
                .flatMap(FileUtils::enumerateFilesByPattern)
                .map(DatabaseDefinition::loadDefinitionFromFile)
                .reduce(new DatabaseDefinition(), DatabaseDefinition::accept, DatabaseDefinition::merge);
    }

    /**
     * Wraps IOException unchecked so the method can be used inside the stream map step.
     */
    private static DatabaseDefinitionFile loadDefinitionFromFile(File file) {
        try {
            return objectMapper.readValue(file, DatabaseDefinitionFile.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read database definition config file:" + file, e);
        }
    }

    public Map<String, BusinessDefinition> getBusinesses() {
        return businesses;
    }
}
