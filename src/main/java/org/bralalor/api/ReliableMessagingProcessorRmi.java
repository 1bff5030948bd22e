/*
 * Declares the operations a client can call on this messaging processor over Java RMI: SAML
 * authentication requests, UDDI service and access-point lookups, new message IDs, building and
 * submitting XML messages, web-service calls in DOM or raw bytes, a message's history and keyed
 * object storage. Every method throws RemoteException, as java.rmi.Remote requires.
 */
package org.bralalor.api;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ReliableMessagingProcessorRmi extends java.rmi.Remote {
	public Element samlAuthnRequestSSL(String destUrl) throws java.rmi.RemoteException;
	public String[] uddiFindServiceByName(String businessKey, String serviceName) throws java.rmi.RemoteException;
	public String[] uddiFindAccessPoint(String destUrl, String serviceKey, String[] messageTypes) throws java.rmi.RemoteException;
	public String newMsgID() throws java.rmi.RemoteException;
	public Document createXML(Hashtable<String,Object> h) throws java.rmi.RemoteException;
    public String submit(Document doc, String msgId, Element samlAssertion, String destUrl) throws java.rmi.RemoteException;
	public Document doWSCall(String destUrl, Document doc, String action, Element samlAssertion, String msgId) throws java.rmi.RemoteException;
	public byte[] doWebService(String url, byte[] msg, Hashtable<String,Object> h) throws java.rmi.RemoteException;
	/**
	 * The history of one message ID comes back as a list of key-value tables.
	 */
	public Vector<Hashtable<String,Object>> history(String msgId) throws java.rmi.RemoteException;
	public Object getObject(String key, String type) throws java.rmi.RemoteException;
	public Object putObject(String key, String type, Object obj) throws java.rmi.RemoteException;
}
