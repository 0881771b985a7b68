/*
 * Checks the group and board-topic requests. names joins group names with commas and accepts both
 * the array that GroupsGetById returns and the list the other requests return. Joining group 2 and
 * leaving group 1 change membership, so the later GroupsGet lists the joined group and not the
 * left one.
 */
package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GroupsApiTest extends ApiTest {
	static String names(Object groups) {
		StringBuilder b = new StringBuilder();
		// Any argument that is neither a Group array nor a list of groups fails the cast.
		for (Group g : groups instanceof Group[] ? Arrays.asList((Group[]) groups) : (List<Group>) groups)
			b.append(b.length() > 0 ? ", " : "").append(g.name);
		return b.toString();
	}

	@Test
	public void joinLeaveSearchAndLookUp() throws Exception {
		assertEquals("Hiking Club, City News", names(run(new GroupsGet(1)).get(1)));
		assertEquals(call("success"), run(new GroupsJoin(2, true)));
		assertEquals(call("success"), run(new GroupsLeave(1)));
		List<Group> mine = (List<Group>) run(new GroupsGet(1)).get(1);
		assertEquals("Jazz Night, City News", names(mine));
		assertEquals(1893456000, mine.get(0).startTime);
		assertEquals("1 2", mine.get(0).type + " " + mine.get(1).type);
		List<Object> r = run(new GroupsSearch("ni", 0, 10));
		// Query "ni" matches one group, and the reported total is 1.
		assertEquals("Jazz Night 1", names(r.get(1)) + " " + r.get(2));
		// Results keep the order of the ids asked for, so 4 comes before 1.
		Group[] byId = (Group[]) run(new GroupsGetById(new int[] { 4, 1 })).get(1);
		assertEquals("Secret Society, Hiking Club", names(byId));
		assertEquals(server.url() + "files/u5.png " + 2, byId[0].photo + " " + byId[0].isClosed);
		assertEquals(call("fail", 15, "Access denied: private group"), run(new GroupsJoin(4, false)));
		assertEquals(call("fail", 100, "Invalid group id"), run(new GroupsGetById(new int[] { 99 })));
	}

	@Test
	public void boardTopicAddAndDelete() throws Exception {
		assertEquals(call("success", 1), run(new BoardAddTopic(1, "Routes", "Where do we go in May?")));
		// The new topic's first comment holds the text it was created with.
		assertEquals("Where do we go in May?", server.row("topics", 1, 0, "").getJSONArray("comments").getJSONObject(0).getString("text"));
		assertEquals(call("success"), run(new BoardDeleteTopic(1, 1)));
		// The topic is already gone, so deleting it a second time fails.
		assertEquals(call("fail", 100, "Invalid topic id"), run(new BoardDeleteTopic(1, 1)));
	}
}
