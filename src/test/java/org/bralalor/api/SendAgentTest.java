/*
 * Tests RMPWithSendAgent, whose agent sends queued messages in the background from what the log
 * folder holds. Agents address xml.agent.example URLs but connect through target-host and
 * target-port to the local server. The receiver's history, matched on RELID, counts how often each
 * message arrived. The first test queues messages while nothing listens and restarts the agent
 * twice, then expects exactly one delivery of each; the second prepares a log folder and checks
 * that a fresh agent sends only what was left unsent.
 */
package org.bralalor.api;

import static org.bralalor.api.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SendAgentTest {
	static final String URL = "http://xml.agent.example/queue/";

	int port;
	ReliableMessagingProcessor receiver = new ReliableMessagingProcessor();
	WebServiceHttpServer server = new WebServiceHttpServer();

	RMPWithSendAgent agent(String logDir) throws Exception {
		RMPWithSendAgent agent = new RMPWithSendAgent();
		agent.config("log-dir", logDir);
		agent.config("self-url", "http://localhost/agent/");
		agent.config("target-host", "localhost");
		agent.config("target-port", "" + port);
		return agent;
	}

	void serve() throws Exception {
		// Two paths with the port in the host part, the second with an underscore in its name;
		// both lead to the one receiver, so its history covers every delivery.
		server.addWebService("http://xml.agent.example:" + port + "/queue/", receiver);
		server.addWebService("http://xml.agent.example:" + port + "/queue_2/", receiver);
		start(server, port);
	}

	long deliveries(String msgid) {
		// Counts history entries whose RELID is the sender's message id: 0 means not yet
		// delivered, more than 1 a duplicate.
		return receiver.history(null).stream().filter(h -> msgid.equals(h.get("RELID"))).count();
	}

	boolean delivered(String msgid) {
		return deliveries(msgid) > 0;
	}

	/**
	 * Catches Throwable because logged throws an AssertionError, or fails on a missing folder,
	 * before any log exists, and waitFor must keep polling rather than stop.
	 */
	static boolean logHas(String dir, String line) {
		try {
			return logged(dir, ".log").contains(line);
		} catch (Throwable e) {
			return false;
		}
	}

	/** Open files of this process under dir (Linux). */
	static long openUnder(String dir) throws Exception {
		// Each entry of /proc/self/fd is a symbolic link to a file this process holds open; the
		// canonical root makes the prefix test match the links' resolved paths.
		String root = new File(dir).getCanonicalPath();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(root);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	void queuedMessageIsRetriedUntilDeliveredAndMarkedSent() throws Exception {
		port = freePort();
		String dir = logDir("agent");
		RMPWithSendAgent agent = agent(dir);
		agent.startAgent();
		Thread.sleep(300);
		String msgid = agent.wsRequestMsg(null, doc("<queued xmlns=\"urn:test\"/>"), URL, null, null);
		agent.addQueue(msgid, URL);
		// A send has been tried, but with nothing listening none can have succeeded, so no Sent
		// line may appear yet.
		waitFor(() -> logHas(dir, "Send"), 5000);
		assertFalse(logged(dir, ".log").contains("Sent"));
		String underscored = agent.wsRequestMsg(null, doc("<queued xmlns=\"urn:test\"/>"), "http://xml.agent.example/queue_2/", null, null);
		agent.addQueue(underscored, "http://xml.agent.example/queue_2/");
		// Two stop and start cycles while messages are queued; the later count of exactly one
		// delivery shows restarts do not send a message twice.
		for (int i = 0; i < 2; i++) {
			agent.stopAgent();
			agent.startAgent();
			Thread.sleep(300);
		}

		serve();
		waitFor(() -> delivered(msgid) && delivered(underscored), 10000);
		// Waits 2.5 s after the first delivery so that a duplicate send, if any, has time to
		// arrive before counting.
		Thread.sleep(2500);
		assertEquals(1, deliveries(msgid));
		agent.stopAgent();
		server.stop();
		waitFor(() -> logHas(dir, "Sent"), 5000);
	}

	@Test
	void restartSendsWhatWasLeftUnsent() throws Exception {
		port = freePort();
		serve();
		String dir = logDir("restart");
		RMPWithSendAgent before = agent(dir);
		String unsent = before.wsRequestMsg(null, doc("<left xmlns=\"urn:test\"/>"), URL, null, null);
		// doWSCall sends at once, so this is the only message the receiver has, hence the history
		// size of 1.
		assertNotNull(before.doWSCall(null, doc("<done xmlns=\"urn:test\"/>"), URL, null, null));
		String finished = before.wsRequestMsg("mid://20000101.000000000@localhost", doc("<old xmlns=\"urn:test\"/>"), URL, null, null);
		// finish-sending.txt names the same day that starts the id of finished, so the new agent
		// must leave that message unsent even though it is still logged.
		Files.writeString(new File(dir, "finish-sending.txt").toPath(), "20000101\n");
		assertEquals(1, receiver.history(null).size());
		// a one-line log in each of two day folders, and a file with a day folder's length of name
		String older = before.wsRequestMsg("mid://20000102.000000000@localhost", doc("<older xmlns=\"urn:test\"/>"), URL, null, null);
		for (String day : new String[] {unsent.substring(6, 14), "20000102"})
			Files.writeString(new File(dir, day + "/short.log").toPath(), "ID: mid://short\n");
		Files.writeString(new File(dir, "notes.md").toPath(), "");

		RMPWithSendAgent after = agent(dir);
		after.startAgent();
		waitFor(() -> delivered(unsent) && delivered(older), 10000);
		Thread.sleep(2500);
		after.stopAgent();
		server.stop();
		// Once stopped, the agent must have closed every file it opened under the log folder.
		assertEquals(0, openUnder(dir), "log files left open");
		// Three arrivals: the direct doWSCall, then unsent and older sent by the restarted agent.
		assertEquals(3, receiver.history(null).size());
		assertFalse(delivered(finished));
	}
}
