/*
 * Tests message-level signing, body encryption and TLS between two processors on one server. serve
 * gives the receiver the PKCS#12 key, gives both sides fresh log folders, and starts the server
 * over the given protocol. Each test then sets the sender's options, makes one call and inspects
 * what was logged. The peer certificate used for encryption comes either from a file or from an
 * in-memory LDAP directory. The TLS tests set process-wide trust-store properties before the
 * server starts.
 */
package org.bralalor.api;

import static org.bralalor.api.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

class SecurityTest {
	/**
	 * Relative to the working folder; the signing test validates with the public key in CER what
	 * was signed with the key in P12, so the two files form one key pair with its certificate.
	 */
	static final String P12 = "../test-classes/peer.p12";
	static final String CER = "../test-classes/peer.cer";
	static final String REQUEST = "<secret xmlns=\"urn:test\">42</secret>";

	ReliableMessagingProcessor receiver = new ReliableMessagingProcessor();
	ReliableMessagingProcessor sender = new ReliableMessagingProcessor();
	WebServiceHttpServer server = new WebServiceHttpServer();

	/**
	 * Gives the receiver the P12 key so it can decrypt bodies encrypted for CER; each call takes a
	 * new free port and new log folders, so the sender's options can be set before or after it.
	 */
	String serve(String protocol) throws Exception {
		int port = freePort();
		String url = protocol + "://localhost:" + port + "/sec/";
		receiver.config("log-dir", logDir("secure-receiver"));
		receiver.config("self-p12", P12);
		receiver.config("p12-pw", "changeit");
		sender.config("log-dir", logDir("secure-sender"));
		server.addWebService(url, receiver);
		start(server, port);
		return url;
	}

	@Test
	void signedBodyValidatesAgainstSignerCertificate() throws Exception {
		String url = serve("http");
		sender.config("with-dsig", "1");
		sender.config("self-p12", P12);
		sender.config("p12-pw", "changeit");
		assertNotNull(sender.doWSCall(null, doc(REQUEST), url, null, null));
		server.stop();

		Document sent = doc(logged(sender.config.get("log-dir"), "_send_ws_req.xml"));
		Element body = (Element) sent.getElementsByTagNameNS(sender.env, "Body").item(0);
		// The reparsed log has no schema, so the Body's ID attribute must be declared an XML ID
		// for the signature's reference to it to resolve.
		body.setIdAttribute("ID", true);
		Element signature = (Element) sent.getElementsByTagNameNS(sender.ds, "Signature").item(0);
		assertEquals("wsse:Security", signature.getParentNode().getNodeName());
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(CER));
		DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), signature);
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertTrue(XMLSignatureFactory.getInstance().unmarshalXMLSignature(ctx).validate(ctx));
		// Changing the body text from 42 to 43 after a passing check must make the same signature
		// fail, which shows the digest covers the Body's content.
		body.getFirstChild().setTextContent("43");
		assertFalse(XMLSignatureFactory.getInstance().unmarshalXMLSignature(ctx).validate(ctx));
	}

	/**
	 * Shared check for both encryption tests: the sent request must carry an EncryptedKey and
	 * EncryptedData and not the plain value, while the receiver's log of the extracted body equals
	 * the original request exactly.
	 */
	void assertEncryptedAndDecrypted() throws Exception {
		String sent = logged(sender.config.get("log-dir"), "_send_ws_req.xml");
		assertTrue(sent.contains("xenc:EncryptedKey"));
		assertTrue(sent.contains("EncryptedData"));
		assertFalse(sent.contains(">42<"));
		assertEquals(REQUEST, logged(receiver.config.get("log-dir"), "_recv_ws_req_0.xml"));
	}

	@Test
	void bodyEncryptedForPeerCertificateFileIsDecrypted() throws Exception {
		String url = serve("http");
		sender.config("with-xenc", "1");
		sender.config("peer-cer", CER);
		assertNotNull(sender.doWSCall(null, doc(REQUEST), url, null, null));
		server.stop();
		assertEncryptedAndDecrypted();
	}

	@Test
	void peerCertificateIsReadFromDirectory() throws Exception {
		// Builds, with schema checking off, the chain of entries down to a CN=localhost device
		// whose userCertificate holds CER's bytes; the sender is given only ldap-url and must find
		// the certificate there to encrypt.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=TH");
		config.setSchema(null);
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add(new Entry("C=TH", new Attribute("objectClass", "country")));
		directory.add(new Entry("O=Electronic Data Interchange Promotion Association,C=TH", new Attribute("objectClass", "organization")));
		String ou = "OU=BRALALOR Administration,O=Electronic Data Interchange Promotion Association,C=TH";
		directory.add(new Entry(ou, new Attribute("objectClass", "organizationalUnit")));
		directory.add(new Entry("CN=localhost," + ou, new Attribute("objectClass", "device"),
			new Attribute("userCertificate", Files.readAllBytes(new File(CER).toPath()))));
		directory.startListening();
		try {
			String url = serve("http");
			sender.config("with-xenc", "1");
			sender.config("ldap-url", "ldap://localhost:" + directory.getListenPort());
			assertNotNull(sender.doWSCall(null, doc(REQUEST), url, null, null));
			server.stop();
		} finally {
			// Shut down in finally so a failed call does not leave the directory listening on its
			// port.
			directory.shutDown(true);
		}
		assertEncryptedAndDecrypted();
	}

	/** An https server trusting peer.p12, and a sender with the given client key. */
	String serveTls(String clientP12) throws Exception {
		// These trust-store properties are set for the whole JVM, so they remain in force for any
		// later test in the same run.
		System.setProperty("javax.net.ssl.trustStore", P12);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		server.setKey(P12, "changeit");
		sender.config("self-p12", clientP12);
		sender.config("p12-pw", "changeit");
		return serve("https");
	}

	@Test
	void httpsServerAnswersOverTls() throws Exception {
		String url = serveTls(P12);
		Document resp = sender.doWSCall(null, doc(REQUEST), url, null, null);
		server.stop();
		assertEquals("env:Envelope", resp.getDocumentElement().getNodeName());
		assertEquals(REQUEST, logged(receiver.config.get("log-dir"), "_recv_ws_req_0.xml"));
	}

	@Test
	void httpsServerRefusesAClientCertificateItDoesNotTrust() throws Exception {
		// keytool makes a new self-signed key with the same DN as the trusted one, so only the key
		// differs; the handshake must fail, doWSCall returns null, and the receiver records
		// nothing.
		String selfMade = logDir("self-made") + ".p12";
		new File(selfMade).getParentFile().mkdirs();
		String dn = "CN=localhost,OU=BRALALOR Administration,O=Electronic Data Interchange Promotion Association,C=TH";
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", selfMade, "-storetype", "PKCS12",
			"-storepass", "changeit", "-keyalg", "RSA", "-alias", "self", "-dname", dn).inheritIO().start().waitFor();
		String url = serveTls(selfMade);
		assertNull(sender.doWSCall(null, doc(REQUEST), url, null, null));
		server.stop();
		assertTrue(receiver.history(null).isEmpty());
	}
}
