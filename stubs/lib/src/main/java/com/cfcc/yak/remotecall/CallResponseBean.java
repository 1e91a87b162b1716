/*
 * Stand-in for the financial software maker's framework (which cannot be had): a remote service's answer: status
 * "S" (success) or "F" (failure, with a reject code and text), data and additional fields.
 */
package com.cfcc.yak.remotecall;

import java.util.HashMap;
import java.util.Map;

public class CallResponseBean {
	private final String sts, rjctCd, rjctInf;
	private final byte[] responseData;
	private final Map additionalData = new HashMap();

	CallResponseBean(String sts, String rjctCd, String rjctInf, byte[] responseData) {
		this.sts = sts;
		this.rjctCd = rjctCd;
		this.rjctInf = rjctInf;
		this.responseData = responseData;
	}

	public String getSts() { return sts; }
	public String getRjctCd() { return rjctCd; }
	public String getRjctInf() { return rjctInf; }
	public byte[] getResponseData() { return responseData; }
	public Map getAdditionalData() { return additionalData; }
}
