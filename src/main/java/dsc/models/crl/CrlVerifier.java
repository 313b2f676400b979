/*
 * Checks a certificate against the CRLs named in its CRL distribution points extension.
 * verifyRevocation extracts the URIs with getCrlDistributionPoints and logs them through
 * checkCdpPoint. For each URI it fetches the CRL through downloadCrl, using URL streams for HTTP,
 * HTTPS and FTP and JNDI for LDAP. Each CRL must verify under the issuer key supplied by the
 * caller and be within its next update, and the certificate must not be listed in it. Failures
 * leave as DscCheckedException, and the start and end times of the check are written to the
 * RequestLog.
 */
package dsc.models.crl;

import dsc.exception.DscCheckedException;
import dsc.models.windowskeystore.RequestLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;

public class CrlVerifier {

	private static final Logger logger = LogManager.getLogger(CrlVerifier.class);

	/**
	 * Returns normally only when every distribution point yields a valid CRL that does not list
	 * the certificate. With no distribution points the loop is skipped, and the call returns after
	 * recording both times.
	 */
	public static void verifyRevocation(final X509Certificate cert, final PublicKey issuerKey, RequestLog log)
			throws DscCheckedException {
		try {
			List<String> cdpList = getCrlDistributionPoints(cert);

			checkCdpPoint(cdpList);
			// The start time is set before any download. The end time is set only on success, so a
			// failed check leaves just the start time.
			log.setCrlVerificationStartTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			for (String crlDP : cdpList) {
				// try downloading new CRL form CDP
				final X509CRL crl = CrlVerifier.downloadCrl(crlDP);
				// Only a CRL signed by the certificate's issuer and not past its next update counts.
				crl.verify(issuerKey);
				// A CRL without a next update is accepted. One whose next update is an hour in the
				// past is rejected.
				if (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date())) {
					throw new DscCheckedException("The CRL is out of date: " + crlDP);
				}
				if (crl.isRevoked(cert)) {
					throw new DscCheckedException("The certificate is revoked by CRL: " + crlDP);
				}
			}
			log.setCrlVerificationEndTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		} catch (final DscCheckedException dscex) {
			// Rethrown unchanged so its specific message survives. Any other exception, such as
			// I/O, parsing or a signature failure, becomes a generic message naming the subject,
			// without the cause.
			throw dscex;
		} catch (final Exception e) {
			throw new DscCheckedException(
					"Can not verify CRL for certificate: " + cert.getSubjectX500Principal());
		}
	}

	/**
	 * Downloads CRL from given URL. Supports http,https,ftp and ldap based URLs.
	 */
	private static X509CRL downloadCrl(final String crlDP) throws IOException, CertificateException, CRLException,
			DscCheckedException, NamingException {
		if (crlDP.startsWith("http://") || crlDP.startsWith("https://") || crlDP.startsWith("ftp://")) {
			return CrlVerifier.downloadCrlFromUrl(crlDP);
		}
		if (crlDP.startsWith("ldap://")) {
			return CrlVerifier.downloadCrlFromLdap(crlDP);
		}
		throw new DscCheckedException(
				"Can not download CRL from certificate distribution point: " + crlDP);

	}

	/**
	 * Downloads CRL from given LDAP url.
	 */
	private static X509CRL downloadCrlFromLdap(final String ldapURL)
			throws CertificateException, NamingException, CRLException, DscCheckedException {
		final Hashtable<String, String> env = new Hashtable<>();
		// Uses the JDK LDAP provider. Because the provider URL is the full LDAP URL, the empty
		// name read below refers to the entry named in that URL.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapURL);

		final DirContext ctx = new InitialDirContext(env);
		try {
			final Attributes avals = ctx.getAttributes("");
			// The ";binary" option asks the server for the attribute's DER bytes rather than a
			// string form.
			final Attribute aval = avals.get("certificateRevocationList;binary");
			final byte[] val = (byte[]) aval.get();
			if (val == null || val.length == 0) {
				throw new DscCheckedException("Can not download CRL from: " + ldapURL);
			}

			final ByteArrayInputStream bais = new ByteArrayInputStream(val);
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final X509CRL crl = (X509CRL) cf.generateCRL(bais);
			return crl;
		} finally {
			// Closing in finally releases the connection on success, on an empty value and on
			// parse errors.
			ctx.close();
		}
	}

	/**
	 * Downloads CRL from given URL.
	 */
	private static X509CRL downloadCrlFromUrl(final String crlURL)
			throws IOException, CertificateException, CRLException {
		final URL url = new URL(crlURL);
		// The stream is closed in finally after parsing, whether or not the CRL parses.
		final InputStream crlStream = url.openStream();
		try {
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final X509CRL crl = (X509CRL) cf.generateCRL(crlStream);
			return crl;
		} finally {
			crlStream.close();
		}
	}

	public static List<String> getCrlDistributionPoints(final X509Certificate cert) throws DscCheckedException, IOException {

		DEROctetString oct = null;
		ASN1InputStream oAsnInStream = null;
		ASN1InputStream oAsnInStream2 = null;
		try {
			// getExtensionValue returns the value still wrapped in an OCTET STRING. Hence the two
			// reads: the first unwraps the octet string, and the second parses the distribution
			// points sequence.
			byte[] crldpExt = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
			if (crldpExt == null) {
				logger.info("No CDP found.");
				return new ArrayList<>();
			}
			oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
			oct = (DEROctetString) oAsnInStream.readObject();
			oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
			CRLDistPoint distPoint = CRLDistPoint.getInstance(oAsnInStream2.readObject());
			List<String> crlUrls = new ArrayList<>();
			for (DistributionPoint dp : distPoint.getDistributionPoints()) {
				DistributionPointName dpn = dp.getDistributionPoint();
				// Look for URIs in fullName
				if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
					GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
					// Look for an URI
					for (int j = 0; j < genNames.length; j++) {
						// Only URI general names are kept, in extension order with any duplicates.
						// Other name types, such as directory names, are ignored.
						if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
							String url = DERIA5String.getInstance(genNames[j].getName()).getString();
							crlUrls.add(url);
						}
					}
				}
			}

			return crlUrls;
		} catch (IOException e) {
			throw new DscCheckedException("Unable to get CDP Point from certificate: " + e);
		}
	}

	/**
	 * Logging only. It never throws and does not affect the verification result.
	 */
	public static void checkCdpPoint(List<String> cdps) {
		String cdpPoint = null; 
		try {
			if (cdps != null && !cdps.isEmpty()) {
				Object[] cdpArr = cdps.toArray();

				if (cdpArr != null) {
					cdpPoint = ((String) cdpArr[cdpArr.length - 1]);
					logger.log(Level.INFO, "CDP Point is : {} ", cdpPoint);
				}
			}
			if (cdpPoint != null && !(cdpPoint.startsWith("http") || cdpPoint.startsWith("https"))) {
				logger.info(
						"Plugged-in certificate seems to be a VPN or another type of certificate which can not be used for signing purpose.");

			}
		} catch (Exception e) {
			logger.debug("Error occured in getCDP()", e);
			e.printStackTrace();
		}
	}
}
