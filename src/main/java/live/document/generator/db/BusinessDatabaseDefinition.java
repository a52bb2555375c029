/*
 * Builds a map of business definitions keyed by code from a flat list of parsed definitions, and
 * fixes each table, procedure and backend to a single business. `from` runs the steps in a fixed
 * order. It merges coded entries by code, then folds code-less entries into the business named by
 * their alternative code, and rejects any resource listed under two businesses. It then sends
 * whitelist leftovers to existing businesses or to the "-" business, and fills in default names
 * and orders last. Every step mutates the same map and the `BusinessDefinition` objects inside it.
 */
package live.document.generator.db;

import com.google.common.base.Functions;
import com.happy3w.java.ext.ListUtils;
import com.happy3w.java.ext.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@Getter
@AllArgsConstructor
public class BusinessDatabaseDefinition {
    /**
     * Keyed by business code; after `from` it may also hold the `UnknownBusiness` entry.
     */
    private Map<String, BusinessDefinition> businesses;

    public Collection<BusinessDefinition> allBusiness() {
        if (businesses == null) {
            return Collections.emptyList();
        } else {
            return businesses.values();
        }
    }

    /**
     * The duplicate check sits between the merges and the whitelist step. Backends that
     * `distributeBackendToNormal` adds later are therefore never checked for duplicates.
     */
    public static BusinessDatabaseDefinition from(List<BusinessDefinition> bizDefs) {
        Map<String, BusinessDefinition> businesses = mergeAllNormalBusiness(bizDefs);
        applyAlternativeCodeDef(bizDefs, businesses);

        ensureNoDuplicateConfig(businesses.values());

        applyWhiteList(bizDefs, businesses);

        applyDefaultValue(businesses.values());

        return new BusinessDatabaseDefinition(businesses);
    }

    /**
     * Each resource kind has its own seen-set, so the same name used as both a table and a
     * procedure passes. The sets are shared across businesses, so repeating a table in two
     * businesses throws.
     */
    private static void ensureNoDuplicateConfig(Collection<BusinessDefinition> businesses) {
        Set<String> tables = new HashSet<>();
        Set<String> procedures = new HashSet<>();
        Set<String> backends = new HashSet<>();

        for (BusinessDefinition bd : businesses) {
            ensureNoDuplicate(bd.allTables(), tables, "Table");
            ensureNoDuplicate(bd.allProcedures(), procedures, "Procedure");
            ensureNoDuplicate(bd.allBackends(), backends, "Backends");
        }
    }

    /**
     * Adds each checked name to `existRes` so later calls detect repeats. Listing "orders" in
     * business A and then in B throws "Table:orders is duplicate configured."
     */
    private static void ensureNoDuplicate(List<String> resToCheck, Set<String> existRes, String resName) {
        for (String res : resToCheck) {
            if (existRes.contains(res)) {
                throw new IllegalArgumentException(MessageFormat.format("{0}:{1} is duplicate configured.", resName, res));
            }
            existRes.add(res);
        }
    }

    /**
     * Runs last so that `merge` still sees empty names and orders while definitions are being
     * combined.
     */
    private static void applyDefaultValue(Collection<BusinessDefinition> businesses) {
        for (BusinessDefinition bd : businesses) {
            if (StringUtils.isEmpty(bd.getName())) {
                bd.setName(bd.getCode());
            }

            if (bd.getOrder() == null) {
                bd.setOrder(BusinessDefinition.DefaultOrder);
            }
        }
    }

    /**
     * The order matters. Whitelist entries already owned by a business are dropped first, then
     * backends are matched to procedures, and only what is left goes to the unknown business.
     */
    private static void applyWhiteList(List<BusinessDefinition> bizDefs, Map<String, BusinessDefinition> businesses) {
        BusinessDefinition whiteListDef = mergeAllWhiteListToOne(bizDefs);
        cleanDuplicateInNormal(whiteListDef, businesses);
        distributeBackendToNormal(whiteListDef.allBackends(), businesses);
        tryCreateUnknownBizDef(whiteListDef, businesses);
    }

    /**
     * Only creates or fills the "-" business when at least one whitelist table, procedure or
     * backend survives the earlier filtering.
     */
    private static void tryCreateUnknownBizDef(BusinessDefinition whiteListDef, Map<String, BusinessDefinition> businesses) {
        if (!whiteListDef.allTables().isEmpty() || !whiteListDef.allProcedures().isEmpty() || !whiteListDef.allBackends().isEmpty()) {
            businesses.computeIfAbsent(BusinessDefinition.UnknownBusiness, k -> new BusinessDefinition(BusinessDefinition.UnknownBusiness))
                    .merge(whiteListDef);
        }
    }

