/*
 * Pairs two business-name sets for one node, a self set and a total set, and both start as the
 * immutable empty set. EMPTY is a shared default instance, and toString prints both sets.
 */
package live.document.generator.launcher.tasks.refbiz;

import java.util.Collections;
import java.util.Set;

public class RefBizInfo {
    public static final RefBizInfo EMPTY = new RefBizInfo();

    /**
     * Collections.EMPTY_SET is immutable, so callers replace these sets through the setters rather
     * than adding to them.
     */
    private Set<String> selfRefBizs = Collections.EMPTY_SET;
    private Set<String> totalRefBizs = Collections.EMPTY_SET;

    @Override
    public String toString() {
        return "self:" + selfRefBizs + "; total:" + totalRefBizs;
    }

    public Set<String> getSelfRefBizs() {
        return selfRefBizs;
    }

    public Set<String> getTotalRefBizs() {
        return totalRefBizs;
    }

    public void setSelfRefBizs(Set<String> selfRefBizs) {
        this.selfRefBizs = selfRefBizs;
    }

    public void setTotalRefBizs(Set<String> totalRefBizs) {
        this.totalRefBizs = totalRefBizs;
    }
}
