import java.util.Comparator;

/**
 * One device of the backup account.
 */
public class Device {

    public interface Comparators {
        Comparator<Device> DEFAULT_ORDER = Comparator.comparing(Device::getDisplayName);
    }

    private final String name;
    private final String displayName;
    /**
     * The number of backed-up files.
     */
    private final long details;
    final boolean currentDevice;
    final boolean syncDevice;

    public Device(String name, String displayName, long details, boolean currentDevice, boolean syncDevice) {
        this.name = name;
        this.displayName = displayName;
        this.details = details;
        this.currentDevice = currentDevice;
        this.syncDevice = syncDevice;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasNoBackups() {
        return details == 0;
    }

    /**
     * Devices are equal by name, since a reload brings in new Device objects.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Device device && name.equals(device.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The device's root item; null gives null.
     */
    public static BackupItem resolve(Device device) {
        return device == null ? null : new BackupItem(device, null, null);
    }
}