    /**
     * A whitelist backend goes to the first business whose procedures list contains the same name.
     * For example, backend "calc_total" lands in a business listing procedure "calc_total".
     */
    private static void distributeBackendToNormal(List<String> allBackends, Map<String, BusinessDefinition> businesses) {
        if (ListUtils.isEmpty(allBackends)) {
            return;
        }

        Iterator<String> backendIt = allBackends.iterator();
        while (backendIt.hasNext()) {
            String backend = backendIt.next();
            for (BusinessDefinition def : businesses.values()) {
                if (def.getProcedures() != null && def.getProcedures().contains(backend)) {
                    def.addBackend(backend);
                    // Removing it from the whitelist list keeps it out of the unknown business.
                    // This list is the `ArrayList` that `merge` created in
                    // `mergeAllWhiteListToOne`, so removal is allowed.
                    backendIt.remove();
                    break;
                }
            }
        }
    }

    /**
     * Removes from the whitelist's own lists every name some business already declares. For
     * example, whitelist tables [a, b] with business X owning a leaves [b]. `mergeList` stores no
     * repeats, so one `remove` per name clears it.
     */
    private static void cleanDuplicateInNormal(BusinessDefinition whiteListDef, Map<String, BusinessDefinition> businesses) {
        Consumer<String> tableCleaner = whiteListDef.getTables() == null ? n -> {
        } : whiteListDef.getTables()::remove;
        Consumer<String> procedureCleaner = whiteListDef.getProcedures() == null ? n -> {
        } : whiteListDef.getProcedures()::remove;
        Consumer<String> backendCleaner = whiteListDef.getBackends() == null ? n -> {
        } : whiteListDef.getBackends()::remove;

        for (BusinessDefinition def : businesses.values()) {
            def.allTables().stream().forEach(tableCleaner);
            def.allProcedures().stream().forEach(procedureCleaner);
            def.allBackends().stream().forEach(backendCleaner);
        }
    }

    private static BusinessDefinition mergeAllWhiteListToOne(List<BusinessDefinition> bizDefs) {
        BusinessDefinition whiteListDef = new BusinessDefinition();
        for (BusinessDefinition def : bizDefs) {
            // An entry counts as whitelist when its code is "*" or when it has neither a code nor
            // an alternative code.
            if (BusinessDefinition.WhiteListCode.equals(def.getCode())
                    || (StringUtils.isEmpty(def.getCode()) && StringUtils.isEmpty(def.getAlternativeCode()))) {
                whiteListDef.merge(def);
            }
        }
        return whiteListDef;
    }

    private static void applyAlternativeCodeDef(List<BusinessDefinition> bizDefs, Map<String, BusinessDefinition> businesses) {
        // `Collectors.toMap` throws `IllegalStateException` if two merged businesses carry the
        // same alternative code.
        Map<String, BusinessDefinition> alternativeMap = businesses.values().stream().filter(def -> StringUtils.hasText(def.getAlternativeCode()))
                .collect(Collectors.toMap(BusinessDefinition::getAlternativeCode, Functions.identity()));

        bizDefs.stream().filter(def -> StringUtils.isEmpty(def.getCode()) && StringUtils.hasText(def.getAlternativeCode())).forEach(def -> {
            String alternativeCode = def.getAlternativeCode();
            BusinessDefinition existBd = alternativeMap.get(alternativeCode);

            // Lookup falls back from alternative code to business code, then creates a business
            // whose code and alternative code both equal the alternative code. The new business is
            // cached so later entries with that alternative code merge into it.
            if (existBd == null) {
                existBd = businesses.get(alternativeCode);
                if (existBd == null) {
                    existBd = BusinessDefinition.builder().code(alternativeCode).alternativeCode(alternativeCode).build();
                    businesses.put(alternativeCode, existBd);
                }
                alternativeMap.put(alternativeCode, existBd);
            }

            existBd.merge(def);
        });
    }

    private static Map<String, BusinessDefinition> mergeAllNormalBusiness(List<BusinessDefinition> bizDefs) {
        Map<String, BusinessDefinition> businesses = new HashMap<>();
        for (BusinessDefinition def : bizDefs) {
            // Entries with an empty code or the "*" code are left for the alternative-code and
            // whitelist steps.
            if (!StringUtils.isEmpty(def.getCode()) && !BusinessDefinition.WhiteListCode.equals(def.getCode())) {
                // 正常业务记录
                BusinessDefinition existBd = businesses.computeIfAbsent(def.getCode(), code -> new BusinessDefinition(code));
                existBd.merge(def);
            }
        }
        return businesses;
    }
}
