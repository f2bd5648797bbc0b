/*
 * Classifies the items ticked for a restore: none, one file, one device root, one folder, several
 * items with no file, or several items that include a file.
 */
import java.util.Set;

/**
 * What the items ticked for a restore are.
 */
public enum SelectionType {
    NONE,
    SINGLE_FILE,
    SINGLE_FOLDER,
    MULTIPLE_FOLDERS,
    MIXED,
    DEVICE_ROOT,
    CATEGORIES;

    public static SelectionType of(Set<BackupItem> items) {
        if (items.isEmpty()) {
            return NONE;
        }
        if (items.size() == 1) {
            BackupItem item = items.iterator().next();
            // Files are checked first, so a single item counts as DEVICE_ROOT only when it is not
            // a file.
            return item.isFile() ? SINGLE_FILE : item.isDevice() ? DEVICE_ROOT : SINGLE_FOLDER;
        }
        return items.stream().noneMatch(BackupItem::isFile) ? MULTIPLE_FOLDERS : MIXED;
    }
}
