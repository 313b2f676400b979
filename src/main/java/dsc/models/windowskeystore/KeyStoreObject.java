/*
 * Collects the answer to a certificate listing: ip, mac, transaction id, result message, request
 * timings and the certificates as strings. KeyStoreServiceTest passes an instance with only a
 * RequestLog set to getCertificatesList. ControllersTest finds transactionId and certificateList,
 * whose entries are Base64 DER encodings, in the JSON answer.
 */
package dsc.models.windowskeystore;

import dsc.message.Message;

import java.util.List;

public class KeyStoreObject {

  private String ip;
  private String mac;
  private String transactionId;
  private Message message;
  private RequestLog requestLog;
  private List<String> certificateList;

  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public void setMessage(Message message) {
    this.message = message;
  }

  public RequestLog getRequestLog() {
    return requestLog;
  }

  public void setRequestLog(RequestLog requestLog) {
    this.requestLog = requestLog;
  }

  public void setCertificateList(List<String> certificateList) {
    this.certificateList = certificateList;
  }

}
