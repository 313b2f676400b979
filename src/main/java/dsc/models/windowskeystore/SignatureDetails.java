/*
 * Describes one certificate found in a key store: the certificate, its serial as a decimal string,
 * validity dates, issuer and subject names, extra details, server date and request timings.
 * PdfSigner reads the serial to find the key, issuedTo to name the signature and serverDate to
 * date it. KeyStoreServiceTest expects getSignatureList to give one of these per store entry, with
 * issuedTo equal to the entry's CN and serialNumber to its serial in decimal.
 */
package dsc.models.windowskeystore;

import java.security.cert.X509Certificate;

public class SignatureDetails {

  private X509Certificate x509Certificate;
  /**
   * Must be a decimal integer string, since PdfSigner parses it with new BigInteger.
   */
  private String serialNumber;
  private String validFromDate;
  private String validTillDate;
  private String issuedBy;
  private String issuedTo;
  private String[] certificateDetails;
  /**
   * PdfSigner parses this with the pattern yyyy-MM-dd hh:mm:ss for the signature date; a string in
   * any other form makes signing fail.
   */
  private String serverDate;
  private RequestLog requestLog;

  public void setX509Certificate(X509Certificate x509Certificate) {
    this.x509Certificate = x509Certificate;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setValidFromDate(String validFromDate) {
    this.validFromDate = validFromDate;
  }

  public void setValidTillDate(String validTillDate) {
    this.validTillDate = validTillDate;
  }

  public void setIssuedBy(String issuedBy) {
    this.issuedBy = issuedBy;
  }

  public String getIssuedTo() {
    return issuedTo;
  }

  public void setIssuedTo(String issuedTo) {
    this.issuedTo = issuedTo;
  }

  public void setCertificateDetails(String[] certificateDetails) {
    this.certificateDetails = certificateDetails;
  }

  public String getServerDate() {
    return serverDate;
  }

  public void setServerDate(String serverDate) {
    this.serverDate = serverDate;
  }

  public void setRequestLog(RequestLog requestLog) {
    this.requestLog = requestLog;
  }

}
