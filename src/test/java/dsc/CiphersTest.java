/*
 * Checks that AesCipher round trips under one key and fails under another. Checks that RsaCipher
 * recovers text encrypted with the client's private key. Checks that public keys are looked up by
 * registered client id.
 */
package dsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dsc.crypto.AesCipher;
import dsc.crypto.RsaCipher;

import org.junit.jupiter.api.Test;

class CiphersTest {

  @Test
  void aesDecryptsOnlyUnderTheSameKey() {
    String cipherText = AesCipher.encrypt("{\"version\":\"1.0\"}", "key-one");
    assertEquals("{\"version\":\"1.0\"}", AesCipher.decrypt(cipherText, "key-one"));
    // A wrong key yields null rather than an exception.
    assertNull(AesCipher.decrypt(cipherText, "key-two"));
  }

  @Test
  void rsaRecoversWhatThePrivateHalfEncrypted() throws Exception {
    assertEquals("portal-aes", RsaCipher.decrypt(TokenHelper.apiKey("portal-aes"), TokenHelper.CLIENT.getPublic()));
  }

  @Test
  void publicKeyIsLoadedOnlyForARegisteredClient() {
    assertNotNull(RsaCipher.loadPublicKey("ml6Hy4bSrBNZz+aItZmeHi1weKA="));
    // An unregistered client id yields null rather than an exception.
    assertNull(RsaCipher.loadPublicKey("unknown-client"));
  }

}
