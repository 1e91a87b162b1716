/*
 * Stand-in for the financial software maker's framework (which cannot be had): a request to a remote
 * service: its function code, data and additional fields.
 */
package com.cfcc.yak.remotecall;

import java.util.Map;

public class RemoteRequestBean {
	private String functionCode;
	private byte[] requestData;
	private Map additionalData;

	public String getFunctionCode() { return functionCode; }
	public void setFunctionCode(String functionCode) { this.functionCode = functionCode; }
	public byte[] getRequestData() { return requestData; }
	public void setRequestData(byte[] requestData) { this.requestData = requestData; }
	public Map getAdditionalData() { return additionalData; }
	public void setAdditionalData(Map additionalData) { this.additionalData = additionalData; }
}
