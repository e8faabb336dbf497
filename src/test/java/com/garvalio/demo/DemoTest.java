/*
 * Checks the demo business-trip endpoints over HTTP, the demo UserService called directly, and the
 * explorer form. The trip test creates, edits, filters, pages and deletes trips. The user test
 * saves, updates, pages and deletes a user.
 */
package com.garvalio.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.garvalio.BpmTestSupport;
import com.garvalio.demo.user.domain.User;
import com.garvalio.demo.user.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The business-trip demo, the demo user service and the explorer form.
 */
class DemoTest extends BpmTestSupport {

	@Autowired
	UserService userService;

	@Test
	@SuppressWarnings("unchecked")
	void businessTripsAreKeptFilteredAndOrdered() throws Exception {
		String id = newTrip("哈尔滨");
		// Both addresses start with "哈", so the filter below matches both.
		newTrip("哈密");
		Map<String, Object> trip = json("001", get("/businessTrip/" + id));
		trip.put("reason", "培训");
		trip.put("planStartDate", "2026-12-20 09:00:00");
		// The whole record, fetched and changed, is sent back with PUT.
		text("001", body(put("/businessTrip"), trip));
		assertEquals("培训", json("001", get("/businessTrip/" + id)).get("reason"));
		assertEquals("2026-12-20 09:00:00", json("001", get("/businessTrip/" + id)).get("planStartDate"));

		Map<String, Object> page = json("001", get("/businessTrip/page").param("address", "哈").param("orderField", "address asc")
				.param("pageIndex", "0").param("pageSize", "1"));
		// The total counts both matches, but with pageSize 1 only the first row under "address
		// asc" is on the page.
		assertEquals(2, page.get("total"));
		assertEquals("哈密", ((List<Map<String, Object>>) page.get("data")).get(0).get("address"));

		text("001", delete("/businessTrip/" + id));
		// A deleted trip answers an empty body.
		assertEquals("", text("001", get("/businessTrip/" + id)));
	}

	@Test
	void usersAreKept() {
		User user = new User();
		user.setLoginName("sunqi");
		user.setRealName("孙七");
		userService.saveUser(user);
		user.setPhone("123");
		userService.updateUser(user);
		assertEquals("123", userService.getUserById(user.getId()).getPhone());
		// The immutable Map.of filter is wrapped in a HashMap before it is handed to the service.
		Map<String, String> filter = new HashMap<>(Map.of("realName", "孙", "pageIndex", "0"));
		assertEquals("sunqi", userService.getUserByPage(filter).getData().get(0).getLoginName());
		userService.deleteUser(new String[] { user.getId() });
		// After the delete, looking up the id gives null.
		assertNull(userService.getUserById(user.getId()));
	}

	@Test
	void formAnswersAnEmptyBody() throws Exception {
		assertEquals("", text("001", get("/explorer/form")));
	}
}
