/*
 * Finds signing certificates in the user's certificate store and hands them, with their keys, to
 * callers. On Windows it opens the MSCAPI "Windows-MY" store. Elsewhere it configures a SunPKCS11
 * provider from default_token.properties under the user's DSC-Service/conf folder, or from the
 * "pkcs11cfg" configuration when the library path is absent, and logs in through a PIN dialog.
 * getCertificatesList filters entries by key usage, extended key usage, chain and CRL checks, and
 * validity at server time and local time, then reports their Base64 encodings.
 * getCertificateDetails repeats the same load and checks for one chosen certificate and returns a
 * CertificateBundle, with outcomes reported through Message codes rather than exceptions.
 */
package dsc.services.certificates;

import dsc.message.Message;
import dsc.models.crl.CertificateChainValidator;
import dsc.models.windowskeystore.CertificateBundle;
import dsc.models.windowskeystore.KeyStoreObject;
import dsc.models.windowskeystore.RequestLog;
import dsc.models.windowskeystore.SignatureDetails;
import dsc.models.windowskeystore.X509CertificateWrapper;
import dsc.exception.DscException;
import dsc.services.serviceinterface.windowskeystoreserviceinterface.WindowsKeyStoreServiceInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import sun.security.pkcs11.SunPKCS11;

/**
 * Spring creates a bean of this class under this name; the provider field is static, so it is
 * shared by every instance regardless.
 */
@Component(value = "WindowsKeyStoreServiceImplComponent")
public class WindowsKeyStoreServiceImpl implements WindowsKeyStoreServiceInterface {

	public static final String TEXT_DANGER_CLASS = "text-danger";
	public static final String SERVER_ERROR_MESSAGE = "Sorry, Server Side Error Occurred..!!";
	public static final String TEXT_SUCCESS_CLASS = "text-success";

	private static final Logger LOGGER = LogManager.getLogger(WindowsKeyStoreServiceImpl.class);

	/**
	 * Holds the SunPKCS11 provider configured by the most recent non-Windows getCertificateDetails
	 * call; getCertificatesList configures its own provider and does not store it here. It stays
	 * null on Windows and before any such call.
	 */
	private static Provider provider;

	private static final String CONFIG_DIR = System.getProperty("user.home") + File.separator + "DSC-Service"
			+ File.separator + "conf";
	/**
	 * Used only for display dates in SignatureDetails, with a time zone abbreviation at the end;
	 * serverTime is parsed with a different pattern, yyyy-MM-dd hh:mm:ss.
	 */
	private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss zzz";

	private static final String DEFAULT_TOKEN_PATH_KEY = "default_token_path";

	private static final String SUCCESS_STATUS = "success";
	private static final String FAILURE_STATUS = "failure";

	static {
		// Set when the class loads so that AWT windows, such as the PIN dialog opened during token
		// login, are not refused as headless.
		System.setProperty("java.awt.headless", "false");
	}

	/**
	 * Returns the provider stored by the last non-Windows getCertificateDetails call, or null.
	 */
	public Provider getProvider() {
		return provider;
	}

	public static void setProvider(Provider provider) {
		WindowsKeyStoreServiceImpl.provider = provider;
	}

