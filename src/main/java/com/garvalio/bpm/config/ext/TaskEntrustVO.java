/*
 * Declares only a serialVersionUID; every property comes from TaskEntrust.
 */
package com.garvalio.bpm.config.ext;

/**
 * 任务委托展示对象：TaskEntrust的全部属性（含id）
 */
public class TaskEntrustVO extends TaskEntrust {

	private static final long serialVersionUID = 6180927348815640923L;
}
