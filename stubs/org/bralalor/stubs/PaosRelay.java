/*
 * One accept thread hands each connection to a new thread, and handle parses the request line and
 * headers by hand, then dispatches on the path. A sender's request becomes a Pending that sits
 * first in its service's queue, then, once polled, in waiting under its response path. Its future
 * joins the sender's blocked thread, held 60 s at most, to the service's later post. Replies are
 * written as 200 with Connection: close.
 */
package org.bralalor.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for a PAOS relay, an outside server. A service with no open port of its own polls it
 * with GET /req (header PAOS: ver="urn:liberty:paos:2003-08";"serviceUrl") and gets the next
 * request for that serviceUrl, its env:Header given paos:Request (responseConsumerURL) and
 * sb:Correlation (messageID); it posts its answer to the responseConsumerURL. A sender posts its
 * request to POST /reqres; it is routed by wsa:To and answered with the service's answer.
 * GET /remove drops a service and ends its waiting poll. Start: PaosRelay port
 */
public class PaosRelay {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String WSA = "http://www.w3.org/2005/08/addressing";
	static final String PAOS = "urn:liberty:paos:2003-08";
	static final String SB = "urn:liberty:sb:2003-08";
	static final Object REMOVED = new Object();
	/** A poll with nothing to fetch is answered empty after this long, before the service's 45 s. */
	public long pollMillis = 30000;
	final Map<String, BlockingQueue<Object>> queues = new ConcurrentHashMap<String, BlockingQueue<Object>>();
	final Map<String, Pending> waiting = new ConcurrentHashMap<String, Pending>();
	final AtomicLong ids = new AtomicLong();
	final ServerSocket server;

	static class Pending {
		String id;
		Document request;
		CompletableFuture<byte[]> answer = new CompletableFuture<byte[]>();
	}

	public static void main(String[] args) throws Exception {
		new PaosRelay(Integer.parseInt(args[0]));
		System.out.println("PAOS relay on port " + args[0]);
	}

	public PaosRelay(int port) throws IOException {
		server = new ServerSocket(port);
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> handle(s)).start();
				} catch (IOException e) {
				}
			}
		}).start();
	}

	public void close() throws IOException {
		server.close();
	}

	void handle(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String path = readLine(in).split(" ")[1];
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int c = line.indexOf(':');
				headers.put(line.substring(0, c).trim().toUpperCase(), line.substring(c + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("CONTENT-LENGTH", "0")));
			String paos = headers.getOrDefault("PAOS", "");
			String service = paos.substring(paos.indexOf(';') + 1).replace("\"", "");
			byte[] answer = new byte[0];
			if ("/req".equals(path)) {
				answer = nextRequest(service);
			} else if ("/remove".equals(path)) {
				queue(service).add(REMOVED);
			} else if ("/reqres".equals(path)) {
				answer = relay(body);
			} else if (waiting.containsKey(path)) {
				waiting.remove(path).answer.complete(body);
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + answer.length
				+ "\r\nConnection: close\r\n\r\n").getBytes());
			out.write(answer);
		} catch (Exception e) {
		}
	}

	BlockingQueue<Object> queue(String service) {
		return queues.computeIfAbsent(service, k -> new LinkedBlockingQueue<Object>());
	}

	byte[] nextRequest(String service) throws Exception {
		Object next = queue(service).poll(pollMillis, TimeUnit.MILLISECONDS);
		if (!(next instanceof Pending)) return new byte[0];
		Pending p = (Pending) next;
		Document doc = p.request;
		Element header = (Element) doc.getElementsByTagNameNS(ENV, "Header").item(0);
		Element request = doc.createElementNS(PAOS, "paos:Request");
		request.setAttribute("responseConsumerURL", "/resp/" + p.id);
		Element corr = doc.createElementNS(SB, "sb:Correlation");
		corr.setAttribute("messageID", p.id);
		header.insertBefore(corr, header.getFirstChild());
		header.insertBefore(request, corr);
		waiting.put("/resp/" + p.id, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	byte[] relay(byte[] body) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Pending p = new Pending();
		p.id = "relay-" + ids.incrementAndGet();
		p.request = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		queue(p.request.getElementsByTagNameNS(WSA, "To").item(0).getTextContent()).add(p);
		return p.answer.get(60, TimeUnit.SECONDS);
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			if (b != '\r') sb.append((char) b);
		}
		return sb.toString();
	}
}
