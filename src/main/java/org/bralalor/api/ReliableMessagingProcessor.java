/*
 * Sends and receives SOAP messages with optional WS-Addressing, WS-Reliability, SAML, XML
 * signature and XML encryption headers, and looks up endpoints in a UDDI registry. For outgoing
 * messages, wsRequestMsg builds and stores the envelope, in the log folder or in unloggedRequests.
 * doWSCall(msgid, url) then writes it as a raw HTTP POST, and parseDOMStream reads the reply
 * through a piped filter thread. For incoming messages, doWebService reads the addressing headers,
 * decrypts if needed, returns a bare reply envelope and hands the payload to receive on a
 * PostReceive thread. Both paths share the config table, the worklog and per-message files under
 * log-dir/yyyyMMdd.
 */
package org.bralalor.api;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.cert.CertificateEncodingException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Keeps its state in instance fields such as config, worklog, keyStore and unloggedRequests; the
 * exception is lastMsgTime, which is static and shared by every instance in the JVM.
 */
public class ReliableMessagingProcessor implements WebServiceHttpHandler
{
    public Vector<ReliableMessagingProcessor> vAllRMP = null;
    public void setAllRMP(Vector<ReliableMessagingProcessor> vAllRMP)
    {
        this.vAllRMP = vAllRMP;
    }

    /**
     * Pads a number to six digits, e.g. 42 formats as 000042.
     */
    static DecimalFormat frm6 = new DecimalFormat("000000");

    /**
     * One Hashtable per message with keys ID, TYPE, TIME and STATUS, plus RELID and ReplyTo for
     * received requests, and ReturnMsgID or ENDTIME once a related message arrives. doWebService
     * and wsRequestMsg append and update entries, and history hands out this same Vector.
     */
    public Vector <Hashtable <String, Object>> worklog;
    /**
     * Settings read by key: self-url, self-p12, p12-pw, log-dir, ldap-url, peer-cer, target-host,
     * target-port, paos-url, msg-tout, bus-tout, and the switches with-wsa, with-wsr, with-saml,
     * with-dsig and with-xenc. A switch counts as on only when its value equals "1".
     */
    public Hashtable <String, String> config;

    /**
     * These namespace URIs are used to create elements and, through getXPath, to bind prefixes in
     * XPath expressions, so changing one also changes what incoming messages match.
     */
    public String saml = "urn:oasis:names:tc:SAML:2.0:assertion";
    public String samlp = "urn:oasis:names:tc:SAML:2.0:protocol";
    public String env = "http://schemas.xmlsoap.org/soap/envelope/";
    public String wsa = "http://www.w3.org/2005/08/addressing";
    public String wsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public String xenc = "http://www.w3.org/2001/04/xmlenc#";
    public String wsu = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public String wsse11 = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";
    public String wsrm = "http://docs.oasis-open.org/ws-rx/wsrm/200702";
    public String wsr = "http://docs.oasis-open.org/wsrm/2004/06/ws-reliability-1.1.xsd";
    public String uddi = "urn:uddi-org:api_v2";
    public String tmdc = "urn:th:bralalor:collection:uddi:tModel";
    public String ubec = "urn:th:bralalor:collection:uddi:business";
    public String smla = "urn:th:bralalor:collection:saml:assertion";
    public String ds = "http://www.w3.org/2000/09/xmldsig#";
    public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * findBiz, findService, findBind and getBizId each send their query to uddiurls[0].
     */
    String [] uddiurls = {"http://uddi.registry.example/inquiry", 
                        "http://uddi.backup.example/inquiry"};

    // UDDI categories
    public String keyUddiType = "uuid:C1ACF26D-9672-4404-9D70-39B756E62AB4";
    public String ockEGovCat = "uddi:82af4f0b-8ab2-49a6-9807-5b73c34598f1";
    public String sckEGovCat = "uuid:716e9230-e6f3-46cc-85b6-fc8a2afb248a";
    /**
     * Serves as the identifier-bag tModel key in getAccessPoint and getBizNameByOrgID; the
     * identifier value passed to those methods is matched under it.
     */
    public String idkDept = "uuid:8d993c20-2e18-4c60-9f38-db9ec99ac3dc";
    public String idkPCU = "uuid:ce7cf27e-8cea-45ab-a541-aa8c567e055e";
    public String idkAdmin = "uuid:2b639b70-3dc9-4ff2-b990-a408780d75f6";

    // EGOV services
    public String wskECMSService = "uuid:fbad857c-41ba-49b0-82a3-65473bbbed76";
    public String wskGovDocService = "uddi:77f7ef20-e3c5-4597-8376-6183fa108385";

    // TEST servies
    public String wskTraffic = "uuid:233288eb-6cdf-47ef-90e0-e0a010617bfc";
    public String wskFileTransfer = "uuid:81d439fc-05ae-4f9f-a193-cf59e4b9e766";
    public String wskEcho = "uuid:269658a2-66e6-47c1-bf08-6300f852ed53";
    public String wskCheckAlive = "uuid:c635aac4-66f2-4226-bf40-8fb406fca4e1";
    public String wskSimulate = "uuid:7ff72987-95d1-4234-a1e8-8b3ac6093859";

    public String wskTimestamp = "uuid:0681225f-980f-41d7-a5d3-29784325456d";  

    /**
     * Same as passing null: starts from an empty config table.
     */
    public ReliableMessagingProcessor ()
    {
        this (null);
    }

    /**
     * Stores the passed table itself rather than a copy. The with-wsa entry written below
     * therefore also appears in the caller's table, and later changes on either side are shared.
     * with-wsa is forced to "1" even if the caller set it otherwise, though a later config call
     * can still change it.
     */
    public ReliableMessagingProcessor (Hashtable <String, String> config)
    {
        if (config == null) this.config = new Hashtable <String, String> ();
        else this.config = config;

        this.config.put("with-wsa", "1");

        worklog = new Vector <Hashtable <String, Object>> ();
    }

    /**
     * A plain Hashtable put, so a null key or value throws NullPointerException.
     */
    public void config (String key, String val)
    {
        config.put(key, val);
    }

    public void init ()
    {
        
    }

    /**
     * Called on a PostReceive thread after doWebService has already returned its reply, with the
     * extracted payload document. The sender argument receives the wsa:To value. Does nothing in
     * this class.
     */
    public void receive (Document recvdoc, String recvid, String sender, String reply, String msgid, Hashtable<String, Object> hash)
    {

    }

    public Document createXML (Hashtable<String, Object> hash)
    {
        return null;
    }

    public WebServiceHttpServer getWebServiceHttpServer ()
    {
        return httpserver;
    }

    public void setWebServiceHttpServer (WebServiceHttpServer httpserver)
    {
        this.httpserver = httpserver;
    }

    /**
     * Carries the values doWebService extracted, so that receive runs on its own thread while the
     * reply envelope is already being returned.
     */
    class PostReceive extends Thread {
        Document recvdoc;
        String rcvID;
        String msgid;
        String toUrl;
        String reply;
        String relate;
        Hashtable<String, Object> hash;
        public void run () {

            try {
                // When the message answers an earlier one, its RelatesTo id takes the reply slot
                // instead of the ReplyTo address.
                if (relate != null) ReliableMessagingProcessor.this.receive(recvdoc, rcvID, toUrl, relate, msgid, hash);
                else ReliableMessagingProcessor.this.receive(recvdoc, rcvID, toUrl, reply, msgid, hash);
            } catch (Exception ex) {
                // The failure ends the thread after a one-second pause and a printed stack trace;
                // nothing reaches the sender of the message.
                try { Thread.sleep(1000); } catch (Exception e) {};
                ex.printStackTrace();
            }
        }
    }

    public WebServiceHttpServer httpserver;

    /**
     * SimpleDateFormat keeps internal state while formatting, so newMsgID uses this formatter only
     * inside its class-wide lock.
     */
    public SimpleDateFormat ISO8601mid = new SimpleDateFormat("yyyyMMdd.HHmmssSSS", Locale.ENGLISH);

    /**
     * Static, so ids stay strictly increasing across all instances in the JVM. It is read and
     * written only inside the ReliableMessagingProcessor.class lock in newMsgID.
     */
    static long lastMsgTime = 0;

