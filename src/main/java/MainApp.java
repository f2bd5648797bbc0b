/*
 * Builds the one window: a tab pane with a Files screen and a Categories screen, each made of a
 * device list, content, a progress bar and buttons, all handed to that screen's controller. The
 * constructor publishes the instance through INSTANCE, so other classes reach the backend and the
 * busy indicator through it. Leaving a tab first asks that tab's guard; a switch that is allowed
 * refreshes the new screen. A request to close the window goes to the controller of the selected
 * tab, and busy changes are moved onto the FX thread.
 */
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The start: one window with two screens, Files and Categories.
 */
public class MainApp extends Application implements AppContext {

    /**
     * Shows that the program is busy.
     */
    public static class BusyIndicator extends ProgressIndicator {

        /**
         * Busy means visible: showBusy and hideBusy toggle visibility, not progress.
         */
        public boolean isActive() {
            return isVisible();
        }
    }

    /**
     * A tab that asks its guard before it is left.
     */
    private static class ScreenTab extends Tab implements CloseableComponent<CloseGuard> {

        /**
         * The selection listener in start calls canClose on this handler's guard without a null
         * check, so a guard must be set before the user switches tabs.
         */
        private final CloseHandler<CloseGuard> closeHandler = new CloseHandler<>();
        private final ScreenController controller;

        ScreenTab(String title, Node content, ScreenController controller) {
            super(title, content);
            // Users cannot close a screen; it is left only by selecting the other tab.
            setClosable(false);
            this.controller = controller;
            // Called last, once closeHandler and controller are set, so the controller is handed a
            // fully built tab.
            controller.registerCloseHandler(this);
        }

        @Override
        public CloseHandler<CloseGuard> getCloseHandler() {
            return closeHandler;
        }
    }

    /**
     * Set by the constructor; BackupItem and RemoteCommandClientImpl read the backend through it,
     * so it is usable only after JavaFX has created the application.
     */
    public static MainApp INSTANCE;

    private final RestoreBackend backend = new RemoteRestoreService();
    private final BusyIndicator busyIndicator = new BusyIndicator();
    private Stage primaryStage;
    /**
     * Reselecting the old tab fires the selection listener again; this flag makes that nested call
     * return at once.
     */
    private boolean returningToTab;

