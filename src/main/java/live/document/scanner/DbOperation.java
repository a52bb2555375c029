package live.document.scanner;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One database object that a call-tree node touches, with every way it is touched.
 */
public class DbOperation {
    private final String name;
    private final DbObjectTypeEnum objectType;
    private final Set<DbOperationTypeEnum> operationTypes;

    public DbOperation(String name, DbObjectTypeEnum objectType, DbOperationTypeEnum operationType) {
        this(name, objectType, EnumSet.of(operationType));
    }

    private DbOperation(String name, DbObjectTypeEnum objectType, Set<DbOperationTypeEnum> operationTypes) {
        this.name = name;
        this.objectType = objectType;
        this.operationTypes = operationTypes;
    }

    /**
     * One operation on the first one's object, holding every type in the list.
     */
    public static DbOperation mergeDbOperation(List<DbOperation> operations) {
        Set<DbOperationTypeEnum> types = EnumSet.noneOf(DbOperationTypeEnum.class);
        operations.forEach(o -> types.addAll(o.operationTypes));
        DbOperation first = operations.get(0);
        return new DbOperation(first.name, first.objectType, types);
    }

    public String getName() {
        return name;
    }

    public DbObjectTypeEnum getObjectType() {
        return objectType;
    }

    /**
     * The text of the call-tree node, e.g. "[READ,WRITE] ORDERS".
     */
    @Override
    public String toString() {
        return operationTypes.stream().map(Enum::name).collect(Collectors.joining(",", "[", "] ")) + name;
    }
}
