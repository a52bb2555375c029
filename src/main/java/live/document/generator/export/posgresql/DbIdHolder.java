/*
 * Hands out sequential ids from 0 for string codes and remembers them, so export tasks sharing a
 * holder agree on ids. newId always issues a fresh id and overwrites any earlier mapping; takeId
 * reuses an existing one; getId only reads and gives -1 for unknown codes.
 */
package live.document.generator.export.posgresql;

import com.happy3w.java.ext.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DbIdHolder {
    private final Long NONE_ID = -1L;
    private long nextId = 0;
    private Map<String, Long> idMap = new HashMap<>();

    public long newId(String code) {
        long id = nextId;
        idMap.put(code, id);
        ++nextId;
        return id;
    }

    public long takeId(String code) {
        return idMap.computeIfAbsent(code, (c) -> nextId++);
    }

    public List<Long> takeIds(Stream<String> codeStream) {
        if (codeStream == null) {
            return Collections.emptyList();
        }

        // Codes without text are skipped and duplicates collapse, so the list can be shorter than
        // the input.
        return codeStream
                .filter(StringUtils::hasText)
                .distinct()
                .map(this::takeId)
                .collect(Collectors.toList());
    }

    public Long getId(String code) {
        return idMap.getOrDefault(code, NONE_ID);
    }

    public Long getNONE_ID() {
        return NONE_ID;
    }

    public long getNextId() {
        return nextId;
    }

    public Map<String, Long> getIdMap() {
        return idMap;
    }
}
