/*
 * An embedded HTTP and HTTPS server that routes SOAP requests to handlers by host name and path,
 * plus PAOS receivers that poll a remote server for requests and post back replies. addWebService
 * and addWebServiceRmi create one ServerThread per port, and all URLs on that port share its two
 * handler tables. start launches those threads and the PAOS receivers. Each accepted connection
 * gets its own SocketThread, which calls parseDOMStream; that method reads the headers itself and
 * parses the body from a pipe filled by a filter thread chosen by the body's framing. setKey must
 * come before any https listener or outbound https connection.
 */
package org.bralalor.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebServiceHttpServer
{
   /**
    * Keyed by listening port. The first URL registered for a port fixes the ServerThread's
    * protocol, and later URLs on that port reuse it.
    */
   Hashtable<Integer,ServerThread> serverThreads;
   /**
    * Keyed by the web service URL given to addWebServicePaos, so registering the same URL again
    * replaces the earlier receiver.
    */
   Hashtable<String,PaosReceiver> paosReceivers;
   /**
    * Stores the PKCS12 file path and password, which are read each time an https listener starts
    * and for each outbound https PAOS connection. A null password makes those paths throw at
    * toCharArray.
    */
   public void setKey(String p12file,String p12passwd)
   {
      this.p12file = p12file;
      this.p12passwd = p12passwd;
   }

   String p12file;
   String p12passwd;
   /**
    * Milliseconds a PAOS probe waits for the first byte of a reply before CloseSockThread closes
    * its socket; 45000 is 45 seconds.
    */
   int maxRequestWait = 45000;
   /**
    * Owns the listening socket for one port and hands every accepted connection to a new
    * SocketThread that shares this thread's handler tables.
    */
   class ServerThread extends Thread
   {
      ServerSocket serverSocket;
      /**
       * Keys are host and path joined by a colon: host "localhost" with path "/ws" gives
       * "localhost:/ws".
       */
      Hashtable<String,WebServiceHttpHandler> handlers; 
      Hashtable<String,ReliableMessagingProcessorRmi> rmiHandlers; 
      /**
       * Either "http" or "https"; any other value creates no socket, and run ends in its catch
       * block.
       */
      String protocol;
      int port;
      public ServerThread(int port,String protocol)
      {
         this.port = port;
         this.protocol = protocol;
         
         handlers = new Hashtable<String,WebServiceHttpHandler>();
         rmiHandlers = new Hashtable<String,ReliableMessagingProcessorRmi>();
      }

      /**
       * Registering the same host and path again replaces the earlier handler. The web service
       * table and the RMI table are separate, so one key can sit in both; SocketThread then
       * prefers the web service handler for POST.
       */
      public void setHostPath(String host,String path,WebServiceHttpHandler handler)
      {
         String hostPath = host+":"+path;
         handlers.put(hostPath,handler);
      }

      public void setHostPath(String host,String path,ReliableMessagingProcessorRmi rmi)
      {
         String hostPath = host+":"+path;
         rmiHandlers.put(hostPath,rmi);
      }

      /**
       * Builds the socket and then accepts forever. It returns only when something throws, such as
       * accept after stop has closed the socket, and the exception is printed.
       */
      public void run()
      {
         try
         {
            if ("http".equals(protocol))
            {
               serverSocket = new ServerSocket(this.port);
            }
            else if ("https".equals(protocol))
            {
               // client certificates are checked against the usual trust store (javax.net.ssl.trustStore)
               TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
               // A null KeyStore makes the factory load the platform's default trust store.
               tmf.init((KeyStore)null);
               // The first trust manager is assumed to be the X509 one, which is what the default
               // factory supplies.
               final X509TrustManager trusted = (X509TrustManager)tmf.getTrustManagers()[0];
               // Delegates client certificate checks and the accepted issuer list to the default
               // trust manager.
               X509TrustManager trust = new X509TrustManager()
               {
                  public void checkClientTrusted(X509Certificate[] cert,String authType) throws CertificateException
                  {
                     trusted.checkClientTrusted(cert,authType);
                  }

                  public void checkServerTrusted(X509Certificate[] cert,String authType)
                  {
                  }

                  public X509Certificate[] getAcceptedIssuers()
                  {
                     return trusted.getAcceptedIssuers();
                  }
               };

               TrustManager trusts[] = new TrustManager[]
               { trust };

               // The same password opens the PKCS12 file and unlocks its private key, so both must
               // match.
               char[] password = p12passwd.toCharArray();

               KeyStore ksKeys = KeyStore.getInstance("PKCS12");
               FileInputStream p12 = new FileInputStream(p12file);
               ksKeys.load(p12,password);
               p12.close();

               // The "SunX509" algorithm requires a JSSE provider that offers it.
               KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
               kmf.init(ksKeys,password);

               SSLContext sc = SSLContext.getInstance("TLS");
               // The server presents the key from the PKCS12 file and verifies client certificates
               // through the wrapper above.
               sc.init(kmf.getKeyManagers(),trusts,new java.security.SecureRandom());

               serverSocket = sc.getServerSocketFactory().createServerSocket(this.port);
               ((SSLServerSocket)serverSocket).setWantClientAuth(true);
            }
            
            // Each connection runs on its own thread, so a slow client does not hold up accept.
            while (true)
            {
               Socket sock = serverSocket.accept();
               // The tables are passed by reference, so handlers registered after start are seen
               // by connections accepted later.
               new SocketThread(sock,handlers,rmiHandlers).start();
            }
         }
         catch (Exception e)
         {
            System.out.println("server socket:"+e);
            e.printStackTrace();
         }
      }
   }

   /**
    * Serves exactly one request per connection, replies with Connection: Close, and closes the
    * socket.
    */
   class SocketThread extends Thread
   {
      Socket sock;
      InputStream input;
      OutputStream output;
      Vector<String> headerLines;
      Hashtable<String,WebServiceHttpHandler> handler;
      Hashtable<String,ReliableMessagingProcessorRmi> rmiHandler;
      SocketThread(Socket sock,Hashtable<String,WebServiceHttpHandler> handler,Hashtable<String,ReliableMessagingProcessorRmi> rmiHandler)
      {
         this.sock = sock;
         this.handler = handler;
         this.rmiHandler = rmiHandler;
      }

      public void run()
      {
         try
         {
            input = sock.getInputStream();
            output = sock.getOutputStream();

            Vector<String> headers = new Vector<String>();
            Hashtable<String,Object> headerTable = new Hashtable<String,Object>();
            // headers receives the raw header lines, with the request line first; headerTable maps
            // upper-cased header names to trimmed values. soap is null for non-POST requests and
            // for bodies that fail to parse.
            Document soap = parseDOMStream(input,headers,headerTable);
            // "POST /ws HTTP/1.1" splits into "POST", "/ws" and "HTTP/1.1"; path is the request
            // target as sent, query string included.
            String[] command = headers.get(0).split(" ");
            String path = command[1];
            // handlers are registered by host name; a Host header carries the port too when it isn't the default
            String fqpath = String.valueOf(headerTable.get("HOST")).replaceFirst(":[0-9]+$","")+":"+path;
            WebServiceHttpHandler selectedHandler = null;
            ReliableMessagingProcessorRmi selectedRmiHandler = null;
            headerTable.put("RemoteIP",""+sock.getInetAddress());
            if (sock instanceof SSLSocket)
            {
               try
               {
               // Client authentication is wanted, not needed, so a client without a certificate
               // makes getPeerCertificateChain throw; the catch lets the request go on without a
               // "Certificates" entry.
               SSLSession session = ((SSLSocket)sock).getSession();
               javax.security.cert.X509Certificate[] certs = session.getPeerCertificateChain();
               headerTable.put("Certificates",certs);
               }
               catch (Exception e)
               {
               }
            }

            Document response = null;

            // Only POST reaches a web service handler; the assignment inside the test also keeps
            // the chosen handler.
            if ("POST".equals(command[0]) && (selectedHandler = handler.get(fqpath)) != null)
            {
               // Log file names are built from msgId2fn of the same message ID, so one request's
               // request, response and trace files share a prefix.
               String messageID = selectedHandler.newMsgID();
               File fileRequest = selectedHandler.logFile(selectedHandler.msgId2fn(messageID)+"_recv_ws_req.xml");
               File trace = selectedHandler.logFile(selectedHandler.msgId2fn(messageID)+".log");
               // When the body failed to parse, soap is null, this line throws, and the outer
               // catch closes the socket with no reply.
               String soapName = soap.getDocumentElement().getNodeName();
               selectedHandler.logText("MessageID: "+messageID,trace);
               selectedHandler.logText("Receive "+soapName,trace);
               selectedHandler.logDOM(soap,fileRequest,false);

               /* here we got the request */
               response = selectedHandler.doWebService(messageID,soap,headerTable);

               // A null result from the handler sends no HTTP reply at all; the client only sees
               // the connection close.
               if (response != null)
               {
                  File fileResponse = selectedHandler.logFile(selectedHandler.msgId2fn(messageID)+"_recv_ws_res.xml");
                  selectedHandler.logDOM(response,fileResponse,false);
                  String responseName =response.getDocumentElement().getNodeName(); 
                  selectedHandler.logText("Response "+responseName,trace);
                  TransformerFactory tf = TransformerFactory.newInstance();
                  Transformer serializer = tf.newTransformer();
                  serializer.setOutputProperty(OutputKeys.STANDALONE,"yes");
                  serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
                  serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
                  // The Content-Length header is left out when logFile returned null, and
                  // Connection: Close marks the end of the body.
                  String httpResponse = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/xml\r\n"+(fileResponse == null ? "" : "Content-Length: "+fileResponse.length()+"\r\n")+"Connection: Close\r\n" + "\r\n";
                  output.write(httpResponse.getBytes());
                  // The serializer writes the body straight onto the socket after the header
                  // bytes.
                  serializer.transform(new DOMSource(response),new StreamResult(output));
               }
               output.close();
               sock.close();
            }
            else if ((selectedRmiHandler = rmiHandler.get(fqpath)) != null)
            {
               ByteArrayOutputStream request = new ByteArrayOutputStream();
               // The RMI interface takes raw bytes, so the parsed request is serialized again
               // here.
               TransformerFactory.newInstance().newTransformer().transform(new DOMSource(soap),new StreamResult(request));
               String url = (sock instanceof SSLSocket ? "https://" : "http://")+headerTable.get("HOST")+path;
               byte[] reply = selectedRmiHandler.doWebService(url,request.toByteArray(),headerTable);
               // Content-Length is exact here because the body is the reply array itself.
               String httpResponse = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/xml\r\n"+"Content-Length: "+reply.length+"\r\n"+"Connection: Close\r\n" + "\r\n";
               output.write(httpResponse.getBytes());
               output.write(reply);
               output.close();
               sock.close();
            }
            else
            {
               // Unknown paths, and non-POST requests with no RMI handler, get a 200 reply with a
               // plain text body.
               String httpResponse = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/html\r\n"+"Connection: Close\r\n" + "\r\n"+"Please use POST method";
               output.write(httpResponse.getBytes());
               output.close();
               sock.close();
            }
         }
         catch (Exception e)
         {
            // Any failure ends the connection without an error status; the socket close is
            // attempted and its own failure ignored.
            e.printStackTrace();
            try
            {
               sock.close();
            }
            catch (Exception ee)
            {
            }
         }
      }
   }

   /**
    * Only empty tables are created; nothing listens until start.
    */
   public WebServiceHttpServer()
   {
      serverThreads = new Hashtable<Integer,ServerThread>();
      paosReceivers = new Hashtable<String,PaosReceiver>();
   }

   /**
    * A forcePort of 0 means the port comes from the URL.
    */
   public void addWebService(String webServiceUrl,WebServiceHttpHandler wsHandler)
   {
      addWebService(webServiceUrl,wsHandler,0);
   }

   public void addWebService(String webServiceUrl,WebServiceHttpHandler wsHandler,int forcePort)
   {
      try
      {
         URL url = new URL(webServiceUrl);
         int port = url.getPort();
         String host = url.getHost();
         String path = url.getPath();
         String protocol = url.getProtocol();
         // getPort gives -1 when the URL names no port, and getDefaultPort then gives 80 for http
         // or 443 for https.
         if (port < 0)
         {
            port = url.getDefaultPort();
         }

         if (forcePort > 0)
         {
            port = forcePort;
         }
         // A second URL on an already used port joins that thread even if its scheme differs,
         // because the protocol was fixed when the thread was created.
         ServerThread serverThread = serverThreads.get(port);
         // The handler receives its URL under "set-config" and "self-url", along with a reference
         // to this server, before it is registered.
         wsHandler.putObject("set-config","self-url",webServiceUrl);
         wsHandler.setWebServiceHttpServer(this);
         if (serverThread == null)
         {
            serverThread = new ServerThread(port,protocol);
            serverThreads.put(port, serverThread);
         }
         // A port added after start is not served until start runs again; a new path on a running
         // port is served at once through the shared table.
         serverThread.setHostPath(host,path,wsHandler);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Works like addWebService, with no forced port and no configuration passed to the handler.
    */
   public void addWebServiceRmi(String webServiceUrl,ReliableMessagingProcessorRmi wsRmi)
   {
      try
      {
         URL url = new URL(webServiceUrl);
         int port = url.getPort();
         String host = url.getHost();
         String path = url.getPath();
         String protocol = url.getProtocol();
         if (port < 0)
         {
            port = url.getDefaultPort();
         }
         ServerThread serverThread = serverThreads.get(port);
         if (serverThread == null)
         {
            serverThread = new ServerThread(port,protocol);
            serverThreads.put(port, serverThread);
         }
         serverThread.setHostPath(host,path,wsRmi);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Can be called more than once. Threads that have not started are started, running ones are
    * left alone, and stopped ones are replaced, because a Java Thread cannot be started twice.
    */
   public void start()
   {
      Enumeration<ServerThread> serverThreadEls = this.serverThreads.elements();
      while (serverThreadEls.hasMoreElements())
      {
         ServerThread serverThread = serverThreadEls.nextElement();
         // Because && binds tighter than ||, a thread is replaced either when it has terminated or
         // when its socket exists and is closed.
         if (serverThread.getState() == Thread.State.TERMINATED || serverThread.serverSocket != null && serverThread.serverSocket.isClosed())
         {
            // a stopped thread can't run again: a new one serves its handlers
            ServerThread restarted = new ServerThread(serverThread.port,serverThread.protocol);
            // The replacement shares the old tables rather than copying them, so every
            // registration carries over.
            restarted.handlers = serverThread.handlers;
            restarted.rmiHandlers = serverThread.rmiHandlers;
            serverThreads.put(serverThread.port,restarted);
            serverThread = restarted;
         }
         // A thread in the NEW state is not alive, so the first start launches it; an alive thread
         // is skipped.
         if (!serverThread.isAlive())
         {
            serverThread.start();
         }
      }

      Enumeration<PaosReceiver> paosReceiverEls = this.paosReceivers.elements();
      while (paosReceiverEls.hasMoreElements())
      {
         PaosReceiver paosReceiver = paosReceiverEls.nextElement();
         // A receiver that has already been started and whose loop flag is off is replaced by a
         // fresh one with the same settings, under the same key.
         if (paosReceiver.getState() != Thread.State.NEW && !paosReceiver.paosLoop)
         {
            paosReceiver = new PaosReceiver(paosReceiver.webServiceUrl,paosReceiver.receiver,paosReceiver.paosUrl);
            paosReceivers.put(paosReceiver.webServiceUrl,paosReceiver);
         }
         if (!paosReceiver.isAlive())
         {
            paosReceiver.start();
         }
      }
   }

   /**
    * Closes every live listening socket and waits for its thread, then stops every PAOS receiver.
    * Connections already being served are not waited for.
    */
   public void stop()
   {
      Enumeration<ServerThread> serverThreadEls = this.serverThreads.elements();
      while (serverThreadEls.hasMoreElements())
      {
         ServerThread serverThread = serverThreadEls.nextElement();
         if (serverThread.isAlive())
         {
            try
            {
               // Closing the socket makes the blocked accept throw, which ends run through its
               // catch.
               serverThread.serverSocket.close();
               // the port is let go of only once the thread has left accept: a start right after can bind it again
               serverThread.join();
            }
            catch (Exception e)
            {
               
            }
         }
      }

      Enumeration<PaosReceiver> paosReceiverEls = this.paosReceivers.elements();
      while (paosReceiverEls.hasMoreElements())
      {
         PaosReceiver paosReceiver = paosReceiverEls.nextElement();
         // Called for every receiver, including ones never started.
         paosReceiver.stopPaos();
      }
   }
   
   /**
    * Stops only the PAOS receivers and leaves the listening sockets open.
    */
   public void stopPaos()
   {
      Enumeration<PaosReceiver> paosReceiverEls = this.paosReceivers.elements();
      while (paosReceiverEls.hasMoreElements())
      {
         PaosReceiver paosReceiver = paosReceiverEls.nextElement();
         paosReceiver.stopPaos();
      }
   }
   
   /**
    * The receiver is only stored here; it starts on the next start call. Any exception is ignored.
    */
   public void addWebServicePaos(String webServiceUrl,WebServiceHttpHandler wsHandler,String paosUrl)
   {
      try
      {
         wsHandler.setWebServiceHttpServer(this);
         PaosReceiver paosReceiver = new PaosReceiver(webServiceUrl,wsHandler,paosUrl);
         paosReceivers.put(webServiceUrl, paosReceiver);
      }
      catch (Exception e)
      {
         
      }
   }
   
   /**
    * Polls a remote PAOS endpoint in a loop, and each probePAOS call handles one request from that
    * server.
    */
   class PaosReceiver extends Thread
   {
      String paosUrl;
      String webServiceUrl;
      WebServiceHttpHandler receiver;
      String user = "";
      /**
       * Volatile so that the false written by stopPaos from another thread is seen by the loop in
       * run.
       */
      volatile boolean paosLoop;
      
      public PaosReceiver(String webServiceUrl,WebServiceHttpHandler receiver,String paosUrl)
      {
         this.paosUrl = paosUrl;
         this.webServiceUrl = webServiceUrl;
         this.receiver = receiver;
         String[] paths = this.webServiceUrl.split("/");
         this.user = paths[paths.length-1];
      }
      
      /**
       * After a successful probe the next one starts at once; after a failure it waits one second
       * before trying again.
       */
      public void run()
      {
         paosLoop = true;
         while (paosLoop)
         {
            try
            {
               URL url = new URL(paosUrl);
               probePAOS(url,webServiceUrl,receiver);
            }
            catch (Exception e)
            {
               paosEvent("exception :" +paosUrl+":"+webServiceUrl+":"+receiver+":"+e);
               try
               {
                  Thread.sleep(1000);
               }
               catch (Exception ee)
               {
               }
            }
         }
      }
      
      /**
       * Clears the loop flag, then opens a connection to the PAOS server and sends a GET to
       * "/remove" naming this service URL. The socket is closed right after writing without
       * reading a reply, and every failure is ignored.
       */
      public void stopPaos()
      {
         try
         {
            paosLoop = false;
            URL url = new URL(paosUrl);
            String host = url.getHost();
            int currentPort = url.getPort();
            if (currentPort < 0)
            {
               currentPort = url.getDefaultPort();
            }
            // Only host, port and protocol come from paosUrl; the path is fixed.
            String currentPath = "/remove";
            String currentProtocol = url.getProtocol();
            Socket sock = null;
            if ("http".equals(currentProtocol))
            {
               sock = new Socket(host,currentPort);
            }
            else if ("https".equals(currentProtocol))
            {
               // The PKCS12 key serves as the client certificate, and the null trust managers
               // passed to init below mean the default trust store checks the server.
               char[] password = p12passwd.toCharArray();

               KeyStore ksKeys = KeyStore.getInstance("PKCS12");
               FileInputStream p12 = new FileInputStream(p12file);
               ksKeys.load(p12,password);
               p12.close();

               KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
               kmf.init(ksKeys,password);

               SSLContext sc = SSLContext.getInstance("TLS");
               sc.init(kmf.getKeyManagers(),null,new java.security.SecureRandom());

               SSLSocket sslSock = (SSLSocket)sc.getSocketFactory().createSocket(host,currentPort);
               SSLParameters sslParams = sslSock.getSSLParameters();
               // Endpoint identification "HTTPS" makes the handshake check the server certificate
               // against the host name.
               sslParams.setEndpointIdentificationAlgorithm("HTTPS");
               sslSock.setSSLParameters(sslParams);
               sock = sslSock;
            }
            
            OutputStream os = sock.getOutputStream();
            InputStream is = sock.getInputStream();
            
            StringBuilder headers = new StringBuilder();
            headers.append("GET "+currentPath+" HTTP/1.1\r\n");
            headers.append("Host: "+host+"\r\n");
            headers.append("Accept: text/html; application/vnd.paos+xml\r\n");
            headers.append("Cache-control: no-cache\r\n");
            headers.append("PAOS: ver=\"urn:liberty:paos:2003-08\"");
            headers.append(";\""+webServiceUrl+"\""+"\r\n");
            headers.append("\r\n");
            
            os.write(headers.toString().getBytes());
            
            sock.close();
         }
         catch (Exception e)
         {
         }
      }
   }
   
   /**
    * A watchdog that closes the socket after maxRequestWait milliseconds unless cancel has been
    * set, which makes the blocked read throw.
    */
   class CloseSockThread extends Thread
   {
      Socket sock;
      public boolean cancel = false;

      CloseSockThread(Socket sock)
      {
         this.sock = sock;
      }

      public void run()
      {
         try
         {
            Thread.sleep(maxRequestWait);
            if (!cancel)
            {
               sock.close();
            }
         }
         catch (Exception e)
         {
            
         }
      }
   }

   /**
    * A hook that is called with progress texts and exception details; it does nothing here and can
    * be overridden in a subclass.
    */
   public void paosEvent(String s)
   {
   }
   
   /**
    * Carries out one PAOS round trip. It sends GET "/req" announcing serviceUrl, reads the SOAP
    * request the server sends back until the server closes, and passes it to wsHandler. It then
    * adds a Correlation header and POSTs the result over a second connection to the
    * responseConsumerURL from the request. Any failure throws to the caller, which retries.
    */
   public void probePAOS(URL url,String serviceUrl,WebServiceHttpHandler wsHandler) throws Exception
   {

      String path = "/req";
      String host = url.getHost();
      int port = url.getPort();
      if (port < 0)
      {
         port = url.getDefaultPort();
      }
      String protocol = url.getProtocol();
      Socket sock = null;
      if ("http".equals(protocol))
      {
         sock = new Socket(host,port);
      }
      else if ("https".equals(protocol))
      {
         char[] password = p12passwd.toCharArray();

         KeyStore ksKeys = KeyStore.getInstance("PKCS12");
         FileInputStream p12 = new FileInputStream(p12file);
         ksKeys.load(p12,password);
         p12.close();

         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(ksKeys,password);

         SSLContext sc = SSLContext.getInstance("TLS");
         // A null trust manager array makes the context use the default trust store.
         sc.init(kmf.getKeyManagers(),null,new java.security.SecureRandom());

         SSLSocket sslSock = (SSLSocket)sc.getSocketFactory().createSocket(host,port);
         SSLParameters sslParams = sslSock.getSSLParameters();
         sslParams.setEndpointIdentificationAlgorithm("HTTPS");
         sslSock.setSSLParameters(sslParams);
         sock = sslSock;
      }
      
      OutputStream os = sock.getOutputStream();
      InputStream is = sock.getInputStream();
      
      StringBuilder headers = new StringBuilder();
      headers.append("GET "+path+" HTTP/1.1\r\n");
      headers.append("Host: "+host+"\r\n");
      headers.append("Accept: text/html; application/vnd.paos+xml\r\n");
      headers.append("Cache-control: no-cache\r\n");
      headers.append("PAOS: ver=\"urn:liberty:paos:2003-08\"");
      // The service URL is announced to the PAOS server as a quoted parameter.
      headers.append(";\""+serviceUrl+"\""+"\r\n");
      headers.append("\r\n");
      
      os.write(headers.toString().getBytes());
      
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // SOAP messages carry no DTD; refusing one keeps external entities out
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
      DocumentBuilder builder = factory.newDocumentBuilder();

      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer serializer = tf.newTransformer();
      serializer.setOutputProperty(OutputKeys.STANDALONE,"no");
      serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
      serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");

      paosEvent("start probe");
      // Started before the first read, so a server that never answers is cut off after
      // maxRequestWait. The first byte received cancels it, so later reads have no time limit.
      CloseSockThread ct = new CloseSockThread(sock);
      ct.start();
      int b;
      int b0 = -1;
      int b1 = -1;
      int b2 = -1;
      int b3 = -1;
      StringBuffer sb = new StringBuffer(80);
      Vector<String> headerLines = new Vector<String>();

      // The four variables hold the last four bytes: a CRLF ends a line, and CRLF CRLF ends the
      // header.
      while ((b = is.read()) >= 0)
      {
         ct.cancel = true;
         b0 = b1;
         b1 = b2;
         b2 = b3;
         b3 = b;
         if (b != 13 && b != 10)
         {
            sb.append((char)b);
         }
         if (b2 == 13 && b3 == 10)
         {
            headerLines.add(sb.toString());
            sb = new StringBuffer(80);
         }
         // For "...OK\r\n\r\n" the window reads 13, 10, 13, 10 at the final LF.
         if (b0 == 13 && b1 == 10 && b2 == 13 && b3 == 10)
         {
            break;
         }
      }

      paosEvent("start request");
      ByteArrayOutputStream faos = new ByteArrayOutputStream(); 
      // The body is everything after the blank line until the server closes; no Content-Length or
      // chunk decoding applies here.
      while ((b = is.read()) >= 0)
      {
         faos.write(b);
      }
      byte[] objBytes = faos.toByteArray();
      sock.close();
      
      // A body of 60 bytes or fewer is rejected, so run logs it through paosEvent and polls again
      // after one second.
      if (objBytes.length <=60)
      {
         throw new Exception("no data to parse");
      }
      
      Document document = builder.parse(new ByteArrayInputStream(objBytes));
      // XPathParser serves as the namespace context that binds the four prefixes used in the
      // expressions below.
      XPathParser nsCon = new XPathParser();

      String envUri = "http://schemas.xmlsoap.org/soap/envelope/";
      String wsaUri = "http://www.w3.org/2005/08/addressing";
      String sbUri = "urn:liberty:sb:2003-08";
      String paosUri = "urn:liberty:paos:2003-08";
      nsCon.addPrefixNS("env",envUri);
      nsCon.addPrefixNS("wsa",wsaUri);
      nsCon.addPrefixNS("sb",sbUri);
      nsCon.addPrefixNS("paos",paosUri);

      XPathFactory xfactory = XPathFactory.newInstance();
      XPath xpath = xfactory.newXPath();
      xpath.setNamespaceContext(nsCon);

      // Evaluating as STRING gives "" when the attribute is absent, so a missing
      // responseConsumerURL leaves the POST request line with an empty target.
      String rcUrl = (String)xpath.evaluate("/env:Envelope/env:Header/paos:Request/@responseConsumerURL",document,XPathConstants.STRING);
      String relatesToId = (String)xpath.evaluate("/env:Envelope/env:Header/sb:Correlation/@messageID",document,XPathConstants.STRING);
      
      os.close();
      sock.close();
      
      paosEvent("end request");

      ByteArrayOutputStream serialized = new ByteArrayOutputStream();
      serializer.transform(new DOMSource(document),new StreamResult(serialized));
      
      Hashtable<String,Object> headerTable = new Hashtable<String,Object>();
      
      if (sock instanceof SSLSocket)
      {
         try
         {
            SSLSession session = ((SSLSocket)sock).getSession();
            javax.security.cert.X509Certificate[] certs = session.getPeerCertificateChain();
            headerTable.put("Certificates",certs);
         }
         catch (Exception e)
         {
         }
      }

      paosEvent("start service");
      // The handler gets a null message ID and a header table holding at most the peer
      // certificates; its returned document replaces the request.
      document = wsHandler.doWebService(null,document,headerTable);

      String headerXpath = "/env:Envelope/env:Header";
      // The reply's existing SOAP Header is reused; if there is none, one is created as the first
      // child of the root element.
      NodeList headerList = (NodeList)xpath.evaluate(headerXpath,document,XPathConstants.NODESET);
      Element header;
      if (headerList.getLength() > 0)
      {
         header = (Element)headerList.item(0);
      }
      else
      {
         Element envelope = document.getDocumentElement();
         header = document.createElementNS(envUri,"Header");
         envelope.insertBefore(header,envelope.getFirstChild());
      }
      // Inserted as the first header entry; refToMessageID copies the request's Correlation
      // messageID, which ties the reply to the request.
      Element corr = document.createElementNS(sbUri,"sb:Correlation");
      header.insertBefore(corr,header.getFirstChild());
      corr.setAttribute("messageID",wsHandler.newMsgID());
      corr.setAttribute("refToMessageID",relatesToId);

      ByteArrayOutputStream docBuffer = new ByteArrayOutputStream();
      serializer.transform(new DOMSource(document),new StreamResult(docBuffer));
      
      byte[] fileResponseBytes = docBuffer.toByteArray();
      paosEvent("start response");

      StringBuilder paosLines = new StringBuilder();
      // rcUrl becomes the request target as it stands, while the connection below goes to the PAOS
      // host and port, not to the host named in rcUrl.
      paosLines.append("POST "+rcUrl+" HTTP/1.1\r\n");
      paosLines.append("Host: "+host+"\r\n");
      paosLines.append("Accept: text/html; application/vnd.paos+xml\r\n");
      paosLines.append("SOAPAction: \"\"\r\n");
      paosLines.append("Content-Length: "+fileResponseBytes.length+"\r\n");
      paosLines.append("Connection: Close\r\n");
      paosLines.append("Cache-control: no-cache\r\n");
      paosLines.append("PAOS: ver=\"urn:liberty:paos:2003-08\"");
      paosLines.append(";\"receiver:service\"");
      paosLines.append("\r\n");
      paosLines.append("\r\n");
      
      sock = null;
      
      // A new connection is needed because the probe socket was closed once its body had been
      // read.
      if ("http".equals(protocol))
      {
         sock = new Socket(host,port);
      }
      else if ("https".equals(protocol))
      {
         char[] password = p12passwd.toCharArray();

         KeyStore ksKeys = KeyStore.getInstance("PKCS12");
         FileInputStream p12 = new FileInputStream(p12file);
         ksKeys.load(p12,password);
         p12.close();

         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(ksKeys,password);

         SSLContext sc = SSLContext.getInstance("TLS");
         sc.init(kmf.getKeyManagers(),null,new java.security.SecureRandom());

         SSLSocket sslSock = (SSLSocket)sc.getSocketFactory().createSocket(host,port);
         SSLParameters sslParams = sslSock.getSSLParameters();
         sslParams.setEndpointIdentificationAlgorithm("HTTPS");
         sslSock.setSSLParameters(sslParams);
         sock = sslSock;
      }

      os = sock.getOutputStream();
      is = sock.getInputStream();
      
      // Content-Length matches exactly, because it was computed from the same byte array written
      // next.
      os.write(paosLines.toString().getBytes());
      try
      {
         os.write(fileResponseBytes, 0, fileResponseBytes.length);
         // The reply is read and discarded until the server closes. Failures are only printed, so
         // the method still returns normally and run polls again.
         while ((b = is.read()) >= 0)
         {
         }
         os.close();
         sock.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      paosEvent("end response");
   }

   /**
    * Reads the header byte by byte, filling headerLines with raw lines and headerTable with
    * upper-cased names. For POST only, it parses the body from a filtered stream; any other
    * method, or any exception, returns null.
    */
   Document parseDOMStream(InputStream is,Vector<String> headerLines,Hashtable<String,Object> headerTable)
   {
      try
      {
         int b;
         int b0 = -1;
         int b1 = -1;
         int b2 = -1;
         int b3 = -1;
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         // SOAP messages carry no DTD; refusing one keeps external entities out
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
         DocumentBuilder builder = factory.newDocumentBuilder();
         StringBuffer sb = new StringBuffer(80);
         int contentLen = 0;

         while ((b = is.read()) >= 0)
         {
            b0 = b1;
            b1 = b2;
            b2 = b3;
            b3 = b;
            if (b != 13 && b != 10)
            {
               sb.append((char)b);
            }
            // The blank-line check runs before the line check, so the empty line that ends the
            // header is never stored.
            if (b0 == 13 && b1 == 10 && b2 == 13 && b3 == 10)
            {
               break;
            }
            if (b2 == 13 && b3 == 10)
            {
               String headerLine = sb.toString();
               // The header is split at its first colon: "Host: localhost:8080" gives key "HOST"
               // and value "localhost:8080". Lines with no colon, or a colon in first position, go
               // only to headerLines, and a repeated header keeps its last value.
               int j = headerLine.indexOf(":");
               if (j > 0)
               {
                  String key = headerLine.substring(0,j);
                  String val = headerLine.substring(j + 1);
                  headerTable.put(key.toUpperCase(),val.trim());
               }
               headerLines.add(headerLine);
               sb = new StringBuffer(80);
            }
         }

         // If the stream ends before any line, get(0) throws and the catch returns null.
         String[] command = headerLines.get(0).split(" ");
         if ("POST".equals(command[0]))
         {
            // A missing or unparsable Content-Length leaves contentLen at 0, which later means
            // reading until the client closes.
            String contentLength = (String)headerTable.get("CONTENT-LENGTH");

            try
            {
               contentLen = Integer.parseInt(contentLength);
            }
            catch (Exception ee)
            {
            }

            String transferEncoding = (String)headerTable.get("TRANSFER-ENCODING");
            if ("CHUNKED".equalsIgnoreCase(transferEncoding))
            {
               // Chunked coding overrides any Content-Length and is signalled to processHttpStream
               // by -1.
               contentLen = -1;
            }
            // The parser reads the pipe while a filter thread fills it, so parsing blocks until
            // the filter writes data or closes its end.
            return builder.parse(processHttpStream(is,contentLen));
         }
      }
      catch (Exception e)
      {
         return null;
      }

      return null;
   }

   /**
    * Chooses a filter by length: 0 reads until close, a positive value reads a fixed length, and a
    * negative one decodes chunks. The filter runs on its own thread and closes the writing end
    * when done; the caller gets the reading end.
    */
   InputStream processHttpStream(InputStream is,int contentLength)
   {
      try
      {
         PipedOutputStream responseWriter = new PipedOutputStream();
         // A pipe holds only a small buffer, 1024 bytes by default, and blocks its writer when
         // full, so writer and reader must run on different threads.
         PipedInputStream responseReader = new PipedInputStream(responseWriter);
         if (contentLength == 0)
         {
            new HttpFilterStreamUntilClose(is,responseWriter).start();
         }
         else if (contentLength > 0)
         {
            new HttpFilterStreamFixedLength(is,responseWriter,contentLength).start();
         }
         else if (contentLength < 0)
         {
            new HttpFilterStreamChunked(is,responseWriter).start();
         }
         return responseReader;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Decodes chunked transfer coding by alternating between reading a hex size line and copying
    * that many data bytes into the pipe.
    */
   class HttpFilterStreamChunked extends Thread
   {
      InputStream is;
      PipedOutputStream pout;

      HttpFilterStreamChunked(InputStream is,PipedOutputStream pout)
      {
         this.is = is;
         this.pout = pout;
      }

      public void run()
      {
         try
         {
            int b;
            int b0 = -1;
            int b1 = -1;
            int b2 = -1;
            int b3 = -1;
            StringBuffer sb;
            boolean dechunk = true;
            int chunkSize = 0;

            byte[] buf = new byte[8192];
            int l = 0;
            while (true)
            {
               if (dechunk)
               {
                  dechunk = false;
                  sb = new StringBuffer(80);
                  // read the chunk size line, skipping the empty line that ends the previous chunk
                  while ((b = is.read()) >= 0)
                  {
                     b2 = b3;
                     b3 = b;
                     if (b != 13 && b != 10)
                     {
                        sb.append((char)b);
                     }
                     // The sb.length() test skips the empty CRLF that follows each chunk's data:
                     // from "\r\n1a\r\n" the first CRLF is passed over and "1a" is read.
                     if (b2 == 13 && b3 == 10 && sb.length() > 0)
                     {
                        break;
                     }
                  }
                  String chunk = sb.toString();
                  int j0;
                  // ignore extension
                  if ((j0 = chunk.indexOf(";")) > 0)
                  {
                     // A size line such as "1a;name=val" becomes "1a".
                     chunk = chunk.substring(0, j0);
                  }
                  chunkSize = 0;
                  if (chunk.length() > 0)
                  {
                     // The size is hex, so "1a" gives 26. A malformed size throws, the catch ends
                     // decoding, and the pipe is closed so the parser sees a short body.
                     chunkSize = Integer.parseInt(chunk,16);
                     if (chunkSize == 0)
                     {
                        // skip the trailer up to the closing empty line
                        b0 = -1;
                        // The window is preset as if a CRLF had just been read, so an empty
                        // trailer ends after two bytes: "\r\n" makes it 13, 10, 13, 10.
                        b1 = -1;
                        b2 = '\r';
                        b3 = '\n';
                        sb = new StringBuffer(80);
                        while ((b = is.read()) >= 0)
                        {
                           b0 = b1;
                           b1 = b2;
                           b2 = b3;
                           b3 = b;
                           if (b != 13 && b != 10)
                           {
                              sb.append((char)b);
                           }
                           if (b2 == 13 && b3 == 10)
                           {
                              sb = new StringBuffer(80);
                           }
                           if (b0 == 13 && b1 == 10 && b2 == 13 && b3 == 10)
                           {
                              break;
                           }
                        }
                     }
                  }

                  // A zero-size chunk, or a stream that ends before any size line, stops decoding.
                  if (chunkSize == 0)
                  {
                     break;
                  }
               }

               // Reads never go past the current chunk, so the next size line is not copied as
               // data. A 20000-byte chunk is read at most 8192 bytes at a time, and chunkSize
               // falls until it reaches zero.
               if (chunkSize > buf.length)
               {
                  l = is.read(buf,0,buf.length);
               }
               else
               {
                  l = is.read(buf,0,chunkSize);
               }
               pout.write(buf,0,l);
               chunkSize = chunkSize - l;
               // Once the chunk is fully copied, the next pass reads its trailing CRLF and the
               // next size line.
               if (chunkSize <= 0)
               {
                  dechunk = true;
               }
               if (l == 0)
               {
                  break;
               }
            }

         }
         catch (Exception e)
         {
         }
         // The pipe is closed on every path, so the parser sees end of stream instead of waiting
         // for more.
         try
         {
            pout.close();
         }
         catch (Exception e)
         {
         }
      }
   }

   /**
    * Copies everything until the client closes or half-closes its side; it is used when a POST has
    * no usable Content-Length and is not chunked.
    */
   class HttpFilterStreamUntilClose extends Thread
   {
      InputStream is;
      PipedOutputStream pout;

      HttpFilterStreamUntilClose(InputStream is,PipedOutputStream pout)
      {
         this.is = is;
         this.pout = pout;
      }

      public void run()
      {
         try
         {
            byte[] buf = new byte[8192];
            int j;
            // read returns -1 at end of stream, which ends the loop.
            while ((j = is.read(buf,0,buf.length)) > 0)
            {
               pout.write(buf,0,j);
            }
         }
         catch (Exception e)
         {
         }
         try
         {
            pout.close();
         }
         catch (Exception e)
         {
         }
      }
   }

   /**
    * Copies the body of a POST with a known Content-Length and closes the pipe once at least that
    * many bytes have passed.
    */
   class HttpFilterStreamFixedLength extends Thread
   {
      InputStream is;
      PipedOutputStream pout;
      int length;
      int rd;

      HttpFilterStreamFixedLength(InputStream is,PipedOutputStream pout,int length)
      {
         this.is = is;
         this.pout = pout;
         this.length = length;
      }

      public void run()
      {
         try
         {
            rd = 0;
            byte[] buf = new byte[8192];
            int j;
            // Each read asks for a full buffer rather than just the remaining count, and whatever
            // one read returns is forwarded whole before the total is compared.
            while ((j = is.read(buf,0,buf.length)) > 0)
            {
               pout.write(buf,0,j);
               rd += j;
               // With length 100, a single read of 100 bytes makes rd 100 and stops the loop; the
               // socket stays open for the reply.
               if (rd >= length)
               {
                  break;
               }
            }
         }
         catch (Exception e)
         {
         }
         // Closing the pipe lets the parser finish, even when fewer bytes than length arrived
         // before the stream ended.
         try
         {
            pout.close();
         }
         catch (Exception e)
         {
         }
      }
   }
}
