package com.adventnet.servicedesk.saml;

import com.adventnet.authentication.saml.util.SamlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The help desk as the identity provider of the analytics service's single sign-on (SAMLHandler): the service's
 * SAMLRequest read, and the signed SAML response for the signed-in user posted back to its assertion consumer. The
 * response is conf/saml/SAMLResponse.xml with its values filled in; its key pair is conf/saml's (made at the first
 * sign-on when the install has none: the public key is what the service is given).
 */
public class SAMLUtil implements SAMLConstants {

	private static final Logger LOGGER = Logger.getLogger(SAMLUtil.class.getName());

	/** How long the assertion is valid, in milliseconds. */
	private static final long VALIDITY = 5 * 60 * 1000L;

	/** The text with the HTML special characters escaped; null stays null. */
	public static String htmlEscape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * The XML of a SAMLRequest parameter: base64, deflated when it came by a redirect (the HTTP-Redirect binding),
	 * plain when it was posted.
	 */
	public static String decodeSAMLRequest(String samlRequest) throws IOException {
		byte[] decoded = Base64.getMimeDecoder().decode(samlRequest);
		Inflater inflater = new Inflater(true);
		inflater.setInput(decoded);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int length = inflater.inflate(buffer);
				if (length == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				xml.write(buffer, 0, length);
			}
			if (inflater.finished()) {
				return xml.toString(StandardCharsets.UTF_8);
			}
		} catch (DataFormatException e) {
			LOGGER.log(Level.FINE, "The SAMLRequest is not deflated", e);
		} finally {
			inflater.end();
		}
		return new String(decoded, StandardCharsets.UTF_8);
	}

	/**
	 * Posts the signed SAML response for that e-mail address, in answer to the request of that ID, to the service's
	 * assertion consumer (a page that submits itself, with the request's RelayState).
	 */
	public static void sendSAMLResponse(HttpServletRequest request, HttpServletResponse response, String emailId, String inResponseTo, String consumerServiceURL) throws Exception {
		long now = System.currentTimeMillis();
		String issuer = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		String template = new String(Files.readAllBytes(new File(getServerHome(), RESPONSE_TEMPLATE).toPath()), StandardCharsets.UTF_8);
		String xml = template.replaceAll(ISSUE_AUTH_INSTANT, samlDate(now))
				.replaceAll(ISSUEER, Matcher.quoteReplacement(htmlEscape(issuer)))
				.replaceFirst(RESPONSE_ASSERTION, SamlUtil.generateUniqueID())
				.replaceFirst(RESPONSE_ASSERTION, SamlUtil.generateUniqueID())
				.replaceAll(EMAIL_ID, Matcher.quoteReplacement(htmlEscape(emailId)))
				.replaceAll(IN_RESPONSE_TO, Matcher.quoteReplacement(htmlEscape(inResponseTo)))
				.replaceAll(RECIPIENT_DEST_AUDIENCE, Matcher.quoteReplacement(htmlEscape(consumerServiceURL)))
				.replaceAll(CONDITIONSNOTBEFORE, samlDate(now))
				.replaceAll(CONDITION_SUB_NOTONORBEFORE, samlDate(now + VALIDITY));
		Document document = SamlUtil.convertStringToDocument(xml);
		Element assertion = (Element) document.getElementsByTagNameNS(SAML20_NS, "Assertion").item(0);
		sign(assertion, getKeyPair());

		StringWriter signed = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signed));
		String samlResponse = Base64.getEncoder().encodeToString(signed.toString().getBytes(StandardCharsets.UTF_8));
		request.setAttribute(SAML_RESPONSE, samlResponse);
		LOGGER.log(Level.INFO, "SAML response sent to {0}", consumerServiceURL);

		Object relayState = request.getAttribute(RELAY_STATE);
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><body onload=\"document.forms[0].submit()\">");
		out.println("<form method=\"post\" action=\"" + htmlEscape(consumerServiceURL) + "\">");
		out.println("<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + samlResponse + "\"/>");
		if (relayState != null) {
			out.println("<input type=\"hidden\" name=\"RelayState\" value=\"" + relayState + "\"/>");
		}
		out.println("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
		out.flush();
	}

	/** The SAML form of the time, in UTC. */
	private static String samlDate(long time) {
		synchronized (SAML_DATE_FORMAT) {
			SAML_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
			return SAML_DATE_FORMAT.format(new Date(time));
		}
	}

	/** Signs the assertion (an enveloped signature after its Issuer, referring to its ID). */
	private static void sign(Element assertion, KeyPair keyPair) throws GeneralSecurityException, javax.xml.crypto.MarshalException, javax.xml.crypto.dsig.XMLSignatureException {
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("#" + assertion.getAttribute("ID"), factory.newDigestMethod(DigestMethod.SHA256, null),
				java.util.Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		DOMSignContext context = new DOMSignContext(keyPair.getPrivate(), assertion, assertion.getElementsByTagNameNS(SAML20_NS, ISSUER).item(0).getNextSibling());
		factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newKeyValue(keyPair.getPublic())))).sign(context);
	}

	/** The identity provider's key pair of conf/saml, made and written there when it has none. */
	static synchronized KeyPair getKeyPair() throws IOException, GeneralSecurityException {
		File privateFile = new File(getServerHome(), PRIVATE_KEY_FILE);
		File publicFile = new File(getServerHome(), PUBLIC_KEY_FILE);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
		if (privateFile.isFile() && publicFile.isFile()) {
			PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath())));
			String pem = new String(Files.readAllBytes(publicFile.toPath()), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
			return new KeyPair(publicKey, privateKey);
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		privateFile.getParentFile().mkdirs();
		Files.write(privateFile.toPath(), keyPair.getPrivate().getEncoded());
		Files.write(publicFile.toPath(), ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.US_ASCII));
		LOGGER.log(Level.INFO, "The SAML key pair is made: {0}", publicFile);
		return keyPair;
	}

	private static String getServerHome() {
		return System.getProperty("server.home", ".");
	}
}
