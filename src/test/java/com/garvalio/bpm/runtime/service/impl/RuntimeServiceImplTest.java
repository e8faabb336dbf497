/*
 * Checks, through captured standard output, what the engine-hosted listeners and the message
 * sending do during a run, and calls service methods directly. PROCESS.MSG.TYPE is a system
 * property that selects the message mode; it is cleared after each test so the next test runs in
 * the default mode.
 */
package com.garvalio.bpm.runtime.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.garvalio.BpmTestSupport;
import com.garvalio.bpm.config.cache.BpmUserImpl;
import com.garvalio.bpm.config.controller.BpmUserController;
import com.garvalio.bpm.config.service.IProcessDefinitionService;
import com.garvalio.bpm.runtime.service.IRuntimeService;
import com.garvalio.framework.container.AppContainer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.activiti.engine.task.DelegationState;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The engine-hosted classes in a running process, the public service calls with no route, and the
 * messages of both PROCESS.MSG.TYPE modes.
 */
@ExtendWith(OutputCaptureExtension.class)
class RuntimeServiceImplTest extends BpmTestSupport {

	@Autowired
	IRuntimeService runtimeService;

	@Autowired
	IProcessDefinitionService processDefinitionService;

	@AfterEach
	void defaultMessageType() {
		System.clearProperty("PROCESS.MSG.TYPE");
	}

	static long count(CapturedOutput output, String text) {
		// Pattern.quote makes text such as "dataMap=={" literal, and results counts
		// non-overlapping matches.
		return Pattern.compile(Pattern.quote(text)).matcher(output.getOut()).results().count();
	}

	@Test
	void engineHostedClassesRunInTheProcess(CapturedOutput output) throws Exception {
		deployConfigured();
		String instanceId = (String) start("001", newTrip("青岛")).get("instanceId");
		// 32 lowercase hex characters: a UUID without its hyphens.
		assertTrue(instanceId.matches("[0-9a-f]{32}"));
		approveToEnd(instanceId);
		// Lower bounds because apply, deptApprove and the two countersign tasks each create and
		// complete at least once.
		assertTrue(count(output, "create==") >= 4);
		assertTrue(count(output, "complete==") >= 4);
		// The exact counts pin how often each hook fires in one full run, so changing listeners in
		// the sample definition changes them.
		assertEquals(1, count(output, "dataMap=={"));
		assertEquals(3, count(output, "eventName=take"));
		assertEquals(1, count(output, ":::{"));
	}

	@Test
	void publicCallsWithoutARoute() throws Exception {
		deployConfigured();
		String instanceId = (String) start("001", newTrip("大连")).get("instanceId");
		// changeTask moves the current apply task to 005 and returns the resulting status.
		assertEquals("005", runtimeService.changeTask(instanceId, "apply", "005").getCurrentTasks().get(0).getAssignee());
		String taskId = taskOf(instanceId, "005");
		runtimeService.entrust(taskId, "002");
		Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
		assertEquals("002", task.getAssignee());
		// The assignee change together with the PENDING state shows that entrust behaves as an
		// Activiti delegation.
		assertEquals(DelegationState.PENDING, task.getDelegationState());
		// H2 reports unquoted table names in upper case, hence HR_BUSINESS_TRIP.
		assertTrue(processDefinitionService.getAllTables().stream().anyMatch(t -> "HR_BUSINESS_TRIP".equals(t.get("tableName"))));

		// Swaps AppContainer's static bean factory by reflection for one that holds only a
		// BpmUserController named bpmUserRole, so BpmUserImpl reads its users and roles from that
		// controller.
		Field field = AppContainer.class.getDeclaredField("beanFactory");
		field.setAccessible(true);
		Object container = field.get(null);
		DefaultListableBeanFactory userRoles = new DefaultListableBeanFactory();
		userRoles.registerSingleton("bpmUserRole", new BpmUserController());
		field.set(null, userRoles);
		try {
			BpmUserImpl bpmUser = new BpmUserImpl();
			assertEquals("realName111", bpmUser.getUser("001").getRealName());
			assertEquals("r9", bpmUser.getRole("r9").getId());
			assertEquals("roleCode111", bpmUser.getAllRole().get(0).getRoleCode());
			assertEquals("张三", bpmUser.getCurrentUser().getRealName());
		} finally {
			// Restores the original factory so later tests see the real beans again.
			field.set(null, container);
		}
	}

	@Test
	void messagesReachEachScopeOncePerUser(CapturedOutput output) throws Exception {
		String definitionId = deployConfigured();
		String id = text("005", get("/bpm/id"));
		// Configures a message on deptApprove's create event for four scopes plus role r3; every
		// key is suffixed with the id fetched just before.
		text("005", body(post("/bpm/config/messageConfig"), Map.of("id", List.of(id), "type", "1", "taskKey", "deptApprove",
				"definitionId", definitionId, "eventType_" + id, "create", "scope_" + id, List.of("0", "1", "2", "3"),
				"scopeRoles_" + id, "r3", "messageId_" + id, "taskMessage")));
		String instanceId = (String) start("001", newTrip("厦门")).get("instanceId");
		complete("001", instanceId, "deptApprove", "002");
		for (String user : List.of("002", "003", "004", "005")) {
			// Two lines for each of 002 to 005; falling into several scopes does not add more for
			// the same user.
			assertEquals(2, count(output, "message to " + user + ":"), user);
		}
		// the login user gets no message about their own action
		assertEquals(0, count(output, "message to 001:"));
		assertEquals(1, count(output, "message to 002: type=1 source=todo"));
		assertTrue(output.getOut().contains("content=李四于"));
		assertTrue(output.getOut().contains("：部门审批，待办人：李四 content="));
		// a receiver the user source does not know still gets the messages
		complete("001", (String) start("001", newTrip("泉州")).get("instanceId"), "deptApprove", "009");
		assertEquals(2, count(output, "message to 009:"));
	}

	@Test
	void messagesFollowTheFlowsInTheSecondMode(CapturedOutput output) throws Exception {
		// Set before deploying so the second mode applies to both the configuration and the run.
		System.setProperty("PROCESS.MSG.TYPE", "2");
		String definitionId = deployConfigured();
		String id = text("005", get("/bpm/id"));
		// In this mode the event type names a flow, apply --> deptApprove, rather than a task
		// event.
		text("005", body(post("/bpm/config/messageConfig"), Map.of("id", List.of(id), "type", "1", "definitionId", definitionId,
				"eventType_" + id, "apply --> deptApprove", "eventTypeDesc_" + id, "提交", "sortNum_" + id, "1",
				"scope_" + id, "1", "messageId_" + id, "taskMessage")));
		String instanceId = (String) start("001", newTrip("福州")).get("instanceId");
		complete("001", instanceId, "deptApprove", "002");
		// Only 002, the receiver on that flow, gets messages: two lines in total.
		assertEquals(2, count(output, "message to "));
		assertEquals(2, count(output, "message to 002:"));
	}
}