    public String newMsgID ()
    {
        try {
            String selfUrl = config.get("self-url");
            String domain = "noname";
            if (selfUrl != null) domain = new URL(selfUrl).getHost();

            Calendar cal = Calendar.getInstance ();
            // ids are made from the time to the millisecond: each new one takes a later millisecond than the last
            synchronized (ReliableMessagingProcessor.class) {
                // If the clock has not moved on, the last time plus one is used. Two calls in
                // millisecond 1000 get 1000 and 1001, and a third call still at 1000 gets 1002, so
                // ids can run ahead of the clock during bursts.
                lastMsgTime = Math.max(cal.getTimeInMillis(), lastMsgTime + 1);
                cal.setTimeInMillis(lastMsgTime);
                return "mid://" + ISO8601mid.format(cal.getTime()) + "@" + domain;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public String msgId2fn (String midid)
    {
        return midid.replace(':', '#').replace('/', '-');
    }

    /**
     * Handles one incoming SOAP envelope. It reads the WS-Addressing headers, updates the worklog,
     * decrypts the body if it holds EncryptedData, and copies the first body element into its own
     * document. It then logs that document, builds the reply envelope and starts receive in the
     * background. Failures not caught by the inner blocks return a small XHTML page instead of a
     * SOAP reply.
     */
    public Document doWebService (String recvid, Document recvdoc, Hashtable <String, Object> hash)
    {
        try {
            String msgid = null;
            String toUrl = null;
            String asIsType = "REQ"; // "REQ"=Request, "RES"=Response
            String relatesTo = null;
            String reply = null;
            Element asIs = null;
            Element body = null;
            String stat = "SRQ"; // "SRQ"=Send Request, "SRS"=Send Response
            Element bodyEnc = null;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder dombuilder = dbf.newDocumentBuilder();

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty ("standalone", "no");
            transformer.setOutputProperty ("encoding", "UTF-8");
            transformer.setOutputProperty ("omit-xml-declaration", "yes");

            // The id, new or given, names every log file of this message; if newMsgID returns
            // null, msgId2fn below throws and the XHTML fallback is returned.
            if (recvid == null) recvid = newMsgID ();

            // The private key is needed only for decryption. A missing key file or p12-pw leaves
            // key null, which matters only when the body turns out to be encrypted.
            PrivateKey key = null;
            try {
                String p12f = config.get("self-p12");
                String password = config.get("p12-pw");
                FileInputStream is = new FileInputStream(p12f);
                KeyStore keystore = KeyStore.getInstance("PKCS12");
                keystore.load(is, password.toCharArray());
                is.close();

                String alias = "";
                // The loop runs to the end, so with several aliases the last one enumerated is
                // used.
                for (Enumeration it = keystore.aliases(); it.hasMoreElements(); )
                {
                    alias = "" + it.nextElement();
                }

                key = (PrivateKey) keystore.getKey(alias, password.toCharArray());
            } catch (Exception ex) {}

            // Each header is read in its own try, so a missing header leaves only that variable
            // unset. MessageID and To are read as strings and become empty strings when absent;
            // RelatesTo and ReplyTo are read as nodes and stay null when absent.
            try {
                XPath xpath = getXPath ();
                NodeList nodes = null;
                Element element = null;
                String str = null;

                nodes = (NodeList) xpath.evaluate("/env:Envelope/env:Body", recvdoc, XPathConstants.NODESET);
                // Only the first Body is used; asIs is its first element child, because "*" skips
                // any white-space text before it.
                body = (Element) nodes.item(0);
                asIs = (Element) xpath.evaluate("*", body, XPathConstants.NODE);

                str = "";
                try {
                    str = (String) xpath.evaluate("/env:Envelope/env:Header/wsa:MessageID", 
                                recvdoc, XPathConstants.STRING);
                    msgid = str;
                } catch (Exception ex) {}

                try {
                    str = (String) xpath.evaluate("/env:Envelope/env:Header/wsa:To", 
                                recvdoc, XPathConstants.STRING);
                    toUrl = str;
                } catch (Exception ex) {}

                try {
                    nodes = (NodeList) xpath.evaluate("/env:Envelope/env:Header/wsa:RelatesTo", 
                                recvdoc, XPathConstants.NODESET);
                    element = (Element) nodes.item(0);
                    // Takes the first child's value; an element with no child throws inside the
                    // try and leaves relatesTo null.
                    relatesTo = element.getFirstChild().getNodeValue();
                } catch (Exception ex) {}

                try {
                    nodes = (NodeList) xpath.evaluate("/env:Envelope/env:Header/wsa:ReplyTo/wsa:Address", 
                                recvdoc, XPathConstants.NODESET);
                    element = (Element) nodes.item(0);
                    reply = element.getFirstChild().getNodeValue();
                } catch (Exception ex) {}

                try {
                    // Finds an EncryptedKey anywhere under a Security header; decrypt later reads
                    // the wrapped key from below this element.
                    nodes = (NodeList) xpath.evaluate ("//wsse:Security/xenc:EncryptedKey", 
                                recvdoc, XPathConstants.NODESET);
                    bodyEnc = (Element) nodes.item(0);
                } catch (Exception ex) {}

            } catch (Exception ee) {
            }

            // A reply to one of our requests: the first worklog entry whose ID equals RelatesTo is
            // marked Ed and linked to this message's id. When no entry matches, nothing is added
            // to the worklog.
            if (relatesTo != null)
            {
                for (int i = 0; i < worklog.size(); i ++)
                {
                    Hashtable <String, Object> tmp = worklog.get(i);
                    if (relatesTo.equals(tmp.get("ID")))
                    {
                        tmp.put("STATUS", "Ed");
                        tmp.put("ReturnMsgID", recvid);

                        asIsType = "RES";
                        stat = "SRS";
                        break;
                    }
                }
            }
            else
            {
                // A new request is recorded under the local recvid, with the sender's MessageID
                // kept as RELID.
                Hashtable <String, Object> h = new Hashtable <String, Object> ();
                h.put("ID", recvid);
                h.put("TYPE", "REQ");
                h.put("TIME", new Date ());
                h.put("STATUS", "Rq");

                if (msgid != null) h.put("RELID", msgid);
                if (reply != null) h.put("ReplyTo", reply);

                worklog.add(h);
            }

            Document doc1 = dombuilder.newDocument ();

            // With an empty Body, doc1 stays without a root element. The getNodeName call below
            // then throws, which ends in the XHTML fallback.
            if (asIs != null)
            {
                // The check compares the node name, so only an EncryptedData element without a
                // prefix, as encrypt writes it, is recognised.
                if ("EncryptedData".equals(asIs.getNodeName()))
                {
                    decrypt (body, key, bodyEnc);
                }

                // Looked up again after decrypt, because decrypt replaces the EncryptedData child
                // with the decrypted element.
                Element root = (Element) getXPath().evaluate("*", body, XPathConstants.NODE);
                transformer.transform(new DOMSource(root), new DOMResult(doc1));
            }

            logDOM (doc1, logFile(msgId2fn(recvid) + "_recv_ws_req_0.xml"), false);

            File log = null;
            log = logFile(msgId2fn(recvid) + ".log");
            String localname = doc1.getDocumentElement().getNodeName();

            logText ("Extracted " + localname, log);

            /****** Prepare reply part ********/
            Document resp = webServiceResponse (doc1, recvid, msgid, null, reply, relatesTo, hash);


            // The reply envelope is already built and the thread starts last. The caller therefore
            // gets its response without waiting for receive, and the two may run at the same time.
            PostReceive pr = new PostReceive();
            pr.recvdoc = doc1;
            pr.rcvID = recvid;
            pr.msgid = msgid;
            pr.toUrl = toUrl;
            pr.reply = reply;
            pr.relate = relatesTo;
            pr.hash = hash;
            pr.start();

            return resp;
        } catch (Exception ex) {
            // Any failure, including input with no SOAP Body, is answered with a small XHTML page
            // rather than a SOAP fault.
            try {
                ex.printStackTrace();

                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document xmldoc = builder.newDocument ();
                String xhtml = "http://www.w3.org/1999/xhtml";
                Element body = xmldoc.createElementNS (xhtml, "html");
                Element head = xmldoc.createElementNS (xhtml, "body");
                xmldoc.appendChild(body);
                body.appendChild(head);

                head.appendChild(xmldoc.createElementNS (xhtml, "br"));
                head.appendChild(xmldoc.createTextNode("Service for ECMS!"));

                head.appendChild(xmldoc.createElementNS (xhtml, "br"));
                head.appendChild(xmldoc.createTextNode("Please use POST method with XML!"));

                return xmldoc;
            } catch (Exception xx) {
                xx.printStackTrace();
            }
                // Reached only if even the fallback page cannot be built.
                return null;
        }
    }

    /**
     * Builds the reply envelope: a Header and an empty Body. With with-wsr on, it adds a
     * wsr:Response/SequenceReplies/ReplyRange chain to the header, with groupId set to the
     * request's MessageID and from set to 0. Returns null on failure.
     */
    public Document webServiceResponse (Document recvdoc, String recvid, String msgid, String relatesTo, String reply, String relate, Hashtable <String, Object> hash)
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder dombuilder = dbf.newDocumentBuilder();
            Document xmldoc = dombuilder.newDocument ();

            Element element = null;

            element = xmldoc.createElementNS(env, "env:Envelope");
            element.setAttribute("xmlns:env", env);
            xmldoc.appendChild(element);

            element = xmldoc.createElementNS(env, "env:Header");
            xmldoc.getDocumentElement().appendChild(element);

            if ("1".equals(config.get("with-wsr")))
            {
                element = xmldoc.createElementNS(wsr, "wsr:Response");
                // The root's first child is the Header appended just above, and each deeper
                // getFirstChild reaches the element added in the step before. The order of these
                // appends therefore decides the nesting.
                xmldoc.getDocumentElement().getFirstChild().appendChild(element);

                element = xmldoc.createElementNS(wsr, "wsr:SequenceReplies");
                xmldoc.getDocumentElement().getFirstChild().getFirstChild().appendChild(element);
                element.setAttribute("groupId", msgid);

                element = xmldoc.createElementNS(wsr, "wsr:ReplyRange");
                xmldoc.getDocumentElement().getFirstChild().getFirstChild().getFirstChild().appendChild(element);
                element.setAttribute("from", "0");
            }

            element = xmldoc.createElementNS(env, "env:Body");
            xmldoc.getDocumentElement().appendChild(element);

	    return xmldoc;
        } catch (Exception ex) {
            ex.printStackTrace();
System.out.println("---- ex 001: " + ex);
	    return null;
        }
    }

    /**
     * ISO8601 has second precision and is used for expiry times; ISO8601ms stamps each line
     * written by logText.
     */
    public SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    public SimpleDateFormat ISO8601ms = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Returns the local time add minutes from now, formatted without zone or milliseconds. With 60
     * it is one hour ahead; a negative add gives a past time.
     */
    public String genExpireTime (int add)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, add);
        return ISO8601.format(c.getTime());
    }

    public SimpleDateFormat dateform = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    /**
     * Places each file in a per-day folder, log-dir/yyyyMMdd/logfl. A name shorter than 14
     * characters throws StringIndexOutOfBoundsException. Without log-dir the path starts with
     * "null", but logText and logDOM then write nothing.
     */
    public File logFile (String logfl)
    {
        // characters 6..14 of the file name hold the yyyyMMdd date of the message id
        return new File(config.get("log-dir") + "/" + logfl.substring(6, 14) + "/" + logfl);
    }

    /**
     * Appends one timestamped UTF-8 line, creating the day folder first. Does nothing without
     * log-dir, and prints failures rather than throwing them.
     */
    public void logText (String text, File log)
    {
        try {
            String tdir = config.get("log-dir");
            if (config.get("log-dir") == null) return;

            // Keeps log-dir plus ten more characters, "/yyyyMMdd/". With log-dir "logs", for
            // example, the first 14 characters are "logs/yyyyMMdd/", the folder logFile chose.
            String fln = ("" + log).substring(0, tdir.length() + 10);
            File dirobj = new File (fln + "/");
            if (!dirobj.exists()) dirobj.mkdirs();

            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            PrintWriter out = new PrintWriter (new BufferedWriter(osw), true);
            Calendar cal = Calendar.getInstance ();
            out.println(ISO8601ms.format(cal.getTime()) + ": " + text);
            out.close ();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null document is skipped; otherwise its root element is written.
     */
    public void logDOM (Document doc, File log, boolean decl)
    {
        if (doc != null) logDOM (doc.getDocumentElement(), log, decl);
    }

    /**
     * Writes the element as UTF-8 XML and replaces any existing file, whereas logText appends. The
     * XML declaration is left out unless decl is true. Does nothing without log-dir, and any
     * failure is swallowed, so a missing file is the only sign of it.
     */
    public void logDOM (Element element, File log, boolean decl)
    {
        try
        {
            String tdir = config.get("log-dir");
            if (config.get("log-dir") == null) return;

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("standalone", "yes");
            transformer.setOutputProperty("encoding", "UTF-8");
            if (!decl) transformer.setOutputProperty("omit-xml-declaration", "yes");

            // Uses the same day-folder prefix as logText.
            String fln = ("" + log).substring(0, tdir.length() + 10);
            File dirobj = new File (fln + "/");
            if (!dirobj.exists()) dirobj.mkdirs();

            FileOutputStream out = null;
            out = new FileOutputStream(log);

            transformer.transform(new DOMSource(element), new StreamResult(out));
            out.close ();
        } catch (Exception ignore)
        { }
    }

    /**
     * Set by wsRequestMsg each time the PKCS12 file loads, and used by doWSCall as the client key
     * store for https. It stays null until such a load succeeds.
     */
    public KeyStore keyStore = null;

    // requests built with no log-dir, kept here for doWSCall until they are sent
    Hashtable <String, Document> unloggedRequests = new Hashtable <String, Document> ();

    /**
     * Builds the outgoing envelope for doc and stores it without sending: in log-dir as
     * _send_ws_req.xml, or in unloggedRequests without log-dir, for doWSCall(msgid, url). The
     * headers depend on the with-* switches, and a non-null relatesTo makes the message an answer
     * to that id. Returns the id used, a new one if msgid is null, even when building failed part
     * way. In that case nothing is stored for doWSCall to send.
     */
    public String wsRequestMsg (String msgid, Document doc, String url, Element asIs, String relatesTo)
    {
        try {
            if (msgid == null) msgid = newMsgID ();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder dombuilder = dbf.newDocumentBuilder();

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty ("standalone", "no");
            transformer.setOutputProperty ("encoding", "UTF-8");
            transformer.setOutputProperty ("omit-xml-declaration", "yes");

            Element soap = null;
            Element header = null;
            Element element = null;
            Element security = null;

            if (msgid == null) msgid = newMsgID ();

            int msgtout = 60; // msgtout in minutes
            int bustout = 60; // bustout in minutes

            // Both timeouts default to 60 minutes when the setting is missing or not a number.
            try { msgtout = Integer.parseInt(config.get("msg-tout")); } catch (Exception ex) {};
            try { bustout = Integer.parseInt(config.get("bus-tout")); } catch (Exception ex) {};

            // loaded apart and then shared, so a call on another thread never sees it unloaded
            KeyStore keyStore = KeyStore.getInstance("PKCS12");

            String p12f = config.get("self-p12");
            String password = config.get("p12-pw");

            FileInputStream is = null;
            Certificate [] cc = null;
            PrivateKey key = null;
            // A missing or broken key file leaves key and cc null, which matters only once
            // with-dsig is on. The certificate chain of the last alias supplies the signer's
            // subject name.
            try {
                is = new FileInputStream(p12f);
                keyStore.load(is, password.toCharArray());
                is.close();
                this.keyStore = keyStore;

                String alias = "";
                for (Enumeration it = keyStore.aliases(); it.hasMoreElements(); )
                {
                    alias = "" + it.nextElement();
                }

                key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                cc = keyStore.getCertificateChain(alias);
                cc[0].getPublicKey();
            } catch (Exception ex) {}

            URL urlobj = new URL(url);
            Certificate certificate = null;
            // Looks up the peer's encryption certificate in LDAP under a DN whose CN is the target
            // host, e.g. CN=h for a url on host h.
            try {
                String dnToFind = new StringBuilder().append ("CN=")
                                    .append(urlobj.getHost()).append(",")
                                    .append("OU=BRALALOR Administration,O=Electronic Data Interchange Promotion Association,C=TH")
                                    .toString();

                Hashtable env = new Hashtable ();
                env.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put (Context.PROVIDER_URL, config.get("ldap-url"));
                InitialDirContext dirContext = new InitialDirContext (env);

                Attributes matchAttrs = dirContext.getAttributes(dnToFind);
                byte [] certbytes = (byte []) matchAttrs.get("userCertificate").get();

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certificate = cf.generateCertificate(new ByteArrayInputStream(certbytes));
            } catch (Exception e) {
            }

            // A readable peer-cer file wins over the LDAP result, because it is read second and
            // overwrites certificate. If both lookups fail, certificate stays null and encryption
            // throws.
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                FileInputStream fis = new FileInputStream(config.get("peer-cer"));
                certificate = cf.generateCertificate(fis);
                fis.close();
            } catch (Exception ex1) {
            }

            String asIsType = "REQ"; // "REQ"=Request, "RES"=Response
            String stat = "SRQ"; // "SRQ"=Send Request, "SRS"=Send Response

            if (relatesTo != null) {
                asIsType = "RES";
                stat = "SRS";
            }

            // Set worklog
            if (relatesTo != null)
            {
                // Unlike doWebService, this loop has no break, so with duplicate IDs the last
                // matching entry is the one marked Rs and given an ENDTIME.
                Hashtable <String, Object> tmp = null;
                for (int i = 0; i < worklog.size(); i ++)
                {
                    Hashtable <String, Object> t = worklog.get(i);
                    if (relatesTo.equals(t.get("ID"))) tmp = t;
                }

                if (tmp != null)
                {
                    tmp.put("ENDTIME", new Date ());
                    tmp.put("STATUS", "Rs");
                }
            }
            else
            {
                // A new outgoing request is recorded as S1 under its own msgid.
                Hashtable <String, Object> h = new Hashtable <String, Object> ();
                h.put("ID", msgid);
                h.put("TYPE", "REQ");
                h.put("TIME", new Date ());
                h.put("STATUS", "S1");
                worklog.add(h);
	    }

            /**** Before process service*******/ 
            logDOM (doc, logFile(msgId2fn(msgid) + "_send_ws_req_0.xml"), false);

            // The envelope goes into a fresh document; doc and asIs are only copied, never
            // changed.
            Document doc1 = dombuilder.newDocument ();
            soap = doc1.createElementNS(env, "env:Envelope");
            doc1.appendChild(soap);

            // The Header exists whenever a feature needs it; because the constructor sets with-wsa
            // to "1", it is normally present. The with-wsr block below relies on it.
            if ("1".equals(config.get("with-wsa")) || "1".equals(config.get("with-saml")) || "1".equals(config.get("with-dsig")) || "1".equals(config.get("with-xenc")))
            {
                header = doc1.createElementNS(env, "env:Header");
                soap.appendChild(header);
            }

            Element body = doc1.createElementNS(env, "env:Body");
            // Declaring ID as an ID attribute lets the signature reference #Body resolve to this
            // element, so its name and value must match that reference.
            body.setAttribute("ID", "Body");
            body.setIdAttribute("ID", true);
            soap.appendChild(body);
            transformer.transform(new DOMSource(doc), new DOMResult(body));

            if ("1".equals(config.get("with-wsa")))
            {
                element = doc1.createElementNS(wsa, "wsa:MessageID");
                element.appendChild(doc1.createTextNode(msgid));
                header.appendChild(element);

                element = doc1.createElementNS(wsa, "wsa:To");
                element.appendChild(doc1.createTextNode(url));
                header.appendChild(element);

                element = null;
                // An answer carries RelatesTo and no ReplyTo. A new request carries a ReplyTo
                // holding self-url, and has neither header when self-url is unset.
                if (relatesTo != null)
                {
                    element = doc1.createElementNS(wsa, "wsa:RelatesTo");
                    element.appendChild(doc1.createTextNode(relatesTo));
                    header.appendChild(element);
                }
		else if (config.get("self-url") != null)
                {
                    element = doc1.createElementNS(wsa, "wsa:ReplyTo");
                    header.appendChild(element);

                    Element element2 = doc1.createElementNS(wsa, "wsa:Address");
                    element2.appendChild(doc1.createTextNode(config.get("self-url")));
                    element.appendChild(element2);
                }
            }

            if ("1".equals(config.get("with-wsr")))
            {
                element = doc1.createElementNS(wsr, "wsr:Request");
                // soap.getFirstChild() is the Header. header.getLastChild() stays this wsr:Request
                // until Security is appended, so this block must run before that append for the
                // elements below to nest inside it.
                soap.getFirstChild().appendChild(element);
                element.setAttribute("env:mustUnderstand", "1");

                element = doc1.createElementNS(wsr, "wsr:MessageId");
                // MessageId's groupId is the message id, and SequenceNum is 0 within that group.
                // The group expiry and the message expiry are both now plus msg-tout minutes.
                header.getLastChild().appendChild(element);
                element.setAttribute("groupId", msgid);

                element = doc1.createElementNS(wsr, "wsr:SequenceNum");
                header.getLastChild().getLastChild().appendChild(element);
                element.setAttribute("number", "0");
                element.setAttribute("groupExpiryTime", genExpireTime(msgtout));

                element = doc1.createElementNS(wsr, "wsr:ExpiryTime");
                header.getLastChild().appendChild(element);
                element.appendChild(doc1.createTextNode(genExpireTime(msgtout)));

                element = doc1.createElementNS(wsr, "wsr:ReplyPattern");
                header.getLastChild().appendChild(element);

                Element element2 = doc1.createElementNS(wsr, "wsr:Value");
                header.getLastChild().getLastChild().appendChild(element2);
                element2.appendChild(doc1.createTextNode("Response"));

                element = doc1.createElementNS(wsr, "wsr:AckRequested");
                header.getLastChild().appendChild(element);

                element = doc1.createElementNS(wsr, "wsr:DuplicateElimination");
                header.getLastChild().appendChild(element);

                element = doc1.createElementNS(wsr, "wsr:MessageOrder");
                header.getLastChild().appendChild(element);
            }

            // Security is appended after the addressing and reliability headers. It then receives
            // the assertion, then the signature, and finally the EncryptedKey, which goes in first
            // position.
            if ("1".equals(config.get("with-saml")) || "1".equals(config.get("with-dsig")) || "1".equals(config.get("with-xenc")))
            {
                security = doc1.createElementNS(wsse, "wsse:Security");
                header.appendChild(security);
            }

            /****** Prepare Assertion part ********/
            if (asIs != null && "1".equals(config.get("with-saml")))
            {
                transformer.transform(new DOMSource(asIs), new DOMResult(security));
            }

            /******************** sign part ********************/
            if ("1".equals(config.get("with-dsig")))
            {
                // Signing runs before encryption, so the signed digest covers the plaintext Body
                // and matches only after the Body is decrypted again.
                XMLSignatureFactory fac = XMLSignatureFactory.getInstance();

                String digestMethod = "http://www.w3.org/2000/09/xmldsig#sha1";
                String canonicalizationMethod = CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS;
                String signatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

                Reference ref = fac.newReference ("#Body",
                    fac.newDigestMethod (digestMethod, null));

                SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod (canonicalizationMethod, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod (signatureMethod, null), Collections.singletonList (ref));

                KeyInfoFactory kif = fac.getKeyInfoFactory ();
                // cc is the chain loaded above. Without a key file it is null and signing throws;
                // the exception is caught at the end, and the final envelope is not stored.
                X509Certificate cert = (X509Certificate) cc[0];

                // KeyInfo carries the certificate's subject name as a string, not the certificate
                // itself.
                KeyInfo ki = kif.newKeyInfo (Collections.singletonList(kif.newX509Data(Collections.singletonList(cert.getSubjectDN() + ""))));
                XMLSignature signature = fac.newXMLSignature(si, ki);
                // The signature element is appended as the last child of Security.
                DOMSignContext dsc = new DOMSignContext (key, security);
                dsc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
                signature.sign(dsc);
            }
   
            /******************** Encryption part ********************/
            if ("1".equals(config.get("with-xenc")))
            {
                // Needs a certificate from LDAP or peer-cer. encrypt replaces the Body's children
                // with EncryptedData and puts EncryptedKey first in Security.
                encrypt (body, certificate, security);
            }

            // Written after signing and encryption, so this file is what doWSCall reads back and
            // sends.
            logDOM (doc1, logFile(msgId2fn(msgid) + "_send_ws_req.xml"), false);
            if (config.get("log-dir") == null) unloggedRequests.put(msgid, doc1);

            File log = null;
            String rootName = doc.getDocumentElement().getNodeName();
            log = logFile(msgId2fn(msgid) + ".log");

            logText("MessageID: " + msgid, log);
            logText("Dest URL: " + url, log);
            logText("Create " + rootName, log);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return msgid;
    }

    /**
     * Sends the request stored under msgid as one HTTP/1.1 POST over a plain or TLS socket and
     * parses the answer. With paos-url set, the POST goes to that proxy at path /reqres; otherwise
     * it goes to url's host, port and path. target-host and target-port override host and port in
     * both cases. Returns null on any failure, including a protocol other than http or https,
     * which leaves the socket null.
     */
    public Document doWSCall (String msgid, String url)
    {
        Document respdoc = null;
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder dombuilder = dbf.newDocumentBuilder();

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty ("standalone", "no");
            transformer.setOutputProperty ("encoding", "UTF-8");
            transformer.setOutputProperty ("omit-xml-declaration", "yes");
            // With log-dir set, the stored file is parsed again, so it must still exist when the
            // call is made.
            Document doc = config.get("log-dir") == null ? unloggedRequests.get(msgid)
                : dombuilder.parse(logFile(msgId2fn(msgid) + "_send_ws_req.xml"));

            Socket socket = null;
            String targetIP = config.get("target-host");
            int targetPort = 0;
            // 0 means no override; a missing or non-numeric target-port keeps 0.
            try { targetPort = Integer.parseInt(config.get("target-port")); } catch (Exception ex) {};


            File log = logFile(msgId2fn(msgid) + ".log");
            logText("Send", log);

            OutputStream os = null;
            InputStream is = null;

            URL urlObj = new URL(url);
            // An empty paos-url counts as unset.
            if (config.get("paos-url") != null && config.get("paos-url").length() > 0)
            {
                System.out.println("USE PROXY ....................." + config.get("paos-url"));
                // all http communication is through proxy

                ByteArrayOutputStream w = new ByteArrayOutputStream ();
                transformer.transform(new DOMSource(doc), new StreamResult(w));
                byte [] contentBytes = w.toByteArray();

                URL paos = new URL(config.get("paos-url"));
                int pport = paos.getPort();
                // Without an explicit port, the protocol's default is used: 80 for http and 443
                // for https.
                if (pport < 0) pport = paos.getDefaultPort();

                String phost = paos.getHost();
                String pproto = paos.getProtocol();

                if (targetIP != null) phost = targetIP;
                if (targetPort != 0) pport = targetPort;

                if ("http".equals(pproto))
                {
                    socket = new Socket(phost, pport);
                }
                else if ("https".equals(pproto))
                {
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
                    // Client authentication uses keyStore as last loaded by wsRequestMsg, unlocked
                    // with p12-pw. The server certificate is checked against the default trust
                    // store, because no trust managers are passed.
                    if (config.get("p12-pw") != null)
                    {
                        char [] pass = config.get("p12-pw").toCharArray();
                        kmf.init(keyStore, pass);
                    }
                    else kmf.init(null, null);

                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(kmf.getKeyManagers(), null, new java.security.SecureRandom());
                    javax.net.ssl.SSLSocketFactory sf = sc.getSocketFactory();

                    socket = sf.createSocket(phost, pport);
                }

                os = socket.getOutputStream ();
                is = socket.getInputStream ();

                // Content-Length is the byte count of the serialised envelope. Host carries the
                // proxy host, or target-host when that is set.
                String header = new StringBuilder()
                    .append ("POST ").append("/reqres").append(" HTTP/1.1\r\n")
                    .append ("Host: ").append(phost).append("\r\n")
                    .append ("Accept: text/xml\r\n")
                    .append ("Content-Length: ").append(contentBytes.length).append("\r\n")
                    .append ("Cache-control: no-cache\r\n")
                    .append ("SOAPAction: \"\"\r\n")
                    .append ("\r\n")
                    .toString();

                os.write(header.getBytes());
                os.write(contentBytes);

                // This branch writes no _send_ws_res.xml; only the direct branch below logs the
                // response.
                respdoc = parseDOMStream(is, new Vector<String>(), new Hashtable<String, String>());
                socket.close();
            }
            else
            {
                ByteArrayOutputStream w = new ByteArrayOutputStream ();
                transformer.transform(new DOMSource(doc), new StreamResult(w));
                byte [] contentBytes = w.toByteArray();

                // getPath() is empty for a url with no path, which leaves the request target
                // empty.
                String header = new StringBuilder()
                    .append ("POST ").append(urlObj.getPath()).append(" HTTP/1.1\r\n")
                    .append ("Host: ").append(urlObj.getHost()).append("\r\n")
                    .append ("Accept: text/xml\r\n")
                    .append ("Cache-control: no-cache\r\n")
                    .append ("Content-Length: ").append(contentBytes.length).append("\r\n")
                    .append ("SOAPAction: \"\"\r\n")
                    .append ("\r\n")
                    .toString();

                int phost_port = urlObj.getPort();
                if (phost_port < 0) phost_port = urlObj.getDefaultPort();

                String phost_proto = urlObj.getProtocol();
                Socket phost_conn = null;

                String phost_host = urlObj.getHost();
                if (targetIP != null) phost_host = targetIP;
                if (targetPort != 0) phost_port = targetPort;

                if ("http".equals(phost_proto))
                {
                    phost_conn = new Socket(phost_host, phost_port);
                }
                else if ("https".equals(phost_proto))
                {
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
                    if (config.get("p12-pw") != null)
                    {
                        char [] pass = config.get("p12-pw").toCharArray();
                        kmf.init(keyStore, pass);
                    }
                    else kmf.init(null, null);

                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(kmf.getKeyManagers(), null, new java.security.SecureRandom());
                    javax.net.ssl.SSLSocketFactory sf = sc.getSocketFactory();

                    phost_conn = sf.createSocket(phost_host, phost_port);
                }

                os = phost_conn.getOutputStream ();
                is = phost_conn.getInputStream ();

                os.write(header.getBytes());
                os.write(contentBytes);
                os.flush();

                respdoc = parseDOMStream(is, new Vector<String>(), new Hashtable<String, String>());

                phost_conn.close();

                /**** after get service response *******/ 
                logDOM (respdoc, logFile(msgId2fn(msgid) + "_send_ws_res.xml"), false);
            }

            // Without log-dir, a null response leaves the request in unloggedRequests, so
            // doWSCall(msgid, url) can be called for it again. With log-dir, the file stays either
            // way.
            if (respdoc != null) {
                logText("Sent", log);
                unloggedRequests.remove(msgid);
            }
        }
        catch (Exception ex)
        {
            respdoc = null;
        }
        return respdoc;
    }

    /**
     * Builds, stores and sends in one step. A null msgid gets a new id inside wsRequestMsg, which
     * is how the UDDI queries here run.
     */
    public Document doWSCall (String msgid, Document doc, String url, Element asIs, String relatesTo)
    {
        Document respdoc = null;
        try
        {
            msgid = wsRequestMsg (msgid, doc, url, asIs, relatesTo);

            String sendfn = msgId2fn(msgid) + "_send_ws_req.xml";
            logFile(sendfn);

            respdoc = doWSCall (msgid, url);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            respdoc = null;
        }
        return respdoc;
    }

    /**
     * Reads an HTTP response one byte at a time. Every header line, including the status line,
     * goes into vec; lines with a colon also go into hash, keys upper-cased and values trimmed.
     * The body is then parsed as XML, with DOCTYPE declarations rejected. Its length comes from
     * Content-Length, or is -1 for chunked transfer; with no length, 0 makes the parser read the
     * raw stream. Any failure returns null.
     */
    Document parseDOMStream(InputStream is, Vector<String> vec, Hashtable<String, String> hash)
    {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            int a = -1, a1 = -1, b = -1, b1 = -1, c = -1;
            StringBuffer header = new StringBuffer (80);

            int cntlen = 0;

            // read the HTTP header lines up to the empty line
            while ((a = is.read ()) >= 0) {
                // a1, b1, b and c hold the last four bytes, oldest first; CR and LF are left out
                // of the line text.
                a1 = b1; b1 = b; b = c; c = a;
                if (a == 13 || a == 10) { }
                else header.append ((char) a);
                // This end check runs before the line handling, so on the fourth byte of CR LF CR
                // LF the loop stops without recording an empty line.
                if (a1 == 13 && b1 == 10 && b == 13 && c == 10) break;
                // Each CR LF ends a header line. A status line such as "HTTP/1.1 200 OK" has no
                // colon, so it lands only in vec.
                if (b == 13 && c == 10) {
                    String strHdr = header.toString();
                    int pos = strHdr.indexOf(":");
                    if (pos > 0) {
                        String key = strHdr.substring(0, pos).toUpperCase();
                        String val = strHdr.substring(pos + 1).trim();

                        hash.put(key.toUpperCase(), val.trim());
                    }

                    vec.add(strHdr);
                    header = new StringBuffer (80);
                }
            }

            String str_cntlen = hash.get("CONTENT-LENGTH");
            try { cntlen = Integer.parseInt(str_cntlen); } catch (Exception ex) {}

            // Chunked transfer takes precedence over any Content-Length.
            if ("CHUNKED".equalsIgnoreCase(hash.get("TRANSFER-ENCODING"))) cntlen = -1;
            return db.parse(processHttpStream(is, cntlen));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Holds the most recent fixed-length copier; each new fixed-length body replaces it.
     */
    HttpFilterStreamFixedLength fixedLengthStream = null;
    /**
     * Returns the stream the XML parser reads: is itself for length 0, otherwise the reading end
     * of a pipe filled by a copier thread. Piped streams need the writer on a different thread
     * from the reader, which is why each filter is a Thread. The writer blocks while the pipe's
     * buffer is full, until the parser reads. Returns null if a pipe cannot be made.
     */
    InputStream processHttpStream (InputStream is, int length)
    {
        InputStream isOut = null;
        try {
            if (length == 0) {
                isOut = is;
            }
            else if (length > 0) {
                // the body ends after Content-Length bytes, also where the peer keeps the connection open
                PipedOutputStream pout = new PipedOutputStream ();
                PipedInputStream pin = new PipedInputStream(pout);

                fixedLengthStream = new HttpFilterStreamFixedLength(is, pout, length);
                fixedLengthStream.start();
                isOut = pin;
            }
            else if (length < 0) {
                // chunked body is decoded by a background thread into a pipe
                PipedOutputStream pout = new PipedOutputStream ();
                PipedInputStream pin = new PipedInputStream(pout);

                new HttpFilterStreamChunked(is, pout).start();
                isOut = pin;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isOut;
    }

    /**
     * Copies the body into the pipe until at least length bytes have passed or the stream ends,
     * then closes the pipe so the parser sees the end of input.
     */
    class HttpFilterStreamFixedLength extends Thread
    {
        InputStream is;
        PipedOutputStream pout;
        int length;
        int cnt;

        HttpFilterStreamFixedLength (InputStream is, PipedOutputStream pout, int length)
        {
            this.is = is;
            this.pout = pout;
            this.length = length;

            System.out.println("... init 000:" + this.length + " :" + this.is);
        }

        public void start ()
        {
            System.out.println("... start now 000:" + this.length + " :" + this.is);
            super.start ();
        }

        public void run ()
        {
            try
            {
                System.out.println("... start 001:" + this.length + " :" + this.is);

                cnt = 0;

                int len = 0;
                byte [] buff = new byte [8192];
                // Each read asks for a full 8192-byte buffer; with length 10000, for example, the
                // loop stops after the read that brings cnt to 10000 or more.
                while ((len = is.read(buff, 0, buff.length)) > 0)
                {
                    System.out.println("... read :" + len + ":" + this.is);
                    pout.write(buff, 0, len);
                    this.cnt += len;
                    if (this.cnt >= this.length) break;
                }
            }
            catch (Exception ex)
            {
                System.out.println("... read error 001:" + is + ":" + ex);
            }
            // The pipe is closed on every path, including after a read error, so the parser
            // receives end of input instead of waiting on the pipe.
            try
            {
                pout.close();
            }
            catch (Exception ex2)
            {
                System.out.println("... read error 002:" + is + ":" + ex2);
            }
        }
    }

    /**
     * Decodes an HTTP chunked body into the pipe. For each chunk it reads the hexadecimal size
     * line and copies that many bytes; on a zero size it skips the trailer and closes the pipe.
     */
    class HttpFilterStreamChunked extends Thread
    {
        InputStream is;
        PipedOutputStream pout;

        HttpFilterStreamChunked (InputStream is, PipedOutputStream pout)
        {
            this.is = is;
            this.pout = pout;
        }

        public void run ()
        {
            try
            {
                int a, a1=-1, b=-1, b1=-1;

                // foundHeader true means the next bytes are a chunk size line. It starts true
                // because the body begins with one.
                boolean foundHeader = true;
                int len = 0;
                int chnkLen = 0;

                StringBuffer header = new StringBuffer (80);
                byte [] buff = new byte [8192];

                while (true)
                {
                    if (foundHeader)
                    {
                        // read the chunk size line
                        b = b1 = a1 = a = -1;
                        header = new StringBuffer (80);
                        // A CR LF with no text before it is passed over, which skips the line end
                        // after each chunk's data. After data, for example, CR LF "1a" CR LF: the
                        // first pair is ignored and the second ends the line, giving size 0x1a =
                        // 26.
                        while ((a = is.read ()) >= 0) {
                            a1 = b; b = a;
                            if (a == 13 || a == 10) {}
                            else header.append ((char) a);
                            if (a1 == 13 && b == 10 && header.length() > 0) break;
                        }
                        foundHeader = false;
                        String strHdr = header.toString();
                        // Chunk extensions after ';' are dropped before the size is parsed.
                        int pos = strHdr.indexOf(";");
                        if (pos > 0) strHdr = strHdr.substring(0, pos);
    
                        chnkLen = 0;
                        if (strHdr.length() > 0)
                        {
                            // Text that is not hexadecimal throws NumberFormatException, which
                            // ends the copy through the catch below.
                            chnkLen = Integer.parseInt(strHdr, 16);
                            if (chnkLen == 0) 
                            {
                                // skip the trailer up to the final empty line
                                a1 = b1 = a = -1;
                                // c and d start as CR LF, as if a line had just ended. With no
                                // trailer, the next CR LF alone completes the four-byte pattern
                                // and ends the loop.
                                int c = 13;
                                int d = 10;
                                header = new StringBuffer (80);
                                while ((a = is.read ()) >= 0) {
                                    a1 = b1; b1 = c; c = d; d = a;
                                    if (a == 13 || a == 10) {}
                                    else header.append ((char) a);
                                    // Each completed trailer line is discarded.
                                    if (c == 13 && d == 10) header = new StringBuffer (80);
                                    if (a1 == 13 && b1 == 10 && c == 13 && d == 10) break;
                                }
                            }
                        }

                        if (chnkLen == 0) break;
                    }
                    // Reads at most the rest of the chunk and at most 8192 bytes. A 20000-byte
                    // chunk therefore takes at least three reads, and foundHeader is set again
                    // only once chnkLen reaches 0.
                    if (chnkLen > buff.length) len = is.read(buff, 0, buff.length);
                    else len = is.read(buff, 0, chnkLen);
                    pout.write(buff, 0, len);
                    chnkLen -= len;
                    if (chnkLen <= 0) foundHeader = true;
                    if (len == 0) break;
                }
            } catch (Exception ex2) {
            }
            // The pipe is closed on every path out of the loop.
            try { pout.close (); } catch (Exception exx) {};
        }
    }

    /**
     * Copies everything up to the end of the stream, for bodies whose end is marked only by the
     * connection closing, then closes the pipe.
     */
    class HttpFilterStreamUntilClose extends Thread
    {
        InputStream is;
        PipedOutputStream pout;

        HttpFilterStreamUntilClose (InputStream is, PipedOutputStream pout)
        {
            this.is = is;
            this.pout = pout;
        }

        public void run ()
        {
            try
            {
                int len = 0;
                byte [] buff = new byte [8192];
                while ((len = is.read(buff, 0, buff.length)) > 0)
                {
                    pout.write(buff, 0, len);
                }
            }
            catch (Exception ex2)
            {
            }
            try { pout.close (); } catch (Exception exx) {};
        }
    }

    /**
     * Returns a document with one root element named as written here, or null if no document
     * builder can be made.
     */
    public Document genSoapFault (String msg)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder dombuilder = dbf.newDocumentBuilder();
            Document xdoc = dombuilder.newDocument ();
            xdoc.appendChild(xdoc.createElement("Falut"));
            return xdoc;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Replaces the children of bodyElement with an EncryptedData element. Its content is the
     * children's serialised XML, encrypted with a fresh Triple DES key in CBC mode. An
     * xenc:EncryptedKey holding that key, RSA-encrypted to x509cer's public key, becomes the first
     * child of security. x509cer must be an X509Certificate or the cast throws; decrypt reverses
     * the process.
     */
    public static void encrypt (Element bodyElement, Certificate x509cer, Element security)
            throws Exception
    {
        Element ele = bodyElement;
        Document doc = ele.getOwnerDocument();

        Node node = ele;
        NodeList list = node.getChildNodes();

	String text = new String ();

        // Each child, text nodes included, is serialised without a declaration and joined. decrypt
        // later parses the joined text as one document, so it must have exactly one root element,
        // with white space allowed around it.
        for (int i = 0; i < list.getLength(); i ++)
        {
            java.io.StringWriter w3 = new java.io.StringWriter ();
            DOMSource source = new DOMSource(list.item(i));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            transformer.setOutputProperty("encoding", "UTF-8");
            transformer.transform(source, new StreamResult(w3));
            text += w3.toString();
        }

        // The body is emptied first, so EncryptedData becomes its only child.
        while (node.hasChildNodes())
        {
            node.removeChild(node.getFirstChild ());
        }

        String xencns = "http://www.w3.org/2001/04/xmlenc#";
        String dsns = "http://www.w3.org/2000/09/xmldsig#";

        // Created without a namespace but given an xmlns attribute. Serialised, it reads as
        // xmlenc, while in the DOM its name is the bare EncryptedData that doWebService and
        // decrypt look for.
        Element encryptedData = doc.createElement("EncryptedData");
        encryptedData.setAttribute("xmlns", "http://www.w3.org/2001/04/xmlenc#");
        encryptedData.setAttribute("xmlns:ds", dsns);
        encryptedData.setAttribute("Type", "http://www.w3.org/2001/04/xmlenc#Content");
        Element encryptionMethod = doc.createElement("EncryptionMethod");
        encryptionMethod.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
        encryptedData.appendChild(encryptionMethod);

        Element cipherData = doc.createElement("CipherData");
        encryptedData.appendChild(cipherData);
        Element cipherValue = doc.createElement("CipherValue");
        cipherData.appendChild(cipherValue);
        ele.appendChild(encryptedData);

        Element encryptedKey = doc.createElementNS(xencns, "xenc:EncryptedKey");
        // Placed before any signature already in security.
        security.insertBefore(encryptedKey, security.getFirstChild ());
        Element encryptionMethod2 = doc.createElementNS(xencns, "xenc:EncryptionMethod");
        encryptionMethod2.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
        encryptedKey.appendChild(encryptionMethod2);
        Element keyInfo = doc.createElementNS(dsns, "ds:KeyInfo");
        encryptedKey.appendChild(keyInfo);
        Element x509Data = doc.createElementNS(dsns, "ds:X509SubjectName");
        keyInfo.appendChild(x509Data);
        x509Data.appendChild(doc.createTextNode(((X509Certificate) x509cer).getSubjectDN().toString()));
        Element cipherData2 = doc.createElementNS(xencns, "xenc:CipherData");
        encryptedKey.appendChild(cipherData2);
        Element cipherValue2 = doc.createElementNS(xencns, "xenc:CipherValue");
        cipherData2.appendChild(cipherValue2);

	// The eight IV bytes are drawn from java.util.Random seeded with the current time, each
	// between 0 and 127.
	byte [] iv = {1, 1, 1, 1, 1, 1, 1, 1};
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < iv.length; i ++) iv[i] = (byte) random.nextInt(128);
        IvParameterSpec IvParameters = new IvParameterSpec(iv);

        KeyGenerator kgen = KeyGenerator.getInstance("DESede");
        SecretKey sKey = kgen.generateKey ();

        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sKey, IvParameters);
        byte [] plain = text.getBytes("UTF-8");
        byte [] cipherText = cipher.doFinal(plain);
 
        // the IV is sent in front of the cipher text
	ByteArrayOutputStream tmpHldby = new ByteArrayOutputStream();
	// For example, 100 bytes of UTF-8 text pad to 104 cipher bytes, so 112 bytes in all are
	// encoded.
	tmpHldby.write(iv, 0, iv.length);
	tmpHldby.write(cipherText, 0, cipherText.length);
        String encText = Base64.encodeBytes(tmpHldby.toByteArray());

        byte [] encodeKey = sKey.getEncoded();
        String keyText = Base64.encodeBytes(encodeKey);

        // RSA with PKCS#1 padding matches the rsa-1_5 algorithm named in EncryptedKey; the encoded
        // DESede key, 24 bytes, is what gets wrapped.
        Cipher cipher2 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher2.init(Cipher.ENCRYPT_MODE, x509cer.getPublicKey());
        byte [] cipherKey = cipher2.doFinal(encodeKey);

        keyText = Base64.encodeBytes(cipherKey);

        cipherValue.appendChild(doc.createTextNode(encText));
        cipherValue2.appendChild(doc.createTextNode(keyText));
    }

    /**
     * Reverses encrypt in place. It unwraps the DESede key from the xenc CipherValue under
     * security using priKey, then decrypts the first CipherValue inside bodyElement. The
     * plaintext's root is appended to bodyElement and EncryptedData is removed. security may be
     * the EncryptedKey element itself, as doWebService passes it, because the key's CipherValue is
     * searched for below it.
     */
    public static void decrypt (Element bodyElement, PrivateKey priKey, Element security)
            throws Exception
    {
        Element ele = bodyElement;
        // found by name, as a formatted message has white space between the elements
        Element root = (Element) ele.getElementsByTagName("EncryptedData").item(0);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        // Matched by the bare name CipherValue, as encrypt writes it; getWholeText joins adjacent
        // text nodes, so a value split across nodes is read whole.
        Node t1 = ele.getElementsByTagName("CipherValue").item(0).getFirstChild();
        String encText = ((Text) t1).getWholeText();
        String keyText = security.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherValue").item(0).getFirstChild().getNodeValue();

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, priKey);
        // A priKey that does not match the public key used in encrypt fails here during unpadding.
        byte [] keyByte = cipher.doFinal(Base64.decode(keyText.getBytes()));
        SecretKey secretkey = keyFactory.generateSecret(new DESedeKeySpec (keyByte));

        Cipher cipher2 = Cipher.getInstance("DESede/CBC/PKCS5Padding");

        // the first 8 bytes hold the IV
        byte [] encTextByte = Base64.decode(encText.getBytes());
        byte [] iv  = new byte [8];
        // A decoded value shorter than 8 bytes throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 8; i ++) iv[i] = encTextByte[i];

        ByteArrayOutputStream tmpHldby = new ByteArrayOutputStream();
        tmpHldby.write(encTextByte, 8, encTextByte.length - 8);
        byte [] encTextByte2 = tmpHldby.toByteArray();

        IvParameterSpec IvParameters = new IvParameterSpec(iv);
        cipher2.init(Cipher.DECRYPT_MODE, secretkey, IvParameters);

        byte [] ptext = cipher2.doFinal(encTextByte2);
        String decryptText = new String(ptext, "UTF-8");

        ByteArrayInputStream w = new ByteArrayInputStream (decryptText.getBytes("UTF-8"));
        // parsed refusing any DTD, as every message is: the plain text can name no external entity
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DOMSource source = new DOMSource(dbf.newDocumentBuilder().parse(w));
        // The parsed root is appended after the existing children, so the EncryptedData is removed
        // afterwards through the reference saved at the start.
        DOMResult result = new DOMResult(ele);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(source, result);
        ele.removeChild(root);
    }

    /**
     * Returns the live worklog whatever start is, so callers see and share all later changes.
     */
    public Vector <Hashtable <String, Object>> history (String start)
    {
        return worklog;
    }

    /**
     * Builds a SAML 2.0 AuthnRequest with ForceAuthn true that asks for the TLSClient
     * authentication context class; returns null on failure.
     */
    public Document createAuthnReqXML ()
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            Element root = null;
            Element elem = null;
            Element elem2 = null;
            Document xmlDoc = null;

            xmlDoc = builder.newDocument ();

            root = xmlDoc.createElementNS(samlp, "samlp:AuthnRequest");
            root.setAttribute("ID", "?");
            root.setAttribute("Version", "2.0");
            root.setAttribute("IssueInstant", "?");
            root.setAttribute("ForceAuthn", "true");
            xmlDoc.appendChild(root);

            elem = xmlDoc.createElementNS(saml, "saml:RequestedAuthnContext");
            root.appendChild(elem);

            elem2 = xmlDoc.createElementNS(saml, "saml:AuthnContextClassRef");
            elem.appendChild(elem2);

            elem2.appendChild(xmlDoc.createTextNode("urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient"));

            return xmlDoc;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sends the AuthnRequest to target as a new message and returns the first saml:Assertion
     * anywhere in the reply, or null when there is none or the call fails.
     */
    public Element samlAuthnRequestSSL (String target)
    {
        try {
            Document doc = createAuthnReqXML();
            String msgid = newMsgID();

            System.out.println("samlreq:" + doc);
            Document respdoc = doWSCall (msgid, doc, target, null, null);

            NodeList list = null; 
            list = (NodeList) getXPath().evaluate("//saml:Assertion", respdoc, XPathConstants.NODESET);

            Element assertion = (Element) list.item(0);
            return assertion;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a new XPath on each call, binding the prefixes of this class's namespace fields.
     * Expressions may use only these prefixes; env:Envelope, for example, resolves through the env
     * field.
     */
    public XPath getXPath()
    { 
        XPathParser xdns = new XPathParser();
        xdns.addPrefixNS("env", env);
        xdns.addPrefixNS("wsa", wsa);
        xdns.addPrefixNS("saml", saml);
        xdns.addPrefixNS("samlp", samlp);
        xdns.addPrefixNS("wsse", wsse);
        xdns.addPrefixNS("xenc", xenc);
        xdns.addPrefixNS("wsu", wsu);
        xdns.addPrefixNS("wsse11", wsse11);
        xdns.addPrefixNS("wsr", wsr);
        xdns.addPrefixNS("wsrm", wsrm);
        xdns.addPrefixNS("uddi", uddi);
        xdns.addPrefixNS("ds", ds);
        xdns.addPrefixNS("xsi", xsi);

        XPath xpath = XPathFactory.newInstance().newXPath ();
        xpath.setNamespaceContext (xdns);
        return xpath;
    }


    /**
     * Converts through the DER encoding; returns null if either side rejects it.
     */
    public static X509Certificate convert (javax.security.cert.X509Certificate cert)
    {
        try
        {
            byte [] encoded = cert.getEncoded();
            ByteArrayInputStream bIn = new ByteArrayInputStream(encoded);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(bIn);
        }
        catch (CertificateEncodingException | CertificateException ex)
        {
            return null;
        }
    }

    /**
     * Converts the other way through the same DER bytes; returns null on any encoding or parsing
     * failure.
     */
    public static javax.security.cert.X509Certificate convert (X509Certificate cert1)
    {
        try
        {
            return javax.security.cert.X509Certificate.getInstance (cert1.getEncoded());
        }
        catch (java.security.cert.CertificateEncodingException | CertificateEncodingException ex)
        {
        }
        catch (javax.security.cert.CertificateException ex)
        {
        }
        return null;
    }

    /**
     * Command interface keyed by cmd. "set-<key>" stores MsgId as the config value for key,
     * "save-config" writes the serialised config table to a fixed file name in the working
     * directory, and "config" returns the serialised table. Any other non-empty cmd is a log-file
     * lookup. Returns an empty byte array when nothing applies or nothing is found.
     */
    public Object getObject (String cmd, String MsgId)
    {
        byte [] notfound = new byte [0];
 
        if (cmd.startsWith("set-")) 
        {
            // cmd "set-log-dir" with MsgId "logs", for example, sets log-dir to logs in the same
            // table every other method reads.
            config.put(cmd.substring(4), MsgId);
            return notfound;
        }
        else if (cmd.startsWith("save-config"))
        {
            try {
                FileOutputStream fileOut1 = new FileOutputStream("PatientTransferRequestModule.cfg");
                ObjectOutputStream out = new ObjectOutputStream(fileOut1);
                out.writeObject(config);
                out.close();
            } catch (Exception ex) {}

            return notfound;
        }
        else if ("config".equals(cmd))
        {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream ();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(config);
                out.flush();
                return bout.toByteArray();
            } catch (Exception ex) {}
        }
        notfound = new byte [0];
        if (cmd.length() > 0)
        {
            File dest = new File(config.get("log-dir") + "/");
            if (dest.exists() == false) return notfound;
            File fn = new File(dest + "/" + msgId2fn(cmd) + "-" + MsgId + ".xml");
            if (fn.exists())
            { 
                try { 
                    notfound = new byte [(int) fn.length()];
                    FileInputStream fin = new FileInputStream(fn);
                    fin.read(notfound, 0, notfound.length);
                    fin.close ();
                } 
                catch (Exception ex) { }
                System.out.println("exist:" + fn + "  len:" + notfound.length);
            }
            else
            {
                System.out.println("no exist:" + fn);
            }
        }
        return notfound;
    }

    /**
     * Acts only on commands starting with set-config: MsgId is the key and obj the value, which
     * must be a String or the cast throws. Always returns null.
     */
    public Object putObject (String cmd, String MsgId, Object obj)
    {
        if (cmd.startsWith("set-config"))
        {
            config.put(MsgId, (String) obj);
        }
        return null;
    }

    /**
     * Called on the SubmitThread after each submitted call, with resp null if the call failed;
     * does nothing in this class.
     */
    public void finishCall (String msgID, Document xmldoc, String toUrl, Element ass, String relID, Document doc)
    {
    }

    /**
     * Runs doWSCall and then finishCall on its own thread, using the id that submit has already
     * returned to the caller.
     */
    class SubmitThread extends Thread
    {
        Document xmldoc;
        Element ass;
        String relID;
        String toUrl;
        String msgID;

        public SubmitThread (String msgID, Document xmldoc, String toUrl, Element ass, String relID)
        {
            this.xmldoc = xmldoc;
            this.toUrl = toUrl;
            this.ass = ass;
            this.relID = relID;
            this.msgID = msgID;
        }

        public void run ()
        {
            Document resp = ReliableMessagingProcessor.this.doWSCall(msgID, xmldoc, toUrl, ass, relID);
            ReliableMessagingProcessor.this.finishCall (msgID, xmldoc, toUrl, ass, relID, resp);
        }
    }

    /**
     * Returns the message id at once, before the request is built or sent. Because the id is
     * passed along, wsRequestMsg uses it instead of making a new one, so the caller can match
     * finishCall and the log files to it.
     */
    public String submit (Document xmldoc, String toUrl, Element ass, String relID)
    {
        String msgID = newMsgID();
        new SubmitThread (msgID, xmldoc, toUrl, ass, relID).start();
        return msgID;
    }

    /**
     * Returns the Body element of a new envelope that also has a Header; the document is reached
     * through getOwnerDocument. Returns null on failure.
     */
    public Element createSOAPEnvelope ()
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder dombuilder = dbf.newDocumentBuilder();
            Document xdoc = dombuilder.newDocument ();

            String xmlns = "http://schemas.xmlsoap.org/soap/envelope/";
            Element envelope = xdoc.createElementNS(xmlns, "SOAP-ENV:Envelope"); 
            envelope.setAttribute("xmlns:env", xmlns);

            xdoc.appendChild(envelope);

            Element head = xdoc.createElementNS(xmlns, "SOAP-ENV:Header"); 
            envelope.appendChild(head);

            Element body = xdoc.createElementNS(xmlns, "SOAP-ENV:Body"); 
            envelope.appendChild(body);

            return body;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Starts every thread that is not alive and waits until all have ended or period milliseconds
     * have passed, whichever comes first. A thread that has already finished is also not alive;
     * starting it again throws IllegalThreadStateException, which the catch turns into an
     * immediate return.
     */
    public void waitForTask (Vector <Thread> threads, long period)
    {
        try {
            long timeout = System.currentTimeMillis() + period;
            for (int i = 0; i < threads.size(); i ++)
            {
                if (threads.get(i).isAlive() == false) threads.get(i).start();
            }

            boolean found = true;
            while (found)
            {
                int cntAlive = 0;
                for (int i = 0; i < threads.size(); i ++)
                {
                    Thread thd = threads.get(i);
                    if (System.currentTimeMillis() < timeout)
                    {
                        if (thd.isAlive())
                        {
                            // Each join waits only for the time left: with period 5000, a first
                            // thread taking 3000 ms leaves 2000 ms for the rest.
                            thd.join(timeout - System.currentTimeMillis());
                            if (thd.isAlive()) cntAlive += 1;
                        }
                    }
                }
                // The loop ends once a full pass finds no live thread, or once the deadline has
                // passed.
                if (cntAlive == 0) found = false; 
                if (System.currentTimeMillis() > timeout) found = false; 
            }
        } catch (Exception ww) {}
    }

    /**
     * Walks UDDI from business to service to binding. It finds businesses whose identifier under
     * idkDept equals idType and that offer tModelKey, and takes the first. It takes that
     * business's first matching service and returns the access point of each binding. Any empty
     * step throws on get(0), leaving an empty array.
     */
    public String [] getAccessPoint (String idType, String tModelKey)
    {
        String [] accessPoint = new String [0];
        try {
            String [] idtk = {idkDept, idType};
            String [] tmdk = {tModelKey};

            Vector <String []> biz = findBiz(null, null, idtk, tmdk);
            String bizKey = biz.get(0)[0];
            Vector <String []> svc = findService(bizKey, null, tmdk);
            String svcKey = svc.get(0)[0];
            Vector <String []> bind = findBind(svcKey, tmdk);
            accessPoint = new String [bind.size()];
            for (int i = 0; i < accessPoint.length; i ++) accessPoint[i] = bind.get(i)[1];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return accessPoint;
    }

    /**
     * The same walk as getAccessPoint, starting from a known business key.
     */
    public String [] getAccessPointByBizKey (String bizKey, String tModelKey)
    {
        String [] accessPoint = new String [0];
        try {
            String [] tmdk = {tModelKey};

            Vector <String []> svc = findService(bizKey, null, tmdk);
            String svcKey = svc.get(0)[0];
            Vector <String []> bind = findBind(svcKey, tmdk);
            accessPoint = new String [bind.size()];
            for (int i = 0; i < accessPoint.length; i ++) accessPoint[i] = bind.get(i)[1];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return accessPoint;
    }

    public Vector <String []> findBiz (String name, String [] ockc, String [] ckc, String [] tmdc)
    {
        return findBiz (name, ockc, ckc, tmdc, null);
    }

    /**
     * Sends a UDDI v2 find_business built from the given filters and returns one {businessKey,
     * first name, second name or "", description} row per businessInfo. A category or identifier
     * array holds the tModel key at index 0 and the values after it, so it needs at least two
     * entries to be sent. A non-null cacheFile saves each successful reply and is read back when
     * the call returns nothing.
     */
    public Vector <String []> findBiz (String name, String [] ockc, String [] ckc, String [] tmdc, File cacheFile)
    {
        Vector <String []> bizinfo = new Vector <String []> ();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            Document xmlDoc = null;
            Element root = null;
            Element elem = null;
            Element elem2 = null;

            xmlDoc = builder.newDocument ();

            root = xmlDoc.createElementNS(uddi, "find_business");
            xmlDoc.appendChild(root);
            root.setAttribute("generic", "2.0");

            if (name != null)
            {
                elem = xmlDoc.createElementNS(uddi, "name");
                root.appendChild(elem);
                elem.appendChild(xmlDoc.createTextNode (name));
            }

            if (ockc != null && ockc.length > 1)
            {
                elem = xmlDoc.createElementNS(uddi, "categoryBag");
                root.appendChild(elem);

                // {k, v1, v2}, for example, yields two keyedReference elements, both with
                // tModelKey k.
                for (int i = 1; i < ockc.length; i ++)
                {
                    elem2 = xmlDoc.createElementNS(uddi, "keyedReference");
                    elem.appendChild(elem2);
                    elem2.setAttribute("tModelKey", ockc[0]);
                    elem2.setAttribute("keyValue", ockc[i]);
                }
            }

            if (ckc != null && ckc.length > 1)
            {
                elem = xmlDoc.createElementNS(uddi, "identifierBag");
                root.appendChild(elem);

                for (int i = 1; i < ckc.length; i ++)
                {
                    elem2 = xmlDoc.createElementNS(uddi, "keyedReference");
                    elem.appendChild(elem2);
                    elem2.setAttribute("tModelKey", ckc[0]);
                    elem2.setAttribute("keyValue", ckc[i]);
                }
            }

            if (tmdc != null && tmdc.length > 0)
            {
                elem = xmlDoc.createElementNS(uddi, "tModelBag");
                root.appendChild(elem);

                for (int i = 0; i < tmdc.length; i ++)
                {
                    elem2 = xmlDoc.createElementNS(uddi, "tModelKey");
                    elem.appendChild(elem2);
                    elem2.appendChild(xmlDoc.createTextNode(tmdc[i]));
                }
            }

            Document respdoc = doWSCall (null, xmlDoc, uddiurls[0], null, null);
            if (cacheFile != null && respdoc != null)
            {
                // write OK document file 
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty("encoding", "UTF-8");
                FileOutputStream fOut = new FileOutputStream (cacheFile);
                transformer.transform(new DOMSource(respdoc), new StreamResult(fOut));
                fOut.close();
            }

            // With a null cacheFile and no reply, this throws NullPointerException, and the catch
            // returns an empty result.
            if (respdoc == null && cacheFile.exists()) 
            {
                // read document from the file 
                respdoc = builder.newDocument ();
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty("encoding", "UTF-8");
                FileInputStream fIn = new FileInputStream (cacheFile);
                transformer.transform(new StreamSource(fIn), new DOMResult(respdoc));
                fIn.close();
            }

            // getElementsByTagName below matches the qualified name, so name and description are
            // found only when the reply writes them without a prefix.
            XPathParser xdns = new XPathParser ();
            xdns.addPrefixNS("uddi", uddi);

            XPath xpath = XPathFactory.newInstance().newXPath ();
            xpath.setNamespaceContext (xdns);
            NodeList nodes = (NodeList) xpath.evaluate("//uddi:businessInfo", respdoc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i ++)
            {
                Element businessInfo = (Element) nodes.item(i);
                String bizKey = businessInfo.getAttribute("businessKey");

                Element nameEle = null;
                NodeList names = businessInfo.getElementsByTagName("name");
                if (names.getLength() > 0)
                {
                    nameEle = (Element) names.item(0);
                    name = nameEle.getFirstChild().getNodeValue();
                }

                String nameTxt2 = "";
                if (names.getLength() > 1)
                {
                    nameEle = (Element) names.item(1);
                    nameTxt2 = nameEle.getFirstChild().getNodeValue();
                }

                Element descEle = (Element) businessInfo.getElementsByTagName("description").item(0);
                // A businessInfo without description text throws and ends the loop in the catch,
                // keeping the rows already added.
                String descTxt = descEle.getFirstChild().getNodeValue();

                bizinfo.add (new String [] {bizKey, name, nameTxt2, descTxt});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bizinfo;
    }

    /**
     * Sends find_service for one business key with optional category and tModel filters, and
     * returns {serviceKey, first name} per serviceInfo.
     */
    public Vector <String []> findService (String bizKey, String [] ockc, String [] tmdc)
    {
        Vector <String []> svcinfo = new Vector <String []> ();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            Document xmlDoc = null;
            Element root = null;
            Element elem = null;
            Element elem2 = null;

            xmlDoc = builder.newDocument ();

            root = xmlDoc.createElementNS(uddi, "find_service");
            xmlDoc.appendChild(root);
            root.setAttribute("generic", "2.0");
            root.setAttribute("businessKey", bizKey);

            if (ockc != null && ockc.length > 1)
            {
                elem = xmlDoc.createElementNS(uddi, "categoryBag");
                root.appendChild(elem);

                for (int i = 1; i < ockc.length; i ++)
                {
                    elem2 = xmlDoc.createElementNS(uddi, "keyedReference");
                    elem.appendChild(elem2);
                    elem2.setAttribute("tModelKey", ockc[0]);
                    elem2.setAttribute("keyValue", ockc[i]);
                }
            }

            if (tmdc != null && tmdc.length > 0)
            {
                elem = xmlDoc.createElementNS(uddi, "tModelBag");
                root.appendChild(elem);

                for (int i = 0; i < tmdc.length; i ++)
                {
                    elem2 = xmlDoc.createElementNS(uddi, "tModelKey");
                    elem.appendChild(elem2);
                    elem2.appendChild(xmlDoc.createTextNode(tmdc[i]));
                }
            }

            Document respdoc = doWSCall (null, xmlDoc, uddiurls[0], null, null);

            XPathParser xdns = new XPathParser ();
            xdns.addPrefixNS("uddi", uddi);

            XPath xpath = XPathFactory.newInstance().newXPath ();
            xpath.setNamespaceContext (xdns);
            NodeList nodes = (NodeList) xpath.evaluate("//uddi:serviceInfo", respdoc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i ++)
            {
                Element svcInfo = (Element) nodes.item(i);
                String svcKey = svcInfo.getAttribute("serviceKey");
                Element nameEle = (Element) svcInfo.getElementsByTagName("name").item(0);
                String nameTxt = nameEle.getFirstChild().getNodeValue();
                svcinfo.add (new String [] {svcKey, nameTxt});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return svcinfo;
    }

    /**
     * Sends find_binding for one service key and returns {bindingKey, accessPoint text} per
     * bindingTemplate.
     */
    public Vector <String []> findBind (String svcKey, String [] tmdc)
    {
        Vector <String []> bindinfo = new Vector <String []> ();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            Document xmlDoc = null;
            Element root = null;
            Element elem = null;
            Element elem2 = null;

            xmlDoc = builder.newDocument ();

            root = xmlDoc.createElementNS(uddi, "find_binding");
            xmlDoc.appendChild(root);
            root.setAttribute("generic", "2.0");
            root.setAttribute("serviceKey", svcKey);

            if (tmdc != null && tmdc.length > 0)
            {
                elem = xmlDoc.createElementNS(uddi, "tModelBag");
                root.appendChild(elem);

                for (int i = 0; i < tmdc.length; i ++)
                {
                    elem2 = xmlDoc.createElementNS(uddi, "tModelKey");
                    elem.appendChild(elem2);
                    elem2.appendChild(xmlDoc.createTextNode(tmdc[i]));
                }
            }

            Document respdoc = doWSCall (null, xmlDoc, uddiurls[0], null, null);

            XPathParser xdns = new XPathParser ();
            xdns.addPrefixNS("uddi", uddi);

            XPath xpath = XPathFactory.newInstance().newXPath ();
            xpath.setNamespaceContext (xdns);
            NodeList nodes = (NodeList) xpath.evaluate("//uddi:bindingTemplate", respdoc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i ++)
            {
                Element bindInfo = (Element) nodes.item(i);
                String bindKey = bindInfo.getAttribute("bindingKey");
                Element accessEle = (Element) bindInfo.getElementsByTagName("accessPoint").item(0);
                String accessUrl = accessEle.getFirstChild().getNodeValue();
                bindinfo.add (new String [] {bindKey, accessUrl});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bindinfo;
    }

    /**
     * Fetches get_businessDetail for bizKey and returns, in document order, the keyValue of each
     * identifierBag keyedReference whose tModelKey equals tmdc.
     */
    public Vector <String> getBizId (String bizKey, String tmdc)
    {
        Vector <String> bizId = new Vector <String> ();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            Document xmlDoc = null;
            Element root = null;
            Element elem = null;

            xmlDoc = builder.newDocument ();

            root = xmlDoc.createElementNS(uddi, "get_businessDetail");
            xmlDoc.appendChild(root);
            root.setAttribute("generic", "2.0");

            elem = xmlDoc.createElementNS(uddi, "businessKey");
            root.appendChild(elem);
            elem.appendChild(xmlDoc.createTextNode(bizKey));

            Document respdoc = doWSCall (null, xmlDoc, uddiurls[0], null, null);

            XPathParser xdns = new XPathParser ();
            xdns.addPrefixNS("uddi", uddi); 

            XPath xpath = XPathFactory.newInstance().newXPath ();
            xpath.setNamespaceContext (xdns);
            NodeList nodes = (NodeList) xpath.evaluate("//uddi:identifierBag/uddi:keyedReference", 
                                        respdoc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i ++)
            {
                Element bizInfo = (Element) nodes.item(i);
                String tmodelKey = bizInfo.getAttribute("tModelKey");
                if (tmdc.equals(tmodelKey)) 
                {
                    String keyValue = bizInfo.getAttribute("keyValue");
                    bizId.add (keyValue);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(); 
        }
        return bizId;
    }

    /**
     * Wraps the array form of findBiz for single key/value pairs, caching the reply as
     * log-dir/hcode-findBiz.xml, and returns {businessKey, second name} per business. A category
     * or identifier pair is sent only if both its key and its value are given.
     */
    public String [][] findBiz (String hcode, String ockc, String ockv, String tmdc, String ckc, String ckv)
    {
        String [][] bizinfo = new String [0][3];
        File finfile = new File(config.get("log-dir") + "/" + hcode + "-findBiz.xml");
        try
        {
            String [] ockc1 = null;
            String [] ckc1 = null;
            String [] tmdc1 = null;

            if (ockc != null && ockv != null) ockc1 = new String [] {ockc, ockv};
            if (tmdc != null) tmdc1 = new String [] {tmdc};
            if (ckc != null && ckv != null) ckc1 = new String [] {ckc, ckv};

            Vector <String []> binfo = findBiz(null, ockc1, ckc1, tmdc1, finfile);
            // The second column takes index 2 of each findBiz row, the second name, not the first.
            bizinfo = new String [binfo.size()][2];
            for (int i = 0; i < bizinfo.length; i ++)
            {
                bizinfo[i][0] = binfo.get(i)[0];
                bizinfo[i][1] = binfo.get(i)[2];
            }
        } catch (Exception ww) { ww.printStackTrace(); };

        return bizinfo;
    }

    /**
     * Holds successful lookups only; a failed or ambiguous lookup is not stored and is queried
     * again on the next call.
     */
    Hashtable<String, String> hsBizNameHash;
    /**
     * Returns the second name of the single business whose idkDept identifier equals orgid, or
     * null when none or several match or the query fails. A null orgid throws NullPointerException
     * from the Hashtable before the try.
     */
    public String getBizNameByOrgID (String orgid)
    {
        if (hsBizNameHash == null) hsBizNameHash = new Hashtable<String, String> ();

        String bizName = null;
        bizName = hsBizNameHash.get(orgid);
        if (bizName != null) return bizName;

        try {
            Vector <String []> businesses = findBiz (null, null, new String [] {idkDept, orgid}, null);
            if (businesses.size() != 1) return null;
            bizName = businesses.get(0)[2];
            hsBizNameHash.put(orgid, bizName);
            return bizName;
        } catch (Exception ex) {
            return null;
        }
    }
}
