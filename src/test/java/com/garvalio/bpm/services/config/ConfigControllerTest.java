/*
 * Exercises the /bpm/config endpoints end to end by sending requests as named users and reading
 * their JSON answers, and checks some results against the engine's repository and history services
 * as well. The query, data and list helpers turn alternating name/value strings into GET
 * parameters and pull out either the "data" rows of a paged answer or a bare JSON array. Most
 * tests deploy the business-trip definition through inherited helpers and work on the definition
 * id that comes back. Entrusts saved here stay in the shared database, so the test that adds one
 * deletes it in a finally block.
 */
package com.garvalio.bpm.services.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.garvalio.BpmTestSupport;
import com.garvalio.bpm.config.ext.TaskEntrust;
import com.garvalio.bpm.config.service.IEntrustService;
import com.garvalio.framework.persistent.DAO;
import com.garvalio.framework.todo.TodoTaskHelper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * One test a job of ConfigController (/bpm/config), each through the whole service.
 */
class ConfigControllerTest extends BpmTestSupport {

	/**
	 * Saves an entrust on a first version and counts the entrusts found for the redeployed
	 * version.
	 */
	@Autowired
	IEntrustService entrustService;

	/**
	 * Used only to delete the TaskEntrust rows that a test leaves behind.
	 */
	@Autowired
	DAO<TaskEntrust> dao;

	/**
	 * Reads params in name/value pairs, so query("/x", "pageIndex", "0") becomes GET
	 * /x?pageIndex=0; an odd count fails with ArrayIndexOutOfBoundsException when it reads the
	 * value of the last name.
	 */
	static MockHttpServletRequestBuilder query(String url, String... params) {
		MockHttpServletRequestBuilder request = get(url);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return request;
	}

	/**
	 * The cast is unchecked because json answers a plain Map; a paged answer carries its rows
	 * under "data".
	 */
	@SuppressWarnings("unchecked")
	List<Map<String, Object>> data(String user, String url, String... params) throws Exception {
		return (List<Map<String, Object>>) json(user, query(url, params)).get("data");
	}

	/**
	 * Always asks as user "005", binds the body to a raw List and casts it to rows of maps.
	 */
	@SuppressWarnings("unchecked")
	List<Map<String, Object>> list(String url, String... params) throws Exception {
		return json("005", query(url, params), List.class);
	}

	@Test
	void definitionListPagesAndFindsByNameElseByKey() throws Exception {
		// Two deploys give the list at least two rows, so a page of size 1 has something to cut
		// off.
		deploy();
		deploy();
		assertEquals(1, data("005", "/bpm/config/definitionList", "pageIndex", "0", "pageSize", "1").size());
		assertTrue(json("005", get("/bpm/config/definitionList").param("pageIndex", "0").param("pageSize", "1"))
				.get("total").toString().compareTo("2") >= 0);
		// "出差" matches the display name, while "Trip" appears only in the key businessTrip, which
		// shows the lookup falls back to the key; a name that matches neither gives an empty page.
		assertEquals("出差申请", data("005", "/bpm/config/definitionList", "pageIndex", "0", "pageSize", "5", "name", "出差").get(0).get("name"));
		assertEquals("businessTrip", data("005", "/bpm/config/definitionList", "pageIndex", "0", "pageSize", "5", "name", "Trip").get(0).get("key"));
		assertTrue(data("005", "/bpm/config/definitionList", "pageIndex", "0", "pageSize", "5", "name", "无此流程").isEmpty());
	}

	@Test
	void taskDefinitionsComeInFlowOrder() throws Exception {
		// Rows follow the flow apply, deptApprove, managerApprove, with order numbered from 1.
		List<Map<String, Object>> tasks = data("005", "/bpm/config/taskdeinitionList/" + deploy());
		assertEquals(List.of("apply", "deptApprove", "managerApprove"), tasks.stream().map(t -> t.get("key")).toList());
		assertEquals(List.of(1, 2, 3), tasks.stream().map(t -> t.get("order")).toList());
		// Index 2 is managerApprove, the countersign step that gets two assignees in the runtime
		// tests.
		assertEquals(true, tasks.get(2).get("multiInstance"));
	}

