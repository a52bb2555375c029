/*
 * Checks how business definition JSON files are loaded. BusinessDatabaseDefLoader merges entries
 * by code across the files a glob matches and folds alternative codes into their owner. It gives
 * the * entry only the tables and backends that no named business claims. DatabaseDefinition keys
 * businesses by name and rejects a repeated one.
 */
package live.document.generator.launcher.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.BusinessDefinition;
import live.document.generator.db.DatabaseDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BusinessDatabaseDefLoaderTest {
    @TempDir
    Path dir;

    @Test
    void mergesFilesAlternativeCodesAndWhiteList() throws IOException {
        // a.json holds sales, a * entry overlapping sales on ORDERS and PKG.P1, and an entry known
        // only by alternativeCode crm.
        write("a.json", "{\"businesses\":[{\"code\":\"sales\",\"name\":\"Sales\",\"tables\":[\"ORDERS\"],\"procedures\":[\"PKG.P1\"]},"
                + "{\"code\":\"*\",\"tables\":[\"T_LOG\",\"ORDERS\"],\"backends\":[\"PKG.P1\",\"PKG.BG\"]},"
                + "{\"alternativeCode\":\"crm\",\"tables\":[\"CUSTOMER\"]}]}");
        // b.json adds a table and an order to sales; crm2 declares crm as its alternative code.
        write("b.json", "{\"businesses\":[{\"code\":\"sales\",\"tables\":[\"ORDER_ITEM\"],\"order\":5},"
                + "{\"code\":\"crm2\",\"alternativeCode\":\"crm\",\"tables\":[\"CONTACT\"]}]}");
        write("d.json", "{\"businesses\":[{\"code\":\"sales\",\"tables\":[\"PAYMENT\"]}]}");

        BusinessDatabaseDefinition bdd = BusinessDatabaseDefLoader.loadDefByPattern(List.of(dir + "/*.json"));
        Map<String, BusinessDefinition> businesses = bdd.getBusinesses();

        // * is stored under -, and the crm-only entry folds into crm2, so no crm key appears.
        assertEquals(Set.of("sales", "crm2", "-"), businesses.keySet());
        BusinessDefinition sales = businesses.get("sales");
        // A glob merges its files in path order.
        assertEquals(List.of("ORDERS", "ORDER_ITEM", "PAYMENT"), sales.allTables());
        assertEquals("Sales", sales.getName());
        assertEquals(5, sales.getOrder());
        // PKG.P1, a backend of * and a procedure of sales, ends up as a backend of sales.
        assertEquals(List.of("PKG.P1"), sales.allBackends());
        assertEquals(Set.of("CONTACT", "CUSTOMER"), new HashSet<>(businesses.get("crm2").allTables()));
        BusinessDefinition unknown = businesses.get("-");
        // ORDERS is left out of - because sales owns it.
        assertEquals(List.of("T_LOG"), unknown.allTables());
        assertEquals(List.of("PKG.BG"), unknown.allBackends());
        assertEquals("-", unknown.getName());
        // The unknown business gets - as its name and the default order.
        assertEquals(BusinessDefinition.DefaultOrder, unknown.getOrder());
    }

    @Test
    void tableOfTwoBusinessesFails() throws IOException {
        // One table claimed by two named businesses.
        write("a.json", "{\"businesses\":[{\"code\":\"a\",\"tables\":[\"X\"]},{\"code\":\"b\",\"tables\":[\"X\"]}]}");
        assertThrows(IllegalArgumentException.class,
                () -> BusinessDatabaseDefLoader.loadDefByPattern(List.of(dir.resolve("a.json").toString())));
    }

    @Test
    void databaseDefinitionRejectsABusinessNamedTwice() throws IOException {
        write("a.json", "{\"businesses\":[{\"name\":\"Sales\",\"tables\":[\"X\"]}]}");
        write("b.json", "{\"businesses\":[{\"name\":\"Crm\"}]}");
        // Businesses spread over two files load side by side.
        assertEquals(Set.of("Sales", "Crm"), DatabaseDefinition.loadDefByPattern(List.of(dir + "/*.json")).getBusinesses().keySet());

        // A third file reusing the name Sales.
        write("c.json", "{\"businesses\":[{\"name\":\"Sales\"}]}");
        assertThrows(IllegalArgumentException.class, () -> DatabaseDefinition.loadDefByPattern(List.of(dir + "/*.json")));
        // A null pattern list yields an empty definition instead of failing.
        assertEquals(Collections.emptyList(), DatabaseDefinition.loadDefByPattern(null).allBusiness());
    }

    /**
     * Writes into the per-test temporary directory.
     */
    private void write(String name, String json) throws IOException {
        Files.writeString(dir.resolve(name), json);
    }
}
