/**
 * Work that can be asked whether it is cancelled and told which ProgressBar.ProgressState
 * operation begins.
 */
public interface CancellableTask {

    boolean isCancelled();

    void beginOperation(ProgressBar.ProgressState currentOperation);
}
