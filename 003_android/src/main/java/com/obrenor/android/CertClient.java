package com.obrenor.android;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * 
 * @description 证书客户端应用接口抽象方法类
 */
public interface CertClient {

	/**
	 * @description 获取证书序列号（ICA证书序列号）
	 * @return
	 */
	public String getCertSerialNumber();

	/**
	 * @description 计算离证书到期还剩余的天数
	 * @return
	 */
	public int certExpireRemind();

	/**
	 * @description 修改pfx证书保护密码
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 */
	public int resetPassword(String oldPassword, String newPassword);

	/**
	 * @description 获取证书主题信息
	 * @return
	 */
	public String getCertSubject();

	/**
	 * @description 获取证书颁发者信息
	 * @return
	 */
	public String getCertIssue();

	/**
	 * @description 获取证书有效期开始时间
	 * @return
	 */
	public Date getCertBeginTime();

	/**
	 * @description 获取证书有效期结束时间
	 * @return
	 */
	public Date getCertEndTime();

	/**
	 * @description 证书签名
	 * @param oraMessage
	 * @param keyPassword
	 * @return
	 */
	public String signMessage(String oraMessage, String keyPassword);

	/**
	 * @description 获取pfx证书文件base64字符串
	 * @return
	 */
	public String getCertBufP12();

	/**
	 * @description 获取用户证书序列号（USERCERT证书序列号）
	 * @return
	 */
	public String getUserCertSerialNumber(Certificate certificate);
}
