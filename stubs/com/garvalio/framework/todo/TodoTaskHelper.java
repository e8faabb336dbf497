/*
 * Stand-in for the platform framework's todo service, which cannot be had. It keeps the open todo items
 * of each task while the service runs and logs each save and close.
 */
package com.garvalio.framework.todo;

import com.garvalio.framework.todo.domain.TodoTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TodoTaskHelper {

	static Logger log = LoggerFactory.getLogger(TodoTaskHelper.class);

	private static final Map<String, TodoTask> openTodos = new ConcurrentHashMap<>();

	public static void saveTodoTask(TodoTask todo) {
		openTodos.put(todo.getTaskId(), todo);
		log.info("todo saved for {}: task={} name={} url={}", todo.getReceiverId(), todo.getTaskId(), todo.getTaskName(),
				todo.getOperationUrl());
	}

	public static TodoTask getTodoTaskByTaskId(String taskId) {
		return taskId == null ? null : openTodos.get(taskId);
	}

	public static void completedByTaskId(String taskId) {
		TodoTask todo = openTodos.remove(taskId);
		if (todo != null) {
			log.info("todo closed for {}: task={}", todo.getReceiverId(), taskId);
		}
	}
}
