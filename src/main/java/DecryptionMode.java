/*
 * Decrypts a downloaded file into a given stream. The AES key is derived from the configured
 * encryption key, and the IV is read from the start of the file itself. Cryptographic setup errors
 * are rethrown as IOException.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * How downloaded files are decrypted.
 */
public enum DecryptionMode {
    /**
     * 16 bytes of IV, then AES/CTR/NoPadding keyed with the SHA-256 of the encryption key.
     */
    STANDARD;

    public void decrypt(File encryptedFile, OutputStream target, ByteProgressListener monitor) throws IOException {
        try (InputStream in = new FileInputStream(encryptedFile)) {
            // SHA-256 turns a key of any length into 32 bytes, the length of an AES-256 key.
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(AppSettings.INSTANCE.encryptionKey().getValue().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The 16 IV bytes are read from in before it is wrapped, so only the bytes after them
            // are decrypted.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in.readNBytes(16)));
            StreamUtils.copy(new CipherInputStream(in, cipher), target, 10240, monitor, null);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Could not decrypt " + encryptedFile, ex);
        }
    }
}
