/*
 * Two list views side by side hold the available and the selected categories, each backed by an
 * observable list that this class owns. Add and Remove move the item selected in one list to the
 * end of the other, and each button is disabled while its source list has no selection.
 * setCategories replaces the contents of both lists, and hasSelection tracks whether any category
 * is selected. A double-click on a filled cell passes its category to the registered consumer.
 */
import com.securitycoverage.model.Category;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Available and selected categories, with buttons that move a category between them. */
public class CategoryBrowser extends GridPane {

    private final ObservableList<Category> available = FXCollections.observableArrayList();
    private final ObservableList<Category> selected = FXCollections.observableArrayList();
    /**
     * Field order matters: available and selected are initialized first, so createList receives
     * lists that are not null.
     */
    private final ListView<Category> availableList = createList(available);
    private final ListView<Category> selectedList = createList(selected);
    // Kept in a field so the bindings built on it are not collected.
    private final BooleanBinding hasSelection = Bindings.isNotEmpty(selected);
    private Consumer<Category> onCategoryActivated;

    public CategoryBrowser() {
        setHgap(8);
        setVgap(8);
        Button addButton = new Button("Add >");
        Button removeButton = new Button("< Remove");
        addButton.setMaxWidth(Double.MAX_VALUE);
        removeButton.setMaxWidth(Double.MAX_VALUE);
        // Bound rather than set once, so each button follows every change of its source list's
        // selection.
        addButton.disableProperty().bind(availableList.getSelectionModel().selectedItemProperty().isNull());
        removeButton.disableProperty().bind(selectedList.getSelectionModel().selectedItemProperty().isNull());
        addButton.setOnAction(event -> move(availableList, selected));
        removeButton.setOnAction(event -> move(selectedList, available));
        VBox buttons = new VBox(8, addButton, removeButton);
        buttons.setAlignment(Pos.CENTER);
        // Labels go in row 0 and the lists in row 1, with the buttons in column 1 between the two
        // lists.
        add(new Label("Available categories"), 0, 0);
        add(new Label("Selected categories"), 2, 0);
        add(availableList, 0, 1);
        add(buttons, 1, 1);
        add(selectedList, 2, 1);
    }

    public void setOnCategoryActivated(Consumer<Category> onCategoryActivated) {
        this.onCategoryActivated = onCategoryActivated;
    }

    public ObservableList<Category> getAvailableCategories() {
        return available;
    }

    public ObservableList<Category> getSelectedCategories() {
        return selected;
    }

    /** Copies the lists into the browser's own; the first list is not used. */
    public void setCategories(List<Category> first, ObservableList<Category> available, ObservableList<Category> selected) {
        this.available.setAll(available);
        this.selected.setAll(selected);
    }

    public BooleanBinding hasSelectionProperty() {
        return hasSelection;
    }

    /**
     * Removing first, and adding only when the removal succeeded, keeps a category from ending up
     * in both lists; a null selection does nothing. The category is appended, so it goes to the
     * end of the target list.
     */
    private void move(ListView<Category> from, ObservableList<Category> to) {
        Category category = from.getSelectionModel().getSelectedItem();
        if (category != null && from.getItems().remove(category)) {
            to.add(category);
        }
    }

    /** Shows the names; a double-click on a category activates it. */
    private ListView<Category> createList(ObservableList<Category> items) {
        ListView<Category> list = new ListView<>(items);
        list.setCellFactory(view -> {
            ListCell<Category> cell = new ListCell<>() {
                @Override
                protected void updateItem(Category item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty || item == null ? null : item.getName());
                }
            };
            cell.setOnMouseClicked(event -> {
                // Only a double-click on a cell that shows a category fires; clicks on empty
                // filler cells, or made when no consumer is set, are ignored.
                if (event.getClickCount() == 2 && !cell.isEmpty() && onCategoryActivated != null) {
                    onCategoryActivated.accept(cell.getItem());
                }
            });
            return cell;
        });
        // Both lists grow with the grid, so extra space goes to them rather than to the button
        // column.
        GridPane.setHgrow(list, Priority.ALWAYS);
        GridPane.setVgrow(list, Priority.ALWAYS);
        return list;
    }
}
