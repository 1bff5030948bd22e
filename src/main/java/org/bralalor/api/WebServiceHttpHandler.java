/*
 * Declares what an HTTP web-service server needs from its handler: message IDs and their log
 * files, DOM and text logging, handling one request document, and keyed object storage, with the
 * server set on the handler and read back.
 */
package org.bralalor.api;

import java.io.File;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface WebServiceHttpHandler {
	public String newMsgID();
	public String msgId2fn(String msgId);
	public File logFile(String msgId);
	public void logDOM(Element elem, File file, boolean append);
	public void logDOM(Document doc, File file, boolean append);
	public void logText(String msg, File file);
	public Document doWebService(String workingId, Document docInput, Hashtable<String,Object> h);
	public WebServiceHttpServer getWebServiceHttpServer();
	public void setWebServiceHttpServer(WebServiceHttpServer webServiceHttpServer);
	public Object getObject(String key, String type);
	public Object putObject(String key, String type, Object obj);
}
