public final class ThreadUtils {

    public static void pauseBriefly() {
        sleep(10);
    }

    /**
     * An interrupt ends the sleep and stays set on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
