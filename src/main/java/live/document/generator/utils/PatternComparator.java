package live.document.generator.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Orders module paths by the first of the order regexes that each fully matches; a path that
 * matches none comes last. With no orders all paths are equal.
 */
public class PatternComparator implements Comparator<String> {
    private final List<Pattern> orders;

    public PatternComparator(List<String> moduleOrders) {
        this.orders = moduleOrders == null ? Collections.emptyList()
                : moduleOrders.stream().map(Pattern::compile).collect(Collectors.toList());
    }

    @Override
    public int compare(String first, String second) {
        return Integer.compare(indexOf(first), indexOf(second));
    }

    private int indexOf(String path) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).matcher(path).matches()) {
                return i;
            }
        }
        return orders.size();
    }
}
