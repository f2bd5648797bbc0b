public interface CloseGuard {

    /**
     * False keeps the component open.
     */
    boolean canClose();
}
