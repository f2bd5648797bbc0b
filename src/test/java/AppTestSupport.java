/*
 * Builds a server data folder with an account key, three devices and category metadata for one of
 * them. It starts BackupServer on it, sets the program's settings to that server and account, and
 * launches MainApp on the FX thread. The other helpers are used by the screen tests: fx runs work
 * on the FX thread and blocks until it ends, waitUntil polls a condition, and settle waits for the
 * busy indicator to go off. The remaining helpers find nodes, dialogs, devices and tree items, and
 * answer dialogs by their text.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the stand-in server on a free port with an account that the tests make, points the
 * settings at it, and starts the program on a Stage, once for all tests.
 */
final class AppTestSupport {

    /**
     * The password setting is the same KEY that is written to the account's key file.
     */
    static final String USER = "tester", KEY = "key-1";
    /**
     * Every stored file and category entry uses this modification time, and it is also part of
     * each stored name.
     */
    static final long MODIFIED = 1700000000000L;
    static Path data, local;
    static HttpServer server;
    static Stage stage;

    static synchronized void start() throws Exception {
        // The method is synchronized and checks stage, so only the first caller builds everything.
        // That caller returns only after the device list has a value.
        if (stage != null) {
            return;
        }
        data = Files.createTempDirectory("server");
        local = Files.createTempDirectory("local");
        // A device folder with no files in it.
        Files.createDirectories(data.resolve(USER + "/devices/empty-pc"));
        Files.writeString(data.resolve(USER + "/key"), KEY);
        // Drops the first character, the root '/' on Unix-like systems. The remaining local temp
        // path becomes the stored path of this-pc's files.
        String localPath = local.toString().substring(1);
        // Each this-pc name ends in ".1" before the stored suffix. The Files tests still find
        // these files as a.txt, b.txt and c.txt.
        store("this-pc", localPath + "/docs/a.txt.1", "alpha");
        store("this-pc", localPath + "/docs/b.txt.1", "bravo");
        store("this-pc", localPath + "/docs/sub/c.txt.1", "charlie");
        store("other-pc", "work/report.txt", "report body");
        store("other-pc", "work/plan.txt", "plan body");
        store("other-pc", "work/old/notes.txt", "old notes");
        Path metadata = Files.createDirectories(data.resolve(USER + "/metadata/other-pc"));
        // Two categories. The second name keeps its leading " * ", and the category restore test
        // expects it to become a folder named Old.
        Files.writeString(metadata.resolve("backupSetMetadata.json"), "[{\"id\":1,\"name\":\"Work\"},{\"id\":2,\"name\":\" * Old\"}]");
        // Category 1 lists report.txt ticked and plan.txt unticked. The sizes 11 and 9 are the
        // lengths of "report body" and "plan body".
        Files.writeString(metadata.resolve("1categoryMetadata.json"), "{\"id\":1,\"files\":["
                + "{\"path\":\"work/report.txt\",\"lastModified\":" + MODIFIED + ",\"size\":11,\"selected\":true},"
                + "{\"path\":\"work/plan.txt\",\"lastModified\":" + MODIFIED + ",\"size\":9,\"selected\":false}]}");
        Files.writeString(metadata.resolve("2categoryMetadata.json"), "{\"id\":2,\"files\":["
                + "{\"path\":\"work/old/notes.txt\",\"lastModified\":" + MODIFIED + ",\"size\":9,\"selected\":true}]}");
        // Port 0 lets the system choose a free port, which is then read back into the port
        // setting.
        server = BackupServer.start(data, 0);
        AppSettings settings = AppSettings.INSTANCE;
        settings.serverHost().set("localhost");
        settings.serverPort().set(String.valueOf(server.getAddress().getPort()));
        settings.usernameProperty().set(USER);
        settings.passwordProperty().set(KEY);
        settings.encryptionKey().set("secret-1");
        settings.computerNameProperty().set("this-pc");
        settings.syncDeviceName().set("this-pc");
        // Platform.startup throws if the FX platform is already running, so it may run only on the
        // first call.
        Platform.startup(() -> {
            // Keeps the FX platform running when every window has been hidden, for example after
            // dialogs close.
            Platform.setImplicitExit(false);
            stage = new Stage();
            new MainApp().start(stage);
        });
        // Startup counts as done once the Files device list has chosen a device, which needs
        // answers from the server.
        waitUntil(() -> fx(() -> ((DeviceListView) node("#filesDevices")).getValue() != null));
    }

