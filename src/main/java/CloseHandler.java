/**
 * Holds one guard of any type, set and read by the handler's owner; the guard starts as null.
 */
public class CloseHandler<T> {

    private T guard;

    public T getGuard() {
        return guard;
    }

    public void setGuard(T guard) {
        this.guard = guard;
    }
}