	/**
	 * This method loads key store, reads details of the certificates & sets the
	 * list of usable signing certificates on the given key store object.
	 * 
	 * @param keyStoreObject request object that receives the certificate list and message
	 * @param serverTime server date used to check certificate validity
	 * @return keyStoreObject
	 */
	@Override
	public KeyStoreObject getCertificatesList(KeyStoreObject keyStoreObject, String serverTime) {
		KeyStore keyStore = null;
		DateFormat formatter = null;
		List<String> list = null;
		SignatureDetails signatureDetails = null;

		try {
			// Windows-MY is the current user's personal store through MSCAPI; loading it needs
			// neither a stream nor a password, so both are null.
			if (OsDetector.isWindows()) {
				LOGGER.info("OSValidator is windows");
				keyStore = KeyStore.getInstance("Windows-MY");
				keyStore.load(null, null);
			} else {
				LOGGER.info("OSValidator is any other except windows");
				// Builds an inline SunPKCS11 configuration of two lines, "library = <path>" and
				// "name = <name>". When the properties file is missing, both values are read as
				// null.
				StringBuilder sb = new StringBuilder();
				Properties properties = loadProperties(CONFIG_DIR, "default_token.properties");
				sb.append("library").append(" = ").append(properties.getProperty(DEFAULT_TOKEN_PATH_KEY))
						.append("\n").append("name").append(" = ")
						.append(properties.getProperty("default_token_name")).append("\n");
				SunPKCS11 sunPkcs11Provider;
				// Only a library path that exists on disk selects the inline text; the leading
				// "--" makes SunPKCS11.configure treat the text as configuration content rather
				// than a file name. Otherwise the provider is configured from pkcs11cfg.
				if (fileExists(properties.getProperty(DEFAULT_TOKEN_PATH_KEY))) {
					LOGGER.info("Reading token path from local machine configuration.");
					sunPkcs11Provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + sb);
				} else {
					LOGGER.info("Loading certificate from server configuration.");
					sunPkcs11Provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("pkcs11cfg");
				}
				// Registering makes the provider visible to Security lookups; the store below is
				// still bound to this exact provider instance.
				Security.addProvider(sunPkcs11Provider);
				keyStore = KeyStore.getInstance("PKCS11", sunPkcs11Provider);
				// Token login goes through KeyStoreLoadParameter, which asks for the PIN in a
				// dialog. A cancelled dialog makes load fail, and the object is returned carrying
				// whatever message it already had.
				keyStore.load(new KeyStoreLoadParameter(this));
				
			}

			if (keyStore != null) {
				// An empty store leaves list null, so no success message is set.
				if (keyStore.size() > 0) {
					X509Certificate certificate;
					formatter = new SimpleDateFormat(DATE_PATTERN);
					List<SignatureDetails> signatureDetailsList = new ArrayList<>(keyStore.size());
					List<X509CertificateWrapper> certificateWrapperList = new ArrayList<>(keyStore.size());
					list = new ArrayList<>(keyStore.size());
					Enumeration<String> aliases = keyStore.aliases();
					String alias;
					// One validator serves every alias and writes CRL timing into the request's
					// RequestLog, which the message choice below reads.
					CertificateChainValidator certChainValidator = new CertificateChainValidator();
					while (aliases.hasMoreElements()) {
						alias = aliases.nextElement();
						certificate = (X509Certificate) keyStore.getCertificate(alias);
						// getKeyUsage returns null when the key usage extension is absent; index 0
						// is digitalSignature. Entries that have the array but lack that bit are
						// skipped with no message.
						boolean[] keyUsageArray = certificate.getKeyUsage();
						if (keyUsageArray == null) {
							// Messages are overwritten alias by alias, so the last rejected
							// entry's reason stays unless some entry passes. In that case the
							// success message set after the loop replaces it. For example, an SSL
							// entry followed by a valid one ends with DSC01-01.
							keyStoreObject.setMessage(
									new Message(FAILURE_STATUS, "DSC01-05", "Invalid or No Usage Type is found."));
						} else if (keyUsageArray.length != 0 && keyUsageArray[0]) {
							List<String> extendedKeyUsage = null;
							try {
								// A parsing failure on the extended key usage drops only this
								// alias; the loop goes on to the next one.
								extendedKeyUsage = getExtendedKeyUsages(certificate);
							} catch (Exception e1) {
								e1.printStackTrace();
								LOGGER.debug("Unable to get extended key usage for certificate.");
								continue;
							}
							// The three type checks run in this order, and the first match rejects
							// the entry. A null or empty extended key usage list passes all three.
							if (isSslCertificate(certificate, extendedKeyUsage)) {
								keyStoreObject.setMessage(new Message(FAILURE_STATUS, "DSC01-06",
										"The certificate found is SSL certificate and it can not used for signing."));
							} else if (isVpnCertificate(certificate, extendedKeyUsage)) {
								keyStoreObject.setMessage(new Message(FAILURE_STATUS, "DSC01-07",
										"The certificate found is VPN certificate and it can not used for signing."));
							} else if (isCodeSigningCertificate(certificate, extendedKeyUsage)) {
								keyStoreObject.setMessage(new Message(FAILURE_STATUS, "DSC01-08",
										"The certificate found is Code Signing certificate and it can not used for signing."));
							} else {
								// Chain and server-date checks both run before any message is
								// chosen, so the CRL timing in the RequestLog is filled even when
								// the date check fails.
								boolean isChainValid = certChainValidator.validateChain(certificate,
										keyStore.getCertificateChain(alias), keyStoreObject.getRequestLog());
								// A serverTime that does not parse throws to the outer catch. That
								// ends the scan before the list is stored, so certificates already
								// accepted are not returned.
								boolean isValidOn = isValidOn(certificate,
										new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(serverTime));
								// An entry is listed only if its chain validates and it is valid
								// both at the server time and at this machine's clock.
								if (isChainValid && isValidOn && isValid(certificate)) {
									signatureDetails = new SignatureDetails();
									X509CertificateWrapper certificateWrapper = new X509CertificateWrapper();
									signatureDetails.setX509Certificate(certificate);
									certificateWrapper.setCertificate(certificate);
									signatureDetails.setValidFromDate(formatter.format(certificate.getNotBefore()));
									signatureDetails.setValidTillDate(formatter.format(certificate.getNotAfter()));
									signatureDetails.setIssuedBy(certificate.getIssuerDN().getName());
									signatureDetails.setIssuedTo(alias);
									String issuer = certificate.getIssuerX500Principal().getName();
									String subject = certificate.getSubjectX500Principal().getName();
									// The details hold subject and issuer in RFC 2253 form, then
									// their DN toString forms, then the start and end dates
									// formatted with DATE_PATTERN.
									signatureDetails.setCertificateDetails(new String[] { subject, issuer,
											certificate.getSubjectDN().toString(), certificate.getIssuerDN().toString(),
											formatter.format(certificate.getNotBefore()),
											formatter.format(certificate.getNotAfter()) });
									signatureDetailsList.add(signatureDetails);
									certificateWrapperList.add(certificateWrapper);
								
									// Only the Base64 text of the DER encoding goes into the
									// result list.
									list.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
								} else if (keyStoreObject.getRequestLog().getCrlVerificationEndTime() == null) {
									keyStoreObject
											.setMessage(new Message(FAILURE_STATUS, "DSC01-11", "CRL Verification Timeout."));
								} else if (!isChainValid) {
									keyStoreObject.setMessage(new Message(FAILURE_STATUS, "DSC01-09",
											"Certificate Verification Failed."));
								} else if (!isValidOn) {
									keyStoreObject.setMessage(new Message(FAILURE_STATUS, "DSC01-10",
											"The selected certificate is not valid any more. Check your system date/certificate validity."));
								}
							}
						}
					}
				}
			}
			// Success is reported only when at least one certificate passed; otherwise the last
			// failure message, or none, stays on the object.
			if (!(list == null || list.isEmpty())) {
				keyStoreObject.setCertificateList(list);
				keyStoreObject.setMessage(new Message(SUCCESS_STATUS, "DSC01-01", "Certificates found."));
				LOGGER.info("Certificate(s) list is returned.");
			}
		} catch (Exception e) {
			// Any failure, including token login, is only logged; the caller gets the object with
			// the message set before the failure.
			LOGGER.error(e);
		}

