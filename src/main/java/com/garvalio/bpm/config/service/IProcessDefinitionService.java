/*
 * Declares one query that returns all tables, each as a string-keyed map.
 */
package com.garvalio.bpm.config.service;

import java.util.List;
import java.util.Map;

/**
 * 
 * 流程定义相关方法，如获取数据库表
 * 
 */

public interface IProcessDefinitionService {
	
	List<Map<String,Object>> getAllTables();
}
