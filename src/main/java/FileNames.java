/**
 * Parts of local file names. A name that starts with its only dot has no extension.
 */
public final class FileNames {

    public static String withoutExtension(String name) {
        return hasExtension(name) ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    public static boolean hasExtension(String name) {
        return name.lastIndexOf('.') > 0;
    }

    /**
     * The extension without the dot.
     */
    public static String extensionOf(String name) {
        return hasExtension(name) ? name.substring(name.lastIndexOf('.') + 1) : "";
    }

    /**
     * Replaces the characters that a file name cannot hold, keeping path separators.
     */
    public static String sanitizeName(String name) {
        return name.replaceAll("[:*?\"<>|\\x00-\\x1f]", "_");
    }
}
