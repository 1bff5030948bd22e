package org.bralalor.examples;

import java.util.Hashtable;

import org.bralalor.api.ReliableMessagingProcessor;
import org.bralalor.api.WebServiceHttpServer;
import org.w3c.dom.Document;

/**
 * Serves a ReliableMessagingProcessor at the URL given as the first argument, logging under the
 * folder given as the second, and prints each document it receives.
 * Example: WebServiceExample http://localhost:8080/ws/ target/example-logs
 */
public class WebServiceExample {
	public static void main(String[] args) throws Exception {
		ReliableMessagingProcessor rmp = new ReliableMessagingProcessor() {
			public void receive(Document recvdoc, String recvid, String sender, String reply, String msgid, Hashtable<String, Object> hash) {
				try {
					System.out.println(recvid + " from " + reply + ":");
					javax.xml.transform.TransformerFactory.newInstance().newTransformer()
						.transform(new javax.xml.transform.dom.DOMSource(recvdoc), new javax.xml.transform.stream.StreamResult(System.out));
					System.out.println();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		rmp.config("log-dir", args[1]);
		WebServiceHttpServer server = new WebServiceHttpServer();
		server.addWebService(args[0], rmp);
		server.start();
		System.out.println("serving " + args[0]);
	}
}
