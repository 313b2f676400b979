/*
 * Calls WindowsKeyStoreServiceImpl directly to check the result codes for each unsuitable kind of
 * certificate. It also checks the fallback to a pkcs11cfg file when the default token properties
 * are gone, the listing of store entries and the client address lookup. The list and details
 * helpers clear the shared SoftHSM token and put only the certificates they need on it. Here the
 * real CertificateChainValidator runs, unlike in ControllersTest.
 */
package dsc;

import static dsc.TokenHelper.code;
import static dsc.TokenHelper.extension;
import static dsc.TokenHelper.keyUsage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dsc.models.windowskeystore.KeyStoreObject;
import dsc.models.windowskeystore.RequestLog;
import dsc.models.windowskeystore.SignatureDetails;
import dsc.services.certificates.WindowsKeyStoreServiceImpl;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class KeyStoreServiceTest {

  final WindowsKeyStoreServiceImpl service = new WindowsKeyStoreServiceImpl();
  final String serverDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());

  @Test
  void certificateListRefusesEachKind() throws Exception {
    assertEquals("DSC01-05", list());
    assertEquals("DSC01-06", list(keyUsage(KeyUsage.digitalSignature), purpose(KeyPurposeId.id_kp_serverAuth)));
    assertEquals("DSC01-07", list(keyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
        purpose(KeyPurposeId.id_kp_clientAuth)));
    assertEquals("DSC01-08", list(keyUsage(KeyUsage.digitalSignature), purpose(KeyPurposeId.id_kp_codeSigning)));
    assertEquals("DSC01-11", list(keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)));
  }

  @Test
  void certificateListFallsBackToPkcs11cfg() throws Exception {
    // Initialises the token, which also writes the properties file that is removed below.
    TokenHelper.token();
    Path properties = Path.of(System.getProperty("user.home"), "DSC-Service/conf/default_token.properties");
    Path pkcs11cfg = Path.of("pkcs11cfg");
    byte[] saved = Files.readAllBytes(properties);
    Files.delete(properties);
    // Same library as the token, under another name.
    Files.writeString(pkcs11cfg, "name = Fallback\nlibrary = " + TokenHelper.LIBRARY + "\n");
    try {
      // list() adds a certificate without key usage, so DSC01-05 means the fallback reached the
      // token.
      assertEquals("DSC01-05", list());
    }
    finally {
      Files.write(properties, saved);
      Files.delete(pkcs11cfg);
    }
  }

  @Test
  void certificateDetailsCheckTheEntryOfTheSerial() throws Exception {
    // Three certificates sit on the token at once; each lookup must pick the one with its serial.
    TokenHelper.clear();
    X509Certificate noUsage = TokenHelper.onToken("NoUsage");
    X509Certificate encipherment = TokenHelper.onToken("Encipherment", keyUsage(KeyUsage.keyEncipherment));
    X509Certificate agreement = TokenHelper.onToken("Agreement", keyUsage(KeyUsage.keyAgreement));
    assertEquals("DSC02-06", details(noUsage));
    assertEquals("DSC02-07", details(encipherment));
    assertEquals("DSC02-08", details(agreement));
  }

  @Test
  void signatureListNamesEachEntry() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    // An empty store yields null, not an empty list.
    assertNull(service.getSignatureList(store));
    Map<String, String> expected = new TreeMap<>();
    for (String alias : new String[] { "first", "second" }) {
      // Certificate entries without keys; serials come from TokenHelper's shared counter, so each
      // one differs.
      X509Certificate certificate = TokenHelper.issue("CN=" + alias, TokenHelper.CA.getPublicKey(), "CN=Test CA",
          TokenHelper.CA_KEY.getPrivate(), -TokenHelper.DAY, TokenHelper.DAY);
      store.setCertificateEntry(alias, certificate);
      expected.put(alias, certificate.getSerialNumber().toString());
    }
    // TreeMaps make the comparison independent of the list's order.
    Map<String, String> listed = new TreeMap<>();
    for (SignatureDetails details : service.getSignatureList(store)) {
      listed.put(details.getIssuedTo(), details.getSerialNumber());
    }
    assertEquals(expected, listed);
  }

  @Test
  void ipAddressTakesForwardedHeaderOrLocalHost() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("X-Forwarded-For", "198.51.100.7, 198.51.100.8");
    // The header value comes back whole, both addresses included, not split at the comma.
    assertEquals("198.51.100.7, 198.51.100.8", service.getIpAddress(request));
    MockHttpServletRequest local = new MockHttpServletRequest();
    local.setRemoteAddr("127.0.0.1");
    // A loopback remote address is replaced by this host's own address.
    assertEquals(InetAddress.getLocalHost().getHostAddress(), service.getIpAddress(local));
  }

  /**
   * Leaves one certificate, with alias Only and the given extensions, on the token and returns the
   * listing's result code.
   */
  private String list(Extension... extensions) throws Exception {
    TokenHelper.clear();
    TokenHelper.onToken("Only", extensions);
    KeyStoreObject keyStoreObject = new KeyStoreObject();
    keyStoreObject.setRequestLog(new RequestLog());
    return code(service.getCertificatesList(keyStoreObject, serverDate));
  }

  private String details(X509Certificate certificate) throws Exception {
    // The map puts the message under the key that code() reads; the client id argument can be any
    // string here.
    return code(Map.of("message", service.getCertificateDetails("any", certificate.getSerialNumber().toString(),
        serverDate, new RequestLog()).getMessage()));
  }

  private static Extension purpose(KeyPurposeId purpose) {
    return extension(Extension.extendedKeyUsage, new ExtendedKeyUsage(purpose));
  }

}
