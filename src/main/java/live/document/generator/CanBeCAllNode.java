package live.document.generator;

@FunctionalInterface
public interface CanBeCAllNode<T, R> {

    /**
     * declare should call function!
     *
     * @param t parameter
     * @return result of function
     */
    R apply(T t);
}
