/*
 * Builds each reply on the base processor's response by appending uddi-namespace elements to its
 * SOAP Body, chosen by the local name of the received root; any other operation gets the base
 * reply unchanged. The all helper searches every descendant in the uddi namespace, while children
 * looks only at direct children by local name in any namespace. find_business compares the first
 * name case-insensitively as a prefix and copies the first two names; find_binding and
 * get_businessDetail import whole matching elements.
 */
package org.bralalor.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bralalor.api.ReliableMessagingProcessor;
import org.bralalor.api.WebServiceHttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a UDDI v2 inquiry registry, an outside server: serves /inquiry for the host
 * uddi.registry.example and answers find_business, find_service, find_binding and
 * get_businessDetail from a data file of businessEntity elements (stubs/uddi-registry.xml).
 * Start: UddiRegistry port data-file
 */
public class UddiRegistry extends ReliableMessagingProcessor {
	final Document data;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		WebServiceHttpServer server = new WebServiceHttpServer();
		server.addWebService("http://uddi.registry.example:" + port + "/inquiry", new UddiRegistry(new File(args[1])));
		server.start();
		System.out.println("UDDI registry on port " + port);
	}

	public UddiRegistry(File dataFile) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		data = dbf.newDocumentBuilder().parse(dataFile);
	}

	public Document webServiceResponse(Document recvdoc, String recvid, String msgid, String relatesTo, String reply, String relate, Hashtable<String, Object> hash) {
		Document resp = super.webServiceResponse(recvdoc, recvid, msgid, relatesTo, reply, relate, hash);
		Element query = recvdoc.getDocumentElement();
		Element body = (Element) resp.getElementsByTagNameNS(env, "Body").item(0);
		String op = query.getLocalName();
		if ("find_business".equals(op)) {
			Element infos = add(add(body, "businessList"), "businessInfos");
			String name = text(query, "name");
			for (Element biz : all(data.getDocumentElement(), "businessEntity")) {
				List<Element> names = children(biz, "name");
				if ((name == null || names.get(0).getTextContent().toLowerCase().startsWith(name.toLowerCase()))
						&& matches(query, biz)) {
					Element info = add(infos, "businessInfo");
					info.setAttribute("businessKey", biz.getAttribute("businessKey"));
					add(info, "name").setTextContent(names.get(0).getTextContent());
					add(info, "name").setTextContent(names.get(1).getTextContent());
					add(info, "description").setTextContent(text(biz, "description"));
				}
			}
		} else if ("find_service".equals(op)) {
			Element infos = add(add(body, "serviceList"), "serviceInfos");
			for (Element svc : all(data.getDocumentElement(), "businessService")) {
				if (svc.getAttribute("businessKey").equals(query.getAttribute("businessKey")) && matches(query, svc)) {
					Element info = add(infos, "serviceInfo");
					info.setAttribute("serviceKey", svc.getAttribute("serviceKey"));
					info.setAttribute("businessKey", svc.getAttribute("businessKey"));
					add(info, "name").setTextContent(text(svc, "name"));
				}
			}
		} else if ("find_binding".equals(op)) {
			Element detail = add(body, "bindingDetail");
			for (Element bind : all(data.getDocumentElement(), "bindingTemplate")) {
				if (bind.getAttribute("serviceKey").equals(query.getAttribute("serviceKey")) && matches(query, bind)) {
					detail.appendChild(resp.importNode(bind, true));
				}
			}
		} else if ("get_businessDetail".equals(op)) {
			Element detail = add(body, "businessDetail");
			for (Element biz : all(data.getDocumentElement(), "businessEntity")) {
				for (Element key : children(query, "businessKey")) {
					if (biz.getAttribute("businessKey").equals(key.getTextContent())) {
						detail.appendChild(resp.importNode(biz, true));
					}
				}
			}
		}
		return resp;
	}

	/** categoryBag: every key asked is held; identifierBag: one is; tModelBag: every tModel is bound. */
	boolean matches(Element query, Element entry) {
		List<String> held = refs(entry, "categoryBag");
		for (String ref : refs(query, "categoryBag")) {
			if (!held.contains(ref)) return false;
		}
		List<String> asked = refs(query, "identifierBag");
		held = refs(entry, "identifierBag");
		if (!asked.isEmpty() && asked.stream().noneMatch(held::contains)) return false;
		List<String> bound = new ArrayList<String>();
		for (Element info : all(entry, "tModelInstanceInfo")) bound.add(info.getAttribute("tModelKey"));
		for (Element bag : children(query, "tModelBag")) {
			for (Element key : children(bag, "tModelKey")) {
				if (!bound.contains(key.getTextContent())) return false;
			}
		}
		return true;
	}

	List<String> refs(Element e, String bagName) {
		List<String> refs = new ArrayList<String>();
		for (Element bag : children(e, bagName)) {
			for (Element ref : children(bag, "keyedReference")) refs.add(ref.getAttribute("tModelKey") + " " + ref.getAttribute("keyValue"));
		}
		return refs;
	}

	Element add(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElementNS(uddi, name);
		parent.appendChild(e);
		return e;
	}

	String text(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}

	List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) found.add((Element) n);
		}
		return found;
	}

	List<Element> all(Element under, String name) {
		NodeList nodes = under.getElementsByTagNameNS(uddi, name);
		List<Element> found = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) found.add((Element) nodes.item(i));
		return found;
	}
}
