/*
 * Person record whose natural order is by prior, so sorting a list places the preferred handler
 * first.
 */
package com.garvalio.bpm.runtime.ext;

/**
 * 人员信息；prior越小越靠前，默认处理人为0
 */
public class UserInfo implements Comparable<UserInfo> {

	private String id;

	private String loginName;

	private String realName;

	/**
	 * Defaults to 1, so a user given prior 0 sorts ahead of every user left at the default.
	 */
	private int prior = 1;

	@Override
	public int compareTo(UserInfo other) {
		// Integer.compare cannot overflow the way subtraction could; for example, prior 0 against
		// 1 gives -1.
		return Integer.compare(prior, other.prior);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public int getPrior() {
		return prior;
	}

	public void setPrior(int prior) {
		this.prior = prior;
	}
}
