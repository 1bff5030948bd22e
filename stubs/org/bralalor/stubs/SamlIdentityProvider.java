/*
 * Builds on the base processor's reply: a request whose root is not AuthnRequest gets it
 * unchanged. Otherwise the Response goes into its SOAP Body, with IDs r- and a- plus msgId2fn of
 * the received id, and the unspecified class when none is asked.
 */
package org.bralalor.stubs;

import java.util.Date;
import java.util.Hashtable;

import org.bralalor.api.ReliableMessagingProcessor;
import org.bralalor.api.WebServiceHttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plain stand-in for a SAML identity provider (a sign-in service, not rebuilt): it signs in
 * whoever asks. It answers a samlp:AuthnRequest with a samlp:Response holding a saml:Assertion
 * that names the sender (its ReplyTo, else its message id) and the AuthnContextClassRef asked for.
 * Start: SamlIdentityProvider port (serves http://localhost:port/idp/)
 */
public class SamlIdentityProvider extends ReliableMessagingProcessor {
	public static void main(String[] args) throws Exception {
		String url = "http://localhost:" + args[0] + "/idp/";
		WebServiceHttpServer server = new WebServiceHttpServer();
		server.addWebService(url, new SamlIdentityProvider());
		server.start();
		System.out.println("SAML identity provider at " + url);
	}

	public Document webServiceResponse(Document recvdoc, String recvid, String msgid, String relatesTo, String reply, String relate, Hashtable<String, Object> hash) {
		Document resp = super.webServiceResponse(recvdoc, recvid, msgid, relatesTo, reply, relate, hash);
		if (!"AuthnRequest".equals(recvdoc.getDocumentElement().getLocalName())) return resp;
		String now = ISO8601.format(new Date());
		Element response = add(resp.getElementsByTagNameNS(env, "Body").item(0), samlp, "samlp:Response");
		response.setAttribute("ID", "r-" + msgId2fn(recvid));
		response.setAttribute("Version", "2.0");
		response.setAttribute("IssueInstant", now);
		Element assertion = add(response, saml, "saml:Assertion");
		assertion.setAttribute("ID", "a-" + msgId2fn(recvid));
		assertion.setAttribute("Version", "2.0");
		assertion.setAttribute("IssueInstant", now);
		add(assertion, saml, "saml:Issuer").setTextContent(config.get("self-url"));
		add(add(assertion, saml, "saml:Subject"), saml, "saml:NameID").setTextContent(reply != null ? reply : msgid);
		Element statement = add(assertion, saml, "saml:AuthnStatement");
		statement.setAttribute("AuthnInstant", now);
		NodeList asked = recvdoc.getElementsByTagNameNS(saml, "AuthnContextClassRef");
		add(add(statement, saml, "saml:AuthnContext"), saml, "saml:AuthnContextClassRef")
			.setTextContent(asked.getLength() > 0 ? asked.item(0).getTextContent() : "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
		return resp;
	}

	Element add(org.w3c.dom.Node parent, String ns, String name) {
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		parent.appendChild(e);
		return e;
	}
}
