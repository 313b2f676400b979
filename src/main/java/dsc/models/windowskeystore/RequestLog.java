/*
 * Holds the timestamps, as strings, of a service request and of its CRL check. ChainAndCrlTest
 * expects CrlVerifier.verifyRevocation to fill both CRL fields. Only the end time has a getter, so
 * the start time is read through Gson's view of the fields.
 */
package dsc.models.windowskeystore;

public class RequestLog {

  private String dscRequestStartTime;
  private String dscRequestEndTime;
  private String crlVerificationStartTime;
  private String crlVerificationEndTime;

  public void setDscRequestStartTime(String dscRequestStartTime) {
    this.dscRequestStartTime = dscRequestStartTime;
  }

  public void setDscRequestEndTime(String dscRequestEndTime) {
    this.dscRequestEndTime = dscRequestEndTime;
  }

  public void setCrlVerificationStartTime(String crlVerificationStartTime) {
    this.crlVerificationStartTime = crlVerificationStartTime;
  }

  public String getCrlVerificationEndTime() {
    return crlVerificationEndTime;
  }

  public void setCrlVerificationEndTime(String crlVerificationEndTime) {
    this.crlVerificationEndTime = crlVerificationEndTime;
  }

}
