/**
 * A part of the window that asks its guard before it is left.
 */
public interface CloseableComponent<T> {

    CloseHandler<T> getCloseHandler();
}
