/*
 * Serves the encrypted certificate-list endpoint. The client-id header selects the registered RSA
 * public key, which unwraps the AES key carried in the api-key header. That AES key decrypts the
 * JSON body and later encrypts the JSON reply. The keystore service is asked for certificates only
 * when the body's version equals the configured app.version. A mismatch or any exception puts a
 * coded failure message on the response object instead. Start and end times go into the response's
 * request log.
 */
package dsc.keystore;

import com.google.gson.Gson;

import dsc.crypto.AesCipher;
import dsc.crypto.RsaCipher;
import dsc.message.Message;
import dsc.models.windowskeystore.CertificateRequestObject;
import dsc.models.windowskeystore.KeyStoreObject;
import dsc.models.windowskeystore.RequestLog;
import dsc.services.serviceinterface.windowskeystoreserviceinterface.WindowsKeyStoreServiceInterface;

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

@RestController(value = "WindowsKeyStoreControllerr")
@CrossOrigin(origins = {"https://portal.example", "https://stage.example","https://203.0.113.10"})
public class KeyStoreController
{

  @Autowired
  WindowsKeyStoreServiceInterface windowsKeyStore;

  @Value("${app.version}")
  private String appversion;

  private static final Logger logger = LogManager.getLogger(KeyStoreController.class);

  private static final String STATUS_FAILURE = "failure";

  @PostMapping(value = { "/getCertificateList" })
  public String getCertificateList(final HttpServletRequest request, final HttpServletResponse response,
      @RequestBody final String requestBodyAesEncrypted)
  {
    Gson gsonObj = new Gson();

    KeyStoreObject keyStoreObject = new KeyStoreObject();
    // Created before the try so that the finally block can record the end time even when an early
    // step throws.
    keyStoreObject.setRequestLog(new RequestLog());
    String responseJson = "";
    String encryptedResponse = null;
    // Declared outside the try because the final encryption needs it. If an exception comes before
    // the key is recovered, it stays null and that encryption throws out of the method.
    String clientAesKey = null;

    try {

      keyStoreObject.setIp(windowsKeyStore.getIpAddress(request));
      keyStoreObject.setMac(windowsKeyStore.getMacAddress());
      keyStoreObject.getRequestLog()
          .setDscRequestStartTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));

      String encryptedApiKey = request.getHeader("api-key");
      String clientId = request.getHeader("client-id");
      PublicKey clientPublicKey = RsaCipher.loadPublicKey(clientId);
      clientAesKey = RsaCipher.decrypt(encryptedApiKey, clientPublicKey);
      // Decrypt data using api key
      String requestBody = AesCipher.decrypt(requestBodyAesEncrypted, clientAesKey);

      CertificateRequestObject certRequestObj =
          gsonObj.fromJson(requestBody, CertificateRequestObject.class);

      keyStoreObject.setTransactionId(certRequestObj.getTransactionId());
      // Preset as the default outcome, which the version branch or the keystore service can then
      // replace.
      keyStoreObject.setMessage(
          new Message(STATUS_FAILURE, "DSC01-02", "No certificate found on current store."));

      // A body whose version is 1.2 against an app.version of 1.3 yields DSC01-03. A missing
      // version or body throws NullPointerException, which becomes DSC01-04.
      if (certRequestObj.getVersion().equals(appversion)) {
        logger.info("Requesting for available certificate(s) list the system keystore.");
        // The service returns the object to use, and the finally block serializes that returned
        // object.
        keyStoreObject = windowsKeyStore.getCertificatesList(keyStoreObject, certRequestObj.getServerDate());
      }
      else {
        keyStoreObject.setMessage(new Message(STATUS_FAILURE, "DSC01-03", "Version mismatch."));
      }
    }
    catch (Exception e) {
      keyStoreObject.setMessage(new Message(STATUS_FAILURE, "DSC01-04", "Some internal error occurred."));
      logger.error(e);
    }
    finally {

      // Added in finally so that every reply, success or failure, is marked as not cacheable.
      response.addHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");

      keyStoreObject.getRequestLog().setDscRequestEndTime(
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));

      // Serializing in finally means failure messages also reach the client.
      responseJson = gsonObj.toJson(keyStoreObject);
    }

    // Encrypt with api key for the final message that will be sent
    encryptedResponse = AesCipher.encrypt(responseJson, clientAesKey);

    return encryptedResponse;
  }

}
