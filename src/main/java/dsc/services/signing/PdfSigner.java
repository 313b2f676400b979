/*
 * Signs a PDF in memory with a key held in a key store. sign(DocumentSignObject) opens the store
 * and finds the entry whose certificate serial matches SignatureDetails. It keeps that entry's
 * private key and chain in fields and builds a detached PKCS#7 signature dictionary. PDFBox then
 * calls sign(InputStream) back during the incremental save. The callback reads the fields that the
 * first method set, so it only works inside that call. Any failure is logged and yields a
 * SignedPdfByteArray with null bytes.
 */
package dsc.services.signing;

import dsc.exception.DscException;
import dsc.models.pdfsigner.DocumentSignObject;
import dsc.models.pdfsigner.SignedPdfByteArray;
import dsc.models.windowskeystore.SignatureDetails;
import dsc.services.certificates.OsDetector;
import dsc.services.certificates.WindowsKeyStoreServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs a PDF with the private key of the certificate in {@link SignatureDetails}, taken from the
 * key store the service opened: Windows-MY on Windows, elsewhere the PKCS11 provider that
 * {@link WindowsKeyStoreServiceImpl#getCertificateDetails} left logged in.
 */
public class PdfSigner implements SignatureInterface {

  private static final Logger logger = LogManager.getLogger(PdfSigner.class);

  private final SignatureDetails signatureDetails;
  /**
   * Set before PDFBox calls back; the callback takes the store's provider from it to do the
   * signing.
   */
  private KeyStore keyStore;
  /**
   * Stays null until an entry matches, which is also the loop's stop condition.
   */
  private PrivateKey privateKey;
  /**
   * Element 0 must be the signer's certificate: the callback names it as signer and embeds the
   * whole chain.
   */
  private Certificate[] certificateChain;

  public PdfSigner(SignatureDetails signatureDetails) {
    this.signatureDetails = signatureDetails;
  }

  public SignedPdfByteArray sign(DocumentSignObject documentSignObject) {
    SignedPdfByteArray signedPdfArray = new SignedPdfByteArray();
    try {
      if (OsDetector.isWindows()) {
        keyStore = KeyStore.getInstance("Windows-MY");
      } else {
        keyStore = KeyStore.getInstance("PKCS11", new WindowsKeyStoreServiceImpl().getProvider());
      }
      // Neither store type gets a stream or a PIN here.
      keyStore.load(null, null);

      // The serial must be decimal, such as "12345"; "not-a-number" throws here, and the catch
      // below leaves the bytes null.
      BigInteger serialNumber = new BigInteger(signatureDetails.getSerialNumber());
      Enumeration<String> aliases = keyStore.aliases();
      // Entries without a certificate are skipped. The loop stops at the first serial match, so
      // with duplicate serials the first alias in enumeration order wins.
      while (aliases.hasMoreElements() && privateKey == null) {
        String alias = aliases.nextElement();
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        if (certificate != null && certificate.getSerialNumber().equals(serialNumber)) {
          // For a certificate-only entry getKey returns null, so privateKey stays null and the
          // search goes on.
          privateKey = (PrivateKey) keyStore.getKey(alias, null);
          certificateChain = keyStore.getCertificateChain(alias);
        }
      }
      // Thrown inside the try, so it is only logged and the caller gets null bytes.
      // ControllersTest's serial plus one ends here.
      if (privateKey == null) {
        throw new DscException("No private key found for serial number " + serialNumber);
      }

      PDSignature signature = new PDSignature();
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      // adbe.pkcs7.detached means the CMS carries only the signature over PDFBox's byte ranges,
      // not the content; this matches generate(..., false) in the callback.
      signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
      signature.setName(signatureDetails.getIssuedTo());
      Calendar signDate = Calendar.getInstance();
      // The server date must follow this pattern, as the tests format it. A ParseException ends in
      // the catch with no bytes.
      signDate.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(signatureDetails.getServerDate()));
      signature.setSignDate(signDate);

      // The document and the stream are closed on every path. Bytes that are not a PDF throw into
      // the catch.
      try (PDDocument document = PDDocument.load(documentSignObject.getPdfByteArray());
          ByteArrayOutputStream signedPdf = new ByteArrayOutputStream()) {
        // Registers this object as the SignatureInterface, so PDFBox calls sign(InputStream)
        // during the save below.
        document.addSignature(signature, this);
        // Appends the signature as an update after the original bytes. ControllersTest checks that
        // the byte range starts at 0 and ends at the file's length.
        document.saveIncremental(signedPdf);
        signedPdfArray.setPdfByteArray(signedPdf.toByteArray());
      }
    }
    catch (Exception e) {
      // Every failure ends here; only the exception is logged and the method returns normally.
      logger.error(e);
    }
    return signedPdfArray;
  }

  /**
   * Called by PDFBox with the signed byte ranges of the document; returns the detached CMS
   * signature, computed by the key store's own provider.
   */
  @Override
  public byte[] sign(InputStream content) throws IOException {
    try {
      // Uses the key store's own provider, since keys from Windows-MY or a PKCS11 token are
      // handled by that provider; only an RSA key fits SHA256withRSA.
      ContentSigner contentSigner =
          new JcaContentSignerBuilder("SHA256withRSA").setProvider(keyStore.getProvider()).build(privateKey);
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
      generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
          new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, (X509Certificate) certificateChain[0]));
      // Embedding the whole chain lets a verifier build the path up to the CA.
      generator.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));
      // false keeps the content out of the CMS, matching the detached subfilter; the whole signed
      // range is read into memory first.
      return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
    }
    catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
      // Wrapped because the interface allows only IOException; PDFBox then fails the save, and the
      // outer catch logs it.
      throw new IOException(e);
    }
  }

}
