/*
 * Tests the national ID card reader path against a simulated card provider, which reads card files
 * from a folder named by a system property. startAccess attaches the shared listener, which stores
 * each field it is given and can run an action when a chosen field arrives; a stub receiver
 * collects the documents sent to it. Tests check the listener fields, the day's CSV rows, removal
 * of the temporary photo, and delivery. They also check that partial or stopped reads leave no
 * record, and how the CheckReader001 monitor reacts as readers go and come. After each test every
 * access in started is stopped, and so is the server.
 */
package org.bralalor.dopa.sc;

import static org.bralalor.api.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.smartcardio.TerminalFactory;

import org.bralalor.api.ReliableMessagingProcessor;
import org.bralalor.api.WebServiceHttpServer;
import org.bralalor.stubs.SimulatedCardReaders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class CardReaderTest {
	static final File CARDS = new File("../../stubs/cards");
	static final String CARD1_ID = "1100700123456";
	static final String CARD2_ID = "3101200654321";

	Hashtable<Integer, Object> fields = new Hashtable<Integer, Object>();
	AtomicInteger entered = new AtomicInteger(), exited = new AtomicInteger();
	/**
	 * Volatile because the test thread sets these while the reader's thread reads them in the
	 * listener.
	 */
	volatile boolean failNextEntry;
	volatile int actAt;
	volatile Runnable act;
	ThaiCitizenCardReaderListener listener = new ThaiCitizenCardReaderListener() {
		public void stringRetrieved(int fieldCode, String s, ThaiCitizenCardReaderAccess tccra) {
			fields.put(fieldCode, s);
			// Runs act on the reader's thread at the moment that field is delivered, so a test can
			// pull the card or stop the access mid-read.
			if (fieldCode == actAt) act.run();
		}

		public void imageRetrieved(int fieldCode, Image img, ThaiCitizenCardReaderAccess tccra) {
			fields.put(fieldCode, img);
		}

		public void cardEntered(ThaiCitizenCardReaderAccess tccra) {
			entered.incrementAndGet();
			if (failNextEntry) {
				failNextEntry = false;
				// Throws on one entry only; the listener-error test expects the reader to survive
				// this and enter the card a second time.
				throw new IllegalStateException("listener failed");
			}
		}

		public void cardExited(ThaiCitizenCardReaderAccess tccra) {
			exited.incrementAndGet();
		}
	};
	Vector<Document> received = new Vector<Document>();
	ReliableMessagingProcessor receiver = new ReliableMessagingProcessor() {
		public void receive(Document recvdoc, String recvid, String sender, String reply, String msgid, Hashtable<String, Object> hash) {
			received.add(recvdoc);
		}
	};
	WebServiceHttpServer server = new WebServiceHttpServer();
	int port;
	Vector<ThaiCitizenCardReaderAccess> started = new Vector<ThaiCitizenCardReaderAccess>();

	@BeforeAll
	static void readersAndKey() throws Exception {
		// Makes TerminalFactory.getDefault use the simulated provider, and copies the test key
		// into ../conf under the name the accesses and the monitor are given.
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", SimulatedCardReaders.TYPE);
		Security.addProvider(new SimulatedCardReaders());
		new File("../conf").mkdirs();
		Files.copy(new File("../test-classes/peer.p12").toPath(), new File("../conf/peer.p12").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@AfterEach
	void stop() {
		for (ThaiCitizenCardReaderAccess access : started) access.stopAccess();
		server.stop();
	}

	/** A fresh folder of card files (copies of the sample card, address replaced when given). */
	void insert(String sample, String address) throws Exception {
		File dir = new File(logDir("cards"));
		dir.mkdirs();
		Files.copy(new File(CARDS, "photo.jpg").toPath(), new File(dir, "photo.jpg").toPath());
		String card = Files.readString(new File(CARDS, sample).toPath());
		// The replaced id is used by no other card, so CSV rows from this short-address record
		// could be counted apart from every other test's rows.
		if (address != null) card = card.replaceAll("address=.*", "address=" + address).replaceAll("id=.*", "id=5555500000001");
		Files.writeString(new File(dir, sample).toPath(), card);
		// Pointing the provider at a new folder each time keeps card files from other tests out of
		// sight.
		System.setProperty(SimulatedCardReaders.FOLDER, dir.getPath());
	}

	/** Puts a sample card in whole, as the reader's card file. */
	static void put(String sample, File card) throws Exception {
		// Copies to a temporary file and then moves it atomically, so the reader never sees a
		// half-written card file.
		File next = new File(card.getParent(), "next");
		Files.copy(new File(CARDS, sample).toPath(), next.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(next.toPath(), card.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	void serve() throws Exception {
		// Keeps a port chosen earlier, so an access can be aimed at it before the receiver is
		// running.
		if (port == 0) port = freePort();
		receiver.config("log-dir", logDir("card-receiver"));
		server.addWebService("http://xml.cardaccess.example:" + port + "/card/access/", receiver);
		start(server, port);
	}

	ThaiCitizenCardReaderAccess startAccess() throws Exception {
		ThaiCitizenCardReaderAccess access = new ThaiCitizenCardReaderAccess(TerminalFactory.getDefault().terminals().list().get(0));
		access.addListener(listener);
		access.setP12File("peer.p12", "changeit");
		access.startAccess();
		started.add(access);
		return access;
	}

	/** The program's monitor, once it has started an access for the one reader. */
	CheckReader001 startCheckReader() throws Exception {
		CheckReader001 cr = new CheckReader001();
		cr.sP12File = "peer.p12";
		cr.sP12Pass = "changeit";
		cr.startMonitor();
		// hsReader is filled by the monitor's thread; the wait ends once it holds exactly one
		// access.
		waitFor(() -> cr.hsReader != null && cr.hsReader.size() == 1, 10000);
		return cr;
	}

	void pointAtReceiver(ThaiCitizenCardReaderAccess access) {
		access.rmpAgent.config("target-host", "localhost");
		access.rmpAgent.config("target-port", "" + port);
	}

	Document receivedCard(String id) {
		for (Document d : received.toArray(new Document[0]))
			if (id.equals(d.getElementsByTagNameNS("*", "CitizenID").item(0).getTextContent()))
				return d;
		return null;
	}

	static File csv() {
		// The CSV file is named by the current day and shared across runs, so tests compare row
		// counts before and after instead of absolute counts.
		return new File("../cardlogs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
	}

	static long csvLines(String id) {
		try {
			return csv().exists() ? Files.readAllLines(csv().toPath()).stream().filter(l -> l.startsWith("\"" + id + "\"")).count() : 0;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	static int photoFiles() {
		return new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("dopa_image_")).length;
	}

	@Test
	void cardIsReadToListenersCsvAndReceiver() throws Exception {
		insert("card1.properties", null);
		serve();
		long before = csvLines(CARD1_ID);
		int photosBefore = photoFiles();
		long started = System.currentTimeMillis();
		pointAtReceiver(startAccess());
		waitFor(() -> fields.containsKey(ThaiCitizenCardReaderListener.CITIZEN_ID), 40000);
		// Fields must arrive within 5 s of starting, so the first read must not wait for the
		// monitor's 10 s interval.
		assertTrue(System.currentTimeMillis() - started < 5000, "the first read waited out the monitor's 10 s");
		waitFor(() -> receivedCard(CARD1_ID) != null, 40000);
		assertEquals(photosBefore, photoFiles(), "photo file left behind");

		for (int code = ThaiCitizenCardReaderListener.CITIZEN_ID; code <= ThaiCitizenCardReaderListener.PERSON_IMAGE; code++) assertTrue(fields.containsKey(code), "field " + code);
		assertEquals(CARD1_ID, fields.get(ThaiCitizenCardReaderListener.CITIZEN_ID));
		assertEquals("สมชาย", fields.get(ThaiCitizenCardReaderListener.THAI_GIVENNAME));
		assertEquals("Jaidee", fields.get(ThaiCitizenCardReaderListener.ENG_FAMILYNAME));
		assertEquals("25700114", fields.get(ThaiCitizenCardReaderListener.EXPIRE_DATE));
		assertTrue(((String) fields.get(ThaiCitizenCardReaderListener.ADDRESS)).endsWith("#จังหวัดปทุมธานี"));
		assertTrue(fields.get(ThaiCitizenCardReaderListener.PERSON_IMAGE) instanceof Image);

		Document card = receivedCard(CARD1_ID);
		assertEquals("rsm:ThaiCitizenCardAccess", card.getDocumentElement().getNodeName());
		byte[] photo = java.util.Base64.getDecoder().decode(card.getElementsByTagNameNS("*", "PhotoBinaryObject").item(0).getTextContent());
		// Only the first 386 bytes of the photo decoded from the message are compared with the
		// sample file.
		assertArrayEquals(Files.readAllBytes(new File(CARDS, "photo.jpg").toPath()), java.util.Arrays.copyOf(photo, 386));
		assertTrue(Files.readAllLines(csv().toPath()).get(0).startsWith("\"ram:CitizenID\",\"ram:Title\""));
		assertEquals(before + 1, csvLines(CARD1_ID));
	}

	@Test
	void shortAddressGivesNoCsvLineOrMessage() throws Exception {
		// The address has only three #-separated parts; building the record must fail with
		// ArrayIndexOutOfBoundsException reported on System.err, and no CSV row or message may
		// result.
		insert("card1.properties", "12#Moo 1#Bangkok");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		ThaiCitizenCardReaderAccess access = startAccess();
		waitFor(() -> fields.containsKey(ThaiCitizenCardReaderListener.PERSON_IMAGE), 40000);
		Thread.sleep(1000);
		// stderr is restored before asserting, so a failing assertion does not leave it
		// redirected.
		System.setErr(stderr);
		assertTrue(err.toString().contains("ArrayIndexOutOfBoundsException"), "the failed record is reported");
		assertEquals("12#Moo 1#Bangkok", fields.get(ThaiCitizenCardReaderListener.ADDRESS));
		assertEquals(0, csvLines("5555500000001"));
		assertTrue(access.rmpAgent.history(null).isEmpty());
	}

	@Test
	void cardPulledOutWhileReadGivesNoRecordWithTheCardBeforeItsData() throws Exception {
		insert("card1.properties", null);
		File card = new File(System.getProperty(SimulatedCardReaders.FOLDER), "card1.properties");
		long before = csvLines(CARD2_ID);
		startAccess();
		waitFor(() -> fields.containsKey(ThaiCitizenCardReaderListener.PERSON_IMAGE), 40000);
		// Pulling the first card makes exited 1; card2 is then put in and deleted again as soon as
		// its CITIZEN_ID arrives, so its read is cut short and must leave no CSV row.
		card.delete();
		waitFor(() -> exited.get() == 1, 10000);
		actAt = ThaiCitizenCardReaderListener.CITIZEN_ID;
		act = card::delete;
		put("card2.properties", card);
		waitFor(() -> exited.get() == 2, 20000);
		assertEquals(CARD2_ID, fields.get(ThaiCitizenCardReaderListener.CITIZEN_ID));
		assertEquals(before, csvLines(CARD2_ID));
	}

	@Test
	void stopWhileTheCardIsReadGivesNoRecord() throws Exception {
		insert("card2.properties", null);
		long before = csvLines(CARD2_ID);
		// stopAccess is called from inside the listener, on the reader's thread, while the expiry
		// date is being delivered; no CSV row may follow.
		actAt = ThaiCitizenCardReaderListener.EXPIRE_DATE;
		act = () -> started.get(0).stopAccess();
		startAccess();
		waitFor(() -> fields.containsKey(ThaiCitizenCardReaderListener.EXPIRE_DATE), 40000);
		Thread.sleep(1000);
		assertEquals(before, csvLines(CARD2_ID));
	}

	@Test
	void checkReaderWatchesOnOnceItsLastReaderIsGoneAndReadsOneThatComesBackOnce() throws Exception {
		insert("card1.properties", null);
		File dir = new File(System.getProperty(SimulatedCardReaders.FOLDER));
		long first = csvLines(CARD1_ID);
		CheckReader001 cr = startCheckReader();
		started.addAll(cr.hsReader.values());
		waitFor(() -> csvLines(CARD1_ID) > first, 20000);
		// Deleting the only card file makes the reader vanish, so the monitor must empty hsReader;
		// putting the file back must bring exactly one access, which reads the card once.
		new File(dir, "card1.properties").delete();
		waitFor(() -> cr.hsReader.isEmpty(), 10000);
		long before = csvLines(CARD1_ID);
		put("card1.properties", new File(dir, "card1.properties"));
		waitFor(() -> cr.hsReader.size() == 1, 10000);
		cr.bMonitor = false;
		started.addAll(cr.hsReader.values());
		waitFor(() -> csvLines(CARD1_ID) > before, 20000);
		Thread.sleep(3000);
		assertEquals(before + 1, csvLines(CARD1_ID), "the reader that came back is read once");
	}

	@Test
	void secondReaderAttachedBeforeTheFirstCardsMessageIsSentEachMessageArrivesOnce() throws Exception {
		insert("card1.properties", null);
		File dir = new File(System.getProperty(SimulatedCardReaders.FOLDER));
		port = freePort();
		long first = csvLines(CARD1_ID);
		CheckReader001 cr = startCheckReader();
		started.addAll(cr.hsReader.values());
		pointAtReceiver(started.get(0));
		// the receiver is down: the first card's message stays queued, and is retried
		waitFor(() -> csvLines(CARD1_ID) > first, 20000);
		// A second card appears as a second reader while the first message is still queued; each
		// access is then aimed at the receiver, which starts only afterwards, and no RELID may
		// repeat.
		put("card2.properties", new File(dir, "card2.properties"));
		waitFor(() -> cr.hsReader.size() == 2, 10000);
		cr.bMonitor = false;
		for (ThaiCitizenCardReaderAccess access : cr.hsReader.values())
			if (!started.contains(access)) started.add(access);
		pointAtReceiver(started.get(1));
		serve();
		waitFor(() -> receivedCard(CARD1_ID) != null && receivedCard(CARD2_ID) != null, 20000);
		Thread.sleep(3000);
		Vector<Hashtable<String, Object>> history = receiver.history(null);
		assertEquals(history.size(), history.stream().map(h -> h.get("RELID")).distinct().count(), "a message was delivered twice");
	}

	@Test
	void listenerErrorEndsOnlyThatRoundAndTheCardIsReadAfterAPause() throws Exception {
		insert("card1.properties", null);
		failNextEntry = true;
		startAccess();
		waitFor(() -> CARD1_ID.equals(fields.get(ThaiCitizenCardReaderListener.CITIZEN_ID)), 20000);
		// Two entries: the first threw in the listener and ended that round, and the card was
		// entered again after a pause and read.
		assertEquals(2, entered.get());
	}

	@Test
	void checkReaderSignsWithTheKeyItIsGiven() throws Exception {
		insert("card2.properties", null);
		serve();
		CheckReader001 cr = startCheckReader();
		cr.bMonitor = false;
		ThaiCitizenCardReaderAccess access = cr.hsReader.values().iterator().next();
		started.add(access);
		pointAtReceiver(access);
		waitFor(() -> receivedCard(CARD2_ID) != null, 40000);
		// The monitor was given sP12File and sP12Pass, so the message its access sends must carry
		// a ds:Signature.
		assertTrue(logged(receiver.config.get("log-dir"), "_recv_ws_req.xml").contains("ds:Signature"));
	}
}
