package com.garvalio.bpm.business.form;

/**
 * 表单解析接口
 * @ClassName IForm
 */
public interface IForm {
		
	/**
	 * 返回渲染后的流程表单
	 * @param key 渲染的表单key标识
	 * @param data 表单的数据
	 * @return
	 */
	public String render(String key,Object data);
}
