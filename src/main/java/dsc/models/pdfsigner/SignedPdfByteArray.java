/*
 * Wraps the signed PDF bytes that PdfSigner fills; they stay null when signing fails.
 */
package dsc.models.pdfsigner;

public class SignedPdfByteArray {

  private byte[] pdfByteArray;

  public byte[] getPdfByteArray() {
    return pdfByteArray;
  }

  public void setPdfByteArray(byte[] pdfByteArray) {
    this.pdfByteArray = pdfByteArray;
  }

}
