/*
 * Decides whether a signing certificate can be accepted. The certificate must be inside its
 * validity period, must not be self-signed, must chain up to one of three root certificates
 * embedded in the class, and must pass a CRL check. The constructor parses the embedded
 * certificates into trustedCertificates once per instance. validateChain then sorts the caller's
 * chain into trust anchors and intermediates, hands them to buildCertPath for a PKIX path build
 * through Bouncy Castle, and passes the issuer key of the built path to CrlVerifier. Any exception
 * along the way is logged and turned into a false result.
 */
package dsc.models.crl;

import dsc.exception.DscCheckedException;
import dsc.models.windowskeystore.RequestLog;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertificateChainValidator {
	private static final Logger logger = LogManager.getLogger(CertificateChainValidator.class);
	/**
	 * Parsed embedded roots; they are only ever compared with equals against self-signed
	 * certificates from the caller's chain, never searched by name.
	 */
	private ArrayList<Certificate> trustedCertificates = null;

	public CertificateChainValidator() {
		// The capacity of 3 matches the three embedded certificates. They are parsed in order
		// inside one try, so a failure skips the remaining ones and leaves the list holding only
		// those parsed before it. The failure is only logged.
		trustedCertificates = new ArrayList<>(3);
		try {
			Base64.Decoder decoder = Base64.getDecoder();

			// Trusted root certificates
			CertificateFactory caCertFactory = CertificateFactory.getInstance("X509");
			// The base64 text decodes to the DER encoding of one X.509 certificate, which
			// generateCertificate reads from the byte stream.
			Certificate caCert = caCertFactory.generateCertificate(new ByteArrayInputStream(decoder.decode("MIIFNDCCAxygAwIBAgIQdiQz69smdlqFYM0KqC/hFzANBgkqhkiG9w0BAQsFADA6MQswCQYDVQQGEwJJTjESMBAGA1UEChMJSW5kaWEgUEtJMRcwFQYDVQQDEw5DQ0EgSW5kaWEgMjAyMjAeFw0yMjAyMDIxMjA0MzdaFw00MjAyMDIxMjA0MzdaMDoxCzAJBgNVBAYTAklOMRIwEAYDVQQKEwlJbmRpYSBQS0kxFzAVBgNVBAMTDkNDQSBJbmRpYSAyMDIyMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAv3EBudWC8HY0oSwtJZCqpjQTGpEewl3EdDqUORV0qoFp78mdR/vuATXI83G7nF9RLvmNjgQgKr/bMx6gPO4Y57bMjAsgwEzleFclZka/sqc68iN5rS3huhrCX6MEINLyDOQ71MRA7GJCaNL6E3j1438eTu011mlikeZYBdkhvfpAVjCw90w8wcWDmqx66Y561T/RiXyz2uEhBBZAD43gV58eXStOeOTwAzEZYMrmp232GfmQKabYRfdIRus1avyuGea2nICEsRHE8M2tdzwpGP7oIy2qHBFJJ+3AwmwQA4DjmDkJtCD+58awohQavRNhqjsGD+ZifG3VR4i6WrKv8OWqZzcZj3g3Elr5+fRMlz1GSqkWPBw1Ev8KWTHazSUKF7OMxm3XzyXxQnw7fZF9GOVtx3adpfRPqYGgtbOP34EVkz4wsHvNMrvUrYcKymdOrnkTjlX26fIHUJpKGYkLk9q0jhMNKs4Rn8lj4pJ7YF33/ND4bjpV0ex1EAQz0iZvT37OnxNiuAZ/+4Djf075UuNX2ecWnadOrN1r8NAParZIwUoSUnWhU8TqAWWRqzFURHUZuOMQcA0geg4c9zqtBoUPgtQksbIAEsEXmDuRpwSIFjEkK11f5Eemfmfdg37KyIjQ67TRTmBA+kT9Q5JIm/e7m1ILg/HKckgLUOCnAMsCAwEAAaM2MDQwDwYDVR0TAQH/BAUwAwEB/zARBgNVHQ4ECgQITjtINlziX30wDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBCwUAA4ICAQCdbE8d1c1DysKtrtYlApYIXTlY3N2XHNQ6gKoaVWsKa1TJ/ovrT+FV3bmQLet3aSoEG6pTe/vLZSg8WiF7cn7WuF4XlQS3yA2Uu8/cg/S4owqhQJp6K/Xg6UoSBad9Kog1H8deOfV8Nmb8a89zB4Yf8/AepId+Lr/3I6O7iub+PUT2QBXnksa+cf0yf+49GhyMCILZvctNSQd4Vxr9EgRvBARTrAgNQ9sEOJ6myOz4iTFR7T2pIFP8Cp15e8jEVI1q4IuHu3XlwJNk9f5k3gbwrzoy9P5rP8voQU3u9wh62JZa9U63b+u/Ur1tsKb5Lx0YUedtHvpIiIRurEPxumW0twjrx8TrAcXRrViSL7dsXAoYC0dXo154EE8jBAzgIIur7tJizxgXDEn4i2pu8Yd615YML9ii5BooEJ2j6fQ0nzyPRmx1Egw2Fjlgzzceai4TUOcaCKab86yyu5MZIp+BiPR840nw5MggbRgYH2nFRBA70toVm4VFlbZs3reGmaICm4ST6R395OxYS1iYBm5kXm9tLb4pkIhUxrkgyuiwE+DsWceBjHAYaXnCgUGKtiG9tfBMUw3fChoPb9L1yKdNof3zXDdTloMqEpO4BFrmjco8kt1v0LUQPhNZmQP4nqd4Hqx2384nPmWDXbQ+eePyxRteYGY0hJeDLVpyeYG8VQ==")));
			trustedCertificates.add(caCert);

			CertificateFactory subCaCertFactory = CertificateFactory.getInstance("X509");
			Certificate subCaCert = subCaCertFactory.generateCertificate(new ByteArrayInputStream(decoder.decode("MIIDKzCCAhOgAwIBAgICJ7UwDQYJKoZIhvcNAQELBQAwPjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEbMBkGA1UEAxMSQ0NBIEluZGlhIDIwMTUgU1BMMB4XDTE1MDEyOTExMzY0M1oXDTI1MDEyOTExMzY0M1owPjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEbMBkGA1UEAxMSQ0NBIEluZGlhIDIwMTUgU1BMMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl9c2iT03QQ6RP2sgX/w6fjtaXS/DDIdTPBiiyGFzDQgOVh7SbmClV2Xc/s9Qhg9aTqtiiwTKVu/h0Z6udK2q+j9BWNFVcHA+RckbgHP8CIjki3KoCrUpV7CtCpFBGpxfUH2sFxolWyHwlSvn3zesNPMHsPEdwRPvey46xalhkLJ4X1RQPLNaVWO2yxCjb/sN9Lbv5gjeohC/dpd/6tmW0dTDcwJxtKmwrKwfFyClR0bWRAI4mb7LFHj+5l/Ef91v6apHFJAR2B2AwBXUjKCZ4xkOCg/MGgic1FMHAOAfSb+CgkzPm9hu09QRABJsD31gZ0qMUNvyL+C5eYeDw1zCOQIDAQABozMwMTAPBgNVHRMBAf8EBTADAQH/MBEGA1UdDgQKBAhMEXCqj90fBzALBgNVHQ8EBAMCAQYwDQYJKoZIhvcNAQELBQADggEBAC28jBXKNO1MKCK74VMlSzqXqe0moqSrTfsKEm7nNeZnDhiBYjalzMLfGuVoAYFOs5nURxUSnXbpoaYTHbD/fbtX4+9Zm8g7UGnGYzqsoMHlkOhkKVxIQWk3rDu73eNVxteSDZWDsChXwqOplqfK3kwemv8+pS4nXttmZyeF76uKXHN8iM1HZvCdg8yEj+Ip9B9Bb7f1IQ31lFZR4/z/E1i3nwPuKZ/SAbBinpS9GYZaQ/pqiYGw6lwYh8qAlfvtAb8RGt+VFK4u4q/NkZC6syfDbxDY2Q60pXRsgbdfGcz+J06zRZhYGJxXxJJyEs+ngjnV4RCXCoYwRYVjqGtNmvw=")));
			trustedCertificates.add(subCaCert);

			CertificateFactory thirdCertFactory = CertificateFactory.getInstance("X509"); 
			Certificate publicCert = thirdCertFactory.generateCertificate(new ByteArrayInputStream(decoder.decode("MIIDIzCCAgugAwIBAgICJ60wDQYJKoZIhvcNAQELBQAwOjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEXMBUGA1UEAxMOQ0NBIEluZGlhIDIwMTQwHhcNMTQwMzA1MTAxMDQ5WhcNMjQwMzA1MTAxMDQ5WjA6MQswCQYDVQQGEwJJTjESMBAGA1UEChMJSW5kaWEgUEtJMRcwFQYDVQQDEw5DQ0EgSW5kaWEgMjAxNDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAN7IUL2K/yINrn+sglna9CkJ1AVrbJYBvsylsCF3vhStQC9kb7t4FwX7s+6AAMSakL5GUDJxVVNhMqf/2paerAzFACVNR1AiMLsG7ima4pCDhFn7t9052BQRbLBCPg4wekx6j+QULQFeW9ViLV7hjkEhKffeuoc3YaDmkkPSmA2mz6QKbUWYUu4PqQPRCrkiDH0ikdqR9eyYhWyuI7Gm/pc0atYnp1sru3rtLCaLS0ST/N/ELDEUUY2wgxglgoqEEdMhSSBL1CzaA8Ck9PErpnqC7VL+sbSyAKeJ9n56FttQzkwYjdOHMrgJRZaPb2i5VoVo1ZFkQF3ZKfiJ25VH5+8CAwEAAaMzMDEwDwYDVR0TAQH/BAUwAwEB/zARBgNVHQ4ECgQIQrjFz22zV+EwCwYDVR0PBAQDAgEGMA0GCSqGSIb3DQEBCwUAA4IBAQAdAUjv0myKyt8GC1niIZplrlksOWIR6yXLg4BhFj4ziULxsGK4Jj0sIJGCkNJeHl+Ng9UlU5EI+r89DRdrGBTF/I+g3RHcViPtOne9xEgWRMRYtWD7QZe5FvoSSGkW9aV6D4iGLPBQML6FDUkQzW9CYDCFgGC2+awRMx61dQVXiFv3Nbkqa1Pejcel8NMAmxjfm5nZMd3Ft13hy3fNF6UzsOnBtMbyZWhS8Koj2KFfSUGX+M/DS1TG2ZujwKKXCuKq7+67m0WF6zohoHJbqjkmKX34zkuFnoXaXco9NkOi0RBvLCiqR2lKfzLM7B69bje+z0EqnRNo5+s8PWSdy+xt")));
			trustedCertificates.add(publicCert);

		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Returns true only when every check passes. Expiry, a self-signed leaf, a missing path, or a
	 * failed or revoked CRL check all end in false rather than an exception.
	 */
	public boolean validateChain(X509Certificate certificate, Certificate[] certificateChain, RequestLog log) throws DscCheckedException {
		
		try {
			// Throws for an expired or not-yet-valid certificate, which lands in the catch below
			// and yields false.
			certificate.checkValidity();
			// A self-signed leaf is rejected before the chain is even examined.
			if (isSelfSigned(certificate)) {
				return false;
			}

			Set<Certificate> trustAnchorCerts = new HashSet<>();
			Set<Certificate> intermediateCerts = new HashSet<>();

			// Example: a chain of leaf, sub-CA and an embedded root puts the root in
			// trustAnchorCerts and the other two in intermediateCerts. A self-signed certificate
			// matching no embedded root goes into neither set. If trustedCertificates is empty,
			// self-signed certificates fall through to the intermediates.
			for (Certificate cert : certificateChain) {
				// Find trust anchor cert
				if (isSelfSigned(cert) && trustedCertificates != null && !trustedCertificates.isEmpty()) {
					for (Certificate tCert : trustedCertificates) {
						if (tCert.equals(cert)) {
							trustAnchorCerts.add(cert);
						}
					}
				} else {
					intermediateCerts.add(cert);
				}
			}
			// If a provider with this name is already installed, addProvider leaves the list
			// unchanged, so repeated calls do not stack providers.
			Security.addProvider(new BouncyCastleProvider());
			// With no matching anchor the set is empty, PKIXBuilderParameters throws, and the
			// method returns false.
			PKIXCertPathBuilderResult path = buildCertPath(certificate, trustAnchorCerts, intermediateCerts);
			// The CRL must be signed by the issuer: the next certificate on the path, else the anchor.
			List<? extends Certificate> pathCertificates = path.getCertPath().getCertificates();
			// The built path excludes the trust anchor. For a path [leaf, sub-CA], index 1 gives
			// the sub-CA key. For a path [leaf] alone, the anchor signed the leaf, so its key is
			// used.
			PublicKey issuerKey = pathCertificates.size() > 1 ? pathCertificates.get(1).getPublicKey()
					: path.getTrustAnchor().getTrustedCert().getPublicKey();
			// A revoked certificate or failed CRL check throws DscCheckedException, which the
			// catch below turns into false.
			CrlVerifier.verifyRevocation(certificate, issuerKey, log);
			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}

	}

	 /**
	  * Builds a PKIX path from the target certificate to one of the given anchors, using the
	  * intermediates as candidate issuers. Throws when no such path exists.
	  */
	 private PKIXCertPathBuilderResult buildCertPath(final X509Certificate certificate, final Set<Certificate> trustAnchorCerts,
	            final Set<Certificate> intermediateCerts) throws GeneralSecurityException {
	        final X509CertSelector selector = new X509CertSelector();
	        // Pins the path's target to exactly this certificate, so the builder starts from it.
	        selector.setCertificate(certificate);

	        final Set<TrustAnchor> trustAnchors = new HashSet<>();
	        for (final Certificate anchorCert : trustAnchorCerts) {
	            final X509Certificate x509AnchorCert = (X509Certificate) anchorCert;
	            // Null means the anchor carries no name constraints.
	            final TrustAnchor anchor = new TrustAnchor(x509AnchorCert, null);

	            trustAnchors.add(anchor);
	        }

	        final PKIXBuilderParameters buildParams = new PKIXBuilderParameters(trustAnchors, selector);
	        // Revocation is checked afterwards by CrlVerifier, using the issuer key taken from
	        // this result.
	        buildParams.setRevocationEnabled(false); // We will use our own.

	        final CollectionCertStoreParameters intermediateCertParms = new CollectionCertStoreParameters(intermediateCerts);
	        // The intermediates are offered through an in-memory collection store. The builder
	        // uses only those that actually link the target to an anchor.
	        buildParams.addCertStore(CertStore.getInstance("Collection", intermediateCertParms, new BouncyCastleProvider()));

	        final CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", new BouncyCastleProvider());
	        final PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(buildParams);
			logger.info("Valid chain certificates found.");
	        
	        
	        return result;
	    }


	
	 /**
	  * Treats a certificate as self-signed when its signature verifies under its own public key.
	  * Signature and key failures mean false. Other exceptions, such as an unsupported algorithm,
	  * propagate to the caller.
	  */
	 public boolean isSelfSigned(Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
			try {
				PublicKey key = cert.getPublicKey();
				cert.verify(key);
				return true;
			} catch (SignatureException | InvalidKeyException sigEx) {
				return false;
			}
		}
}
