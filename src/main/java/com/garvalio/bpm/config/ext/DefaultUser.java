package com.garvalio.bpm.config.ext;

import com.garvalio.framework.persistent.entity.Domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Persisted to t_defult_user with single-table inheritance. The table name must match the existing
 * table exactly, so changing its spelling points the mapping at a different table.
 */
@Entity(name = "DefaultUser")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "t_defult_user")
public class DefaultUser extends Domain {

	private static final long serialVersionUID = -8588601470226057357L;

	/**
	 * user and defaultUser each fit at most 32 characters. businessCode allows 200.
	 */
	@Column(name = "user", length = 32)
	private String user;

	@Column(name = "business_code", length = 200)
	private String businessCode;

	@Column(name = "default_user", length = 32)
	private String defaultUser;

	/**
	 * getUser
	 * 
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * setUser
	 *
	 * @param user
	 *            the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * getBusinessCode
	 * 
	 * @return the businessCode
	 */
	public String getBusinessCode() {
		return businessCode;
	}

	/**
	 * setBusinessCode
	 *
	 * @param businessCode
	 *            the businessCode to set
	 */
	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	/**
	 * getDefaultUser
	 * 
	 * @return the defaultUser
	 */
	public String getDefaultUser() {
		return defaultUser;
	}

	/**
	 * setDefaultUser
	 *
	 * @param defaultUser
	 *            the defaultUser to set
	 */
	public void setDefaultUser(String defaultUser) {
		this.defaultUser = defaultUser;
	}
	
}
