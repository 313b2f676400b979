/*
 * Shared test fixtures. It builds a SoftHSM2 token, opens it as a SunPKCS11 key store, and issues
 * certificates with unique serials under a generated test CA. It plays the portal by
 * RSA-encrypting the AES session key with the client's private key. answer and code decrypt a
 * response and pull out its result code. registered and trusted replace two collaborators through
 * Mockito construction mocks. The token, the key pairs and the serial counter are static, so all
 * tests in one JVM share them.
 */
package dsc;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dsc.crypto.AesCipher;
import dsc.crypto.PublicKeyRegistry;
import dsc.crypto.RsaCipher;
import dsc.models.crl.CertificateChainValidator;
import dsc.models.crl.CrlVerifier;
import dsc.models.windowskeystore.RequestLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.mockito.MockedConstruction;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

/** The SoftHSM2 token, the test CA and certificates, and the portal's side of the encryption. */
public final class TokenHelper {

  /**
   * Set as the user PIN at token init and used for login.
   */
  public static final String PIN = "1234";
  /**
   * The SoftHSM2 PKCS#11 module, written into both the service's properties file and the provider
   * config.
   */
  public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
  /**
   * Session key that request encrypts bodies with and answer decrypts with.
   */
  public static final String AES_KEY = "portal-session-key";
  /**
   * One day in milliseconds (24 × 60 × 60 × 1000); issue takes offsets in these units.
   */
  public static final long DAY = 86_400_000L;
  /**
   * Must stay above CA, since static fields initialise in text order and issuing CA already
   * increments it; starting from the clock keeps serials apart across runs.
   */
  private static long serial = System.currentTimeMillis();
  /**
   * The portal's key pair: the private half encrypts api-keys, and registered() answers the public
   * half.
   */
  public static final KeyPair CLIENT = keyPair();
  public static final KeyPair CA_KEY = keyPair();
  /**
   * Self-signed and marked as a CA by basic constraints; valid from a day ago for a year.
   */
  public static final X509Certificate CA = issue("CN=Test CA", CA_KEY.getPublic(), "CN=Test CA", CA_KEY.getPrivate(),
      -DAY, 365 * DAY, extension(Extension.basicConstraints, new BasicConstraints(true)));
  /**
   * Null until the first call to token(), then reused.
   */
  private static KeyStore token;

  private TokenHelper() {
  }

