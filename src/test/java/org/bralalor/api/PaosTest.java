/*
 * Exercises the PAOS path, where the server reaches a service through a relay instead of being
 * called directly. The first test registers a receiver with a relay URL, sends to it through a
 * stub relay, and checks four things: the answer carries a Correlation header, the sender's ID
 * matches the receiver's RELID, and stopping the server ends the polling thread. The second test
 * uses a bare socket as the relay to check that the probe closes its connection when the relay
 * answers with headers only.
 */
package org.bralalor.api;

import static org.bralalor.api.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

import org.bralalor.stubs.PaosRelay;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PaosTest {
	@Test
	void requestReachesServiceThroughRelayUntilStopped() throws Exception {
		int relayPort = freePort();
		PaosRelay relay = new PaosRelay(relayPort);
		String paosUrl = "http://localhost:" + relayPort + "/";
		String serviceUrl = "http://paos.service.example/orders";
		ReliableMessagingProcessor receiver = new ReliableMessagingProcessor() {
			public Document doWebService(String recvid, Document recvdoc, Hashtable<String, Object> hash) {
				Document answer = super.doWebService(recvid, recvdoc, hash);
				// Removes the first child of the root element of the answer the base class built,
				// so the assertions that follow show that the answer the sender finally gets still
				// opens with the Header holding the Correlation.
				answer.getDocumentElement().removeChild(answer.getDocumentElement().getFirstChild());
				return answer;
			}
		};
		receiver.config("log-dir", logDir("paos-receiver"));
		WebServiceHttpServer server = new WebServiceHttpServer();
		server.addWebServicePaos(serviceUrl, receiver, paosUrl);
		server.start();

		ReliableMessagingProcessor sender = new ReliableMessagingProcessor();
		sender.config("log-dir", logDir("paos-sender"));
		sender.config("self-url", "http://paos.sender.example/");
		sender.config("paos-url", paosUrl);
		Document resp = sender.doWSCall(null, doc("<order xmlns=\"urn:test\">1</order>"), serviceUrl, null, null);

		Element corr = (Element) resp.getElementsByTagNameNS("urn:liberty:sb:2003-08", "Correlation").item(0);
		// The Correlation's refToMessageID must name the message id the stub relay used, not an id
		// the service made up.
		assertEquals("relay-1", corr.getAttribute("refToMessageID"));
		assertEquals("Header", corr.getParentNode().getLocalName());
		assertEquals(corr.getParentNode(), resp.getDocumentElement().getFirstChild());
		assertEquals(sender.history(null).get(0).get("ID"), receiver.history(null).get(0).get("RELID"));

		server.stop();
		// paosReceivers maps the service URL to the thread that polls the relay; stop must make it
		// end within 10 s, and the relay is closed only after that.
		Thread polling = server.paosReceivers.get(serviceUrl);
		waitFor(() -> !polling.isAlive(), 10000);
		relay.close();
	}

	@Test
	void probeClosesItsSocketWhenTheRelayAnswersWithNoBody() throws Exception {
		try (ServerSocket relay = new ServerSocket(0)) {
			URL paosUrl = new URL("http://localhost:" + relay.getLocalPort() + "/");
			new Thread(() -> {
				try {
					// Any exception from the probe is swallowed, because this test judges only
					// what happens on the socket.
					new WebServiceHttpServer().probePAOS(paosUrl, "http://paos.service.example/orders", null);
				} catch (Exception e) {
				}
			}).start();
			try (Socket s = relay.accept()) {
				// Answers with a status line and an empty header block and no body, then shuts its
				// output so the probe sees end of stream.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				s.shutdownOutput();
				// The read loop ends only when the probe closes its side; if it never does, the 5
				// s timeout makes read throw and the test fails.
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				while (in.read() >= 0) ;	// the probe's request, then its close
			}
		}
	}
}
