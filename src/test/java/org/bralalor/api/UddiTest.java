/*
 * Tests the UDDI lookups against a stub registry that answers from an XML file. The URL registered
 * on the server names uddi.registry.example, while target-host and target-port route the
 * processor's requests to the local port. The test checks access points, business ids and names,
 * and how findBiz filters. It checks that a findBiz answer can be read back by its handle with
 * getObject, and that after the server stops the same lookups are still answered from what the
 * processor kept.
 */
package org.bralalor.api;

import static org.bralalor.api.Support.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Vector;

import org.bralalor.stubs.UddiRegistry;
import org.junit.jupiter.api.Test;

class UddiTest {
	@Test
	void lookUpsFilterAndKeepAnswers() throws Exception {
		int port = freePort();
		WebServiceHttpServer server = new WebServiceHttpServer();
		server.addWebService("http://uddi.registry.example:" + port + "/inquiry", new UddiRegistry(new File("../../stubs/uddi-registry.xml")));
		start(server, port);
		ReliableMessagingProcessor rmp = new ReliableMessagingProcessor();
		rmp.config("log-dir", logDir("uddi"));
		rmp.config("target-host", "localhost");
		rmp.config("target-port", "" + port);

		assertArrayEquals(new String[] {"http://xml.cardaccess.example/card/access/", "http://backup.cardaccess.example/card/access/"},
			rmp.getAccessPoint("0001", rmp.wskECMSService));
		assertArrayEquals(new String[] {"http://ecms.health.example/ws/"}, rmp.getAccessPointByBizKey("biz-health", rmp.wskECMSService));
		// An organization with no access point gives an empty array, not null.
		assertEquals(0, rmp.getAccessPoint("0003", rmp.wskECMSService).length);
		assertEquals(new Vector<String>(java.util.List.of("0001")), rmp.getBizId("biz-dopa", rmp.idkDept));
		assertEquals("Ministry of Public Health", rmp.getBizNameByOrgID("0002"));

		// The first argument is a handle under which the raw findBiz answer is kept; getObject
		// with the same handle and findBiz returns those bytes.
		String[][] found = rmp.findBiz("h1", rmp.ockEGovCat, "gov", rmp.wskECMSService, null, null);
		assertEquals(1, found.length);
		assertArrayEquals(new String[] {"biz-dopa", "Department of Provincial Administration"}, found[0]);
		assertEquals(0, rmp.findBiz("h2", rmp.ockEGovCat, "none", null, null, null).length);
		assertEquals("biz-test", rmp.findBiz("h3", null, null, null, rmp.idkDept, "0003")[0][0]);
		assertTrue(new String((byte[]) rmp.getObject("h1", "findBiz")).contains("biz-dopa"));

		// With the registry gone, the earlier lookups must still return the same answers, so they
		// can only come from what was kept.
		server.stop();
		assertEquals("Ministry of Public Health", rmp.getBizNameByOrgID("0002"));
		found = rmp.findBiz("h1", rmp.ockEGovCat, "gov", rmp.wskECMSService, null, null);
		assertEquals("biz-dopa", found[0][0]);
	}
}