		return keyStoreObject;
	}

	/**
	 * Checks validity against this machine's current clock, unlike isValidOn, which uses a given
	 * date. Any exception, including one from a null certificate, counts as invalid.
	 */
	public boolean isValid(X509Certificate certificate) {
		boolean retVal = false;
		try {
			certificate.checkValidity();
			retVal = true;
		} catch (Exception e) {
			LOGGER.error(e);
			return retVal;
		}
		return retVal;
	}

	/**
	 * Describes every entry of store without filtering and returns null when store is null or
	 * empty. Unlike getCertificatesList, it sets the serial number. The fifth and last detail is
	 * the start date's Date.toString form, with no end date. An exception midway is logged, and
	 * the entries read so far are returned.
	 */
	@Override
	public List<SignatureDetails> getSignatureList(KeyStore store) throws KeyStoreException {
		DateFormat formatter;
		SignatureDetails signatureDetails = null;
		X509Certificate certificate;
		List<SignatureDetails> list = null;
		try {
			if (store != null && store.size() > 0) {
				formatter = new SimpleDateFormat(DATE_PATTERN);
				list = new ArrayList<>(store.size());
				Enumeration<String> aliases = store.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					certificate = (X509Certificate) store.getCertificate(alias);
					signatureDetails = new SignatureDetails();
					signatureDetails.setX509Certificate(certificate);
					signatureDetails.setSerialNumber(certificate.getSerialNumber().toString());
					signatureDetails.setValidFromDate(formatter.format(certificate.getNotBefore()));
					signatureDetails.setValidTillDate(formatter.format(certificate.getNotAfter()));
					signatureDetails.setIssuedBy(certificate.getIssuerDN().getName());
					signatureDetails.setIssuedTo(alias);
					String issuer = certificate.getIssuerX500Principal().getName();
					String subject = certificate.getSubjectX500Principal().getName();
					signatureDetails.setCertificateDetails(
							new String[] { subject, issuer, certificate.getSubjectDN().toString(),
									certificate.getIssuerDN().toString(), certificate.getNotBefore().toString() });
					list.add(signatureDetails);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return list;
	}

	/**
	 * This method reads the required certificate related details from key store.
	 * 
	 * @param certAlias
	 *            String value of certificate alias
	 * @param serialNo
	 *            serial no for certificate to uniquely identify.
	 * @param serverTime
	 *            server date used to check certificate validity
	 * @param requestLog
	 *            request log used during chain verification
	 * @return certificateBundle certificate bundle (chain, Private Key,
	 *         certificate & public key), or a bundle holding only a failure message
	 * @throws Exception if the serial number can not be parsed
	 */
	@Override
	public CertificateBundle getCertificateDetails(String certAlias, String serialNo, String serverTime,
			RequestLog requestLog) throws Exception {
		// Starts as the "no certificate found" failure, and later checks replace it. This value is
		// returned if nothing else does, including when only the local clock check fails.
		CertificateBundle cb = new CertificateBundle(null, null, null, null,
				new Message(FAILURE_STATUS, "DSC02-04", "No certificate found on current store."), requestLog);
		KeyStore keyStore = null;
		X509Certificate certificate = null;
		PrivateKey pKey = null;
		PublicKey publicKey = null;
		Certificate[] certificateArray = null;
		// Parsed before the try, so a non-numeric serialNo throws NumberFormatException to the
		// caller instead of becoming a message.
		BigInteger serialNumber = new BigInteger(serialNo);
		String alias = certAlias;
		try {
			if (OsDetector.isWindows()) {
				LOGGER.info("OSValidator is windows");
				keyStore = KeyStore.getInstance("Windows-MY");
				keyStore.load(null, null);
			} else {
				LOGGER.info("OSValidator is any other except windows");
				StringBuilder sb = new StringBuilder();
				Properties properties = loadProperties(CONFIG_DIR, "default_token.properties");
				sb.append("library").append(" = ").append(properties.getProperty(DEFAULT_TOKEN_PATH_KEY))
						.append("\n").append("name").append(" = ")
						.append(properties.getProperty("default_token_name")).append("\n");
				SunPKCS11 sunPkcs11Provider;
				if (fileExists(properties.getProperty(DEFAULT_TOKEN_PATH_KEY))) {
					LOGGER.info("Reading token path from local machine configuration.");
					sunPkcs11Provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + sb);
				} else {
					LOGGER.info("Loading certificate from server configuration.");
					sunPkcs11Provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("pkcs11cfg");
				}
				// Stored in the static provider field for getProvider. Unlike getCertificatesList,
				// getInstance below names no provider, so the first registered provider offering
				// PKCS11 serves the store.
				setProvider(sunPkcs11Provider);
				Security.addProvider(sunPkcs11Provider);
				keyStore = KeyStore.getInstance("PKCS11");
				keyStore.load(new KeyStoreLoadParameter(this));
			}

			// An empty store throws here only to reach the catch, which returns the DSC02-04
			// bundle.
			if (keyStore.size() == 0) {
				throw new KeyStoreException("No certificate details found.");
			} else {
				// On this path the certificate is found by serial number, not by certAlias.
				// decorateAliases changes only an MSCAPI MY store, so it leaves PKCS11 aliases as
				// they are.
				if (!OsDetector.isWindows()) {
					String currentAlias = null;
					decorateAliases(keyStore);
					Enumeration<String> aliases = keyStore.aliases();
					while (aliases.hasMoreElements()) {
						currentAlias = aliases.nextElement();
						alias = currentAlias;
						certificate = (X509Certificate) keyStore.getCertificate(currentAlias);
						// The first certificate whose serial number equals serialNo ends the
						// search. If none matches, certificate is left null.
						if (certificate.getSerialNumber().compareTo(serialNumber) == 0) {
							break;
						}
						certificate = null;
					}
					// After the loop, currentAlias is the matching alias, or the last one visited
					// when none matched. The chain and private key are read from it either way,
					// while certificate stays null when nothing matched.
					certificateArray = keyStore.getCertificateChain(currentAlias);
					// The key is requested without a password; access relies on the token login
					// already done by load.
					pKey = (PrivateKey) keyStore.getKey(currentAlias, null);
				} else {
					// On Windows the certificate is taken by certAlias, and serialNo is not
					// consulted.
					certificate = (X509Certificate) keyStore.getCertificate(certAlias);
					certificateArray = keyStore.getCertificateChain(certAlias);
					pKey = (PrivateKey) keyStore.getKey(certAlias, null);
				}
				if (certificate != null) {
					// Key usage bits follow X.509 order: 0 is digitalSignature, 1 nonRepudiation
					// and 2 keyEncipherment. Each rejection stores its failure bundle and then
					// throws, so the catch returns that bundle.
					boolean[] keyUsageArray = certificate.getKeyUsage();
					if (keyUsageArray == null) {
						cb = new CertificateBundle(null, null, null, null,
								new Message(FAILURE_STATUS, "DSC02-06", "Selected certificate is not valid."),
								requestLog);
						throw new NullPointerException("Selected certificate is not valid.");
					} else if (keyUsageArray[2]) {
						cb = new CertificateBundle(null, null, null, null,
								new Message(FAILURE_STATUS, "DSC02-07",
										"Selected certificate key usage is Key Encipherment."),
								requestLog);
						throw new NullPointerException(
								"Selected certificate key usage is Key Encipherment. Please remove the certificate from Internet Explorer certificates with \"Key Usage\" field valus as \"Key Encipherment (20)\" & try again.");
					} else if (!keyUsageArray[0] && !keyUsageArray[1]) {
						cb = new CertificateBundle(null, null, null, null,
								new Message(FAILURE_STATUS, "DSC02-08",
										"Selected certificate key usage should be \"Digital Signature\" & \"Non-Repudiation (c0)\"."),
								requestLog);
						throw new NullPointerException(
								"Selected certificate key usage should be \"Digital Signature\" & \"Non-Repudiation (c0)\".");
					}
					publicKey = certificate.getPublicKey();
				}
				// The chain is read under alias, which is the matched or last alias on PKCS11 and
				// certAlias on Windows.
				boolean isCertVerified = new CertificateChainValidator().validateChain(certificate,
						keyStore.getCertificateChain(alias), requestLog);
				boolean isValidOn = isValidOn(certificate, new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(serverTime));
				// Failure reasons are picked in this order: CRL timeout, then chain, then
				// server-time validity. The first that applies sets the bundle.
				if (requestLog.getCrlVerificationEndTime() == null) {
					cb = new CertificateBundle(null, null, null, null,
							new Message(FAILURE_STATUS, "DSC02-11", "CRL Verification Timeout."), requestLog);
				} else if (!isCertVerified) {
					cb = new CertificateBundle(null, null, null, null,
							new Message(FAILURE_STATUS, "DSC02-09", "Certificate Verification Failed."), requestLog);
				} else if (!isValidOn) {
					cb = new CertificateBundle(null, null, null, null,
							new Message(FAILURE_STATUS, "DSC02-10",
									"The selected certificate is not valid any more. Check your system date/certificate validity."),
							requestLog);
				}
				// Only a certificate that passes the chain, local clock and server-time checks
				// yields a full bundle with a null message. This replaces any failure bundle set
				// above.
				if (isCertVerified && isValid(certificate) && isValidOn) {
					cb = new CertificateBundle(publicKey, pKey, certificate, certificateArray, null, requestLog);
				}
			}
		} catch (Exception e) {
			// Rejections thrown on purpose above and any other failure end here; the bundle
			// assigned last is returned.
			LOGGER.error(e);
		}
		return cb;
	}

	/**
	 * Builds display details for one certificate with no validity or usage check. The sixth detail
	 * uses Date.toString rather than DATE_PATTERN.
	 */
	@Override
	public SignatureDetails getSignatureDetails(X509Certificate certificate) {
		DateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
		SignatureDetails signatureDetails = new SignatureDetails();

		signatureDetails.setX509Certificate(certificate);
		signatureDetails.setSerialNumber(certificate.getSerialNumber().toString());
		signatureDetails.setValidFromDate(formatter.format(certificate.getNotBefore()));
		signatureDetails.setValidTillDate(formatter.format(certificate.getNotAfter()));
		signatureDetails.setIssuedBy(certificate.getIssuerDN().getName());

		String name = certificate.getSubjectDN().toString();
		// Takes the text after the first "CN=" up to the next comma, so "CN=Signer, O=Example"
		// gives "Signer". Without "CN=", indexOf yields -1, and the text from index 2 is used.
		signatureDetails.setIssuedTo(name.substring(name.indexOf("CN=") + 3, name.length()).split(",")[0]);

		String issuer = certificate.getIssuerX500Principal().getName();
		String subject = certificate.getSubjectX500Principal().getName();
		signatureDetails.setCertificateDetails(new String[] { subject, issuer, certificate.getSubjectDN().toString(),
				certificate.getIssuerDN().toString(), certificate.getNotBefore().toString(),
				certificate.getNotAfter().toString() });

		return signatureDetails;
	}

	/**
	 * Passed to KeyStore.load so that PKCS11 token login gets its PIN through a callback instead
	 * of a fixed password. Each getProtectionParameter call builds a fresh handler.
	 */
	static class KeyStoreLoadParameter implements KeyStore.LoadStoreParameter {

		/**
		 * Answers only the first PasswordCallback in the array, then returns; other callback types
		 * are passed over without error.
		 */
		static class PasswordCallbackHandler implements CallbackHandler {
			private KeyStoreLoadParameter loadParameter;

			PasswordCallbackHandler(KeyStoreLoadParameter loadParameter) {
				this.loadParameter = loadParameter;
			}

			@Override
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for (Callback callback : callbacks) {
					if (callback instanceof PasswordCallback) {
						SmartCardPinDialog dialog = new SmartCardPinDialog();
						// Cancel or closing the dialog ends the login without passing the PIN on.
						if (!dialog.showModal()) {
							throw new IOException("PIN entry was cancelled.");
						}
						// The dialog is shown once per handle call, and its PIN is passed on as a
						// char array.
						char[] password = dialog.getPin().toCharArray();
						((PasswordCallback) callback).setPassword(password);
						return;
					}
				}
			}
		}

		private WindowsKeyStoreServiceImpl owner;

		KeyStoreLoadParameter(WindowsKeyStoreServiceImpl owner) {
			this.owner = owner;
		}

		@Override
		public KeyStore.ProtectionParameter getProtectionParameter() {
			return new KeyStore.CallbackHandlerProtection(new PasswordCallbackHandler(this));
		}
	}

	/**
	 *  
	 * For an MSCAPI "MY" key store, this method appends the hashcode of each entry's first
	 * certificate to the alias of that entry.
	 * 
	 * @param keyStore : key store to read the aliases.
	 * @throws DscException : Generic exception is thrown if there is any error.
	 */
	private static void decorateAliases(KeyStore keyStore) throws DscException {
		Collection<?> entries;
		X509Certificate[] chain;
		String currentHashCode;
		StringBuilder alias;
		Field spiField;
		KeyStoreSpi spi;
		try {
			// Reads the private keyStoreSpi field of KeyStore by reflection. setAccessible can
			// fail when java.base is not opened to this code, and that failure, like any other
			// here, is rethrown as DscException.
			spiField = keyStore.getClass().getDeclaredField("keyStoreSpi");
			spiField.setAccessible(true);
			spi = (KeyStoreSpi) spiField.get(keyStore);
			// Only the MSCAPI MY store is changed; any other store type returns with no effect.
			if ("sun.security.mscapi.KeyStore$MY".equals(spi.getClass().getName())) {
				// The entries field belongs to the enclosing MSCAPI KeyStore class. It may be a
				// HashMap, whose values are used, or another collection of entry objects; both
				// branches treat each entry the same way.
				Field parent = spi.getClass().getEnclosingClass().getDeclaredField("entries");
				parent.setAccessible(true);
				if (parent.get(spi) instanceof HashMap) {
					Set<? extends Map.Entry<?, ?>> entriesMap = ((HashMap<?, ?>) parent.get(spi)).entrySet();
					for (Map.Entry<?, ?> entry : entriesMap) {
						Object entryItem = entry.getValue();
						Field certChain = entryItem.getClass().getDeclaredField("certChain");
						certChain.setAccessible(true);
						chain = (X509Certificate[]) certChain.get(entryItem);
						// The suffix is the hashCode of the entry's first certificate. For
						// example, alias "Signer" becomes "Signer - 12345" when that hash is
						// 12345, so entries with equal names end up with different aliases when
						// their hashes differ.
						currentHashCode = Integer.toString(chain[0].hashCode());
						Field aliasField = entryItem.getClass().getDeclaredField("alias");
						aliasField.setAccessible(true);
						// append changes the StringBuilder the entry itself holds, so the alias is
						// altered even before the set call. A second call appends again, giving
						// "Signer - 12345 - 12345".
						alias = ((StringBuilder) aliasField.get(entryItem)).append(" - ").append(currentHashCode);
						if (!alias.toString().equals(currentHashCode))
							aliasField.set(entryItem, alias);
					}

				} else {
					entries = (Collection<?>) parent.get(spi);
					for (Object entry : entries) {
						Field certChain = entry.getClass().getDeclaredField("certChain");
						certChain.setAccessible(true);
						chain = (X509Certificate[]) certChain.get(entry);
						currentHashCode = Integer.toString(chain[0].hashCode());
						Field aliasField = entry.getClass().getDeclaredField("alias");
						aliasField.setAccessible(true);
						alias = ((StringBuilder) aliasField.get(entry)).append(" - ").append(currentHashCode);
						if (!alias.toString().equals(currentHashCode)) {
							aliasField.set(entry, alias);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DscException(e);
		}
	}

	/**
	 * Helper method used to check the existing file
	 * 
	 * @param file path of the file
	 * @return {@code true} if the file exists
	 */
	public boolean fileExists(String file) {
		// A null path, such as a key missing from the properties, counts as no file.
		return file != null && new File(file).exists();
	}

	/**
	 * Method to check whether the given {@code certificate} is valid or not on
	 * given {@code date}
	 * 
	 * @param certificate certificate to check
	 * @param date date to check against
	 * @return {@code true} if the certificate is valid on the date
	 */
	private boolean isValidOn(X509Certificate certificate, Date date) {
		// Unlike isValid, only the two date exceptions are caught, so a null certificate throws
		// NullPointerException out of this method.
		try {
			certificate.checkValidity(date);
			return true;
		} catch (CertificateExpiredException e) {
			LOGGER.error(e);
		} catch (CertificateNotYetValidException e) {
			LOGGER.error(e);
		}
		return false;
	}

	/**
	 * Method reads the property file from source directory & returns property
	 * files
	 * 
	 * @param configDir directory of the property file
	 * @param source name of the property file
	 * @return loaded properties, empty if the file can not be read
	 */
	public Properties loadProperties(String configDir, String source) {
		// When the file is missing, getProperty later returns null, which makes fileExists false
		// and sends the callers to the pkcs11cfg configuration.
		Properties properties = new Properties();
		try (FileInputStream inputStream = new FileInputStream(configDir + File.separator + source)) {
			properties.load(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Helper method to get all extended key usage of the {@code certificate}.
	 * @param certificate certificate
	 * @return extended key usage.
	 * @throws CertificateParsingException if any error occurs while parsing the certificate.
	 */
	private static List<String> getExtendedKeyUsages(X509Certificate certificate) throws CertificateParsingException {
		// The library returns null when the certificate has no extended key usage extension; the
		// three type checks accept null.
		return certificate.getExtendedKeyUsage();
	}

	/**
	 * Checks if the {@code X509Certificate} is SSL certificate.
	 * @param certificate X.509 Certificate to check.
	 * @param extendedKeyUsage Extended key usage that this certificate holds.
	 * @return {@code true} if certificate is SSL certificate {@code false} otherwise.
	 */
	private static boolean isSslCertificate(X509Certificate certificate, List<String> extendedKeyUsage) {
		boolean isSslCertificate = false;
		// Expects a non-null key usage array, which the caller has already checked. It needs
		// digitalSignature together with the server authentication purpose 1.3.6.1.5.5.7.3.1.
		if(certificate.getKeyUsage()[0]){
			if (!(extendedKeyUsage == null || extendedKeyUsage.isEmpty())) {
				isSslCertificate = extendedKeyUsage.contains("1.3.6.1.5.5.7.3.1");
			}
		}
		return isSslCertificate;
	}

	/**
	 * Checks if the {@code X509Certificate} is VPN certificate.
	 * @param certificate X.509 Certificate to check.
	 * @param extendedKeyUsage Extended key usage that this certificate holds.
	 * @return {@code true} if certificate is VPN certificate {@code false} otherwise.
	 */
	private static boolean isVpnCertificate(X509Certificate certificate, List<String> extendedKeyUsage) {
		boolean isVpnCertificate = false;
		// Needs keyEncipherment, bit 2, together with the client authentication purpose
		// 1.3.6.1.5.5.7.3.2.
		if(certificate.getKeyUsage()[2]){
			if (!(extendedKeyUsage == null || extendedKeyUsage.isEmpty())) {
				isVpnCertificate = extendedKeyUsage.contains("1.3.6.1.5.5.7.3.2");
			}
		}
		return isVpnCertificate;
	}

	/**
	 * Checks if the {@code X509Certificate} is Code Signing certificate.
	 * @param certificate X.509 Certificate to check.
	 * @param extendedKeyUsage Extended key usage that this certificate holds.
	 * @return {@code true} if certificate is Code Signing certificate {@code false} otherwise.
	 */
	private static boolean isCodeSigningCertificate(X509Certificate certificate, List<String> extendedKeyUsage) {
		boolean isCodeSigningCertificate = false;
		// Needs digitalSignature together with the code signing purpose 1.3.6.1.5.5.7.3.3.
		if(certificate.getKeyUsage()[0]){
			if (!(extendedKeyUsage == null || extendedKeyUsage.isEmpty())) {
				isCodeSigningCertificate = extendedKeyUsage.contains("1.3.6.1.5.5.7.3.3");
			}
		}
		return isCodeSigningCertificate;
	}

	@Override
	public String getIpAddress(HttpServletRequest request) {
		String ipAddress = "";
		try {
			// A forwarding header, when present, is returned as it is, even if it lists several
			// addresses, and it takes precedence over the socket address.
			ipAddress = request.getHeader("X-FORWARDED-FOR");
			if (ipAddress == null) {
				ipAddress = request.getRemoteAddr();
				if (ipAddress != null) {
					// Only these two exact loopback spellings are replaced by the local host's
					// address. If that lookup fails, the loopback value is kept and the error is
					// logged.
					if (ipAddress.equals("0:0:0:0:0:0:0:1") || ipAddress.equals("127.0.0.1")) {
						InetAddress inetAddress = InetAddress.getLocalHost();
						ipAddress = inetAddress.getHostAddress();
					}
				}
			}
		} catch (UnknownHostException e) {
			LOGGER.error(e);
		}
		return ipAddress;
	}

	@Override
	public String getMacAddress() {
		String macAddress = "";
		try {
			// Uses the interface bound to the local host address. If there is none, or it has no
			// hardware address, the resulting exception is logged and an empty string is returned.
			// Each byte becomes two uppercase hex digits joined by dashes, so bytes 0x0A and 0xFF
			// give "0A-FF".
			byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
			String[] macAddressParts = new String[mac.length];
			for (int i = 0; i < mac.length; i++) {
				macAddressParts[i] = String.format("%02X", mac[i]);
			}
			macAddress = String.join("-", macAddressParts);
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return macAddress;
	}
}