    public MainApp() {
        INSTANCE = this;
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        primaryStage = stage;
        // Hidden until some task calls showBusy.
        busyIndicator.setVisible(false);
        busyIndicator.setPrefSize(24, 24);
        // Files is added first, so it is the tab selected when the window opens and the one
        // refreshed at the end of start.
        TabPane tabs = new TabPane(createFilesTab(), createCategoriesTab());
        // Leaving a tab asks its guard; showing a tab refreshes its screen.
        tabs.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
            if (returningToTab) {
                return;
            }
            // The casts hold because both tabs are built as ScreenTab.
            if (!((ScreenTab) oldTab).getCloseHandler().getGuard().canClose()) {
                returningToTab = true;
                // Selecting the old tab back fires the listener again; that call returns at once
                // because returningToTab is true.
                tabs.getSelectionModel().select(oldTab);
                returningToTab = false;
                return;
            }
            ((ScreenTab) newTab).controller.scheduleRefresh();
        });
        // Only the controller of the screen on show is handed the close request.
        stage.setOnCloseRequest(event -> ((ScreenTab) tabs.getSelectionModel().getSelectedItem()).controller.onWindowClose(event));
        HBox statusBar = new HBox(busyIndicator);
        statusBar.setPadding(new Insets(4));
        // The tabs fill the centre and the status bar sits at the bottom; 1000 by 680 is the
        // starting size.
        stage.setScene(new Scene(new BorderPane(tabs, null, null, statusBar, null), 1000, 680));
        stage.setTitle("Restore");
        stage.show();
        ((ScreenTab) tabs.getSelectionModel().getSelectedItem()).controller.scheduleRefresh();
    }

    private ScreenTab createFilesTab() {
        DeviceListView devices = new DeviceListView();
        RemoteFileBrowser browser = new RemoteFileBrowser();
        ProgressBar progressBar = new ProgressBar();
        Button refresh = button("Refresh", "filesRefresh");
        Button restore = button("Restore", "filesRestore");
        Button cancel = button("Cancel", "filesCancel");
        // Ids tell apart the same kind of control on the two screens, e.g. filesRefresh and
        // categoriesRefresh.
        devices.setId("filesDevices");
        browser.setId("filesBrowser");
        progressBar.setId("filesProgress");
        RemoteFileRestoreController controller = new RemoteFileRestoreController(devices, browser, progressBar, cancel, refresh, restore);
        return new ScreenTab("Files", screen(devices, browser, progressBar, new HBox(8, refresh, restore, cancel)), controller);
    }

    private ScreenTab createCategoriesTab() {
        DeviceListView devices = new DeviceListView();
        CategoryBrowser browser = new CategoryBrowser();
        CategoriesFilesEditor editor = new CategoriesFilesEditor();
        SearchBox searchBox = new SearchBox();
        ProgressBar progressBar = new ProgressBar();
        Button refresh = button("Refresh", "categoriesRefresh");
        Button restore = button("Restore", "categoriesRestore");
        Button cancel = button("Cancel", "categoriesCancel");
        Button cancelChanges = button("Cancel changes", "categoriesCancelChanges");
        Button save = button("Save", "categoriesSave");
        devices.setId("categoriesDevices");
        browser.setId("categoriesBrowser");
        editor.setId("categoriesEditor");
        searchBox.setId("categoriesSearch");
        searchBox.setPromptText("Filter files");
        GridPane browserPane = pane(browser);
        GridPane editorPane = pane(searchBox, editor);
        GridPane browserActions = pane(new HBox(8, refresh, restore, cancel));
        GridPane editorActions = pane(new HBox(8, cancelChanges, save));
        // The editor layers start hidden, so each StackPane shows its browser layer first.
        editorPane.setVisible(false);
        editorActions.setVisible(false);
        CategoryRestoreController controller = new CategoryRestoreController(browserActions, editorActions, browserPane, editorPane,
                browser, editor, devices, progressBar, cancel, refresh, restore, cancelChanges, save, searchBox);
        return new ScreenTab("Categories", screen(devices, new StackPane(browserPane, editorPane), progressBar,
                new StackPane(browserActions, editorActions)), controller);
    }

    private static Button button(String text, String id) {
        Button button = new Button(text);
        button.setId(id);
        return button;
    }

    /**
     * A grid of one column whose rows are the given nodes; the last row grows.
     */
    private static GridPane pane(Node... rows) {
        // Each row grows across; only the last grows downwards, so in pane(searchBox, editor) the
        // editor takes the spare height and the search box keeps its own.
        GridPane pane = new GridPane();
        pane.setVgap(8);
        for (int i = 0; i < rows.length; i++) {
            pane.add(rows[i], 0, i);
            GridPane.setHgrow(rows[i], Priority.ALWAYS);
        }
        // An empty call throws here, since rows[rows.length - 1] would be rows[-1]; every caller
        // passes at least one node.
        GridPane.setVgrow(rows[rows.length - 1], Priority.ALWAYS);
        // An opaque background stops the lower layer of a StackPane from showing through the layer
        // above it.
        pane.setStyle("-fx-background-color: -fx-background;");
        return pane;
    }

    /**
     * The device list on the left, the content in the middle, progress and actions below.
     */
    private static BorderPane screen(DeviceListView devices, Node content, ProgressBar progressBar, Node actions) {
        devices.setPrefWidth(200);
        // The device list sits on the left, and the progress bar above the actions at the bottom.
        BorderPane screen = new BorderPane(content, null, null, new VBox(8, progressBar, actions), devices);
        // The left margin keeps the content apart from the device list.
        BorderPane.setMargin(content, new Insets(0, 0, 0, 8));
        screen.setPadding(new Insets(8));
        return screen;
    }

    public RestoreBackend getBackend() {
        return backend;
    }

    public BusyIndicator getBusyIndicator() {
        return busyIndicator;
    }

    /**
     * Takes effect at once on the FX thread; from other threads it is posted there.
     */
    public void showBusy() {
        setBusy(true);
    }

    public void hideBusy() {
        setBusy(false);
    }

    private void setBusy(boolean busy) {
        // On the FX thread the change is immediate; from elsewhere it is queued, and runLater
        // keeps the order, so showBusy then hideBusy from a worker apply in that order.
        if (Platform.isFxApplicationThread()) {
            busyIndicator.setVisible(busy);
        } else {
            runOnFxThread(() -> busyIndicator.setVisible(busy));
        }
    }

    @Override
    public void runOnFxThread(Runnable runnable) {
        // The runnable is wrapped in a UiRunnable before it is queued.
        Platform.runLater(new UiRunnable(runnable));
    }

    @Override
    public Stage getPrimaryStage() {
        return primaryStage;
    }
}
