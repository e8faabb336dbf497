package com.garvalio.bpm.runtime.ext;

/**
 * Record of one counter-sign step; passed stores the result as an int.
 */
public class TaskCounterSignLog {

	//任务id
	private String taskId;
	
	//处理意见
	private String opinion;
	
	//用户id
	private String userId;
	
	//审批结果
	private int passed;

}
