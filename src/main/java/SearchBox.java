import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;

/** A text field that starts a search when Enter is pressed. */
public class SearchBox extends TextField {

    public void setOnSearch(Consumer<StringProperty> onSearch) {
        setOnAction(event -> {
            if (onSearch != null) {
                onSearch.accept(textProperty());
            }
        });
    }
}
