/*
 * Stores and reads task delegation records for one process definition through a DAO that is set
 * with setDao, and copies a set of such records onto another definition. Reads turn entities into
 * view objects, and copying turns them back into entities and gives each one a fresh id before
 * saving.
 */
package com.garvalio.bpm.config.service.impl;

import com.garvalio.bpm.config.ext.TaskEntrust;
import com.garvalio.bpm.config.ext.TaskEntrustVO;
import com.garvalio.bpm.config.service.IEntrustService;
import com.garvalio.framework.persistent.DAO;
import com.garvalio.framework.util.BeanTools;
import com.garvalio.framework.util.PlatformTools;

import java.util.List;

/**
 * 
 * 任务改派实现类
 */
public class EntrustServiceImpl implements IEntrustService {

	DAO<TaskEntrust> dao;

	@Override
	public List<TaskEntrustVO> getEntrustList(String definitionId) {
		// The positional parameter takes the definition id, and records come back oldest first by
		// creation time.
		String jpql = "from TaskEntrust t where t.definitionId=?1 order by createTime asc";
		List<TaskEntrustVO> taskList = BeanTools.convert(dao.find(jpql,
				definitionId), TaskEntrustVO.class);
		// An empty result is returned as null, not as an empty list, so callers must check for
		// null.
		if (taskList == null || taskList.size() == 0) {
			return null;
		}
		return taskList;
	}

	@Override
	public void saveEntrust(TaskEntrust entrust) {
		dao.save(entrust);
	}

	public void setDao(DAO<TaskEntrust> dao) {
		this.dao = dao;
	}


	/**
	 * 
	 * <p>方法说明: 配置复制功能 </p>
	 * <p>返回值  : void</p>
	 */
	@Override
	public void copyEntrustConfigs(List<TaskEntrustVO> taskEntrustList,
			String definitionId) {
		if (taskEntrustList == null || taskEntrustList.isEmpty()) {
			return;
		}

		List<TaskEntrust> list = BeanTools.convert(
				taskEntrustList, TaskEntrust.class);
		for (TaskEntrust te : list) {
			// Each copy gets its own new id, different from the id of the record it came from.
			te.setId(PlatformTools.getID());
			te.setDefinitionId(definitionId);
			dao.save(te);
		}
	}

}
