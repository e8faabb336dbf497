/*
 * Drives the /bpm runtime endpoints as several users against a business trip instance that
 * startTrip creates afresh before every test. startTrip deploys the configured definition, creates
 * a trip and starts it as user 001, then keeps the three ids in fields that the tests read.
 * Results are checked in the JSON answers, in the status and current-task helpers, and directly in
 * the engine's task and config services. The one test that adds an entrust removes it in finally,
 * because the entrust table is shared.
 */
package com.garvalio.bpm.services.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.garvalio.BpmTestSupport;
import com.garvalio.bpm.config.BpmConfigManager;
import com.garvalio.bpm.config.ext.TaskEntrust;
import com.garvalio.bpm.config.service.IEntrustService;
import com.garvalio.framework.persistent.DAO;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * One test a job of RuntimeController (/bpm), each through the whole service.
 */
class RuntimeControllerTest extends BpmTestSupport {

	/**
	 * Set by startTrip before each test; these ids link the definition, the demo trip record and
	 * the running instance.
	 */
	String definitionId;

	String tripId;

	String instanceId;

	@Autowired
	IEntrustService entrustService;

	@Autowired
	DAO<TaskEntrust> dao;

	@BeforeEach
	void startTrip() throws Exception {
		definitionId = deployConfigured();
		tripId = newTrip("上海");
		// The start answer carries the new instance id under "instanceId".
		instanceId = (String) start("001", tripId).get("instanceId");
	}

	@Test
	void idIsNewEachTime() throws Exception {
		String id = text("001", get("/bpm/id"));
		// The id is 32 characters long and differs on each call.
		assertEquals(32, id.length());
		assertNotEquals(id, text("001", get("/bpm/id")));
	}

	@Test
	void processOpensTheInstanceOfABusinessKeyOrStartsOne() throws Exception {
		// tripId was already started in startTrip, so posting it again opens that instance and
		// starts no second one.
		Map<String, Object> opened = json("001", body(post("/bpm/process"), Map.of("businessKey", tripId, "processKey", "businessTrip")));
		assertEquals(instanceId, opened.get("instanceId"));
		String other = newTrip("北京");
		// A business key with no instance starts one, and the caller becomes its starter.
		Map<String, Object> started = json("001", body(post("/bpm/process"), Map.of("businessKey", other, "processKey", "businessTrip")));
		assertEquals(other, started.get("businessKey"));
		assertEquals("001", started.get("starter"));
	}

	@Test
	void startByKeyOpensTheFirstTaskForTheStarter() throws Exception {
		Map<String, Object> status = status(instanceId);
		// A newly started instance is in draft status, and its first task belongs to the starter.
		assertEquals("草稿", status.get("status"));
		assertEquals("001", currentTasks(status).get(0).get("assignee"));
		Map<String, Object> trip = json("001", get("/businessTrip/" + tripId));
		// The trip record itself shows the instance id and the current task name.
		assertEquals(instanceId, trip.get("processInstanceId"));
		assertEquals("出差申请", trip.get("taskName"));
		// 李四 entrusts the department approval to 赵六: the task shows its entrust
		TaskEntrust entrust = new TaskEntrust();
		entrust.setDefinitionId(definitionId);
		entrust.setTaskKey("deptApprove");
		entrust.setEntruster("002");
		entrust.setAssignee("004");
		entrustService.saveEntrust(entrust);
		try {
			// Runs after the entrust is saved and before the deptApprove task is created; the
			// assertion below needs the entrust to be in force for that task.
			BpmConfigManager.updateDefinion(definitionId);
			complete("001", instanceId, "deptApprove", "002");
			Map<?, ?> taskEntrust = (Map<?, ?>) currentTasks(status(instanceId)).get(0).get("taskEntrust");
			assertEquals("004", taskEntrust.get("assignee"));
		} finally {
			// Deleted by its id so that other tests never see this entrust.
			dao.delete(new String[] { entrust.getId() }, TaskEntrust.class);
		}
	}

	@Test
	void startByDefinitionId() throws Exception {
		Map<String, Object> status = json("005", body(post("/bpm/process/id"), Map.of("processDefinitionId", definitionId, "name", "管理员出差")));
		assertEquals(definitionId, status.get("defineId"));
		assertEquals("管理员出差", status.get("name"));
		assertEquals("005", status(status.get("instanceId").toString()).get("starter"));
		// Starting by definition id as 005 makes 005 both the starter and the assignee of the
		// first task.
		assertEquals("005", currentTasks(status).get(0).get("assignee"));
	}

	@Test
	void completeRoutesSendsBackAndEnds() throws Exception {
		Map<String, Object> status = complete("001", instanceId, "deptApprove", "002");
		assertEquals("部门审批中", status.get("status"));
		assertEquals("002", currentTasks(status).get(0).get("assignee"));
		// 002 sends the instance back to apply for 001, and the status becomes "已退回".
		status = complete("002", instanceId, "apply", "001");
		assertEquals("已退回", status.get("status"));
		assertEquals("apply", currentTasks(status).get(0).get("taskDefinitionKey"));
		// the send-back kept the department's other way out
		assertEquals(2, configFacade.getDefinitionEntity(definitionId).findActivity("deptApprove").getOutgoingTransitions().size());
		complete("001", instanceId, "deptApprove", "002");
		// Two assignees on the countersign step give two parallel tasks.
		status = complete("002", instanceId, "managerApprove", List.of("003", "004"));
		assertEquals(List.of("003", "004"), currentTasks(status).stream().map(t -> t.get("assignee")).sorted().toList());
		// The instance ends only after both countersigners finish: when 003 finishes, 004's task
		// remains.
		assertEquals(1, currentTasks(complete("003", instanceId, "end", null)).size());
		assertEquals("已完成", complete("004", instanceId, "end", null).get("status"));
		Map<String, Object> trip = json("001", get("/businessTrip/" + tripId));
		assertEquals("已完成", trip.get("processStatus"));
		assertEquals("完成", trip.get("taskName"));
	}

