/*
 * Groups a certificate with its public and private key, its chain, a result message and the
 * request timings. All six are set once, in the constructor. Only the certificate, the message and
 * the request log have getters. The keys and the chain are held but not exposed by this type.
 */
package dsc.models.windowskeystore;

import dsc.message.Message;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class CertificateBundle {

  private PublicKey publicKey;
  private PrivateKey privateKey;
  private X509Certificate certificate;
  private Certificate[] certificateChain;
  private Message message;
  private RequestLog requestLog;

  public CertificateBundle(PublicKey publicKey, PrivateKey privateKey, X509Certificate certificate,
      Certificate[] certificateChain, Message message, RequestLog requestLog) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
    this.certificate = certificate;
    this.certificateChain = certificateChain;
    this.message = message;
    this.requestLog = requestLog;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public Message getMessage() {
    return message;
  }

  public RequestLog getRequestLog() {
    return requestLog;
  }

}