	@Test
	void taskConfigIsSaved() throws Exception {
		// Only sameTaskMan is passed for managerApprove; the assignees, type, url and extStatus
		// checked below are not passed by this test.
		String definitionId = deployConfigured("sameTaskMan_managerApprove", "deptApprove");
		// Index 2 is managerApprove, because the rows come in flow order.
		Map<String, Object> manager = data("005", "/bpm/config/taskdeinitionList/" + definitionId).get(2);
		assertEquals("003,004", manager.get("assignees"));
		assertEquals("0", manager.get("assigneeType"));
		assertEquals("/trip/approve", manager.get("url"));
		assertEquals("经理会签中", manager.get("extStatus"));
		assertEquals("deptApprove", manager.get("sameTaskMan"));
		// A non-null id shows that the task config was stored as a row.
		assertNotNull(manager.get("id"));
	}

	@Test
	void messageListHasTheEventsUntilSettingsAreSaved() throws Exception {
		String definitionId = deploy();
		List<Map<String, Object>> messages = list("/bpm/config/messageList", "taskKey", "managerApprove", "definitionId", definitionId);
		// With nothing saved, the list has one row per event type in this order; index 1 is
		// "create".
		assertEquals(List.of("back", "create", "finished", "over"), messages.stream().map(m -> m.get("eventType")).toList());
		assertEquals("任务创建", messages.get(1).get("eventTypeDesc"));
	}

	@Test
	void messageConfigListHasOneSettingAFlow() throws Exception {
		List<Map<String, Object>> messages = list("/bpm/config/messageConfigList", "definitionId", deploy());
		// One row per sequence flow, written "from --> to"; row 3 is the send-back from
		// deptApprove to apply, and its description uses the task names in place of the keys.
		assertEquals(6, messages.size());
		assertEquals("deptApprove --> apply", messages.get(3).get("eventType"));
		assertEquals("部门审批 --> 出差申请", messages.get(3).get("eventTypeDesc"));
	}

	@Test
	void messageConfigIsSaved() throws Exception {
		String definitionId = deploy();
		// A fresh id from /bpm/id keys the setting: each form field carries the suffix _id, so one
		// post can hold several settings that are listed under "id".
		String id = text("005", get("/bpm/id"));
		text("005", body(post("/bpm/config/messageConfig"), Map.of("id", List.of(id), "type", "1", "taskKey", "apply",
				"definitionId", definitionId, "eventType_" + id, "create", "scope_" + id, List.of("0", "1"), "scopeRoles_" + id, "r2",
				"messageId_" + id, "taskMessage")));
		List<Map<String, Object>> messages = list("/bpm/config/messageList", "taskKey", "apply", "definitionId", definitionId);
		Map<String, Object> saved = messages.stream().filter(m -> id.equals(m.get("id"))).findFirst().get();
		// The two posted scope values come back joined, with a trailing comma: "0", "1" gives
		// "0,1,".
		assertEquals("0,1,", saved.get("scope"));
		assertEquals("r2", saved.get("scopeRoles"));
		assertEquals("任务创建", saved.get("eventTypeDesc"));
	}

	@Test
	void aBadSortNumberSavesNoneOfTheMessageSettings() throws Exception {
		// ConfigHelper prefers a system property over bpm.properties, so this switches the message
		// type for this test only; finally clears it so later tests read the file again.
		System.setProperty("PROCESS.MSG.TYPE", "2");
		try {
			String definitionId = deploy();
			String id = text("005", get("/bpm/id"));
			// Both settings are valid except m2's sortNum "二", which is not a number.
			Map<String, Object> config = Map.of("id", List.of("m1" + id, "m2" + id), "type", "1", "definitionId", definitionId,
					"eventType_m1" + id, "apply --> deptApprove", "sortNum_m1" + id, "1", "scope_m1" + id, "1",
					"eventType_m2" + id, "deptApprove --> apply", "sortNum_m2" + id, "二", "scope_m2" + id, "1");
			assertThrows(Exception.class, () -> text("005", body(post("/bpm/config/messageConfig"), config)));
			// The first flow row still has no id, so m1 was not saved either: the failed post
			// stored none of its settings.
			assertNull(list("/bpm/config/messageConfigList", "definitionId", definitionId).get(0).get("id"));
		} finally {
			System.clearProperty("PROCESS.MSG.TYPE");
		}
	}

