/*
 * Writes the category's file selection from the editor to its metadata file in the background.
 * call() picks out the entries whose selection changed only to log them, then saves the editor's
 * whole list with the category id. succeeded() hides the busy indicator, while failed() logs the
 * error and, on the FX thread, shows an error message and then hides the busy indicator.
 */
import com.securitycoverage.model.Category;
import com.securitycoverage.model.CategoryBackupSetFile;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateCategoryFilesTask extends Task<Void> {

  private static final Logger LOGGER = LogManager.getLogger(UpdateCategoryFilesTask.class);

  public static final String TITLE = "Update Category Files Selection Task";

  private final CategoriesFilesEditor categoriesFilesEditor;
  private final File metadataFile;
  private final Category category;

  public UpdateCategoryFilesTask(Category category,
      File metadataFile,
      CategoriesFilesEditor categoriesFilesEditor) {
    this.categoriesFilesEditor = categoriesFilesEditor;
    this.metadataFile = metadataFile;
    this.category = category;
  }

  @Override
  protected Void call() throws Exception {
    List<CategoryBackupSetFile> changedFiles =
        categoriesFilesEditor.getFiles().stream()
            .filter(CategoryBackupSetFile::isSelectionModified)
            .collect(Collectors.toList());

    LOGGER.trace("{} Started for files {}", TITLE, changedFiles);

    CategoryFiles.save(categoriesFilesEditor.getFiles(), category.getId(), metadataFile);
    return null;
  }

  @Override
  protected void failed() {
    super.failed();
    // The exception follows the one filled placeholder, so Log4j logs it as the throwable with its
    // stack trace.
    LOGGER.error("Failed to execute {}", TITLE, getException());
    showFailureMessage();
  }

  @Override
  protected void succeeded() {
    super.succeeded();
    LOGGER.trace("Succeeded {}", TITLE);
    MainApp.INSTANCE.hideBusy();
  }

  protected void showFailureMessage() {
    MainApp.INSTANCE.runOnFxThread(() -> {
        Message failedMessage = new Message("Failed to update selection.", Message.Type.ERROR);
        failedMessage.show(MainApp.INSTANCE.getPrimaryStage());
        MainApp.INSTANCE.hideBusy();
    });
  }
}
