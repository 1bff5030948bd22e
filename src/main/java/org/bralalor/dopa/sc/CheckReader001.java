package org.bralalor.dopa.sc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Watches attached smart card readers and keeps one started access object per reader name.
 */
public class CheckReader001 {
	volatile Hashtable<String,ThaiCitizenCardReaderAccess> hsReader;
	volatile boolean bMonitor = false;
	String sP12File, sP12Pass;
	public static void main(String argv[]) throws Exception {
		CheckReader001 cr = new CheckReader001();
		// the PKCS#12 file (looked up in ../conf/) and its password sign the card messages
		cr.sP12File = argv[0];
		cr.sP12Pass = argv[1];
		cr.startMonitor();
	}
	class CheckReaderThread extends Thread{
		public void run() {
			// Set before monitoring so the loop in monitorReaders runs until the flag is cleared.
			bMonitor = true;
			monitorReaders();
		}
	}
	public void monitorReaders()  {
		try {
			hsReader = new Hashtable<String,ThaiCitizenCardReaderAccess>();
			TerminalFactory factory = TerminalFactory.getDefault();
			ThaiCitizenCardReaderAccess tccra;
			while (bMonitor) {
				CardTerminals terminals = null;
				terminals = factory.terminals();
				List lsTerm;
				try {
					// Listing can fail when no reader service is available; it is retried after
					// one second.
					lsTerm = terminals.list();
				} catch (Exception e) {
					e.printStackTrace();
					Thread.sleep(1000);
					continue;
				}
				if (lsTerm==null) continue;
				ListIterator termIter = lsTerm.listIterator();
				CardTerminal cterm = null;
				Hashtable<String,ThaiCitizenCardReaderAccess> newReader = new Hashtable<String,ThaiCitizenCardReaderAccess>();
				String key;
				Enumeration<String> eNumRd;
				// start access for newly attached readers
				while (termIter.hasNext()) {
					cterm = (CardTerminal) termIter.next();
					key = cterm.getName();
					// Existing readers keep their access object, so startAccess runs once per
					// reader while it stays attached.
					if ((tccra= hsReader.get(key))==null) {
						tccra = new ThaiCitizenCardReaderAccess(cterm);
						tccra.setP12File(sP12File, sP12Pass);
						tccra.startAccess();
					}
					newReader.put(key, tccra);
					hsReader.put(key, tccra);
				}
				// drop readers that are no longer present
				eNumRd = hsReader.keys();
				while (eNumRd.hasMoreElements()) {
					key = eNumRd.nextElement();
					if (newReader.get(key)==null) {
						// a removed reader's access stops; if the reader comes back, a new one starts
						hsReader.remove(key).stopAccess();
					}
				}
				// Blocks until a reader is attached or removed, so the loop does not spin; when
				// waiting fails (no reader left, or the service stopped) it looks again after one second.
				try {
					terminals.waitForChange();
				} catch (Exception e) {
					e.printStackTrace();
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void startMonitor() {
		new CheckReaderThread().start();
	}
}
