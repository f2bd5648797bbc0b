import java.util.Locale;
import java.util.function.BiPredicate;

import javafx.stage.Stage;

public interface AppContext {

    /**
     * The files editor's match rule: the path contains the needle, ignoring case.
     */
    BiPredicate<String, String> SEARCH_MODE = (path, needle) -> path.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));

    void runOnFxThread(Runnable runnable);

    Stage getPrimaryStage();
}