	@Test
	void deployCopiesThePreviousVersionsSettings() throws Exception {
		TaskEntrust entrust = new TaskEntrust();
		// Version one gets deptApprove's assignees set to role r3, plus an entrust from 002 to 004
		// on that task.
		entrust.setDefinitionId(deployConfigured("assignees_deptApprove", "r3"));
		entrust.setTaskKey("deptApprove");
		entrust.setEntruster("002");
		entrust.setAssignee("004");
		entrustService.saveEntrust(entrust);
		try {
			String definitionId = deploy();
			// Index 1 is deptApprove of the new version: it keeps r3 but carries the new
			// definition id.
			Map<String, Object> dept = data("005", "/bpm/config/taskdeinitionList/" + definitionId).get(1);
			assertEquals("r3", dept.get("assignees"));
			assertEquals(definitionId, dept.get("definitionId"));
			assertEquals("apply", list("/bpm/config/messageList", "taskKey", "apply", "definitionId", definitionId).get(0).get("taskKey"));
			// The entrust made on the old version is found under the new one.
			assertEquals(1, entrustService.getEntrustList(definitionId).size());
		} finally {
			// a later deploy would carry the entrust on to the next version
			dao.delete(dao.find("from TaskEntrust t where t.taskKey=?1", "deptApprove").stream().map(TaskEntrust::getId)
					.toArray(String[]::new), TaskEntrust.class);
		}
		assertEquals("", text("005", post("/bpm/config/resource/nogroup")));
	}

	@Test
	void undeploy() throws Exception {
		String definitionId = deploy();
		text("005", delete("/bpm/config/resource/" + definitionId));
		// After the delete, the engine repository no longer has the definition.
		assertEquals(0, repositoryService.createProcessDefinitionQuery().processDefinitionId(definitionId).count());
	}

	@Test
	void definitionImageIsAPng() throws Exception {
		byte[] png = mvc.perform(get("/bpm/config/image/" + deploy())).andReturn().getResponse().getContentAsByteArray();
		// Bytes 1 to 3 of every PNG signature read "PNG", after the leading 0x89 byte.
		assertEquals("PNG", new String(png, 1, 3));
	}

	@Test
	void instanceListPagesAndFindsByNameElseByBusinessKey() throws Exception {
		String definitionId = deployConfigured();
		String tripId = newTrip("广州");
		start("001", tripId);
		start("001", newTrip("深圳"));
		// Both trips are started by 001, so a page of size 1 is cut short; "张三", the realName of
		// user 001, matches both instances, and a trip id matches by business key.
		assertEquals(1, data("005", "/bpm/config/instanceList", "defineId", definitionId, "pageIndex", "0", "pageSize", "1").size());
		assertEquals(2, data("005", "/bpm/config/instanceList", "defineId", definitionId, "pageIndex", "0", "pageSize", "5", "name", "张三").size());
		assertEquals(tripId, data("005", "/bpm/config/instanceList", "defineId", definitionId, "pageIndex", "0", "pageSize", "5", "name", tripId).get(0).get("businessKey"));
	}

	@Test
	void deleteInstanceClosesTodosAndHistory() throws Exception {
		deployConfigured();
		String instanceId = (String) start("001", newTrip("杭州")).get("instanceId");
		complete("001", instanceId, "deptApprove", "002");
		String taskId = taskOf(instanceId, "002");
		assertNotNull(TodoTaskHelper.getTodoTaskByTaskId(taskId));
		text("005", delete("/bpm/config/processintances/" + instanceId));
		assertNull(TodoTaskHelper.getTodoTaskByTaskId(taskId));
		assertEquals(0, historyService.createHistoricProcessInstanceQuery().processInstanceId(instanceId).count());
	}

	@Test
	void forceStopEndsTheInstance() throws Exception {
		deployConfigured();
		String instanceId = (String) start("001", newTrip("南京")).get("instanceId");
		text("005", delete("/bpm/config/forceStop/" + instanceId));
		// The history row stays after a force stop and gains an end time.
		assertNotNull(historyService.createHistoricProcessInstanceQuery().processInstanceId(instanceId).singleResult().getEndTime());
	}

	@Test
	void usersAndRolesComeFromTheUserSource() throws Exception {
		assertEquals("张三", list("/bpm/config/userList").stream().filter(u -> u.get("id").equals("001")).findFirst().get().get("realName"));
		Map<String, Object> manager = list("/bpm/config/roleList").stream().filter(r -> r.get("id").equals("r3")).findFirst().get();
		// Role r3 holds users 003 and 004.
		assertEquals(List.of("003", "004"), manager.get("userList"));
	}
}
