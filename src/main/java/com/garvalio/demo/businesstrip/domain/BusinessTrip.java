/*
 * JPA entity mapped to hr_business_trip that holds one business trip request. It stores planned
 * and actual dates and day counts, destination, reason and vehicle, the applicant and department,
 * and workflow fields: process instance id, status text, current handler and task name. It extends
 * Domain with SINGLE_TABLE inheritance. The accessors are plain with no validation, and date
 * fields are written by Jackson as "yyyy-MM-dd HH:mm:ss" in GMT+8.
 */
package com.garvalio.demo.businesstrip.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.garvalio.framework.annotation.PropertyDesc;
import com.garvalio.framework.persistent.entity.Domain;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity(name = "BusinessTrip")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "hr_business_trip")
public class BusinessTrip extends Domain implements Serializable{

	/**
	 * Fixed serialization version for Serializable; changing it makes previously serialized
	 * instances unreadable.
	 */
	private static final long serialVersionUID = 3052808947380251294L;
	@PropertyDesc(value = "出差单号")
	@Column(name = "bt_number", nullable = true, length = 50)
	private String btNumber;
	/**
	 * The JSON pattern yields exactly 19 characters, matching the column length. With GMT+8, an
	 * instant at midnight UTC is written with time 08:00:00.
	 */
	@PropertyDesc(value = "计划开始时间")
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	@Column(name = "plan_start_date", nullable = true, length = 19)
	private java.sql.Timestamp planStartDate;
	@PropertyDesc(value = "计划结束时间")
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	@Column(name = "plan_end_date", nullable = true, length = 19)
	private java.sql.Timestamp planEndDate;
	/**
	 * Nothing in this class derives the planned day count from planStartDate and planEndDate;
	 * callers set it themselves.
	 */
	@PropertyDesc(value = "计划天数")
	@Column(name = "plan_number_days", nullable = true, length = 22)
	private Double planNumberDays;
	/**
	 * The column is declared with length 10, so destinations must fit in 10 characters.
	 */
	@PropertyDesc(value = "出差地址")
	@Column(name = "address", nullable = true, length = 10)
	private String address;
	@PropertyDesc(value = "出差事由")
	@Column(name = "reason", nullable = true, length = 30)
	private String reason;
	@PropertyDesc(value = "交通工具")
	@Column(name = "vehicle", nullable = true, length = 32)
	private String vehicle;
	@PropertyDesc(value = "实际出差开始时间")
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	@Column(name = "real_start_date", nullable = true, length = 19)
	private java.sql.Timestamp realStartDate;
	@PropertyDesc(value = "出差实际结束时间")
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	@Column(name = "real_end_date", nullable = true, length = 19)
	private java.sql.Timestamp realEndDate;
	/**
	 * Uses java.util.Date instead of Timestamp but the same JSON pattern, so its time of day is
	 * serialized too, while the declared column length is 10.
	 */
	@PropertyDesc(value = "申请日期")
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	@Column(name = "apply_date", nullable = true, length = 10)
	private java.util.Date applyDate;
	@PropertyDesc(value = "实际出差天数")
	@Column(name = "real_number_days", nullable = true, length = 22)
	private Double realNumberDays;
	/**
	 * Stored as free text in the processstatus column; nothing in this class keeps it in step with
	 * the workflow engine.
	 */
	@PropertyDesc(value = "流程状态")
	@Column(name = "processstatus", nullable = true, length = 32)
	private String processStatus;
	@PropertyDesc(value = "当前处理人")
	@Column(name = "task_man", nullable = true, length = 32)
	private String taskMan;
	@PropertyDesc(value = "申请人")
	@Column(name = "apply_user", nullable = true, length = 32)
	private String applyUser;
	@PropertyDesc(value = "申请人部门")
	@Column(name = "dept_id", nullable = true, length = 32)
	private String deptId;
	/**
	 * Declared with length 32, like the other workflow columns such as taskMan and taskName.
	 */
	@PropertyDesc(value = "流程实例ID")
	@Column(name = "process_instance_id", nullable = true, length = 32)
    private String processInstanceId;
	@PropertyDesc(value = "当前流程名字")
	@Column(name = "task_name", nullable = true, length = 32)
	private String taskName;
	
	
	public String getBtNumber() {
		return btNumber;
	}
	public void setBtNumber(String btNumber) {
		this.btNumber = btNumber;
	}
	
	/**
	 * Timestamp getters and setters hand over the stored mutable object itself, so changing the
	 * returned value changes this entity.
	 */
	public Timestamp getPlanStartDate() {
		return planStartDate;
	}
	public void setPlanStartDate(Timestamp planStartDate) {
		this.planStartDate = planStartDate;
	}
	public Timestamp getPlanEndDate() {
		return planEndDate;
	}
	public void setPlanEndDate(Timestamp planEndDate) {
		this.planEndDate = planEndDate;
	}
	public Double getPlanNumberDays() {
		return planNumberDays;
	}
	public void setPlanNumberDays(Double planNumberDays) {
		this.planNumberDays = planNumberDays;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getVehicle() {
		return vehicle;
	}
	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}
	public Timestamp getRealStartDate() {
		return realStartDate;
	}
	public void setRealStartDate(Timestamp realStartDate) {
		this.realStartDate = realStartDate;
	}
	public Timestamp getRealEndDate() {
		return realEndDate;
	}
	public void setRealEndDate(Timestamp realEndDate) {
		this.realEndDate = realEndDate;
	}
	public Date getApplyDate() {
		return applyDate;
	}
	public void setApplyDate(Date applyDate) {
		this.applyDate = applyDate;
	}
	public Double getRealNumberDays() {
		return realNumberDays;
	}
	public void setRealNumberDays(Double realNumberDays) {
		this.realNumberDays = realNumberDays;
	}
	public String getProcessStatus() {
		return processStatus;
	}
	public void setProcessStatus(String processStatus) {
		this.processStatus = processStatus;
	}
	public String getTaskMan() {
		return taskMan;
	}
	public void setTaskMan(String taskMan) {
		this.taskMan = taskMan;
	}
	public String getApplyUser() {
		return applyUser;
	}
	public void setApplyUser(String applyUser) {
		this.applyUser = applyUser;
	}
	public String getDeptId() {
		return deptId;
	}
	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
	public String getProcessInstanceId() {
		return processInstanceId;
	}
	
	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}
	
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	
}
