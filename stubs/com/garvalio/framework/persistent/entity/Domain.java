/*
 * Stand-in for the platform framework's entity base class, which cannot be had: the mapped superclass
 * that holds the 32-character String id.
 */
package com.garvalio.framework.persistent.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class Domain implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "id", length = 32)
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
