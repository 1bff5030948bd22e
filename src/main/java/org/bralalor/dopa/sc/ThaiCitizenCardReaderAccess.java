/*
 * Watches one smart-card terminal and reads citizen data and a photo from each inserted card. It
 * reports each field to registered listeners, then builds a namespaced XML record for a message
 * agent and appends a matching row to a CSV file named from the message id. setP12File must run
 * before startAccess, which starts a monitor thread. In each round the monitor creates one access
 * thread; for every card it fills that thread's command array and wakes it through objSync and the
 * requested flag. The access thread connects, sends the commands in index order, parses each reply
 * by its index, and notifies objSync when it is done. The shared running flag ends both loops, and
 * stopAccess clears it.
 */
package org.bralalor.dopa.sc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bralalor.api.Base64;
import org.bralalor.api.RMPWithSendAgent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ThaiCitizenCardReaderAccess {
	
	/**
	 * Namespace URIs for the "ram:" and "rsm:" prefixes used on every element of the XML record.
	 */
	String ram = 
		"urn:th:gov:egif:data:standard:ReusableAggregateBusinessInformationEntity:1.0";
	String rsm =
		"urn:th:gov:egif:data:standard:RootSchema:1.0";
	/**
	 * Listeners are looped over by index on the reader threads; each Vector call is synchronized
	 * on its own, but a whole loop is not.
	 */
	volatile Vector vListener = new Vector();

	public void addListener(ThaiCitizenCardReaderListener l) {vListener.add(l);}
	public void removeListener(ThaiCitizenCardReaderListener l) {vListener.remove(l);}
	public void removeAllListener() {	vListener.removeAllElements();}
	
	CardTerminal terminal = null;
	/**
	 * new String makes an object separate from the interned "obj" literal, so only this class
	 * locks or notifies on it. It is both the lock and the signal between the monitor and the
	 * access thread.
	 */
	String objSync = new String("obj");
	/**
	 * Read by both threads at the top of their loops; clearing it stops the monitor and the access
	 * thread after their current step.
	 */
	volatile boolean running = true;

	public ThaiCitizenCardReaderAccess(CardTerminal terminal ) {
		this.terminal = terminal;
	}

	/**
	 * Runs a round per outer-loop pass: it starts one access thread and then serves card after
	 * card with it until an error or a stop. After an error it pauses 5 seconds and begins a new
	 * round with a new access thread.
	 */
	class CardReaderMonitor extends Thread {
		public void run() {
			boolean needwait = true;
			while (running) {
				try {
					needwait = true;
					// If a card is already in the reader when the round starts, the first pass
					// reads it without waiting for an insertion.
					if (terminal.isCardPresent()) needwait = false;
					// The thread is a daemon, so it does not keep the JVM alive; it is shared by
					// every card in this round.
					CardAccessThread cat = new CardAccessThread();
					cat.setDaemon(true);
					cat.start();
	
					int i=0, j;
					
					try {
						while (running) {
							// A timeout of 0 waits with no limit. After a removal, needwait is
							// true again, so each later pass blocks until a new card arrives.
							if (needwait) terminal.waitForCardPresent(0);
							
							for (i=0; i<vListener.size(); i++) 
								((ThaiCitizenCardReaderListener)vListener.get(i)).cardEntered(ThaiCitizenCardReaderAccess.this);
		
		
							/************* Start reading card **************/
							i = 0;
						
							{	//thai id
								// Index 0 must be this select command. The access thread also uses
								// index 0 to clear the photo buffer before any chunk arrives.
								byte[] b = {0x00, (byte)0xA4, 0x04, 0x00, 0x08, (byte)0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01, 0x00};
								cat.com[i++] = new CommandAPDU(b);
							}
		
							{	//id
								// Each read command puts the offset in bytes 2 and 3 and the reply
								// length in the last byte. The access thread parses exactly that
								// many bytes: 0x11 = 17 here, of which bytes 4 to 16 form the id.
								byte[] b = {(byte)0x80, (byte)0xB0, 0x00, 0x00, 0x02, 0x00, 0x11};
								cat.com[i++] = new CommandAPDU(b);
							}
		
							{	//thai name
								byte[] b = {(byte)0x80, (byte)0xB0, 0x00, 0x11, 0x02, 0x00, 0x32};
								cat.com[i++] = new CommandAPDU(b);
							}
		
							{	//eng name
								byte[] b = {(byte)0x80, (byte)0xB0, 0x00, 0x75, 0x02, 0x00, 0x6d};
								cat.com[i++] = new CommandAPDU(b);
							}
		
							{	//address
								byte[] b = {(byte)0x80, (byte)0xB0, 0x15, 0x79, 0x02, 0x00, 0x64};
								cat.com[i++] = new CommandAPDU(b);
							}
		
							{	//date
								int a = 0x0167;
								// The 16-bit offset is split high byte first: 0x0167 gives bytes
								// 0x01 and 0x67. 0x12 = 18 bytes are read, and the first 16 hold
								// two 8-character dates.
								byte[] b = {(byte)0x80, (byte)0xB0, (byte)(a>>8), (byte)a, 0x02, 0x00, 0x12};
								cat.com[i++] = new CommandAPDU(b);
							}
							
							// The photo is read in 21 chunks that land at indices 6 to 26. Chunks
							// 0 to 19 are 0xFE = 254 bytes each and the last is 0x26 = 38 bytes,
							// for 20*254+38 = 5118 = 0x13FE, the size of the image buffer.
							int len = 0xFE;
							for (j=0; j<=20; j++) {
								// The card offset moves forward by 254 per chunk. For j = 1: 254 +
								// 0x017B = 0x0279, sent as 0x02, 0x79.
								int a = j*len + 0x017b;
								int b0 = len;
								if (j==20) b0 = 0x26;
								byte[] b = {(byte)0x80, (byte)0xB0, (byte)(a>>8), (byte)a, 0x02, 0x00, (byte)b0};
								cat.com[i++] = new CommandAPDU(b);
							}
							
							// The commands are filled in before requested is set under the lock,
							// so the access thread never starts with a half-filled array.
							synchronized(objSync) {
								cat.requested = true;	// kept for a thread not yet waiting
								objSync.notifyAll();	// set card access thread starting
							}
							// The access thread notifies objSync when it finishes. The 10-second
							// limit keeps the monitor moving if that notify comes before this wait
							// begins, or never comes.
							synchronized(objSync) {
								objSync.wait(10000);	// wait for card access thread finished
							}
							/************* End reading card **************/

							// read or not, a card is read once: wait until it is removed
							{
								// wait until the card is removed
								for (;;) {
									try {
										terminal.waitForCardAbsent(0);
										needwait = true;
										break;
									} catch (CardException ce) {
										// A reader failure leaves the card loop. The outer catch
										// then retires the access thread and, while running,
										// starts a new round after a pause.
										throw ce;	// the reader failed: handled below, tried again after a pause
									} catch (Exception e) {
										break;
									}
								}
							}
							
							for (i=0; i<vListener.size(); i++) 
								((ThaiCitizenCardReaderListener)vListener.get(i)).cardExited(ThaiCitizenCardReaderAccess.this);
						}
					}
					catch (Exception e) {
						// Retiring means setting retired and requested together under the lock.
						// That wakes the access thread, which sees retired and leaves its loop, so
						// no thread from this round stays blocked.
						System.out.println("Error 001");
						e.printStackTrace();
						// an error ends this round's access thread only; unless stopped, the monitor
						// tries again after a pause, with a new one
						cat.retired = true;
						synchronized(objSync) {
							cat.requested = true;
							objSync.notifyAll();
						}
						// When stopped, the error is not rethrown. Control falls through to
						// stopAccess and the exit notification instead of the pause and retry.
						if (running) throw e;
					}

					// Reached when the card loop ends because running was cleared.
					stopAccess();
					for (i=0; i<vListener.size(); i++) 
						((ThaiCitizenCardReaderListener)vListener.get(i)).cardExited(ThaiCitizenCardReaderAccess.this);

				} catch (Exception e) { e.printStackTrace(); 
					try {Thread.sleep(5000);} 
					catch (Exception ee) {}
				}
			} //while
		} //run
	} //class
	/**
	 * Counts connections made by any access thread; it is printed next to each id read.
	 */
	int readCnt = 0;
	String sPKCS12file;
	String sPKCS12pass;
	String sCommonName;
	/**
	 * Carries out one card read per request. Fields of the last read stay in its fields for
	 * building the record.
	 */
	class CardAccessThread extends Thread {
		volatile Card card;
		volatile CardChannel channel;
		/**
		 * Only indices 0 to 26 are filled. The reply to command i is kept in res[i], and the
		 * switch below picks its parser by that same index.
		 */
		volatile ResponseAPDU[] res = new ResponseAPDU[100];
		volatile CommandAPDU[] com = new CommandAPDU[100];
		volatile int status;
		volatile boolean requested, retired;
		/**
		 * 0x13FE = 5118 bytes, exactly the 21 photo chunks laid end to end.
		 */
		byte[] image = new byte[0x13FE];
		String id=null, thname=null, enname=null, addr=null, birthdate=null, gender=null, issuedate=null, expiredate=null;
		Calendar startTime;
		
		public void run() {
			while (running) {
				card = null;
				try {
					synchronized(objSync) {
						while (!requested) objSync.wait();	//wait for start card access thread
						requested = false;
					}
					// Set only by the monitor's error path; the thread ends here rather than read
					// with a stale round.
					if (retired) break;
					// Waits 2 × 100 ms after the request before connecting.
					int pauses = 2;
					while (pauses > 0) {
						Thread.sleep(100);
						pauses--;
					}
					
					// "T=0" asks the terminal for that protocol.
					card = terminal.connect("T=0");	// a failure ends this read and is reported below
					startTime = Calendar.getInstance();
					readCnt++;

					channel = card.getBasicChannel();
					status = 0;
					id = null; thname=null; enname=null; addr=null; birthdate=null; gender=null;
					// A stop cuts the loop short, and status then stays 0 below.
					for (int i=0; running && i<com.length; i++) {
						if (com[i] == null) continue;
						// Waits 50 ms before each command after the first.
						if (i>0) Thread.sleep(50);
						try {
							res[i] = channel.transmit(com[i]);
						} catch (Exception e) {
							res[i] = null;	// no reply of an earlier card stays
							throw e;
						}

						switch (i) {
						case 0:
							// clear the photo buffer
							for (int j=0; j<image.length; j++) image[j] = 0;
							break;
						case 1: 
							byte[] b = res[i].getBytes();
							// Thirteen characters from byte 4, decoded with the platform default
							// charset.
							id = new String(b, 4, 13);
							for (int ii=0; ii<vListener.size(); ii++) 
								((ThaiCitizenCardReaderListener)vListener.get(ii))
									.stringRetrieved(ThaiCitizenCardReaderListener.CITIZEN_ID, id, ThaiCitizenCardReaderAccess.this);
							System.out.println("    ... 003:" + readCnt + ":" + id);
							break;
						case 2: 
							b = res[i].getBytes();
							// The name fields are TIS-620 bytes. If the JVM lacks that charset,
							// this throws and the read fails.
							thname = new String(b, 0, 50, "TIS-620");
							int sp = thname.indexOf(" ");
							// Cuts at the first space, so padding after the name goes. A space at
							// index 0 leaves the string whole.
							if (sp > 0) thname = thname.substring(0, sp);
							// Fields are split on '#': "Mr#John##Smith" gives [Mr, John, "",
							// Smith]. Index 2 is the middle name and index 3 must exist, or the
							// read fails.
							String[] sa = thname.split("#");
							for (int j=0; j<vListener.size(); j++) {
								((ThaiCitizenCardReaderListener)vListener.get(j))
								.stringRetrieved(ThaiCitizenCardReaderListener.THAI_TITLE, sa[0], ThaiCitizenCardReaderAccess.this);
								((ThaiCitizenCardReaderListener)vListener.get(j))
								.stringRetrieved(ThaiCitizenCardReaderListener.THAI_GIVENNAME, sa[1], ThaiCitizenCardReaderAccess.this);
								((ThaiCitizenCardReaderListener)vListener.get(j))
								.stringRetrieved(ThaiCitizenCardReaderListener.THAI_FAMILYNAME, sa[3], ThaiCitizenCardReaderAccess.this);
							}
							break;
						case 3: 
							b = res[i].getBytes();// TIS 620
							enname = new String(b, 0, 50, "TIS-620");
							
							// The same reply carries the birth date at bytes 100 to 107 and the
							// gender at byte 108. That is why 0x6d = 109 bytes are requested.
							birthdate = new String(b, 100, 8, "TIS-620");
							gender = new String(b, 108, 1, "TIS-620");
							
							sp = enname.indexOf(" ");
							if (sp > 0) enname = enname.substring(0, sp);

							sa = enname.split("#");
							for (int j=0; j<vListener.size(); j++) {
								// Unlike case 2, each listener's exception is swallowed here, so
								// one failing listener neither stops the others nor ends the read.
								try {
									((ThaiCitizenCardReaderListener)vListener.get(j)).stringRetrieved(
											ThaiCitizenCardReaderListener.ENG_TITLE, sa[0], ThaiCitizenCardReaderAccess.this);
									((ThaiCitizenCardReaderListener)vListener.get(j)).stringRetrieved(
											ThaiCitizenCardReaderListener.ENG_GIVENNAME, sa[1], ThaiCitizenCardReaderAccess.this);
									((ThaiCitizenCardReaderListener)vListener.get(j)).stringRetrieved(
											ThaiCitizenCardReaderListener.ENG_FAMILYNAME, sa[3], ThaiCitizenCardReaderAccess.this);
									((ThaiCitizenCardReaderListener)vListener.get(j)).stringRetrieved(
											ThaiCitizenCardReaderListener.BIRTHDATE, birthdate, ThaiCitizenCardReaderAccess.this);
									((ThaiCitizenCardReaderListener)vListener.get(j)).stringRetrieved(
											ThaiCitizenCardReaderListener.GENDER, gender, ThaiCitizenCardReaderAccess.this);
								} catch (Exception e) {}
							}
							break;
						case 4: 
							b = res[i].getBytes(); // TIS 620
							addr = new String(b, 0, 100, "TIS-620");
							// A run of six spaces, not one, marks the end, so single spaces
							// between address words survive.
							sp = addr.indexOf("      ");
							if (sp > 0) addr = addr.substring(0, sp);
							for (int j=0; j<vListener.size(); j++) {
								((ThaiCitizenCardReaderListener)vListener.get(j)).stringRetrieved(
										ThaiCitizenCardReaderListener.ADDRESS, addr, ThaiCitizenCardReaderAccess.this);
							}
							break;
						case 5: 
							b = res[i].getBytes();
							// Issue date in bytes 0 to 7 and expiry date in bytes 8 to 15, decoded
							// with the default charset.
							issuedate = new String(b, 0, 8);
							expiredate = new String(b, 8, 8);
							for (int j=0; j<vListener.size(); j++) {
								((ThaiCitizenCardReaderListener)vListener.get(j)).stringRetrieved(
										ThaiCitizenCardReaderListener.ISSUE_DATE, issuedate, ThaiCitizenCardReaderAccess.this);
								((ThaiCitizenCardReaderListener)vListener.get(j)).stringRetrieved(
										ThaiCitizenCardReaderListener.EXPIRE_DATE, expiredate, ThaiCitizenCardReaderAccess.this);
							}
							break;
						default: 
							b = res[i].getBytes();
							int len = 0xFE;
							if (i==20+6) len = 0x26;
							// Command index i holds chunk i-6: i = 7 copies to offset 254, and i =
							// 26 copies 38 bytes from offset 5080, ending at 5118.
							int offset = (i-6)*0xFE;
							for (int j=0; j<len; j++) {
								image[offset+j] = b[j];
							}
							if (i==20+6) {
								BufferedImage img = null;
								try {
									// ImageIO reads the whole buffer through a temp file. Any
									// failure leaves img null, so no image is sent to listeners.
									File f = File.createTempFile("dopa_image_", ".jpg");
									FileOutputStream fos = new FileOutputStream(f);
									fos.write(image, 0, image.length);
									fos.close();
									img = ImageIO.read(f);
									f.delete();
								} catch (Exception e2) {}
								if (img != null) {
									for (int j=0; j<vListener.size(); j++) {
										((ThaiCitizenCardReaderListener)vListener.get(j)).imageRetrieved(
												ThaiCitizenCardReaderListener.PERSON_IMAGE, img, ThaiCitizenCardReaderAccess.this);
									}
								}
							}
							break;
						}
					}

					// status 1 means every command was sent and parsed; only then is a record
					// built.
					if (running) status = 1;	// a stop cuts the read short: no record

				} catch (Exception e) {
					status = 0;
					e.printStackTrace();
				}

				try {
					// Jumps to the catch below, so an incomplete read makes no XML and no CSV row.
					if (status != 1) throw new CardException("card not read: no record");
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					Document doc = dbf.newDocumentBuilder()
							.newDocument();
					Element rootElement = doc.createElementNS(rsm, "rsm:ThaiCitizenCardAccess");
					doc.appendChild(rootElement);
					// The CSV holds 21 quoted columns, in the same order as the XML elements.
					// Middle names, host data and the photo go only into the XML, which keeps the
					// column count fixed.
					String csvKeys = "";
					String csvVals = "";
					
					
					Element thcardElement = doc.createElementNS(ram, "ram:ThaiCitizenCard");
					rootElement.appendChild(thcardElement);					
					
					Element idElement = doc.createElementNS(ram, "ram:CitizenID");
					idElement.appendChild(doc.createTextNode(id));
					thcardElement.appendChild(idElement);
					csvKeys += "\"" + idElement.getNodeName() + "\"";
					csvVals += "\"" + id + "\"";
					
					
					String[] sa = thname.split("#");
					Element thtitleElement = doc.createElementNS(ram, "ram:Title");
					thtitleElement.appendChild(doc.createTextNode(sa[0]));
					thtitleElement.setAttribute("languageCode", "tha");
					thcardElement.appendChild(thtitleElement);
					csvKeys += "," + "\"" + thtitleElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[0] + "\"";
					
					Element thgiveNameElement = doc.createElementNS(ram, "ram:GivenName");
					thgiveNameElement.appendChild(doc.createTextNode(sa[1]));
					thgiveNameElement.setAttribute("languageCode", "tha");
					thcardElement.appendChild(thgiveNameElement);
					csvKeys += "," + "\"" + thgiveNameElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[1] + "\"";
					
					// The middle name becomes an element only when non-empty. It never goes into
					// the CSV row.
					if (sa[2]!=null && sa[2].length()>0) {
						Element thmiddleNameElement = doc.createElementNS(ram, "ram:MiddleName");
						thmiddleNameElement.appendChild(doc.createTextNode(sa[2]));
						thmiddleNameElement.setAttribute("languageCode", "tha");
						thcardElement.appendChild(thmiddleNameElement);
					}
					
					Element thfamilyNameElement = doc.createElementNS(ram, "ram:FamilyName");
					thfamilyNameElement.appendChild(doc.createTextNode(sa[3]));
					thfamilyNameElement.setAttribute("languageCode", "tha");
					thcardElement.appendChild(thfamilyNameElement);
					csvKeys += "," + "\"" + thfamilyNameElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[3] + "\"";
					
					sa = enname.split("#");
					Element entitleElement = doc.createElementNS(ram, "ram:Title");
					entitleElement.appendChild(doc.createTextNode(sa[0]));
					entitleElement.setAttribute("languageCode", "eng");
					thcardElement.appendChild(entitleElement);
					csvKeys += "," + "\"" + entitleElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[0] + "\"";
					
					Element engiveNameElement = doc.createElementNS(ram, "ram:GivenName");
					engiveNameElement.appendChild(doc.createTextNode(sa[1]));
					engiveNameElement.setAttribute("languageCode", "eng");
					thcardElement.appendChild(engiveNameElement);
					csvKeys += "," + "\"" + engiveNameElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[1] + "\"";
					
					if (sa[2]!=null && sa[2].length()>0) {
						Element enmiddleNameElement = doc.createElementNS(ram, "ram:MiddleName");
						enmiddleNameElement.appendChild(doc.createTextNode(sa[2]));
						enmiddleNameElement.setAttribute("languageCode", "eng");
						thcardElement.appendChild(enmiddleNameElement);
					}
					
					Element enfamilyNameElement = doc.createElementNS(ram, "ram:FamilyName");
					enfamilyNameElement.appendChild(doc.createTextNode(sa[3]));
					enfamilyNameElement.setAttribute("languageCode", "eng");
					thcardElement.appendChild(enfamilyNameElement);
					csvKeys += "," + "\"" + enfamilyNameElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[3] + "\"";
					
					// The address must split into at least eight '#' fields, taken in order by
					// sai. Fewer makes this throw, and the whole record is skipped.
					sa = addr.split("#");
					Element registeredAddressElement = doc.createElementNS(ram, "ram:RegisteredAddress");
					thcardElement.appendChild(registeredAddressElement);				
					int sai = 0;				
					Element houseIDElement = doc.createElementNS(ram, "ram:HouseID");
					houseIDElement.appendChild(doc.createTextNode(sa[sai++]));
					houseIDElement.setAttribute("languageCode", "tha");
					registeredAddressElement.appendChild(houseIDElement);				
					csvKeys += "," + "\"" + houseIDElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[sai - 1] + "\"";
		
					Element moocityElement = doc.createElementNS(ram, "ram:MooCitySub-division");
					moocityElement.appendChild(doc.createTextNode(sa[sai++]));
					moocityElement.setAttribute("languageCode", "tha");
					registeredAddressElement.appendChild(moocityElement);
					csvKeys += "," + "\"" + moocityElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[sai - 1] + "\"";
					
					Element trokstreetElement = doc.createElementNS(ram, "ram:TrokStreet");
					trokstreetElement.appendChild(doc.createTextNode(sa[sai++]));
					trokstreetElement.setAttribute("languageCode", "tha");
					registeredAddressElement.appendChild(trokstreetElement);
					csvKeys += "," + "\"" + trokstreetElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[sai - 1] + "\"";
					
					Element soiStreetElement = doc.createElementNS(ram, "ram:SoiStreet");
					soiStreetElement.appendChild(doc.createTextNode(sa[sai++]));
					soiStreetElement.setAttribute("languageCode", "tha");
					registeredAddressElement.appendChild(soiStreetElement);				
					csvKeys += "," + "\"" + soiStreetElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[sai - 1] + "\"";
					
					Element streetElement = doc.createElementNS(ram, "ram:Street");
					streetElement.appendChild(doc.createTextNode(sa[sai++]));
					streetElement.setAttribute("languageCode", "tha");
					registeredAddressElement.appendChild(streetElement);				
					csvKeys += "," + "\"" + streetElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[sai - 1] + "\"";
					
					Element tambonElement = doc.createElementNS(ram, "ram:TambonCitySub-division");
					tambonElement.appendChild(doc.createTextNode(sa[sai++]));
					tambonElement.setAttribute("languageCode", "tha");
					registeredAddressElement.appendChild(tambonElement);				
					csvKeys += "," + "\"" + tambonElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[sai - 1] + "\"";
					
					Element districtElement = doc.createElementNS(ram, "ram:DistrictCitySub-division");
					districtElement.appendChild(doc.createTextNode(sa[sai++]));
					districtElement.setAttribute("languageCode", "tha");
					registeredAddressElement.appendChild(districtElement);				
					csvKeys += "," + "\"" + districtElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[sai - 1] + "\"";
					
					Element provinceElement = doc.createElementNS(ram, "ram:Province");
					provinceElement.appendChild(doc.createTextNode(sa[sai++]));
					provinceElement.setAttribute("languageCode", "tha");
					registeredAddressElement.appendChild(provinceElement);				
					csvKeys += "," + "\"" + provinceElement.getNodeName() + "\"";
					csvVals += "," + "\"" + sa[sai - 1] + "\"";
					
					
					Element birthdateElement = doc.createElementNS(ram, "ram:BirthDate");
					birthdateElement.appendChild(doc.createTextNode(birthdate));
					thcardElement.appendChild(birthdateElement);
					csvKeys += "," + "\"" + birthdateElement.getNodeName() + "\"";
					csvVals += "," + "\"" + birthdate + "\"";
					
					Element genderElement = doc.createElementNS(ram, "ram:Gender");
					genderElement.appendChild(doc.createTextNode(gender));
					thcardElement.appendChild(genderElement);
					csvKeys += "," + "\"" + genderElement.getNodeName() + "\"";
					csvVals += "," + "\"" + gender + "\"";
					
					Element issuedateElement = doc.createElementNS(ram, "ram:IssueDate");
					issuedateElement.appendChild(doc.createTextNode(issuedate));
					thcardElement.appendChild(issuedateElement);
					csvKeys += "," + "\"" + issuedateElement.getNodeName() + "\"";
					csvVals += "," + "\"" + issuedate + "\"";
					
					Element expiredateElement = doc.createElementNS(ram, "ram:ExpireDate");
					expiredateElement.appendChild(doc.createTextNode(expiredate));
					thcardElement.appendChild(expiredateElement);
					csvKeys += "," + "\"" + expiredateElement.getNodeName() + "\"";
					csvVals += "," + "\"" + expiredate + "\"";
					
					
					// The buffer is zeroed by command 0, so a zero first byte means no photo data
					// arrived. Otherwise the full 5118-byte buffer is Base64-encoded.
					if (image[0] != 0) {
						Element photographElement = doc.createElementNS(ram, "ram:PhotoBinaryObject");
						photographElement.setAttribute("mimeCode", "image/jpeg");
						photographElement.appendChild(doc.createTextNode(Base64.encodeBytes(image)));
						thcardElement.appendChild(photographElement);
					}
					
					Element accessElement = doc.createElementNS(ram, "ram:CardAccess");
					rootElement.appendChild(accessElement);
					
					Element crElement = doc.createElementNS(ram, "ram:CardReader");
					crElement.appendChild(doc.createTextNode(terminal.getName()));
					accessElement.appendChild(crElement);
					csvKeys += "," + "\"" + crElement.getNodeName() + "\"";
					csvVals += "," + "\"" + terminal.getName() + "\"";
					
					Element atElement = doc.createElementNS(ram, "ram:AccessTime");
					atElement.appendChild(doc.createTextNode(
							ISO8601.format(startTime.getTime())));
					accessElement.appendChild(atElement);				
					csvKeys += "," + "\"" + atElement.getNodeName() + "\"";
					csvVals += "," + "\"" + ISO8601.format(startTime.getTime()) + "\"";
					
					InetAddress ia = InetAddress.getLocalHost();
					String sHostName = ia.getHostName();
					String sHostAddr = ia.getHostAddress();
					String sUserName = System.getProperty("user.name");
					
					Element hostnameElement = doc.createElementNS(ram, "ram:HostName");
					hostnameElement.appendChild(doc.createTextNode(sHostName));
					accessElement.appendChild(hostnameElement);
					
					Element ipaddressElement = doc.createElementNS(ram, "ram:IPAddress");
					ipaddressElement.appendChild(doc.createTextNode(sHostAddr));
					accessElement.appendChild(ipaddressElement);
					
					Element usernameElement = doc.createElementNS(ram, "ram:UserName");
					usernameElement.appendChild(doc.createTextNode(sUserName));
					accessElement.appendChild(usernameElement);
				
					// The request message is sent through the agent to toUrl, and its returned id
					// is queued with that URL.
					String mid = rmpAgent.wsRequestMsg(null, doc, toUrl, null, null);
					rmpAgent.addQueue(mid, toUrl);
					File dir = new File("../cardlogs/");
					if (!dir.exists()) dir.mkdirs();
					File f = new File("../cardlogs/" + mid.substring(6, 14) + ".csv");
					// Checked before the writer opens, since opening creates the file; the header
					// is written only into a new file.
					boolean append = f.exists();
					PrintWriter csvout = new PrintWriter(new FileWriter(f, true));
					if (!append) csvout.println(csvKeys);
					csvout.println(csvVals);
					csvout.close();
				} // try
				catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// false disconnects without resetting the card. If connect failed, card is
					// null, and that exception is swallowed too.
					card.disconnect(false);
				} catch (Exception eee) {
				}

				// Clears the commands so nothing from this read is sent again; the monitor refills
				// the array before each request.
				for (int i=0; i<com.length; i++) com[i] = null;

				synchronized(objSync) {
					// Wakes the monitor waiting after its request so it can go on to wait for
					// removal.
					objSync.notifyAll();	//unpause
				}

			}
		}
	}


	/**
	 * Must run before startAccess, which passes the file and password to the agent and builds the
	 * self URL from sCommonName. The file is looked for under ../conf/ first, then at the path as
	 * given. Errors are printed, not thrown.
	 */
	public void setP12File(String sP12File, String sP12Pass) {
		sPKCS12file = sP12File;
		sPKCS12pass = sP12Pass;
		try {
			FileInputStream is = null;
			String sAlias = null;
			KeyStore ks = KeyStore.getInstance("PKCS12");
			Certificate cert = null;
			try {is = new FileInputStream("../conf/" + sPKCS12file);}
			catch (Exception e) {
				is = new FileInputStream(sPKCS12file);
			}
				
			ks.load(is, sPKCS12pass.toCharArray());
			is.close();
			Enumeration aliases = ks.aliases();
			sAlias = "";
			while (aliases.hasMoreElements()) sAlias = "" + aliases.nextElement();
			cert = ks.getCertificateChain(sAlias)[0];
			sCommonName = cert.toString();
			int i1 = sCommonName.indexOf("CN=");
			int i2 = sCommonName.indexOf(",", i1);
			// Takes the text between "CN=" and the next comma of the certificate text: "CN=abc,
			// O=x" gives "abc".
			sCommonName = sCommonName.substring(i1+3, i2);
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}
	public String newMsgID() {
		try {
			Calendar cal = Calendar.getInstance();
			return ("mid://" + ISO8601mid.format(cal.getTime()) + "@" + sCommonName).toString();
		} catch (Exception e) {
		}
		return null;
	}
	public String msgId2fn(String s) {
		return s.replace(':','#').replace('/','-');
	}
	/**
	 * Both formats are fixed to English so digits and text do not follow the default locale.
	 */
	public SimpleDateFormat ISO8601mid = new SimpleDateFormat("yyyyMMdd.HHmmssSSS",Locale.ENGLISH);
	public SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);

	String selfurl;
	String toUrl = "http://xml.cardaccess.example/card/access/";
	RMPWithSendAgent rmpAgent;
	
	CardReaderMonitor mon = null;
	/**
	 * A second call while a monitor exists does nothing. The agent is set up with the log
	 * directory, self URL, p12 file and password taken from setP12File.
	 */
	public void startAccess() {
		if (mon != null) return;
		running = true;
		mon = new CardReaderMonitor();
		mon.setDaemon(true);
		mon.start();
		rmpAgent = new RMPWithSendAgent();
		selfurl = "http://" + sCommonName + "/card/access/";
		toUrl = "http://xml.cardaccess.example/card/access/";
		rmpAgent.putObject("set-config","log-dir","../logscard/");		
		rmpAgent.putObject("set-config","self-url",selfurl);
		rmpAgent.putObject("set-config","with-wsa","1"); 
		rmpAgent.putObject("set-config","with-dsig","1"); 
		rmpAgent.putObject("set-config","self-p12","../conf/" + sPKCS12file);
		rmpAgent.putObject("set-config","p12-pw",sPKCS12pass);
		rmpAgent.startAgent();
	}
	
	/**
	 * Clearing mon lets startAccess run again later. Both reader threads end once they next check
	 * running.
	 */
	public void stopAccess() {
		running = false;
		mon = null;
		rmpAgent.stopAgent();
	}
}
