/*
 * Base class for integration tests that drive the service through MockMvc and check the results
 * through Activiti's services. A static BeforeAll hook sets the file store URL; helpers then
 * deploy the sample definition, save task settings, create a trip, start it and complete tasks,
 * each sending the acting user in a header. Tests usually call deployConfigured, newTrip, start,
 * then complete in that order, because complete looks up the user's open task in the instance.
 */
package com.garvalio;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvalio.bpm.core.BpmConfigFacade;
import com.garvalio.framework.store.FileStoreServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.TaskService;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The service as the start builds it, on an in-memory database, with the sample process deployed from
 * the file store stand-in on a free port. Users are picked per request with the X-User-Id header.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:bpm;NON_KEYWORDS=USER;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
public abstract class BpmTestSupport {

	/**
	 * One mapper shared by all tests; the helpers only use it to read and write values and never
	 * reconfigure it.
	 */
	protected static final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	protected MockMvc mvc;

	@Autowired
	protected RepositoryService repositoryService;

	@Autowired
	protected TaskService taskService;

	@Autowired
	protected HistoryService historyService;

	@Autowired
	protected BpmConfigFacade configFacade;

	@BeforeAll
	static void startFileStore() throws Exception {
		// Starts a server only when no URL is set, so a URL supplied from outside is kept. The
		// property stays set for the whole JVM, so later test classes reuse the first server.
		if (System.getProperty("unstructured.store.url") == null) {
			// Passes port 0 and reads the bound port back from the returned server's address.
			int port = FileStoreServer.start(0, Paths.get("src/main/resources/bpmn")).getAddress().getPort();
			System.setProperty("unstructured.store.url", "http://localhost:" + port);
		}
	}

	protected String text(String user, MockHttpServletRequestBuilder request) throws Exception {
		// Reads the body as UTF-8 explicitly, because the mock response would otherwise use its
		// default charset and garble Chinese text. The status is not checked; exceptions from a
		// handler propagate out of perform, which is how tests assert on refusals.
		return mvc.perform(request.header("X-User-Id", user)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	protected <T> T json(String user, MockHttpServletRequestBuilder request, Class<T> type) throws Exception {
		return mapper.readValue(text(user, request), type);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> json(String user, MockHttpServletRequestBuilder request) throws Exception {
		// Raw Map target: Jackson turns JSON objects into maps, arrays into lists and numbers into
		// Integer, Long or Double.
		return json(user, request, Map.class);
	}

	protected MockHttpServletRequestBuilder body(MockHttpServletRequestBuilder request, Object body) throws Exception {
		// Uses the same mapper, so null map values are written as JSON null rather than dropped,
		// which deployConfigured relies on.
		return request.contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body));
	}

	/**
	 * Deploys the sample process as a new version and answers its definition id.
	 */
	protected String deploy() throws Exception {
		// The response is ignored. Each call adds a version of businessTrip, so latestVersion
		// resolves to the one just deployed and singleResult finds exactly one.
		text("005", post("/bpm/config/resource/trip"));
		return repositoryService.createProcessDefinitionQuery().processDefinitionKey("businessTrip").latestVersion()
				.singleResult().getId();
	}

	/**
	 * Deploys and saves the usual settings: staff apply, the department manager approves, both
	 * managers countersign; each task with its own status. Changes replace single settings.
	 */
	protected String deployConfigured(Object... changes) throws Exception {
		String definitionId = deploy();
		// A HashMap rather than Map.of, because a change may set a value to null.
		Map<String, Object> config = new HashMap<>();
		config.put("definitionId", definitionId);
		config.put("assignees_apply", "r1");
		config.put("assigneeType_apply", "1");
		config.put("url_apply", "/trip/edit");
		config.put("extStatus_apply", "草稿");
		config.put("assignees_deptApprove", "r2");
		config.put("assigneeType_deptApprove", "1");
		config.put("url_deptApprove", "/trip/approve");
		config.put("extStatus_deptApprove", "部门审批中");
		// The countersign task gets a list of two user ids, while the other tasks get single
		// values.
		config.put("assignees_managerApprove", List.of("003", "004"));
		config.put("assigneeType_managerApprove", "0");
		config.put("url_managerApprove", "/trip/approve");
		config.put("extStatus_managerApprove", "经理会签中");
		// Changes are read as key and value pairs; for example, ("assignees_deptApprove", "0",
		// "assigneeType_deptApprove", "1") overwrites two entries. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < changes.length; i += 2) {
			config.put((String) changes[i], changes[i + 1]);
		}
		// The save is sent after the deploy because the settings name the definition id just
		// created; a failed save only shows up in later assertions.
		text("005", body(post("/bpm/config/taskconfig"), config));
		return definitionId;
	}

	protected String newTrip(String address) throws Exception {
		// Map.of forbids nulls. The trip is always created as user 001, and its number is derived
		// from the address, so "成都" gives "BT-成都".
		Map<String, Object> trip = Map.of("btNumber", "BT-" + address, "address", address, "reason", "拜访客户", "applyUser", "001");
		// The saved trip's id becomes the business key that start passes to the process.
		return (String) json("001", body(post("/businessTrip"), trip)).get("id");
	}

	/**
	 * Starts the business trip's process (the latest version) as the user and answers its status.
	 */
	protected Map<String, Object> start(String user, String tripId) throws Exception {
		return json(user, body(post("/bpm/process/start"), Map.of("processKey", "businessTrip", "businessKey", tripId, "title", "出差")));
	}

	protected Map<String, Object> complete(String user, String instanceId, String nextActivity, Object receivers) throws Exception {
		Map<String, Object> param = new HashMap<>();
		param.put("processInstanceId", instanceId);
		// The task is looked up before the request. If the user has no open task, taskId is sent
		// as null and the service decides the outcome.
		param.put("taskId", taskOf(instanceId, user));
		param.put("nextActivity", nextActivity);
		// May be a single id, a list for a countersign, or null when the next step is the end.
		param.put("nextReceivers", receivers);
		return json(user, body(post("/bpm/tasks/complete"), param));
	}

	protected Map<String, Object> status(String instanceId) throws Exception {
		// Always reads the status as user 005.
		return json("005", get("/bpm/status/" + instanceId));
	}

	protected String taskOf(String instanceId, String user) {
		// Takes the first of the user's open tasks in the instance, or null if there is none; with
		// several such tasks, the query's default order decides which one.
		return taskService.createTaskQuery().processInstanceId(instanceId).taskAssignee(user).list().stream()
				.map(task -> task.getId()).findFirst().orElse(null);
	}

	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> currentTasks(Map<String, Object> status) {
		// Unchecked cast of the JSON array; null if the status had no currentTasks.
		return (List<Map<String, Object>>) status.get("currentTasks");
	}

	/**
	 * Submits to the department manager, who sends it on to both managers; both agree.
	 */
	protected Map<String, Object> approveToEnd(String instanceId) throws Exception {
		complete("001", instanceId, "deptApprove", "002");
		complete("002", instanceId, "managerApprove", List.of("003", "004"));
		// After 003 completes, 004's countersign task is still open; only 004's completion ends
		// the instance, and that last response is returned.
		complete("003", instanceId, "end", null);
		return complete("004", instanceId, "end", null);
	}
}
