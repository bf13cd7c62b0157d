/*
 * Checks the store client end to end against the server that AppTestCase starts. Each save is
 * followed by a query whose JSON reply must echo the saved field, and a record never saved comes
 * back as "{}". A second test pins the cases that must return null: a blank account, an empty base
 * URL, a null request, the no-argument constructor, and a base URL the server does not serve.
 */
package com.velrotor.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrotor.appstore.beans.InternalRequest;
import com.velrotor.appstore.beans.OtherAttributeRequest;

import org.elmetra.AppTestCase;
import org.json.JSONObject;
import org.junit.Test;

/** Job 28: the store client posts each form to the store's server (the stand-in) and returns its reply. */
public class ContextServiceTest extends AppTestCase {
	private String base() {
		String endpoint = meta("endpointgame");
		return endpoint.substring(0, endpoint.lastIndexOf('/'));
	}

	private static String field(String reply, String name) throws Exception {
		// optString turns numbers into text, so a numeric 120 compares equal to "120"; a missing
		// field gives null.
		return new JSONObject(reply).optString(name, null);
	}

	@Test
	public void savesAndUpdatesAreReturnedByQueries() throws Exception {
		// The nanoTime suffix gives each run a fresh account, so records saved under another
		// account cannot satisfy or spoil these assertions.
		ContextService service = new ContextService(base(), "stb-" + System.nanoTime());
		// Only the shape yyyy-MM-dd HH:mm:ss is checked, because the time itself varies.
		assertTrue(field(service.querySysTime(), "systime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		assertEquals("120", field(service.rankSaveOrUpdate("p1", 120), "rankPoints"));
		assertEquals("120", field(service.rankQuery("p1"), "rankPoints"));
		service.crossSaveOrUpdate("p1", 3, "A:10");
		assertEquals("A:10", field(service.crossQuery("p1"), "crossCodePoints"));
		assertEquals("3", field(service.crossQuery("p1"), "levels"));
		service.propsOrder("p1", "sword");
		service.propsUpdate("p1", "sword:2");
		assertEquals("sword", field(service.propsQuery("p1"), "propsCode"));
		assertEquals("sword:2", field(service.propsQuery("p1"), "propsCodeNum"));
		service.moderankSaveOrUpdate("p1", 2, 99);
		assertEquals("99", field(service.moderankQuery("p1", 2), "rankPoints"));
		assertEquals("{}", service.lotteryQuery("p1"));
		service.verifySave("p1");
		assertEquals("p1", field(service.verifyQuery("p1"), "productCode"));
		// A product with nothing saved replies with an empty object rather than null.
		assertEquals("{}", service.verifyQuery("p2"));

		InternalRequest internal = new InternalRequest();
		internal.setProductCode("p1");
		internal.setCoordinate("1,2");
		internal.setExchange(7);
		service.internalSave(internal);
		assertEquals("1,2", field(service.internalQuery(internal), "coordinate"));
		assertEquals("7", field(service.internalQuery(internal), "exchange"));

		OtherAttributeRequest other = new OtherAttributeRequest();
		other.setProductCode("p1");
		other.setVarStrOne("红");
		other.setKey(1);
		other.setVarIntOne(1);
		other.setVarIntTwo(2);
		other.setVarIntThree(3);
		other.setVarDouble(1.5);
		other.setVarFloat(2.5f);
		service.otherSave(other);
		JSONObject kept = new JSONObject(service.otherQuery(other));
		assertEquals("红", kept.getString("varStrOne"));
		assertEquals("2.5", kept.getString("varFloat"));
	}

	@Test
	public void blankAccountOrBaseUrlSendsNothing() throws Exception {
		String account = "stb-" + System.nanoTime();
		assertNull(new ContextService(base(), " ").rankSaveOrUpdate("p1", 1));
		assertNull(new ContextService("", account).rankSaveOrUpdate("p1", 1));
		assertNull(new ContextService(base(), account).internalSave(null));
		assertNull(new ContextService().verifySave("p1"));
		assertNull(new ContextService().querySysTime());
		assertEquals("{}", new ContextService(base(), account).rankQuery("p1"));
		// The same query on the real base gives "{}", but a path the server does not serve yields
		// null.
		assertNull(new ContextService(base() + "/none", account).rankQuery("p1"));
	}
}
