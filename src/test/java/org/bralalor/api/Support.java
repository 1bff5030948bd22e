/*
 * Helpers shared by the api and card tests: free ports, a new log folder for each use, parsing and
 * printing XML, starting a server and waiting for it to accept, and polling a condition. logged
 * reads back what a processor wrote under its log folder, which holds one folder per day.
 */
package org.bralalor.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Shared test helpers: free ports, fresh log folders under target/, XML in and out. */
public class Support {
	public static int freePort() throws Exception {
		// Port 0 makes the system pick a free ephemeral port; the socket is closed before
		// returning so the server under test can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static String logDir(String name) {
		// The nanoTime suffix gives every call a folder of its own, so logged sees only what this
		// test wrote.
		return new File("../test-logs/" + name + "-" + System.nanoTime()).getPath();
	}

	public static Document doc(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups the tests make.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static String xml(Document doc) throws Exception {
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}

	/** Starts the server and waits until its port accepts connections. */
	public static void start(WebServiceHttpServer server, int port) throws Exception {
		server.start();
		// server.start can return before the port accepts, so this connects repeatedly, for up to
		// 5 s, until a connection succeeds.
		waitFor(() -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 5000);
	}

	public static void waitFor(BooleanSupplier cond, long millis) throws Exception {
		// Checks the condition every 50 ms and throws an AssertionError once millis have passed;
		// with 5000 and a condition true after 120 ms, it returns after the third check.
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** The content of the one file under dir whose name ends with suffix. */
	public static String logged(String dir, String suffix) throws Exception {
		// With no such folder, days is null and the loop throws NullPointerException; the first
		// matching file found is read, and listFiles gives no fixed order.
		File[] days = new File(dir).listFiles(File::isDirectory);
		for (File day : days) {
			File[] found = day.listFiles((d, n) -> n.endsWith(suffix));
			if (found != null && found.length > 0) return Files.readString(found[0].toPath());
		}
		throw new AssertionError("no *" + suffix + " in " + dir);
	}
}
