/*
 * Holds the program's single byte-size display style and a single named delay length in
 * milliseconds.
 */
import java.util.Locale;

/**
 * Sizes and delays as the program shows and uses them.
 */
public final class SizeFormatter {

    public enum Style {
        DEFAULT;

        /**
         * For example "1.2 MB".
         */
        public String format(long bytes) {
            if (bytes < 1024) {
                return bytes + " B";
            }
            // The unit index is floor(log2 bytes) / 10. For 1500 bytes the top bit is 10, so the
            // unit is 1 and the result is "1.5 KB". Locale.ROOT keeps the decimal point a dot.
            int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
            return String.format(Locale.ROOT, "%.1f %cB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
        }
    }

    public static final class Timing {

        public enum Delay {
            SHORT(50);

            private final long millis;

            Delay(long millis) {
                this.millis = millis;
            }

            public long toMillis() {
                return millis;
            }
        }
    }
}
