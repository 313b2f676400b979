/*
 * Holds a certificate-listing request: transaction id, client version and server date.
 * ControllersTest posts these three keys to /getCertificateList.
 */
package dsc.models.windowskeystore;

public class CertificateRequestObject {

  private String transactionId;
  private String version;
  private String serverDate;

  public String getTransactionId() {
    return transactionId;
  }

  public String getVersion() {
    return version;
  }

  public String getServerDate() {
    return serverDate;
  }

}
