package org.bralalor.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Plain stand-in for smart-card readers (a device, not rebuilt): a java.security Provider whose
 * TerminalFactory type "SimulatedCards" lists one reader per card file (*.properties) in the folder
 * named by the system property simulated.cards.dir, each with its Thai citizen card inserted;
 * deleting the file pulls the card out (and the reader goes with it), writing it again puts a card
 * in. The card answers the SELECT of the Thai id applet and the reads
 * 80 B0 P1 P2 02 <2-byte length> with card data laid out at the offsets that
 * ThaiCitizenCardReaderAccess reads. Selected with -Djava.security.properties=stubs/smartcard.security
 * -Djavax.smartcardio.TerminalFactory.DefaultType=SimulatedCards
 */
public class SimulatedCardReaders extends Provider {
	public static final String TYPE = "SimulatedCards";
	public static final String FOLDER = "simulated.cards.dir";
	static final byte[] THAI_ID_APPLET = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
	static final Charset TIS620 = Charset.forName("TIS-620");

	public SimulatedCardReaders() {
		super("SimulatedCardReaders", "1.0", "Stand-in smart-card readers");
		put("TerminalFactory." + TYPE, Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		protected CardTerminals engineTerminals() {
			return new Terminals();
		}
	}

	static List<File> cardFiles() {
		File[] files = new File(System.getProperty(FOLDER, "stubs/cards")).listFiles((d, n) -> n.endsWith(".properties"));
		List<File> list = new ArrayList<File>(files == null ? List.of() : Arrays.asList(files));
		list.sort(null);
		return list;
	}

	static class Terminals extends CardTerminals {
		public List<CardTerminal> list(State state) {
			List<CardTerminal> list = new ArrayList<CardTerminal>();
			if (state == State.ALL || state == State.CARD_PRESENT) {
				for (File f : cardFiles()) list.add(new Terminal(f));
			}
			return list;
		}

		/** A reader comes or goes with its card file; with no reader at all it fails, as PC/SC does. */
		public boolean waitForChange(long timeout) throws CardException {
			List<File> before = cardFiles();
			if (before.isEmpty()) throw new IllegalStateException("No terminals available");
			long end = System.currentTimeMillis() + timeout;
			try {
				while (before.equals(cardFiles())) {
					if (timeout > 0 && System.currentTimeMillis() > end) return false;
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {
				throw new CardException(e);
			}
			return true;
		}
	}

	public static class Terminal extends CardTerminal {
		final File cardFile;

		public Terminal(File cardFile) {
			this.cardFile = cardFile;
		}

		public String getName() {
			return "Simulated reader " + cardFile.getName().replace(".properties", "");
		}

		public Card connect(String protocol) throws CardException {
			try {
				return new SimulatedCard(layout(cardFile), cardFile);
			} catch (Exception e) {
				throw new CardException(e);
			}
		}

		public boolean isCardPresent() {
			return cardFile.exists();
		}

		public boolean waitForCardPresent(long timeout) throws CardException {
			return waitFor(true, timeout);
		}

		public boolean waitForCardAbsent(long timeout) throws CardException {
			return waitFor(false, timeout);
		}

		/** Waits until the card file is there or gone, for ever when timeout is 0. */
		boolean waitFor(boolean present, long timeout) throws CardException {
			long end = System.currentTimeMillis() + timeout;
			try {
				while (cardFile.exists() != present) {
					if (timeout > 0 && System.currentTimeMillis() > end) return false;
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				throw new CardException(e);
			}
			return true;
		}
	}

	/** Card data: id at 4, Thai name at 0x11, English name at 0x75 with birth date and gender after
	 * it, issue and expiry dates at 0x167, photo at 0x17B (0x13FE bytes), address at 0x1579. */
	static byte[] layout(File cardFile) throws Exception {
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(cardFile), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		byte[] card = new byte[0x1579 + 100];
		put(card, 0x04, p.getProperty("id"), 13);
		put(card, 0x11, p.getProperty("thai-name"), 100);
		put(card, 0x75, p.getProperty("english-name"), 100);
		put(card, 0xD9, p.getProperty("birth-date"), 8);
		put(card, 0xE1, p.getProperty("gender"), 1);
		put(card, 0x167, p.getProperty("issue-date"), 8);
		put(card, 0x16F, p.getProperty("expire-date"), 8);
		byte[] photo = Files.readAllBytes(new File(cardFile.getParentFile(), p.getProperty("photo")).toPath());
		System.arraycopy(photo, 0, card, 0x17B, Math.min(photo.length, 0x13FE));
		put(card, 0x1579, p.getProperty("address"), 100);
		return card;
	}

	static void put(byte[] card, int offset, String text, int length) {
		Arrays.fill(card, offset, offset + length, (byte) ' ');
		byte[] b = text.getBytes(TIS620);
		System.arraycopy(b, 0, card, offset, Math.min(b.length, length));
	}

	static class SimulatedCard extends Card {
		final byte[] data;
		final File cardFile;
		final CardChannel channel = new CardChannel() {
			public Card getCard() {
				return SimulatedCard.this;
			}

			public int getChannelNumber() {
				return 0;
			}

			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				if (!cardFile.exists()) throw new CardException("card removed");
				if (command.getINS() == 0xA4) {
					return new ResponseAPDU(Arrays.equals(command.getData(), THAI_ID_APPLET) ? new byte[] {(byte) 0x90, 0x00} : new byte[] {0x6A, (byte) 0x82});
				}
				byte[] d = command.getData();
				if (command.getCLA() != 0x80 || command.getINS() != 0xB0 || d.length != 2) {
					return new ResponseAPDU(new byte[] {0x6D, 0x00});
				}
				int offset = (command.getP1() << 8) | command.getP2();
				int length = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
				byte[] r = new byte[length + 2];
				System.arraycopy(data, offset, r, 0, Math.max(0, Math.min(length, data.length - offset)));
				r[length] = (byte) 0x90;
				return new ResponseAPDU(r);
			}

			public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
				byte[] c = new byte[command.remaining()];
				command.get(c);
				byte[] r = transmit(new CommandAPDU(c)).getBytes();
				response.put(r);
				return r.length;
			}

			public void close() {
			}
		};

		SimulatedCard(byte[] data, File cardFile) {
			this.data = data;
			this.cardFile = cardFile;
		}

		public ATR getATR() {
			return new ATR(new byte[] {0x3B, 0x00});
		}

		public String getProtocol() {
			return "T=0";
		}

		public CardChannel getBasicChannel() {
			return channel;
		}

		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("only the basic channel");
		}

		public void beginExclusive() {
		}

		public void endExclusive() {
		}

		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("no control commands");
		}

		public void disconnect(boolean reset) {
		}
	}
}
