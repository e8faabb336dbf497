/*
 * Adds only a natural ordering to TaskConfig, so sorting a list of these puts lower order values
 * first.
 */
package com.garvalio.bpm.config.ext;

/**
 * 任务配置展示对象：TaskConfig的全部属性（含id），按流程顺序order排序
 */
public class TaskConfigVO extends TaskConfig implements Comparable<TaskConfigVO> {

	private static final long serialVersionUID = 4921367203581457321L;

	@Override
	public int compareTo(TaskConfigVO other) {
		return Integer.compare(getOrder(), other.getOrder());
	}
}
