/*
 * Passes a request for database table metadata straight to the autowired SqlDao and returns its
 * list of maps unchanged.
 */
package com.garvalio.bpm.config.service.impl;

import com.garvalio.bpm.config.service.IProcessDefinitionService;
import com.garvalio.framework.persistent.SqlDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 
 * 流程定义实现类
 */
@Repository("processDefinitionService")
public class ProcessDefinitionServiceImpl implements IProcessDefinitionService {

	
	@Autowired
	SqlDao sqlDao;
	
	@Override
	public List<Map<String,Object>> getAllTables() {
		return sqlDao.getAllTables();
	}
}
