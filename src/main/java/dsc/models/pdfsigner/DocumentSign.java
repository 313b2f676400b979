/*
 * Collects the answer to a PDF signing request: the caller's ip and mac, the signed bytes, a
 * result message and the request timings, all set through setters. Its field names signedPdfArray
 * and message match the keys that ControllersTest reads from the signing answer.
 */
package dsc.models.pdfsigner;

import dsc.message.Message;
import dsc.models.windowskeystore.RequestLog;

public class DocumentSign {

  private String ip;
  private String mac;
  private SignedPdfByteArray signedPdfArray;
  private Message message;
  private RequestLog requestLog;

  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public void setSignedPdfArray(SignedPdfByteArray signedPdfArray) {
    this.signedPdfArray = signedPdfArray;
  }

  public void setMessage(Message message) {
    this.message = message;
  }

  public void setRequestLog(RequestLog requestLog) {
    this.requestLog = requestLog;
  }

}
