/*
 * Carries an incoming signing request. ControllersTest posts JSON to /signPdf whose keys match
 * these fields. With no setters and no constructor, the fields can only be filled reflectively.
 * PdfSigner reads only the PDF bytes.
 */
package dsc.models.pdfsigner;

public class DocumentSignObject {

  private String version;
  private String issuedTo;
  private String serialNumber;
  private String serverDate;
  private byte[] pdfByteArray;

  public String getVersion() {
    return version;
  }

  public String getIssuedTo() {
    return issuedTo;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getServerDate() {
    return serverDate;
  }

  public byte[] getPdfByteArray() {
    return pdfByteArray;
  }

}
