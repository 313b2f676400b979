/*
 * Holds one X509 certificate, set through its only method; there is no getter.
 */
package dsc.models.windowskeystore;

import java.security.cert.X509Certificate;

public class X509CertificateWrapper {

  private X509Certificate certificate;

  public void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

}
