/*
 * Keeps per-node business sets keyed by node code, creating a RefBizInfo lazily when the first
 * non-empty set is stored for that node. Sets that ListUtils.isEmpty reports as empty are ignored.
 * A node that never receives a non-empty set therefore has no entry, and total lookups for it fall
 * back to the shared EMPTY record.
 */
package live.document.generator.launcher.tasks.refbiz;

import com.happy3w.java.ext.ListUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NodeBizHelper {
    private Map<String, RefBizInfo> refBizMap = new HashMap<>();

    public Set<String> getTotalRefBizs(String nodeCode) {
        return refBizMap.getOrDefault(nodeCode, RefBizInfo.EMPTY).getTotalRefBizs();
    }

    public void setTotalRefBizs(String nodeCode, Set<String> bizs) {
        if (ListUtils.isEmpty(bizs)) {
            return;
        }

        refBizMap.computeIfAbsent(nodeCode, k -> new RefBizInfo())
                 .setTotalRefBizs(bizs);
    }

    public void setSelfRefBizs(String nodeCode, Set<String> bizs) {
        if (ListUtils.isEmpty(bizs)) {
            return;
        }

        refBizMap.computeIfAbsent(nodeCode, k -> new RefBizInfo())
                 .setSelfRefBizs(bizs);
    }

    public Map<String, RefBizInfo> getRefBizMap() {
        return refBizMap;
    }
}
