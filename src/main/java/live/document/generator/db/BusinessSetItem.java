/*
 * Applies one business-assignment rule to a map of items keyed by name. Wildcard patterns tag
 * every existing item whose key matches. A plain name tags that single item, creating it through
 * `itemCreator` if absent.
 */
package live.document.generator.db;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

@AllArgsConstructor
@Getter
public class BusinessSetItem {
    private String business;
    private String pattern;

    public static <T> void processPatterns(BusinessSetItem businessSetItem, Map<String, T> itemMap, BiConsumer<T, String> businessSetter, Function<String, T> itemCreator){
        String business = businessSetItem.getBusiness();
        String pattern = businessSetItem.getPattern();
        // A wildcard that matches no key changes nothing and creates no items. Only the plain-name
        // branch adds to the map.
        if (BusinessDefinition.isPattern(pattern)) {
            Predicate<String> filter = filterByPattern(pattern);

            itemMap.entrySet().stream()
                    .filter(entry -> filter.test(entry.getKey()))
                    .forEach(entry -> businessSetter.accept(entry.getValue(), business));
        } else {
            T item = itemMap.computeIfAbsent(pattern, p -> itemCreator.apply(p));
            businessSetter.accept(item, business);
        }
    }

    private static  Predicate<String> filterByPattern(String pattern) {
        Pattern matcher = BusinessDefinition.createPattern(pattern);
        return code -> matcher.matcher(code).matches();
    }
}
