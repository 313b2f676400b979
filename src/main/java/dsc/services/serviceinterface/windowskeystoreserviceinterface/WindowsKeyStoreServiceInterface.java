/*
 * Declares the operations an implementing service must provide: listing certificates into a
 * KeyStoreObject, building SignatureDetails from a KeyStore or a single X509Certificate, fetching
 * one CertificateBundle, and reporting an IP address and a MAC address.
 */
package dsc.services.serviceinterface.windowskeystoreserviceinterface;

import dsc.models.windowskeystore.KeyStoreObject;
import dsc.models.windowskeystore.RequestLog;
import dsc.models.windowskeystore.CertificateBundle;
import dsc.models.windowskeystore.SignatureDetails;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public interface WindowsKeyStoreServiceInterface {

    public KeyStoreObject getCertificatesList(KeyStoreObject keyStoreObject, String serverTime);

    /**
     * Declares the checked KeyStoreException, so every caller must catch it or rethrow it.
     */
    public List<SignatureDetails> getSignatureList(KeyStore keyStore) throws KeyStoreException;

    /**
     * Declares plain Exception, so any checked failure can reach the caller, who passes the alias,
     * serial number and server time along with a RequestLog.
     */
    public CertificateBundle getCertificateDetails(String certAlias, String serialNo, String serverTime,
                                                   RequestLog requestLog) throws Exception;

    public SignatureDetails getSignatureDetails(X509Certificate certificate);

    public String getIpAddress(HttpServletRequest httpServletRequest);

    public String getMacAddress();
}
