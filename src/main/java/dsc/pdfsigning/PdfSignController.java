/*
 * Serves the encrypted PDF signing endpoint, using the same envelope as the certificate list. The
 * client's RSA public key unwraps the AES key from the api-key header, and that key decrypts the
 * JSON body and later encrypts the reply. After a version check against app.version, the keystore
 * service finds the certificate by issued-to name and serial number and builds signature details
 * from it. PdfSigner then signs the document with those details. Each outcome sets a coded message
 * on the DocumentSign result, which is serialized together with the request log.
 */
package dsc.pdfsigning;

import com.google.gson.Gson;

import dsc.crypto.AesCipher;
import dsc.crypto.RsaCipher;
import dsc.message.Message;
import dsc.models.pdfsigner.DocumentSign;
import dsc.models.pdfsigner.DocumentSignObject;
import dsc.models.pdfsigner.SignedPdfByteArray;
import dsc.models.windowskeystore.CertificateBundle;
import dsc.models.windowskeystore.RequestLog;
import dsc.models.windowskeystore.SignatureDetails;
import dsc.services.serviceinterface.windowskeystoreserviceinterface.WindowsKeyStoreServiceInterface;
import dsc.services.signing.PdfSigner;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController(value = "PdfSignControllerr")
@CrossOrigin(origins = {"https://portal.example", "https://stage.example","https://203.0.113.10"})
public class PdfSignController
{
  @Autowired
  WindowsKeyStoreServiceInterface windowsKeyStore;

  @Value("${app.version}")
  private String appversion;

  private static final Logger logger = LogManager.getLogger(PdfSignController.class);

  private static final String STATUS_SUCCESS = "success";
  private static final String STATUS_FAILURE = "failure";

  @PostMapping(value = { "/signPdf" })
  public String signPdf(final HttpServletRequest request, final HttpServletResponse response,
      @RequestBody final String requestBodyAesEncrypted) throws Exception
  {

    Gson gsonObj = new Gson();
    String responseJson = "";
    String encryptedResponse = null;
    String clientAesKey = null;

    DocumentSign sign = new DocumentSign();
    // Kept apart from sign and attached to it in finally. After the certificate lookup it is
    // replaced by the bundle's log, so the end time is written onto the log the service returned.
    RequestLog requestLog = new RequestLog();
    try {
      sign.setIp(windowsKeyStore.getIpAddress(request));
      sign.setMac(windowsKeyStore.getMacAddress());
      String dscRequestStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
      requestLog.setDscRequestStartTime(dscRequestStartTime);

      String encryptedApiKey = request.getHeader("api-key");
      String clientId = request.getHeader("client-id");
      PublicKey clientPublicKey = RsaCipher.loadPublicKey(clientId);
      clientAesKey = RsaCipher.decrypt(encryptedApiKey, clientPublicKey);
      // Decrypt the request body with the client's AES key
      String requestBody = AesCipher.decrypt(requestBodyAesEncrypted, clientAesKey);

      DocumentSignObject signObject = gsonObj.fromJson(requestBody, DocumentSignObject.class);

      CertificateBundle certificateBundle = null;
      SignatureDetails signatureDetails = null;
      SignedPdfByteArray signedPdfArray = null;

      // A body version of 1.2 against an app.version of 1.3 skips signing and yields DSC02-03.
      if (signObject.getVersion().equals(appversion)) {
        certificateBundle =
            windowsKeyStore.getCertificateDetails(signObject.getIssuedTo(), signObject.getSerialNumber(), signObject.getServerDate(), requestLog);
        requestLog = certificateBundle.getRequestLog();

        // A null certificate means the lookup failed, so the bundle's own message is passed to the
        // client unchanged.
        if (certificateBundle.getCertificate() != null) {
          signatureDetails = windowsKeyStore.getSignatureDetails(certificateBundle.getCertificate());
          // PdfSigner receives only the details object, so the server date and request log must be
          // copied onto it before the signer is constructed.
          signatureDetails.setServerDate(signObject.getServerDate());
          signatureDetails.setRequestLog(requestLog);
          PdfSigner pdfSigner = new PdfSigner(signatureDetails);
          signedPdfArray = pdfSigner.sign(signObject);

          // A result that exists but holds no bytes gives DSC02-02. A null result would throw
          // instead and become DSC02-05.
          if (signedPdfArray.getPdfByteArray() != null) {
            sign.setSignedPdfArray(signedPdfArray);
            sign.setMessage(new Message(STATUS_SUCCESS, "DSC02-01", "PDF signed successfully."));
          }
          else {
            sign.setMessage(new Message(STATUS_FAILURE, "DSC02-02", "Problem occured while signing."));
          }

        }
        else {
          sign.setMessage(certificateBundle.getMessage());
        }
      }
      else {
        sign.setMessage(new Message(STATUS_FAILURE, "DSC02-03", "Version mismatch."));
      }

    }
    catch (Exception e) {
      sign.setMessage(new Message(STATUS_FAILURE, "DSC02-05", "Some internal error occurred."));
      logger.error(e);
    }
    finally {
      // Added in finally so that every reply, success or failure, is marked as not cacheable.
      response.addHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");

      String dscRequestEndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
      requestLog.setDscRequestEndTime(dscRequestEndTime);
      sign.setRequestLog(requestLog);

      // Serializing in finally ensures failure messages and timings are still sent back.
      responseJson = gsonObj.toJson(sign);
    }

    // Encrypt the response with the client's AES key
    encryptedResponse = AesCipher.encrypt(responseJson, clientAesKey);

    return encryptedResponse;

  }

}
