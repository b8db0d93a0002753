/*
 * Plain mutable holder for one request's HTTP entity, operation name, a boolean flag, content type
 * and accept value. Fields start null or false, and the setters store values without checks.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;

public class RequestData {

	private HttpEntity entity;
	private String operation;
	private boolean flag;
	private String contentType;
	private String accept;
	public HttpEntity getEntity() {
		return entity;
	}
	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	public boolean isFlag() {
		return flag;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getAccept() {
		return accept;
	}
	public void setAccept(String accept) {
		this.accept = accept;
	}
}
