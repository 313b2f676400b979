/*
 * Resolves a client's RSA public key from PublicKeyRegistry and uses it to unwrap Base64 text with
 * OAEP (SHA-256) through the Bouncy Castle provider. Both methods log any exception and swallow
 * it. loadPublicKey then returns null and decrypt returns an empty string, so an unknown client
 * shows up as a later failure in the caller.
 */
package dsc.crypto;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RsaCipher
{

  private static final String PROPERTIES_FILE_NAME = "key.properties";

  private static final Logger logger = LogManager.getLogger(RsaCipher.class);

  public static final String RSA_TRANSFORMATION = "RSA/None/OAEPWITHSHA-256ANDMGF1PADDING";

  private RsaCipher() {
  }

  public static String decrypt(String cipherText, PublicKey publicKey) {
    String plainText = "";
    try {
      // Safe to repeat on every call, because Security.addProvider returns -1 and installs nothing
      // when a provider with the same name is already present.
      Security.addProvider(new BouncyCastleProvider());
      Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, publicKey);
      // Without a charset argument, the String constructor decodes the bytes using the platform's
      // default charset.
      return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)));
    }
    catch (Exception e) {
      logger.error(e);
    }
    // Reached only after an exception, for example when a null key from an unknown client makes
    // init fail.
    return plainText;
  }


  public static PublicKey loadPublicKey(String clientId) {
    RSAPublicKey publicKey = null;
    try {
      // A fresh registry is built on every lookup.
      PublicKeyRegistry publicKeyRegistry = new PublicKeyRegistry();
      String base64PublicKey = publicKeyRegistry.getCertificate(clientId);
      // An unknown client gives null here, so decode throws and the method returns null.
      byte[] decodedPublicKey = Base64.getDecoder().decode(base64PublicKey);

      X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(decodedPublicKey);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      publicKey = (RSAPublicKey) kf.generatePublic(keySpecX509);
    }
    catch (Exception e) {
      logger.error(e);
    }
    return publicKey;
  }

}
