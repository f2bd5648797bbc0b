import java.text.Normalizer;

/**
 * Names as the server stores them.
 */
public final class ServerNameCodec {

    /**
     * Server and local names meet in Unicode NFC form.
     */
    public static String convert(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFC);
    }

    /**
     * Drops the last "."-separated part, one name layer.
     */
    public static String decode(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
