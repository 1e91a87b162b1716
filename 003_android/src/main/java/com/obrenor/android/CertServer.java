package com.obrenor.android;

import com.obrenor.cert.X509Certificate;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;

import java.security.KeyPair;

/**
 * @description 证书服务端应用接口抽象方法类
 */
public interface CertServer {
	/**
	 * @description 用户注册新证书（下载模式）
	 * @param userName - 用户名
	 * @param userSurname - 姓
	 * @param email - 邮箱
	 * @param password - 证书保护口令
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public OperationResult enrollCert(String userName, String userSurname,
			String email, String password) throws RaServiceUnavailable;

	/**
	 * @description 用户查询审核通过的注册证书（安全下载模式）
	 * @param userName - 用户名
	 * @param password - 证书保护口令
	 * @param pin - 证书检索码
	 * @return
	 */
	public String pickupCert(String userName, String password, String pin);

	/**
	 * @description 用户注册下载新证书
	 * @param userName - 用户名
	 * @param userSurname - 姓
	 * @param email - 邮箱
	 * @param certProtectPwd - 证书保护口令
	 * @param overrideValidity 证书有效期
	 * @return 证书base64编码字符串
	 * @throws RaServiceUnavailable
	 */
	public String downloadCert(String userName, String userSurname,
			String email, String certProtectPwd, String overrideValidity)
			throws RaServiceUnavailable;

	/**
	 * @description 原证书更新
	 * @param userName - 用户名
	 * @param password - 原证书保护口令
	 * @return
	 */
	public String renewCert(String certBufP12, String userName, String password);

	/**
	 * @description 用户查询证书状态。
	 * @param certSerialNumber - 证书ICA序列号
	 * @return
	 */
	public String getCertStatus(String certSerialNumber);

	/**
	 * @description 用户查询注册证书状态。
	 * @param userName - 用户名
	 * @param queryBeginTime - 起始时间
	 * @param queryEndTime - 终止时间
	 * @return
	 */
	public String getEnrollStatus(String userName, String queryBeginTime,
			String queryEndTime);

	/**
	 * @description 用户签名验证
	 * @param certBufP12 - 待验证证书的base64编码字符串
	 * @param oraMessage - 原文
	 * @param signedMessage - 签名值
	 * @param password - 证书保护密码
	 * @return
	 */
	public String verifyMessage(String certBufP12, String oraMessage,
			String signedMessage, String password);

	/**
	 * @description 下载新证书
	 * @param ui
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public PickupResult downloadCert(UserInfo ui) throws RaServiceUnavailable;

	/**
	 * @description 下载新证书
	 * @param ui
	 * @param kp
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public PickupResult downloadCert(UserInfo ui, KeyPair kp)
			throws RaServiceUnavailable;

	/**
	 * @description 用户签名
	 * @param pfxFileName - 用户证书
	 * @param oraMessage - 原文
	 * @param keyPassword - 用户证书的保护口令
	 * @return
	 */
	public String signMessage(String pfxFileName, String oraMessage,
			String keyPassword);

	/**
	 * @description 签名验证
	 * @param oraMessage - 原文
	 * @param certFileName - 签名
	 * @param cvmFileName - cvm配置文件名
	 * @return
	 */
	public String verifyMessage(String oraMessage, String certFileName,
			String cvmFileName);

	/**
	 * @description 加密时，获取用户证书
	 * @param pfxFileName - 用户证书
	 * @param password - 证书保护密码
	 * @return
	 */
	public X509Certificate getUserCert(String pfxFileName, String password);

	/**
	 * @description 公钥加密
	 * @param oraMessage - 原文
	 * @param cert - 用户证书
	 * @return
	 */
	public byte[] encryptMessage(String oraMessage, X509Certificate cert);

	/**
	 * @description 私钥解密
	 * @param message - 密文
	 * @param pfxFileName - 用户证书
	 * @param password - 证书保护密码
	 * @return
	 */
	public String decryptMessage(byte[] message, String pfxFileName,
			String password);

	/**
	 * @description USBKey注册新证书
	 * @param ui - 用户信息
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public PickupResult USBKeyEnrollCert(UserInfo ui)
			throws RaServiceUnavailable;

	/**
	 * @description 管理员注册新证书
	 * @param ui
	 * @return PickupResult
	 * @throws RaServiceUnavailable
	 */
	public PickupResult adminEnrollCert(UserInfo ui) throws RaServiceUnavailable;

}
