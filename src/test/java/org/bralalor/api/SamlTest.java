/*
 * Tests SAML between processors on one server: a sender asks a stub identity provider for an
 * assertion and checks its NameID, Issuer and authentication context class. It then gets null from
 * an endpoint that is only a plain processor. Once with-saml is set, the assertion passed to
 * doWSCall has to arrive inside the request's wsse:Security header, which the test checks in the
 * receiver's logged request.
 */
package org.bralalor.api;

import static org.bralalor.api.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import org.bralalor.stubs.SamlIdentityProvider;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SamlTest {
	@Test
	void assertionIsAskedForAndSentWithMessage() throws Exception {
		int port = freePort();
		String idpUrl = "http://localhost:" + port + "/idp/";
		String url = "http://localhost:" + port + "/ws/";
		ReliableMessagingProcessor receiver = new ReliableMessagingProcessor();
		receiver.config("log-dir", logDir("saml-receiver"));
		WebServiceHttpServer server = new WebServiceHttpServer();
		server.addWebService(idpUrl, new SamlIdentityProvider());
		server.addWebService(url, receiver);
		// A plain processor on the same port, so that asking it for an assertion shows
		// samlAuthnRequestSSL returns null when the endpoint is not an identity provider.
		server.addWebService("http://localhost:" + port + "/plain/", new ReliableMessagingProcessor());
		start(server, port);

		ReliableMessagingProcessor sender = new ReliableMessagingProcessor();
		sender.config("log-dir", logDir("saml-sender"));
		sender.config("self-url", "http://client.example/me/");
		Element assertion = sender.samlAuthnRequestSSL(idpUrl);
		// The assertion's subject is expected to be the sender's own self-url, and its Issuer the
		// identity provider URL it was asked at.
		assertEquals("http://client.example/me/", assertion.getElementsByTagNameNS(sender.saml, "NameID").item(0).getTextContent());
		assertEquals(idpUrl, assertion.getElementsByTagNameNS(sender.saml, "Issuer").item(0).getTextContent());
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient",
			assertion.getElementsByTagNameNS(sender.saml, "AuthnContextClassRef").item(0).getTextContent());
		assertNull(sender.samlAuthnRequestSSL("http://localhost:" + port + "/plain/"));

		sender.config("with-saml", "1");
		sender.doWSCall(null, doc("<order xmlns=\"urn:test\"/>"), url, assertion, null);
		server.stop();
		// The receiver's raw request log is parsed back into DOM to see the assertion as it
		// arrived; matching the ID attribute shows it is the same assertion that was issued,
		// carried unchanged.
		Element received = doc(logged(receiver.config.get("log-dir"), "_recv_ws_req.xml")).getDocumentElement();
		Element carried = (Element) received.getElementsByTagNameNS(sender.saml, "Assertion").item(0);
		assertEquals("wsse:Security", carried.getParentNode().getNodeName());
		assertEquals(assertion.getAttribute("ID"), carried.getAttribute("ID"));
	}
}
