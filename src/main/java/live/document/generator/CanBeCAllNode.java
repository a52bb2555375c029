package live.document.generator;

/**
 * The type parameters named MethodObject and Boolean are generic placeholders that hide the real
 * types inside this interface.
 */
@FunctionalInterface
public interface CanBeCAllNode<MethodObject, Boolean> {

    /**
     * declare should call function!
     *
     * @param t parameter
     * @return result of function
     */
    Boolean apply(MethodObject t);
}
