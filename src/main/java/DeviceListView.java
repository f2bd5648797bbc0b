import javafx.scene.control.ListView;

/** The list of the account's devices. */
public class DeviceListView extends ListView<Device> {

    /** The selected device, or null. */
    public Device getValue() {
        return getSelectionModel().getSelectedItem();
    }
}
