/*
 * Tests the basic request path between processors on one WebServiceHttpServer and the server's
 * HTTP handling. serve starts a receiver on a new port and log folder, and sender makes a
 * processor with a given self-url. Tests check the response and history entries, the log lines and
 * files written on each side, and background submit. Further tests cover answering an earlier
 * request, raw HTTP requests over a socket (GET, unknown paths, chunked bodies, Host with a port),
 * reading a reply by Content-Length, the object get, put and save commands, and an RMI handler
 * behind the server.
 */
package org.bralalor.api;

import static org.bralalor.api.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class WebServiceTest {
	static final String REQUEST = "<hello xmlns=\"urn:test\">hi</hello>";

	ReliableMessagingProcessor receiver = new ReliableMessagingProcessor();
	WebServiceHttpServer server = new WebServiceHttpServer();
	int port;
	String url;

	/**
	 * Each call takes a fresh port and log folder, and stores both in fields that later raw
	 * requests and asserts read.
	 */
	void serve() throws Exception {
		port = freePort();
		url = "http://localhost:" + port + "/ws/";
		receiver.config("log-dir", logDir("receiver"));
		server.addWebService(url, receiver);
		start(server, port);
	}

	ReliableMessagingProcessor sender(String selfUrl) {
		ReliableMessagingProcessor sender = new ReliableMessagingProcessor();
		sender.config("log-dir", logDir("sender"));
		sender.config("self-url", selfUrl);
		return sender;
	}

	@Test
	void requestIsAnsweredHistoriedAndLogged() throws Exception {
		serve();
		ReliableMessagingProcessor sender = sender("http://localhost:1/sender/");
		Document resp = sender.doWSCall(null, doc(REQUEST), url, null, null);
		server.stop();

		assertEquals("env:Envelope", resp.getDocumentElement().getNodeName());
		String msgid = (String) sender.history(null).get(0).get("ID");
		Hashtable<String, Object> h = receiver.history(null).get(0);
		// The receiver records the sender's message id as RELID and the sender's self-url as
		// ReplyTo.
		assertEquals(msgid, h.get("RELID"));
		assertEquals("http://localhost:1/sender/", h.get("ReplyTo"));

		String sent = logged(sender.config.get("log-dir"), ".log");
		// Each label must appear somewhere in the sender's log; their order is not checked.
		for (String line : new String[] {"MessageID: " + msgid, "Dest URL: " + url, "Create hello", "Send", "Sent"})
			assertTrue(sent.contains(line), line);
		assertTrue(logged(sender.config.get("log-dir"), "_send_ws_req.xml").contains(msgid));
		assertTrue(logged(sender.config.get("log-dir"), "_send_ws_res.xml").contains("Envelope"));
		String recvDir = receiver.config.get("log-dir");
		assertTrue(logged(recvDir, "_recv_ws_req.xml").contains(msgid));
		// _recv_ws_req holds the whole received envelope, _recv_ws_req_0 the body payload
		// extracted from it.
		assertTrue(logged(recvDir, "_recv_ws_req_0.xml").contains(">hi</hello>"));
		assertTrue(logged(recvDir, "_recv_ws_res.xml").contains("Envelope"));
		assertTrue(logged(recvDir, ".log").contains("Extracted hello"));
	}

	@Test
	void submitDeliversInTheBackground() throws Exception {
		serve();
		// submit returns the message id at once and sends on another thread, so the test polls for
		// the arrival.
		String msgid = sender("http://localhost:1/s/").submit(doc(REQUEST), url, null, null);
		waitFor(() -> receiver.history(null).size() == 1, 10000);
		server.stop();
		assertEquals(msgid, receiver.history(null).get(0).get("RELID"));
	}

	@Test
	void answerMarksTheRequestAnswered() throws Exception {
		ReliableMessagingProcessor asker = new ReliableMessagingProcessor();
		asker.config("log-dir", logDir("asker"));
		serve();
		String askerUrl = "http://localhost:" + port + "/asker/";
		server.addWebService(askerUrl, asker);
		asker.doWSCall(null, doc(REQUEST), url, null, null);
		Hashtable<String, Object> asked = asker.history(null).get(0);
		String msgid = (String) asked.get("ID");

		// The last argument names the asker's earlier message; delivering this answer must set
		// that history entry's STATUS to Ed and its ReturnMsgID, without adding a new entry.
		sender("http://localhost:" + port + "/ws/").doWSCall(null, doc("<answer/>"), askerUrl, null, msgid);
		server.stop();
		assertEquals("Ed", asked.get("STATUS"));
		assertTrue(((String) asked.get("ReturnMsgID")).startsWith("mid://"));
		assertEquals(1, asker.history(null).size());
	}

	/**
	 * Reads until the server closes the socket, so it returns only if the server closes the
	 * connection after its answer.
	 */
	String raw(String request) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			OutputStream os = s.getOutputStream();
			os.write(request.getBytes(StandardCharsets.UTF_8));
			os.flush();
			InputStream is = s.getInputStream();
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void getAndUnknownPathAskForPostAndChunkedBodyIsRead() throws Exception {
		serve();
		// A GET, or a POST to a path with no registered service, is answered with a body ending in
		// the POST hint.
		assertTrue(raw("GET /ws/ HTTP/1.1\r\nHost: localhost\r\n\r\n").endsWith("Please use POST method"));
		String body = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>" + REQUEST + "</env:Body></env:Envelope>";
		String post = "POST /none/ HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		assertTrue(raw(post).endsWith("Please use POST method"));

		// Two chunks, of 20 (hex 14) bytes and of the rest, the second carrying a chunk extension
		// the server must skip, then the zero-length last chunk.
		String chunked = "POST /ws/ HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n\r\n"
			+ Integer.toHexString(20) + "\r\n" + body.substring(0, 20) + "\r\n"
			+ Integer.toHexString(body.length() - 20) + ";ext=1\r\n" + body.substring(20) + "\r\n0\r\n\r\n";
		String answer = raw(chunked);
		server.stop();
		assertTrue(answer.startsWith("HTTP/1.1 200 OK"));
		assertTrue(answer.contains("env:Envelope"));
		assertTrue(logged(receiver.config.get("log-dir"), "_recv_ws_req_0.xml").contains(">hi</hello>"));
	}

	@Test
	void hostWithPortAndIndentedBodyAreServedAndRestartServesASenderWithNoLogDir() throws Exception {
		serve();
		// Host carries the port, and the body has newlines and indentation between elements; both
		// must still be served.
		String body = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<env:Body>\n  " + REQUEST + "\n</env:Body>\n</env:Envelope>";
		String answer = raw("POST /ws/ HTTP/1.1\r\nHost: localhost:" + port + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
		assertTrue(answer.contains("env:Envelope"), answer);
		assertTrue(logged(receiver.config.get("log-dir"), "_recv_ws_req_0.xml").contains(">hi</hello>"));

		server.stop();
		// Restarts on the same port, then sends from a processor with no configuration at all, so
		// sending must work without a log-dir.
		start(server, port);
		assertNotNull(new ReliableMessagingProcessor().doWSCall(null, doc(REQUEST), url, null, null), "sent with no log-dir");
		server.stop();
	}

	@Test
	void replyWithContentLengthIsReadWhileTheConnectionStaysOpen() throws Exception {
		// The peer writes a reply with Content-Length and then holds the socket open for 20 s;
		// returning within 10 s shows the client stops after Content-Length bytes instead of
		// waiting for end of stream.
		String reply = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body/></env:Envelope>";
		try (java.net.ServerSocket keepAlive = new java.net.ServerSocket(0)) {
			Thread peer = new Thread(() -> {
				try (Socket s = keepAlive.accept()) {
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length() + "\r\n\r\n" + reply).getBytes());
					Thread.sleep(20000);
				} catch (Exception e) {
				}
			});
			peer.start();
			long t0 = System.currentTimeMillis();
			Document resp = sender("http://localhost:1/s/").doWSCall(null, doc(REQUEST), "http://localhost:" + keepAlive.getLocalPort() + "/ka/", null, null);
			assertTrue(System.currentTimeMillis() - t0 < 10000);
			assertEquals("env:Envelope", resp.getDocumentElement().getNodeName());
			peer.interrupt();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void objectsSetSerializeSaveAndReadLogs() throws Exception {
		String dir = logDir("objects");
		receiver.config("log-dir", dir);
		// set-x stores config key x; putObject with set-config stores the key and value given;
		// getObject of config returns the config Hashtable serialized to bytes.
		receiver.getObject("set-x", "1");
		receiver.putObject("set-config", "y", "2");
		Hashtable<String, String> config = (Hashtable<String, String>) new ObjectInputStream(
			new ByteArrayInputStream((byte[]) receiver.getObject("config", null))).readObject();
		assertEquals("1", config.get("x"));
		assertEquals("2", config.get("y"));

		// save-config writes this file in the working folder; it is deleted first so a nonzero
		// length proves this call wrote it.
		File saved = new File("PatientTransferRequestModule.cfg");
		saved.delete();
		receiver.getObject("save-config", null);
		assertTrue(saved.length() > 0);

		// With no kept file the answer is an empty byte array; once h1-findBiz.xml exists in the
		// log folder, its bytes are returned.
		assertEquals(0, ((byte[]) receiver.getObject("h1", "findBiz")).length);
		new File(dir).mkdirs();
		java.nio.file.Files.writeString(new File(dir, "h1-findBiz.xml").toPath(), "<x/>");
		assertEquals("<x/>", new String((byte[]) receiver.getObject("h1", "findBiz")));
	}

	@Test
	void rmiHandlerAnswersWithItsBytes() throws Exception {
		port = freePort();
		String rmiUrl = "http://localhost:" + port + "/rmi/";
		Vector<String> seen = new Vector<String>();
		// A dynamic proxy stands in for the RMI interface: each call records its first argument
		// and its second as text, and answers fixed XML bytes; the first argument seen is the
		// service URL without its port.
		ReliableMessagingProcessorRmi rmi = (ReliableMessagingProcessorRmi) java.lang.reflect.Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] {ReliableMessagingProcessorRmi.class}, (p, m, a) -> {
				seen.add(a[0] + " " + new String((byte[]) a[1], StandardCharsets.UTF_8));
				return "<answer xmlns=\"urn:test\">done</answer>".getBytes(StandardCharsets.UTF_8);
			});
		server.addWebServiceRmi(rmiUrl, rmi);
		start(server, port);
		Document resp = sender("http://localhost:1/s/").doWSCall(null, doc(REQUEST), rmiUrl, null, null);
		server.stop();
		assertEquals("done", resp.getDocumentElement().getTextContent());
		assertTrue(seen.get(0).startsWith("http://localhost/rmi/ <"));
		assertTrue(seen.get(0).contains(REQUEST));
	}
}