  /** Initialises the token once per JVM and logs in with the PIN, so the service shows no dialog. */
  public static synchronized KeyStore token() throws Exception {
    if (token == null) {
      // SOFTHSM2_CONF must be set, or new File(null) throws; its parent directory is wiped and
      // rebuilt.
      File dir = new File(System.getenv("SOFTHSM2_CONF")).getParentFile();
      FileSystemUtils.deleteRecursively(dir);
      new File(dir, "tokens").mkdirs();
      // Points SoftHSM's token directory at the fresh tokens folder.
      Files.writeString(dir.toPath().resolve("softhsm2.conf"), "directories.tokendir = " + dir + "/tokens\n");
      // Initialises a token labelled dsc in the first free slot, with the user PIN and an SO PIN.
      Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "dsc", "--pin", PIN,
          "--so-pin", "12345678").inheritIO().start();
      if (init.waitFor() != 0) {
        throw new IllegalStateException("softhsm2-util failed");
      }
      // Writes the properties file the service reads to find the token library, under the user's
      // home.
      File conf = new File(System.getProperty("user.home"), "DSC-Service/conf");
      conf.mkdirs();
      Files.writeString(conf.toPath().resolve("default_token.properties"),
          "default_token_path=" + LIBRARY + "\ndefault_token_name=SoftHSM\n");
      // A string starting with -- is taken by SunPKCS11 as inline configuration rather than a file
      // name.
      token = KeyStore.getInstance("PKCS11",
          Security.getProvider("SunPKCS11").configure("--name = TestToken\nlibrary = " + LIBRARY));
      token.load(null, PIN.toCharArray());
    }
    return token;
  }

  /** Empties the token. */
  public static void clear() throws Exception {
    // Collections.list copies the aliases first, so deleting entries does not disturb the
    // enumeration.
    for (String alias : Collections.list(token().aliases())) {
      token.deleteEntry(alias);
    }
  }

  /** Puts a new key and a certificate under the test CA on the token, with alias cn, and returns it. */
  public static X509Certificate onToken(String cn, Extension... extensions) throws Exception {
    KeyPair keyPair = keyPair();
    // Valid from two days ago to a year ahead, with a fresh key for each certificate.
    X509Certificate certificate = issue("CN=" + cn, keyPair.getPublic(), "CN=Test CA", CA_KEY.getPrivate(), -2 * DAY,
        365 * DAY, extensions);
    // The chain is stored as certificate then CA, and trusted() relies on element 1 being the
    // issuer.
    token().setKeyEntry(cn, keyPair.getPrivate(), null, new Certificate[] { certificate, CA });
    return certificate;
  }

  /**
   * Signs a certificate for subject and key with issuerKey under the issuer name; from and to are
   * millisecond offsets from now. It is synchronized because it increments the shared serial
   * counter. Checked failures become IllegalStateException.
   */
  public static synchronized X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey issuerKey, long from,
      long to, Extension... extensions) {
    try {
      long now = System.currentTimeMillis();
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
          BigInteger.valueOf(++serial), new Date(now + from),
          new Date(now + to), new X500Name(subject), key);
      for (Extension extension : extensions) {
        builder.addExtension(extension);
      }
      return new JcaX509CertificateConverter().getCertificate(
          builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static Extension extension(ASN1ObjectIdentifier oid, ASN1Encodable value) {
    try {
      // Every extension built here is non-critical.
      return new Extension(oid, false, value.toASN1Primitive().getEncoded());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * usage is a KeyUsage bit mask, such as digitalSignature | nonRepudiation.
   */
  public static Extension keyUsage(int usage) {
    return extension(Extension.keyUsage, new KeyUsage(usage));
  }

  /**
   * One distribution point whose full name is the single URI, with no reasons and no CRL issuer.
   */
  public static Extension crlDistributionPoint(String uri) {
    GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, uri));
    return extension(Extension.cRLDistributionPoints,
        new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
  }

  public static KeyPair keyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      // 2048-bit RSA is used for the CA, client and token keys alike.
      generator.initialize(2048);
      return generator.generateKeyPair();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A request as the portal sends it: api-key RSA-encrypted with the client's private key, body AES. */
  public static MockHttpServletRequestBuilder request(String path, String clientId, String json) throws Exception {
    // client-id selects the public key on the service side, api-key carries the AES key, and the
    // body is the AES-encrypted JSON.
    return post(path).header("client-id", clientId).header("api-key", apiKey(AES_KEY))
        .content(AesCipher.encrypt(json, AES_KEY));
  }

  public static String apiKey(String aesKey) throws Exception {
    Cipher cipher = Cipher.getInstance(RsaCipher.RSA_TRANSFORMATION, new BouncyCastleProvider());
    // Encrypting with the private half lets the public half recover the key, as CiphersTest
    // checks.
    cipher.init(Cipher.ENCRYPT_MODE, CLIENT.getPrivate());
    // getBytes uses the platform's default charset.
    return Base64.getEncoder().encodeToString(cipher.doFinal(aesKey.getBytes()));
  }

  public static JsonObject answer(MvcResult result, String aesKey) throws Exception {
    // Decrypts the body with aesKey and parses it as a JSON object; under a wrong key
    // AesCipher.decrypt returns null, as CiphersTest shows.
    return JsonParser.parseString(AesCipher.decrypt(result.getResponse().getContentAsString(), aesKey))
        .getAsJsonObject();
  }

  public static String code(Object answer) {
    // Accepts any object by converting it to a Gson tree; it throws if there is no message object
    // with a code.
    return new Gson().toJsonTree(answer).getAsJsonObject().getAsJsonObject("message").get("code").getAsString();
  }

  /** Answers the test client's public key from PublicKeyRegistry, on this thread only. */
  public static MockedConstruction<PublicKeyRegistry> registered() {
    // Base64 of the X.509-encoded public key, the form the mocked getCertificate returns.
    String publicKey = Base64.getEncoder().encodeToString(CLIENT.getPublic().getEncoded());
    // Only constructions while the returned mock is open are affected, so callers close it with
    // try-with-resources.
    return mockConstruction(PublicKeyRegistry.class,
        (mock, context) -> when(mock.getCertificate(any())).thenReturn(publicKey));
  }

  /** Makes CertificateChainValidator check the CRL and accept the test CA, on this thread only. */
  public static MockedConstruction<CertificateChainValidator> trusted() {
    return mockConstruction(CertificateChainValidator.class,
        (mock, context) -> when(mock.validateChain(any(), any(), any())).thenAnswer(invocation -> {
          // Takes chain element 1 as the issuer, which holds for the chains onToken stores.
          CrlVerifier.verifyRevocation(invocation.getArgument(0),
              ((Certificate[]) invocation.getArgument(1))[1].getPublicKey(), (RequestLog) invocation.getArgument(2));
          return true;
        }));
  }

}
