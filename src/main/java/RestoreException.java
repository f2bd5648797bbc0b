/**
 * A file could not be restored; the message tells why.
 */
public class RestoreException extends Exception {
}
