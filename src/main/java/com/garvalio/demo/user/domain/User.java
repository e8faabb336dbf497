/*
 * JPA entity for demo users stored in table demo_user, with its id mapping inherited from Domain.
 * Each field carries a PropertyDesc label and a nullable column with a length cap.
 */
package com.garvalio.demo.user.domain;

import com.garvalio.framework.annotation.PropertyDesc;
import com.garvalio.framework.persistent.entity.Domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * SINGLE_TABLE inheritance means any subclass entity would also be stored in demo_user.
 */
@Entity(name = "User")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "demo_user")
public class User extends Domain implements Serializable{

	private static final long serialVersionUID = 7716532864063526178L;
	/**
	 * Nullable columns let a user be saved with only some fields filled; values longer than the
	 * stated lengths do not fit their columns.
	 */
	@PropertyDesc(value = "登录名")
	@Column(name = "login_name", nullable = true, length = 50)
	private String loginName;
	@PropertyDesc(value = "姓名")
	@Column(name = "real_name", nullable = true, length = 50)
	private String realName;
	/**
	 * Capped at 20 characters, shorter than the other fields.
	 */
	@PropertyDesc(value = "电话")
	@Column(name = "phone", nullable = true, length = 20)
	private String phone;
	@PropertyDesc(value = "邮箱")
	@Column(name = "email", nullable = true, length = 100)
	private String email;
	
	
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
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
}
