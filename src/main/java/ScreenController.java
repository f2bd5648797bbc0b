import javafx.stage.WindowEvent;

/**
 * The controller of one screen of the window.
 */
public interface ScreenController {

    void scheduleRefresh();

    void onWindowClose(WindowEvent event);

    void registerCloseHandler(CloseableComponent<CloseGuard> component);
}
