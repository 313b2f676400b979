/*
 * Encrypts and decrypts UTF-8 strings with AES-GCM, exchanging the ciphertext as Base64 text. Each
 * call first turns the caller's passphrase into a key: it hashes the passphrase with SHA-1 and
 * keeps the first 16 bytes. That key goes into a shared static field, which the cipher
 * initialisation reads straight afterwards. All three methods are synchronized on the class, so
 * one call cannot replace the key while another is using it. The listed checked cipher exceptions
 * are logged and come back as null, while runtime exceptions such as a null passphrase propagate
 * to the caller.
 */
package dsc.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AesCipher {

  /**
   * Set by deriveKey and read by encrypt or decrypt within the same synchronized call.
   */
  private static SecretKeySpec secretKey;

  private static final Logger logger = LogManager.getLogger(AesCipher.class);

  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  public static final int KEY_SIZE_BITS = 256;
  public static final int IV_LENGTH_BYTES = 12;
  /**
   * Used twice: as the truncated key length, giving AES-128, and multiplied by 8 for the 128-bit
   * GCM tag length.
   */
  public static final int KEY_LENGTH_BYTES = 16;
  /**
   * Used as the GCM nonce in both directions, and decryption only succeeds when it matches the
   * nonce that encryption used.
   */
  private static byte[] iv = new byte[IV_LENGTH_BYTES];

  private AesCipher() {
  }

  // The derived key is kept in a shared static field, so derivation and use are serialized.
  public static synchronized void deriveKey(String encryptionKey) {

    try {
      // A null passphrase throws NullPointerException here, and the catch below does not handle
      // it.
      byte[] normalizedKey = encryptionKey.getBytes(StandardCharsets.UTF_8);
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

      byte[] encodedKey = messageDigest.digest(normalizedKey);
      // SHA-1 yields 20 bytes; copyOf keeps bytes 0 to 15, which is the 16-byte length AES accepts
      // for a 128-bit key.
      encodedKey = Arrays.copyOf(encodedKey, KEY_LENGTH_BYTES);

      secretKey = new SecretKeySpec(encodedKey, "AES");

    }
    catch (NoSuchAlgorithmException e) {
      logger.error(e.getMessage());
    }

  }

  public static synchronized String encrypt(String plainText, String encryptionKey) {
    try {
      deriveKey(encryptionKey);

      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(KEY_LENGTH_BYTES * 8, iv);
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);
      // doFinal appends the 16-byte tag to the ciphertext, so a 5-byte plaintext becomes 21 bytes
      // and then 28 Base64 characters.
      return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }
    catch (InvalidKeyException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException
        | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
      logger.error(e.getMessage());
    }
    return null;
  }

  public static synchronized String decrypt(String cipherText, String encryptionKey) {
    try {
      deriveKey(encryptionKey);

      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(KEY_LENGTH_BYTES * 8, iv);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);
      // A wrong key or altered data fails the tag check with AEADBadTagException, a
      // BadPaddingException, so the caller gets null. Malformed Base64 throws
      // IllegalArgumentException, which is not caught here.
      byte[] cipherBytes = cipher.doFinal(Base64.getDecoder().decode(cipherText));
      return new String(cipherBytes, StandardCharsets.UTF_8);
    }
    catch (InvalidKeyException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException
        | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
      logger.error(e);
    }
    return null;
  }
}
