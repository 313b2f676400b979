/*
 * Tests CertificateChainValidator and CrlVerifier with certificates issued under TokenHelper's
 * test CA. The first test expects three chains to be refused: a self-signed one, one under the
 * test CA, and an expired one. The second serves a CRL from a local HTTP server and swaps what it
 * serves between calls. It checks distribution point extraction, revocation, the logged CRL times,
 * and refusal of unsigned or stale CRLs. It then stops the server and checks the unreachable case.
 */
package dsc;

import static dsc.TokenHelper.CA;
import static dsc.TokenHelper.CA_KEY;
import static dsc.TokenHelper.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import dsc.exception.DscCheckedException;
import dsc.models.crl.CertificateChainValidator;
import dsc.models.crl.CrlVerifier;
import dsc.models.windowskeystore.RequestLog;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class ChainAndCrlTest {

  @Test
  void chainIsRefusedWhenSelfSignedUntrustedOrExpired() throws Exception {
    CertificateChainValidator validator = new CertificateChainValidator();
    KeyPair keyPair = TokenHelper.keyPair();
    // Issued under its own key and name, so it is its own issuer; valid from a day ago to a day
    // ahead.
    X509Certificate self = TokenHelper.issue("CN=Self", keyPair.getPublic(), "CN=Self", keyPair.getPrivate(), -DAY, DAY);
    // Valid and signed by the test CA, yet expected to be refused, since the validator here does
    // not trust that CA.
    X509Certificate underTestCa = issue(-DAY, DAY);
    // Validity runs from two days ago to one day ago, so it has already expired.
    X509Certificate expired = issue(-2 * DAY, -DAY);
    assertFalse(validator.validateChain(self, new Certificate[] { self }, new RequestLog()));
    assertFalse(validator.validateChain(underTestCa, new Certificate[] { underTestCa, CA }, new RequestLog()));
    assertFalse(validator.validateChain(expired, new Certificate[] { expired, CA }, new RequestLog()));
  }

  @Test
  void revocationIsCheckedAgainstTheDistributionPoint() throws Exception {
    // Port 0 lets the system pick a free port; backlog 0 takes the default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Built from the bound port, so the URI is known before the certificates that carry it are
    // issued.
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
    X509Certificate revoked = issue(-DAY, DAY, TokenHelper.crlDistributionPoint(uri));
    X509Certificate good = issue(-DAY, DAY, TokenHelper.crlDistributionPoint(uri));
    // A one-element array lets the handler see later replacements; first it is a CA-signed CRL
    // listing revoked, with no next update.
    byte[][] served = { crl(CA_KEY, null, revoked) };
    server.createContext("/ca.crl", exchange -> {
      // The content length is the exact byte count of whatever CRL is current.
      exchange.sendResponseHeaders(200, served[0].length);
      exchange.getResponseBody().write(served[0]);
      exchange.close();
    });
    server.start();
    try {
      assertEquals(List.of(uri), CrlVerifier.getCrlDistributionPoints(revoked));
      // The CA carries no distribution point extension, so its list is empty.
      assertTrue(CrlVerifier.getCrlDistributionPoints(CA).isEmpty());
      DscCheckedException refused = assertThrows(DscCheckedException.class,
          () -> CrlVerifier.verifyRevocation(revoked, CA.getPublicKey(), new RequestLog()));
      // The refusal message must name the distribution point URI.
      assertTrue(refused.getMessage().contains(uri));
      RequestLog log = new RequestLog();
      CrlVerifier.verifyRevocation(good, CA.getPublicKey(), log);
      // crlVerificationStartTime has no getter, so it is read through Gson's tree of the fields.
      assertNotNull(new Gson().toJsonTree(log).getAsJsonObject().get("crlVerificationStartTime"));
      assertNotNull(log.getCrlVerificationEndTime());
      // An empty CRL that the CA did not sign, or one past its next update, does not clear the certificate.
      served[0] = crl(TokenHelper.keyPair(), null);
      assertThrows(DscCheckedException.class, () -> CrlVerifier.verifyRevocation(good, CA.getPublicKey(), new RequestLog()));
      served[0] = crl(CA_KEY, new Date(System.currentTimeMillis() - DAY));
      assertThrows(DscCheckedException.class, () -> CrlVerifier.verifyRevocation(good, CA.getPublicKey(), new RequestLog()));
    }
    finally {
      // Stopped before the last check, so the same URI is then unreachable.
      server.stop(0);
    }
    DscCheckedException unreachable = assertThrows(DscCheckedException.class,
        () -> CrlVerifier.verifyRevocation(good, CA.getPublicKey(), new RequestLog()));
    // The message prefix is part of what the test requires.
    assertTrue(unreachable.getMessage().startsWith("Can not verify CRL"));
  }

  /**
   * Builds a DER CRL issued by CN=Test CA with thisUpdate two days back, an optional next update,
   * and a keyCompromise entry for each given certificate, signed with the given key.
   */
  private static byte[] crl(KeyPair signer, Date nextUpdate, X509Certificate... revoked) throws Exception {
    X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date(System.currentTimeMillis() - 2 * DAY));
    if (nextUpdate != null) {
      crl.setNextUpdate(nextUpdate);
    }
    for (X509Certificate certificate : revoked) {
      crl.addCRLEntry(certificate.getSerialNumber(), new Date(), CRLReason.keyCompromise);
    }
    return crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())).getEncoded();
  }

  /**
   * Issues a CN=Holder certificate for a fresh key under the test CA; from and to are millisecond
   * offsets from now, so -DAY and DAY give a two-day window.
   */
  private static X509Certificate issue(long from, long to, Extension... extensions) {
    return TokenHelper.issue("CN=Holder", TokenHelper.keyPair().getPublic(), "CN=Test CA", CA_KEY.getPrivate(), from, to,
        extensions);
  }

}
