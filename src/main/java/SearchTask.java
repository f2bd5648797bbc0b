/*
 * Runs a backend name search under searchRoot off the FX thread and shows the results in the
 * remote file tree. call() shows the busy indicator and hangs the results on a new results root.
 * Then, on the FX thread, it switches the tree to search mode, adds that root under the tree root
 * and adds each result beneath it. failed() clears the needle while succeeded() keeps it, and both
 * hide the busy indicator.
 */
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Initiates a search for entries that contain the given needle string.
public class SearchTask extends Task<Void> {

  private static final Logger LOGGER = LogManager.getLogger(SearchTask.class);

  /**
   * Read with getValueSafe, which gives an empty string in place of null.
   */
  private final StringProperty needle;
  private final BackupItem searchRoot;
  private final RemoteFileTree fileTree;

  public SearchTask(StringProperty needleProperty, BackupItem searchRoot, RemoteFileTree fileTree) {
    this.needle = needleProperty;
    this.searchRoot = searchRoot;
    this.fileTree = fileTree;
  }

  @Override
  protected Void call() throws Exception {
    MainApp.INSTANCE.showBusy();
    LOGGER.trace("Searching on: {} for needle: {}", searchRoot.getDisplayName(), needle.getValueSafe());
    BackupItem searchResultsRoot = searchRoot.createSearchResultsRoot();

    List<BackupItem> results = MainApp.INSTANCE.getBackend().searchByName(needle.getValueSafe(), searchRoot, this);
    searchResultsRoot.setChildren(results);
    if(results == null) {
      throw new IllegalStateException("Search results could not be retrieved");
    }
    // Tree changes are posted to the FX thread because call() runs on a worker thread.
    MainApp.INSTANCE.runOnFxThread(() -> {
      fileTree.setSearchMode(true);
      RemoteFileTree.FileBrowserItem searchResultsItem = new RemoteFileTree.FileBrowserItem(searchResultsRoot, false);
      fileTree.addChild(fileTree.getRootItem(), searchResultsItem);
      results.stream().forEach(
              result -> fileTree.addChild(searchResultsItem,
                      new RemoteFileTree.FileBrowserItem(result, false)));
    });
    return null;
  }

  @Override
  protected void failed() {
    super.failed();
    LOGGER.error("Failed to execute the Search Task", getException());
    needle.setValue(null);
    MainApp.INSTANCE.hideBusy();
  }

  @Override
  protected void succeeded() {
    super.succeeded();
    LOGGER.trace("Finished searching on: {} for needle: {}", searchRoot.getDisplayName(), needle.getValueSafe());
    MainApp.INSTANCE.hideBusy();
  }
}
