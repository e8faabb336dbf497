/*
 * Implements Activiti's IdGenerator so that each requested ID comes from PlatformTools.getID().
 */
package com.garvalio.bpm.core;

import com.garvalio.framework.util.PlatformTools;

import org.activiti.engine.impl.cfg.IdGenerator;

/**
 * ID生成器，由平台工具生成ID
 */
public class IdGen implements IdGenerator {

	@Override
	public String getNextId() {
		return PlatformTools.getID();
	}

}