    /**
     * Stores a file as the server keeps it: its name, then ".<modified>.<size>".
     */
    static void store(String device, String path, String content) throws IOException {
        // For example, store("other-pc", "work/report.txt", "report body") writes
        // tester/devices/other-pc/work/report.txt.1700000000000.11.
        Path file = data.resolve(USER + "/devices/" + device + "/" + path + "." + MODIFIED + "." + content.length());
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Queues the callable with runLater and blocks on its result. Any exception comes back wrapped
     * in IllegalStateException. Calling it on the FX thread would block that thread on work queued
     * behind itself.
     */
    static <T> T fx(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void fx(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Checks up to 200 times, 50 ms apart (about ten seconds), then fails the test.
     */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            ThreadUtils.sleep(50);
        }
        fail("Timed out");
    }

    /**
     * Waits until the program is idle: no busy indicator, no pending FX work.
     */
    static void settle() {
        // The pause lets work started just before the call raise the busy indicator before it is
        // checked.
        ThreadUtils.sleep(200);
        waitUntil(() -> fx(() -> !MainApp.INSTANCE.getBusyIndicator().isActive()));
        // runLater jobs run in order, so this empty job returns only after every job queued before
        // it.
        fx(() -> { });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String selector) {
        // Unchecked cast: a wrong type fails only where the caller uses the result. The result is
        // null when no node matches.
        return (T) stage.getScene().lookup(selector);
    }

    /**
     * The dialogs shown over the window.
     */
    static List<DialogPane> dialogs() {
        List<DialogPane> dialogs = new ArrayList<>();
        // Iterates a copy of the window list. The main stage and hidden windows are skipped, and
        // only windows whose root is a DialogPane are collected.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window != stage && window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                dialogs.add(pane);
            }
        }
        return dialogs;
    }

    /**
     * Waits for a dialog that shows the text, then presses its button.
     */
    static void answer(String text, String button) {
        waitUntil(() -> fx(() -> dialogs().stream().anyMatch(pane -> text.equals(pane.getContentText()))));
        // Fires every button whose label equals the given text in the first dialog whose content
        // text matches exactly.
        fx(() -> dialogs().stream().filter(pane -> text.equals(pane.getContentText())).findFirst().get()
                .lookupAll(".button").stream().filter(b -> button.equals(((Labeled) b).getText()))
                .forEach(b -> ((Button) b).fire()));
    }

    static Device device(String screen, String name) {
        // Null when the screen's list has no device with that name.
        return fx(() -> ((DeviceListView) node("#" + screen + "Devices")).getItems().stream()
                .filter(device -> device.getName().equals(name)).findFirst().orElse(null));
    }

    static void selectDevice(String screen, String name) {
        Device device = device(screen, name);
        // settle then waits until the work started by this selection has finished.
        fx(() -> ((DeviceListView) node("#" + screen + "Devices")).getSelectionModel().select(device));
        settle();
    }

    /**
     * Expands the Files tree along the display names, loading each folder, and gives the last item.
     */
    static RemoteFileTree.FileBrowserItem treeItem(String... names) {
        // With no names given, the root item itself is returned.
        RemoteFileTree tree = ((RemoteFileBrowser) node("#filesBrowser")).getFileTree();
        RemoteFileTree.FileBrowserItem item = fx(tree::getRootItem);
        for (String name : names) {
            RemoteFileTree.FileBrowserItem parent = item;
            // Each step expands the current item, waits for it to load, then waits for the named
            // child to appear before moving to it.
            fx(() -> parent.setExpanded(true));
            waitUntil(parent::isLoaded);
            waitUntil(() -> fx(() -> child(parent, name) != null));
            item = fx(() -> child(parent, name));
        }
        return item;
    }

    private static RemoteFileTree.FileBrowserItem child(RemoteFileTree.FileBrowserItem parent, String name) {
        return (RemoteFileTree.FileBrowserItem) parent.getChildren().stream()
                .filter(child -> child.getValue().getDisplayName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Path.forEach yields only name parts, not the root, so the result matches the tree's display
     * names, followed by the extra names.
     */
    static String[] localPath(String... more) {
        List<String> names = new ArrayList<>();
        local.forEach(part -> names.add(part.toString()));
        names.addAll(List.of(more));
        return names.toArray(new String[0]);
    }

    /**
     * A port where a server accepts requests and never answers them, until it is closed.
     */
    static ServerSocket silentServer() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            List<Socket> accepted = new ArrayList<>();
            try {
                // Accepted sockets are kept open and never read or answered, so clients wait.
                while (true) {
                    accepted.add(socket.accept());
                }
            } catch (IOException closed) {
                accepted.forEach(client -> {
                    try {
                        client.close();
                    } catch (IOException ignored) {
                    }
                });
            }
        });
        // A daemon thread, so it cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    static RestoreTask restoreTask(String device, Set<BackupItem> roots, File target, RestoreTask.RestoreOption option) {
        // The device comes from the Files screen's list, a new progress bar is made, and the
        // option set holds only the given option.
        RestoreTask task = new RestoreTask(device("files", device), roots, new ProgressBar(), EnumSet.of(option));
        // The target is a file for SINGLE_FILE and a folder for the other options, as the tests
        // use them.
        task.setFile(target);
        return task;
    }
}
