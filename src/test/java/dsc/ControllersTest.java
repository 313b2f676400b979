/*
 * Drives the Spring controllers through MockMvc with requests built as the portal sends them: an
 * RSA api-key and an AES body. It checks the liveness text, the failure code for an unknown
 * client, the certificate list and /signPdf, all against a SoftHSM token holding one signing
 * certificate. Inside each try block, PublicKeyRegistry and CertificateChainValidator
 * constructions are mocked. That makes the test client known and accepts the test CA, while the
 * CRL check still runs.
 */
package dsc;

import static dsc.TokenHelper.answer;
import static dsc.TokenHelper.code;
import static dsc.TokenHelper.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ControllersTest {

  @Autowired
  MockMvc mockMvc;

  @Value("${app.version}")
  String version;

  /**
   * Same pattern that PdfSigner parses for the signature date.
   */
  final String serverDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());

  @Test
  void isLiveAnswersTheVersion() throws Exception {
    mockMvc.perform(get("/isLive")).andExpect(status().isOk())
        .andExpect(content().string("Success. \n\nDSC Service version : " + version));
  }

  @Test
  void unregisteredClientGetsFailureUnderTheEmptyKey() throws Exception {
    String json = new Gson().toJson(Map.of("transactionId", "t1", "version", version, "serverDate", serverDate));
    // For an unknown client the answer must decrypt under the empty key.
    JsonObject answer = answer(mockMvc.perform(request("/getCertificateList", "unknown", json))
        .andExpect(status().isOk()).andReturn(), "");
    assertEquals("DSC01-04", code(answer));
  }

  @Test
  void certificateListHoldsTheSigningCertificate() throws Exception {
    // Clears the token first, so the signing certificate is the only one listed.
    X509Certificate certificate = onlySigner();
    try (MockedConstruction<?> registry = TokenHelper.registered();
        MockedConstruction<?> validator = TokenHelper.trusted()) {
      JsonObject answer = list(version);
      assertEquals("DSC01-01", code(answer));
      assertEquals("t1", answer.get("transactionId").getAsString());
      // The first entry is the Base64 of the certificate's DER encoding.
      assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()),
          answer.getAsJsonArray("certificateList").get(0).getAsString());
      // A request version other than app.version yields DSC01-03.
      assertEquals("DSC01-03", code(list("0.0")));
    }
  }

  @Test
  void signPdfSignsWithTheTokenCertificate() throws Exception {
    X509Certificate certificate = onlySigner();
    byte[] pdf;
    // A blank one-page PDF, saved to bytes, is the document to sign.
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      document.addPage(new PDPage());
      document.save(out);
      pdf = out.toByteArray();
    }
    try (MockedConstruction<?> registry = TokenHelper.registered();
        MockedConstruction<?> validator = TokenHelper.trusted()) {
      JsonObject answer = sign(certificate.getSerialNumber().toString(), pdf);
      assertEquals("DSC02-01", code(answer));
      // Gson writes a byte[] as a JSON array of numbers, so it is read back through Gson as well.
      byte[] signed = new Gson().fromJson(answer.getAsJsonObject("signedPdfArray").get("pdfByteArray"), byte[].class);
      try (PDDocument document = PDDocument.load(signed)) {
        assertEquals(1, document.getSignatureDictionaries().size());
        PDSignature signature = document.getSignatureDictionaries().get(0);
        int[] byteRange = signature.getByteRange();
        // The signed range must start at 0 and end at the file's end, leaving only the Contents
        // gap unsigned.
        assertEquals(0, byteRange[0]);
        assertEquals(signed.length, byteRange[2] + byteRange[3]);
        // Both the signed content and the detached CMS are cut out of the saved bytes using the
        // byte range.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)),
            signature.getContents(signed));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        // Verifying with the token certificate shows that the key stored under this serial did the
        // signing.
        assertEquals(true, signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
      }
      // Serial plus one matches no token entry.
      assertEquals("DSC02-04", code(sign(certificate.getSerialNumber().add(BigInteger.ONE).toString(), pdf)));
      // A serial that is not decimal gets its own code.
      assertEquals("DSC02-05", code(sign("not-a-number", pdf)));
    }
  }

  /** Leaves only a signing certificate (digitalSignature and nonRepudiation) on the token. */
  private static X509Certificate onlySigner() throws Exception {
    TokenHelper.clear();
    return TokenHelper.onToken("Signer", TokenHelper.keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
  }

  private JsonObject list(String requestVersion) throws Exception {
    String json = new Gson().toJson(Map.of("transactionId", "t1", "version", requestVersion, "serverDate", serverDate));
    // Any client id works here, since the mocked registry answers the test key for every id.
    return answer(mockMvc.perform(request("/getCertificateList", "portal", json)).andReturn(), TokenHelper.AES_KEY);
  }

  private JsonObject sign(String serialNumber, byte[] pdf) throws Exception {
    String json = new Gson().toJson(Map.of("version", version, "issuedTo", "Signer", "serialNumber", serialNumber,
        "serverDate", serverDate, "pdfByteArray", pdf));
    return answer(mockMvc.perform(request("/signPdf", "portal", json)).andReturn(), TokenHelper.AES_KEY);
  }

}
