package org.bralalor.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Sends queued messages on a background thread; at start it also rescans day log folders for
 * messages that were never marked as sent.
 */
public class RMPWithSendAgent extends ReliableMessagingProcessor {
	volatile boolean bAgentRunning = false;
	// shared by callers and the agent thread: a Vector, whose every call is synchronized
	volatile Vector<String> qMsg = new Vector<String>();
	volatile HashMap<String,String> hsFinish= new HashMap<String,String>();
	volatile ArrayList<String> aDayToSend = new ArrayList<String>();
	PrintWriter pwFinish;
	File fSentlist;
	File fLogDir;
	volatile SendAgentThread agentThread;
	// Messages that an agent of this program has queued, by log folder and id: another agent on
	// that folder, such as one per card reader, does not queue them again. A stop lets go of those
	// left unsent; a sent one stays held.
	static Set<String> hsHeld = Collections.synchronizedSet(new HashSet<String>());
	String held(String msg) {
		return config.get("log-dir")+"\n"+msg.split("\n")[0];
	}
	public void addQueue(String msgId, String destUrl) {
		// Queue entries are "msgId\ndestUrl": neither holds a line break, as each is one line of
		// the message's log.
		if (hsHeld.add(held(msgId))) {
			qMsg.add(msgId+"\n"+destUrl);
		}
	}
	class SendAgentThread extends Thread {
		String currdate;
		public void run() {
			fSentlist = new File(config.get("log-dir")+"/finish-sending.txt");
			FileInputStream fis;
			BufferedReader bf;
			try {
				// a restart scans the day folders afresh
				aDayToSend.clear();
				if (fSentlist.exists()) {
					fis = new FileInputStream(fSentlist);
					bf = new BufferedReader(new InputStreamReader(fis));
					String s;
					while ((s=bf.readLine())!=null) {
						hsFinish.put(s, s);
					}
					bf.close();
				}
				// Opened in append mode so earlier finished-day entries are kept.
				pwFinish = new PrintWriter(new FileWriter(fSentlist,true));
				fLogDir = new File(config.get("log-dir"));
				String[] sFolder = fLogDir.list();
				// day folders (8-character names) not yet marked as finished
				for (int i=0; i<sFolder.length; i++) {
					// A folder is skipped once its name appears as a line in finish-sending.txt.
					if (sFolder[i].length()==8 && hsFinish.get(sFolder[i])==null) {
						aDayToSend.add(fLogDir+"/"+sFolder[i]);
					}
				}
				int countData;
				for (int i=0; i<aDayToSend.size(); i++) {
					File fLog = new File(aDayToSend.get(i));
					// a file with an 8-character name is no day folder
					if (fLog.isDirectory()) {
						String[] saLog=fLog.list();
						countData = 0;
						int countSent=0;
						for (int j=0; j<saLog.length; j++) {
							if (!saLog[j].endsWith(".log"))
								;
							else{
								countData++;
								fLog = new File(aDayToSend.get(i)+"/"+saLog[j]);
								fis = new FileInputStream(fLog);
								bf = new BufferedReader(new InputStreamReader(fis));
								// The first two lines of each log hold the message ID and the
								// destination URL; a shorter file has nothing to resend.
								String s1 = bf.readLine(),
									   s2 = bf.readLine();
								if (s2==null) {
									bf.close();
									continue;
								}
								int pos1 = s1.indexOf("ID:"),
									pos2 = s2.indexOf("Dest URL:");
								// The offsets skip the label plus one separator character, e.g.
								// "ID:" is 3 characters, so pos1+4 starts after "ID: ".
								String id = s1.substring(pos1+4),
									   destUrl = s2.substring(pos2+10);
								boolean flag = false;
								while((s1=bf.readLine())!=null) {
									// The match must come after position 0; a line starting with
									// "Sent" does not count.
									if (s1.indexOf("Sent")>0) {
										countSent++;
										flag = true;
										break;
									}
								}
								bf.close();
								// messages never sent are queued for resending
								if (!flag && hsHeld.add(held(id))) {
									qMsg.add(id+"\n"+destUrl);
								}
							}
						}
						System.out.println((i+1)+":"+aDayToSend.get(i)+":"+saLog.length);
						// a past day whose messages were all sent is listed as finished; today's may get more
						String sDay = new File(aDayToSend.get(i)).getName();
						if (countSent==countData && sDay.compareTo(dateform.format(new Date()))<0) {
							pwFinish.println(sDay);
							pwFinish.flush();
						}
					}
				}
			} catch (Exception e){
			}
			// a thread left over from before a restart stops here
			while (bAgentRunning && agentThread==this) {
				try { 
					// Sends at most one message per second.
					Thread.sleep(1000);
				} catch (Exception e){
				}
				// a stop or restart during the sleep ends this thread before it sends
				if (bAgentRunning && agentThread==this && qMsg.size()>0) {
					String msg = qMsg.get(0);
					String[] sAttr = msg.split("\n");
					Document doc=null;
					try {
						doc = doWSCall(sAttr[0],sAttr[1]);
					} catch (Exception e) {
					}
					// Failed calls go back to the end of the queue, unless the agent was stopped or
					// restarted meanwhile (a restart's rescan queues them again). The head is then
					// removed by value, as stopAgent may have emptied the queue meanwhile; it stays
					// queued until then, so a stop always lets go of what it did not send.
					if (doc==null && bAgentRunning && agentThread==this) {
						qMsg.add(msg);
					}
					qMsg.remove(msg);
				}
			}
		}
	}
	public RMPWithSendAgent() {
		super(null);
	}
	public void startAgent(){
		if (bAgentRunning) {
			return;
		}
		bAgentRunning = true;
		SendAgentThread t = new SendAgentThread();
		agentThread = t;
		t.start();
	}
	public void stopAgent() {
		// The queue is cleared before the flag drops, so the thread sends nothing more even if it
		// is mid-sleep.
		synchronized (qMsg) {
			while (qMsg.size()>0) {
				hsHeld.remove(held(qMsg.remove(0)));
			}
		}
		bAgentRunning = false;
		if (pwFinish != null) {
			pwFinish.close();
		}
	}
}
