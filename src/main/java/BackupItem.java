import com.securitycoverage.model.Category;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * One remote file or folder, or a device root. A stored file name ends with
 * ".<lastModified>.<size>".
 */
public class BackupItem {

    private final BackupItem parent;
    private final String serverName;
    private final String displayName;
    private final boolean file;
    private final boolean extraNameLayer;
    private final boolean locallyAvailable;
    private final Category category;
    private final File metadataFile;
    private List<BackupItem> children;

    /**
     * A device-level root.
     */
    public BackupItem(Device device, Category category, File metadataFile) {
        this(null, device.getName(), device.getDisplayName(), false, device.syncDevice, device.currentDevice, category, metadataFile);
    }

    public BackupItem(BackupItem parent, String serverName, String displayName, boolean isFile, boolean extraNameLayer, boolean locallyAvailable) {
        this(parent, serverName, displayName, isFile, extraNameLayer, locallyAvailable, null, null);
    }

    private BackupItem(BackupItem parent, String serverName, String displayName, boolean isFile, boolean extraNameLayer,
                       boolean locallyAvailable, Category category, File metadataFile) {
        this.parent = parent;
        this.serverName = serverName;
        this.displayName = displayName;
        this.file = isFile;
        this.extraNameLayer = extraNameLayer;
        this.locallyAvailable = locallyAvailable;
        this.category = category;
        this.metadataFile = metadataFile;
    }

    public BackupItem getParent() {
        return parent;
    }

    public String getServerName() {
        return serverName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The last part of the display name.
     */
    public String getLocalName() {
        return new File(displayName).getName();
    }

    public boolean isFile() {
        return file;
    }

    public boolean isDevice() {
        return parent == null;
    }

    public boolean hasExtraNameLayer() {
        return extraNameLayer;
    }

    public boolean isLocallyAvailable() {
        return locallyAvailable;
    }

    public Category getCategory() {
        return category;
    }

    public File getMetadataFile() {
        return metadataFile;
    }

    public long getFileSize() {
        return storedNumber(1);
    }

    public long getLastModified() {
        return storedNumber(2);
    }

    /**
     * The number that stands at the given place from the end of a stored file name; 0 for folders.
     */
    private long storedNumber(int fromEnd) {
        if (!file) {
            return 0;
        }
        String[] parts = serverName.split("\\.");
        return Long.parseLong(parts[parts.length - fromEnd]);
    }

    /**
     * The file on this computer: the device root is the file system root, and each level adds its
     * display name.
     */
    public File getLocalFile() {
        return isDevice() ? new File(File.separator) : new File(parent.getLocalFile(), displayName);
    }

    public boolean hasOriginalLocation() {
        return locallyAvailable;
    }

    public boolean isLocallyDeleted() {
        return locallyAvailable && !getLocalFile().exists();
    }

    /**
     * A folder, shown as "Search results", whose children are the results set on it.
     */
    public BackupItem createSearchResultsRoot() {
        return new BackupItem(this, "", "Search results", false, extraNameLayer, locallyAvailable);
    }

    public void setChildren(List<BackupItem> children) {
        this.children = children;
    }

    /**
     * The children set, else the folder's listing, kept once read.
     */
    public List<BackupItem> getChildItems() {
        if (children == null) {
            children = MainApp.INSTANCE.getBackend().listContents(this);
        }
        return children;
    }

    /**
     * Folders first, then by display name ignoring case.
     */
    public static void sort(List<BackupItem> items) {
        items.sort(Comparator.comparing(BackupItem::isFile)
                .thenComparing(BackupItem::getDisplayName, String.CASE_INSENSITIVE_ORDER));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BackupItem)) {
            return false;
        }
        BackupItem item = (BackupItem) other;
        return Objects.equals(parent, item.parent) && serverName.equals(item.serverName) && Objects.equals(category, item.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parent, serverName, category);
    }
}
