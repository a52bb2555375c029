/*
 * Describes one business: its code, display name, alternative code, the tables, procedures and
 * backends it owns, and a sort order. Lists start as null and are created on first add or merge.
 * The `allX` accessors hide that null state. `merge` combines several partial definitions of the
 * same business without repeating entries. Two static helpers turn "*" wildcards into regular
 * expressions.
 */
package live.document.generator.db;

import com.happy3w.java.ext.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BusinessDefinition {
    /**
     * "*" as a code marks whitelist entries, and "-" is the code of the business that collects
     * unassigned whitelist resources.
     */
    public static final String WhiteListCode = "*";
    public static final String UnknownBusiness = "-";
    public static final Integer DefaultOrder = 1000;

    private String code;

    private String name;

    private String alternativeCode;

    private List<String> tables;

    private List<String> procedures;

    private List<String> backends;

    private Integer order;

    public BusinessDefinition(String code) {
        this.code = code;
    }

    /**
     * Returns the live list when one exists, so callers such as `cleanDuplicateInNormal` can
     * change it. With no list it returns an immutable empty one.
     */
    public List<String> allTables() {
        return this.tables == null ? Collections.emptyList() : this.tables;
    }

    public void addTable(String table) {
        if (this.tables == null) {
            this.tables = new ArrayList<>();
        }

        this.tables.add(table);
    }

    public List<String> allProcedures() {
        return this.procedures == null ? Collections.emptyList() : this.procedures;
    }

    public void addProcedure(String procedure) {
        if (this.procedures == null) {
            this.procedures = new ArrayList<>();
        }

        this.procedures.add(procedure);
    }

    public List<String> allBackends() {
        return this.backends == null ? Collections.emptyList() : this.backends;
    }

    public void addBackend(String backend) {
        if (this.backends == null) {
            this.backends = new ArrayList<>();
        }

        this.backends.add(backend);
    }

    public void merge(BusinessDefinition other){
        // A name that is empty or just repeats the code counts as a placeholder and gets replaced
        // by another entry's real name. The alternative code follows the same rule.
        if ((StringUtils.isEmpty(this.name) || Objects.equals(this.name, this.code)) && StringUtils.hasText(other.name)) {
            this.name = other.name;
        }

        if ((StringUtils.isEmpty(this.alternativeCode) || Objects.equals(this.alternativeCode, this.code)) && StringUtils.hasText(other.alternativeCode)) {
            this.alternativeCode = other.alternativeCode;
        }

        mergeList(other.getTables(), this.tables, () -> this.tables = new ArrayList<>());
        mergeList(other.getProcedures(), this.procedures, () -> this.procedures = new ArrayList<>());
        mergeList(other.getBackends(), this.backends, () -> this.backends = new ArrayList<>());

        // Order is overwritten by any non-null value, so the last merged entry that sets an order
        // wins.
        if (other.order != null) {
            this.order = other.order;
        }
    }

    /**
     * Appends names from `mergeFrom` in their original order and skips any already present,
     * including repeats inside `mergeFrom` itself.
     */
    private void mergeList(List<String> mergeFrom, List<String> mergeTo, Supplier<List<String>> mergeToSupplier) {
        if (mergeFrom == null || mergeFrom.isEmpty()) {
            return;
        }

        if (mergeTo == null) {
            // The supplier assigns the new list to the field and returns it, so the additions
            // below reach the object.
            mergeTo = mergeToSupplier.get();
        }

        Set<String> exists = new HashSet<>(mergeTo);
        for (String t : mergeFrom) {
            if (exists.contains(t)) {
                continue;
            }

            exists.add(t);
            mergeTo.add(t);
        }
    }

    public static boolean isPattern(String def) {
        return def != null && def.contains("*");
    }

    public static Pattern createPattern(String pattern) {
        // Only "*" is translated, into a run of non-slash characters, and the whole string must
        // match. For example, "user_*" matches "user_info" but not "user_a/b".
        return Pattern.compile("^" + pattern.replaceAll("\\*", "[^/]*") + "$");
    }
}