	@Test
	void updateRenamesAndRekeys() throws Exception {
		Map<String, Object> status = json("001", body(put("/bpm/process"),
				Map.of("processInstanceId", instanceId, "name", "改名", "businessKey", "key-2")));
		assertEquals("改名", status.get("name"));
		assertEquals("key-2", status.get("businessKey"));
	}

	@Test
	void statusOfTaskIsThatOfItsInstance() throws Exception {
		Map<String, Object> status = json("001", get("/bpm/tasks/status/" + taskOf(instanceId, "001")));
		assertEquals(instanceId, status.get("instanceId"));
		assertEquals(tripId, status.get("businessKey"));
	}

	@Test
	void suspend() throws Exception {
		// The answer's "suspend" flag is true after the call.
		assertEquals(true, json("001", get("/bpm/process/suspend/" + instanceId)).get("suspend"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void logNamesTheHandlersInOrder() throws Exception {
		complete("001", instanceId, "deptApprove", "002");
		List<Map<String, Object>> log = (List<Map<String, Object>>) json("001", get("/bpm/log/" + instanceId)).get("data");
		// Names follow the order in which the tasks were handled: 001 at apply, then 002 at
		// deptApprove.
		assertEquals(List.of("张三", "李四"), log.stream().map(t -> t.get("assigneeName")).toList());
	}

	@Test
	void claimTakesAnUnassignedTask() throws Exception {
		String taskId = taskOf(instanceId, "001");
		// The engine clears the assignee directly, so the claim acts on an unassigned task.
		taskService.setAssignee(taskId, null);
		text("005", post("/bpm/tasks/claim").param("taskId", taskId).param("claimUserId", "005"));
		assertEquals("005", taskService.createTaskQuery().taskId(taskId).singleResult().getAssignee());
	}

	@Test
	void assigneeHandsTheNamedTaskOn() throws Exception {
		// The task is found by its name "出差申请" in the instance and handed to 005.
		text("001", body(post("/bpm/tasks/assignee"), Map.of("processInstanceId", instanceId, "taskName", "出差申请", "claimUserId", "005")));
		assertEquals("005", currentTasks(status(instanceId)).get(0).get("assignee"));
	}

	@Test
	void retakePullsBackToThePreviousTask() throws Exception {
		complete("001", instanceId, "deptApprove", "002");
		// After 001 passes the instance on to 002, retake brings it back to apply and to 001.
		Map<String, Object> status = json("001", get("/bpm/process/retake/" + instanceId));
		assertEquals("apply", currentTasks(status).get(0).get("taskDefinitionKey"));
		assertEquals("001", currentTasks(status).get(0).get("assignee"));
	}

	@Test
	void imageIsAPng() throws Exception {
		byte[] png = mvc.perform(get("/bpm/image/" + instanceId)).andReturn().getResponse().getContentAsByteArray();
		assertEquals("PNG", new String(png, 1, 3));
	}

	@Test
	@SuppressWarnings("unchecked")
	void bpmnModelHasLayoutAndHighlights() throws Exception {
		Map<String, Object> model = json("001", get("/bpm/bpmnmodel/" + instanceId));
		assertTrue(((Map<String, Object>) model.get("locationMap")).containsKey("deptApprove"));
		// Right after the start, the active ids include both the start event and apply, and the
		// only flow taken is toApply.
		assertTrue(((List<String>) model.get("activeActivityIds")).containsAll(List.of("start", "apply")));
		assertEquals(List.of("toApply"), model.get("flows"));
		assertEquals(instanceId, ((Map<String, Object>) model.get("processStatus")).get("instanceId"));
	}

	@Test
	void tasksListHasTheUsersPendingWork() throws Exception {
		complete("001", instanceId, "deptApprove", "002");
		// Only 002, who holds the open deptApprove task, sees the trip among their pending
		// businessTrip work.
		assertTrue(json("002", get("/bpm/tasks/list/businessTrip"), List.class).contains(tripId));
		assertTrue(json("003", get("/bpm/tasks/list/businessTrip"), List.class).isEmpty());
	}

	@Test
	void todoUrlIsTheOpenTodosAddress() throws Exception {
		complete("001", instanceId, "deptApprove", "002");
		// The URL is managerApprove's configured /trip/approve path, with the id of 002's open
		// task as taskId.
		assertEquals("/trip/approve?taskId=" + taskOf(instanceId, "002") + "&id=null", text("002", post("/bpm/todoUrl/" + instanceId)));
	}

	@Test
	void entrustAnswersSuccess() throws Exception {
		assertTrue(text("001", body(put("/bpm/entrust"), Map.of("processInstanceId", instanceId))).startsWith("{\"success\":true"));
	}
}
