/*
 * Exercises the runtime facade over HTTP: who may start, the candidate lists on outgoing
 * transitions, required receivers, and pull-back. The static helpers read the status JSON: the
 * first current task's leaveTransitions, each with a taskKey, a back flag and a taskConfig whose
 * assigneeList holds candidate users.
 */
package com.garvalio.bpm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.garvalio.BpmTestSupport;
import com.garvalio.framework.todo.TodoTaskHelper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules that starting and routing rest on: who may start, who may receive, send-back and pull-back.
 */
class BpmRuntimeFacadeTest extends BpmTestSupport {

	@SuppressWarnings("unchecked")
	static Map<String, Object> transitionTo(Map<String, Object> status, String taskKey) {
		// Looks only at the first current task. get() throws NoSuchElementException if no
		// transition leads to the key.
		List<Map<String, Object>> transitions = (List<Map<String, Object>>) currentTasks(status).get(0).get("leaveTransitions");
		return transitions.stream().filter(t -> t.get("taskKey").equals(taskKey)).findFirst().get();
	}

	@SuppressWarnings("unchecked")
	static List<Object> candidates(Map<String, Object> transition) {
		List<Map<String, Object>> users = (List<Map<String, Object>>) ((Map<String, Object>) transition.get("taskConfig")).get("assigneeList");
		// Keeps the order in which the service offers the candidates, which one test checks.
		return users.stream().map(u -> u.get("id")).toList();
	}

	static String cause(Exception e) {
		// MockMvc wraps the handler's exception, so the service's message sits on the cause.
		return e.getCause().getMessage();
	}

	@Test
	void onlyAConfiguredAssigneeStartsAndAFailedStartLeavesNoTrace() throws Exception {
		deployConfigured();
		String tripId = newTrip("成都");
		// 003 is refused while 005 is accepted below, so the configured settings decide who may
		// start.
		assertEquals("当前用户不是流程正确的配置人员！", cause(assertThrows(Exception.class, () -> start("003", tripId))));
		// A refused start must leave the trip without a process instance link and leave no
		// historic instance behind.
		assertNull(json("001", get("/businessTrip/" + tripId)).get("processInstanceId"));
		assertEquals(0, historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(tripId).count());
		assertEquals("005", currentTasks(start("005", tripId)).get(0).get("assignee"));
	}

	@Test
	void candidatesExpandRolesAndAllUsersAndASendBackGoesToTheEarlierHandler() throws Exception {
		deployConfigured("assignees_deptApprove", "0", "assigneeType_deptApprove", "1", "assignees_managerApprove", "r3",
				"assigneeType_managerApprove", "1");
		String instanceId = (String) start("001", newTrip("武汉")).get("instanceId");
		// Sorted before comparing because the service's order is not fixed. Assignee value "0"
		// with type "1" yields all five users, while r3 yields 003 and 004.
		assertEquals(List.of("001", "002", "003", "004", "005"), candidates(transitionTo(status(instanceId), "deptApprove")).stream().sorted().toList());
		Map<String, Object> status = complete("001", instanceId, "deptApprove", "002");
		assertEquals(List.of("003", "004"), candidates(transitionTo(status, "managerApprove")).stream().sorted().toList());
		Map<String, Object> back = transitionTo(status, "apply");
		assertEquals(true, back.get("back"));
		// The flow back to apply is marked as a send-back and offers only 001, who handled apply.
		assertEquals(List.of("001"), candidates(back));
		assertEquals(false, transitionTo(status, "managerApprove").get("back"));
		// a task saved without assignees offers no candidates
		deployConfigured("assignees_deptApprove", null, "assigneeType_deptApprove", null);
		assertTrue(candidates(transitionTo(start("001", newTrip("贵阳")), "deptApprove")).isEmpty());
	}

	@Test
	void theLastReceiverChosenIsOfferedFirstNextTime() throws Exception {
		deployConfigured("assignees_deptApprove", List.of("002", "005"), "assigneeType_deptApprove", "0");
		complete("001", (String) start("001", newTrip("西安")).get("instanceId"), "deptApprove", "005");
		Map<String, Object> first = transitionTo(start("001", newTrip("西宁")), "deptApprove");
		// 005 is offered first even though 002 is listed first in the settings, because 005 was
		// the last receiver chosen.
		assertEquals("005", candidates(first).get(0));
		complete("001", (String) start("001", newTrip("拉萨")).get("instanceId"), "deptApprove", "002");
		assertEquals("002", candidates(transitionTo(start("001", newTrip("昆明")), "deptApprove")).get(0));
	}

	@Test
	void completeNeedsAReceiverUnlessItEndsAndATaskOfTheUser() throws Exception {
		deployConfigured();
		String instanceId = (String) start("001", newTrip("重庆")).get("instanceId");
		assertEquals("未指定任务节点的处理人【deptApprove】", cause(assertThrows(Exception.class, () -> complete("001", instanceId, "deptApprove", null))));
		// 002 has no task at apply, so taskOf gives null and the service reports that no task was
		// found.
		assertEquals("未找到待办任务!", cause(assertThrows(Exception.class, () -> complete("002", instanceId, "deptApprove", "002"))));
		assertEquals("apply", currentTasks(status(instanceId)).get(0).get("taskDefinitionKey"));
		// no flow to the activity, or a failure in the engine (one receiver for the countersign):
		// the task stays where it was, with its handler
		complete("001", instanceId, "deptApprove", "002");
		assertEquals("未找到流向任务节点【nowhere】的连线", cause(assertThrows(Exception.class, () -> complete("002", instanceId, "nowhere", "003"))));
		// Sending the countersign to a single receiver fails inside the engine.
		assertThrows(Exception.class, () -> complete("002", instanceId, "managerApprove", "003"));
		assertEquals("002", TodoTaskHelper.getTodoTaskByTaskId(taskOf(instanceId, "002")).getReceiverId());
		assertEquals("deptApprove", currentTasks(status(instanceId)).get(0).get("taskDefinitionKey"));
	}

	@Test
	void retakeIsRefusedOnceTheNextStepIsDone() throws Exception {
		deployConfigured();
		String instanceId = (String) start("001", newTrip("长沙")).get("instanceId");
		complete("001", instanceId, "deptApprove", "002");
		complete("002", instanceId, "managerApprove", List.of("003", "004"));
		complete("003", instanceId, "end", null);
		// 003 has already acted on the countersign, so the retake is refused and 004's task is
		// still current.
		Map<String, Object> status = json("002", get("/bpm/process/retake/" + instanceId));
		assertEquals("managerApprove", currentTasks(status).get(0).get("taskDefinitionKey"));
		assertEquals("004", currentTasks(status).get(0).get("assignee"));
		// a refusal changes nothing: the send-back's task is done, so the countersign stays
		String other = (String) start("001", newTrip("南昌")).get("instanceId");
		complete("001", other, "deptApprove", "002");
		complete("002", other, "managerApprove", List.of("003", "004"));
		// Neither manager has acted, yet the retake still returns both countersign tasks.
		assertEquals(2, currentTasks(json("002", get("/bpm/process/retake/" + other))).size());
		// Exactly one historic deptApprove task shows that the refusal created no new task.
		assertEquals(1, historyService.createHistoricTaskInstanceQuery().processInstanceId(other).taskDefinitionKey("deptApprove").count());
	}
}
