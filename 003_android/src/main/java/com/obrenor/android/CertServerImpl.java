/*
 * Talks to one RA service through a shared RaCertManager and wraps local signing, verification,
 * encryption and decryption. The constructor registers the RA URL. The enrollment, pickup,
 * download, renewal and query methods fill a UserInfo or RenewInfo, call the manager, and either
 * convert its result to a String or pass the result object on. Signing and encryption use
 * SenderBcImpl, verification uses RecipientBcImpl or SVM followed by a CVM check of the signer
 * certificate, and decryption uses RecipientBcImpl. Most methods catch exceptions and return null
 * or the exception message, so a String result may be either data or error text.
 */
package com.obrenor.android;

import com.obrenor.cert.X509Certificate;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.cvm.CVM;
import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.EnrollResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RenewResult;
import com.obrenor.svm.SVM;
import com.obrenor.util.MobilePfx;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * @description 证书服务端应用接口实现类
 */
public class CertServerImpl implements CertServer {

	static {
		// Checks by name so that a BouncyCastle provider already installed by other code is reused
		// instead of added twice; this runs once when the class loads.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Set only in the constructor and shared by all RA calls of this instance.
	 */
	private RaCertManager raCertManager = null;// RA证书管理实例
	
	/**
	 * @description 实例化RA
	 * @param host - RA（证书注册系统）主机地址
	 * @param port - RA端口
	 * @param RAO - 用户注册组织名称
	 * @param RAOU - 用户注册组织单位名称
	 */
	public CertServerImpl(String host, int port, String RAO, String RAOU) {
		raCertManager = RaFactory.getRaCertManager(RAO, RAOU);
		// Each instance registers one RA address; the URL asks for protocol version 3 and GBK
		// character encoding, so non-ASCII user data travels as GBK.
		raCertManager.addRaService("ica://" + host + ":" + port
				+ "/version=3&characterEncoding=GBK");
	}

	public OperationResult enrollCert(String userName, String userSurname,
			String emailString, String certProtectPwd) throws RaServiceUnavailable {

		EnrollResult enrollResult = null;

		try {
			// 初始化用户参数
			UserInfo userInfo = new UserInfo();
			/** 在线模式DOWNLOAD，安全下载模式PICKUP */
			userInfo.setKeyMode("DOWNLOAD");
			userInfo.setUserName(userName);
			userInfo.setUserSurName(userSurname);
			userInfo.setUserEmail(emailString);
			// The certificate protection password is sent as the request challenge.
			userInfo.setCertReqChallenge(certProtectPwd);

			OperationResult operationResult = raCertManager
					.enrollCert(userInfo);

			// Only an EnrollResult is returned; any other result type, and any exception, becomes
			// null even though RaServiceUnavailable is declared.
			if (operationResult instanceof EnrollResult) {
				enrollResult = (EnrollResult) operationResult;
			}

			return enrollResult;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String pickupCert(String userName, String pwd, String pin) {
		try {
			// The manager takes pin, password and userName in that order. Success returns the
			// Base64 P12 and failure returns the RA message, so both come back as a plain String.
			PickupResult pickupResult = raCertManager.pickupCert(pin, pwd,
					userName);
			if (pickupResult.isSuccess()) {
				return pickupResult.getCertSignBufP12();
			} else {
				return pickupResult.getBaseMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String downloadCert(String userName, String userSurName,
			String email, String certProtectPwd, String overrideValidity)
			throws RaServiceUnavailable {
		UserInfo userInfo = new UserInfo();
		userInfo.setCertReqChallenge(certProtectPwd);
		userInfo.setUserName(userName);
		userInfo.setUserSurName(userSurName);
		userInfo.setUserEmail(email);
		userInfo.setCertReqOverrideValidity(overrideValidity);
		PickupResult pickupResult = null;
		try {
			pickupResult = raCertManager.generatePfx(userInfo);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Any exception yields null; otherwise the P12 field of the result is returned as it is.
		return pickupResult.getCertSignBufP12();
	}

	/**
	 * @description 更新pfx证书
	 * @param keyProtectPwd - 原证书保护密码
	 * @param userName - 用户名称
	 * @return
	 */
	public String renewCert(String pfxBuf, String userName, String keyProtectPwd) {
		// An empty password returns null before any parsing; a null password throws here, outside
		// the try.
		if (keyProtectPwd.equalsIgnoreCase("")) {
			return null;
		}
		Security.addProvider(new BouncyCastleProvider());
		OperationResult result = null;
		MobilePfx mpfx = new MobilePfx();
		// 生成签名证书的KeyStore
		ByteArrayInputStream pfxIn = new ByteArrayInputStream(Base64.decode(
				pfxBuf));
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] certpassword = keyProtectPwd.toCharArray();
			// A wrong password or bad data makes loading throw, and the outer catch then returns
			// the exception message rather than null.
			ks.load(pfxIn, certpassword);
			// 获取证书别名
			String alias = "";
			Enumeration<String> e = ks.aliases();
			// Keeps the last alias enumerated: for a single-entry pfx this is its one entry, and
			// with several entries only the last one is used.
			while (e.hasMoreElements()) {
				alias = e.nextElement();
			}
			Certificate cert = ks.getCertificate(alias);

			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());

			// 获取RenewInfo实例
			RenewInfo renewInfo = new RenewInfo();
			// 生成更新证书所需证书请求文件
			String csr = mpfx.generateRenewCSR(ks, keyProtectPwd, "SHA256WithRSA",
					2048, userName);
			// The old certificate is sent both by its ICA serial number and, on the next line, as
			// Base64 DER.
			renewInfo.setOrigCertSerialNumber(x509cert.getICASerialNumber());
			// 原证书base64编码
			renewInfo.setOrigCert(new String(Base64.encode(cert.getEncoded())));
			// logondata
			String logonData = "LOGONDATA:" + csr;
			Sender sender = new SenderBcImpl(); // pfxBuf is the PFX itself, not a file name
			// The same pfx and password initialise the signer, which signs the UTF-8 bytes of
			// "LOGONDATA:" followed by the CSR; the Base64 signature goes into pkcsInformation
			// alongside the CSR itself.
			sender.initCertWithKey(Base64.decode(pfxBuf), certpassword);
			renewInfo.setPkcsInformation(new String(Base64.encode(sender.signMessage(logonData.getBytes("utf-8")))));
			renewInfo.setCertReqBuf(csr);
			// The old protection password doubles as the challenge, and APPROVE is the renew mode
			// sent to the RA.
			renewInfo.setCertReqChallenge(keyProtectPwd);
			renewInfo.setRenewMode("APPROVE");
			result = raCertManager.renewCert(renewInfo);
			// A RenewResult yields its message whether or not it succeeded. A successful
			// PickupResult carries the new signing certificate, which GetCertIntoP12File combines
			// with the original pfx and password to build the returned value; a failed pickup or
			// any other result type gives null.
			if (result instanceof RenewResult) {
				RenewResult renewResult = (RenewResult) result;
				if (renewResult.isSuccess()) {
					return renewResult.getMessage();
				} else {
					return renewResult.getMessage();
				}
			} else if (result instanceof PickupResult) {
				PickupResult pickupResult = (PickupResult) result;
				if (pickupResult.isSuccess()) {
					System.out.println(pickupResult.getMessage());
					return mpfx.GetCertIntoP12File(pfxBuf,
							pickupResult.getCertSignBuf(), keyProtectPwd);
				}
			}
			return null;
		} catch (Exception ex) {
			// Errors come back as the exception message, through the same String channel as a
			// successful renewal.
			return ex.getMessage();
		}
	}

	/**
	 * @description 客户端可以通过该接口获取证书状态信息
	 * @param certSerialNumber - 证书序列号
	 * @return
	 */
	public String getCertStatus(String certSerialNumber) {
		QueryResult queryResult = null;
		String certStatus = "";
		try {
			/**
			 * @param certSerialNumber - 证书序列号
			 * @param cvmClient - 不验证证书并且cvmClient传null
			 */
			queryResult = raCertManager.queryCertBySerialNumber(certSerialNumber, null);
			// On success the result is cast to CertInfo and its status string is returned; on
			// failure the RA message is returned instead.
			if (queryResult.isSuccess()) {
				certStatus = ((CertInfo) queryResult.getResult())
						.getCertStatus();
				return certStatus;
			} else {
				return queryResult.getMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * @description 获取注册状态
	 * @param userName - 用户名
	 * @param queryBeginTime - 起始时间
	 * @param queryEndTime - 结束时间
	 * @return
	 */
	public String getEnrollStatus(String userName, String queryBeginTime,
			String queryEndTime) {
		QueryResult queryResult = null;
		UserInfo userInfo = new UserInfo();
		String certStatus = "";
		try {
			userInfo.setUserName(userName);
			userInfo.setCertNotBefore(queryBeginTime);
			userInfo.setCertNotAfter(queryEndTime);
			// Asks for page 1 with up to 10 certificates in any state. The loop overwrites
			// certStatus each time, so the last certificate listed wins: with three matches, the
			// third's status is returned. Zero matches give "NOENROLL".
			queryResult = raCertManager.queryCerts(userInfo, 1, 10,
					"UserCertQueryAllStates", null, null);
			if (queryResult.isSuccess()) {
				if (queryResult.getResultsCount() > 0) {
					CertInfo certInfo;
					Collection certs = queryResult.getResults();
					Iterator it = certs.iterator();
					while (it.hasNext()) {
						certInfo = (CertInfo) it.next();
						certStatus = certInfo.getCertStatus();
						System.out.println(certStatus);
					}
					return certStatus;
				}
				return "NOENROLL";
			} else {
				return queryResult.getMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * @description 验证用户签名
	 * @param pfxBuf - 证书base64编码
	 * @param oraMessage - 待验证的原文
	 * @param signedMessage - PKCS7封装的签名信息
	 * @param keyPassword - 证书保护口令
	 * @return
	 */
	public String verifyMessage(String pfxBuf, String oraMessage,
			String signedMessage, String keyPassword) {
		// Success is reported as "OK" here, while the three-argument verifyMessage uses lowercase
		// "ok"; any other value is an error message.
		String message = "OK";
		Recipient rebc = new RecipientBcImpl();
		X509Certificate x509cert = null;

		try {
			// The signature string's own bytes in the default charset are passed, not a
			// Base64-decoded form, and verifySignature returns the signer certificate that is
			// checked next.
			rebc.initCertWithKey(Base64.decode(pfxBuf), keyPassword
					.toCharArray());
			x509cert = (X509Certificate) rebc.verifySignature(oraMessage
					.getBytes(), signedMessage.getBytes());

			// A null configuration name is passed to CVM. Listed codes map to fixed Chinese
			// messages; any other nonzero code, such as 7, falls to the default and yields
			// "证书验证失败，错误码：7".
			int ret = CVM.verifyCertificate(x509cert, null);
			if (ret != 0) {
				switch (ret) {
				case -1:
					message = "CVM初始化错误，请检查配置文件或给CVM增加支持的CA。";
					break;
				case 1:
					message = "证书已过期。";
					break;
				case 2:
					message = "证书已吊销。";
					break;
				case 3:
					message = "不支持的颁发者。请检查cvm.xml配置文件";
					break;
				case 4:
					message = "非法颁发者。";
					break;
				case 5:
					message = "CRL不可用，未知状态。";
					break;
				case 6:
					message = "证书被吊销且已过期。";
					break;
				case 8:
					message = "RA账户不匹配。";
					break;
				default:
					message = "证书验证失败，错误码：" + ret;
				}
			}
			return message;
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	public PickupResult downloadCert(UserInfo ui) throws RaServiceUnavailable {
		PickupResult pickupResult = null;
		try {
			// Exceptions become null, so callers must null-check even though RaServiceUnavailable
			// is declared; the RA result is returned unchanged.
			pickupResult = raCertManager.generatePfx(ui);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String certserialNumber = pickupResult.getCertSerialNumber();
		return pickupResult;
	}

	public PickupResult downloadCert(UserInfo ui, KeyPair kp)
			throws RaServiceUnavailable {
		PickupResult pickupResult = null;
		try {
			// Same as the one-argument form, but passes the caller's key pair to generatePfx.
			pickupResult = raCertManager.generatePfx(ui, kp);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String certserialNumber = pickupResult.getCertSerialNumber();
		return pickupResult;
	}

	public String signMessage(String pfxFileName, String oraMessage,
			String keyPassword) {
		// An empty message or password returns null; unlike the other signing paths, the pfx here
		// is opened by file name.
		if (oraMessage.equals("") || keyPassword.equalsIgnoreCase("")) {
			return null;
		}

		Sender sendbc = new SenderBcImpl();

		try {
			sendbc.initCertWithKey(pfxFileName, keyPassword.toCharArray());
			// The message is signed as UTF-8 bytes and the signature is returned as Base64 text.
			return new String(Base64.encode(sendbc
					.signMessage(oraMessage.getBytes("utf-8"))));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String verifyMessage(String oraMessage, String certFileName,
			String cvmFileName) {
		String message = "ok";
		X509Certificate x509cert = null;
		try {
			// The signature and certificate file are handed to SVM as given; the returned signer
			// certificate is then checked against the caller's CVM configuration file.
			x509cert = (X509Certificate) SVM.verifySignature(oraMessage,
					certFileName);
			int ret = CVM.verifyCertificate(x509cert, cvmFileName);
			if (ret != 0) {
				switch (ret) {
				case -1:
					message = "CVM初始化错误，请检查配置文件或给CVM增加支持的CA。";
					break;
				case 1:
					message = "证书已过期。";
					break;
				case 2:
					message = "证书已吊销。";
					break;
				case 3:
					message = "不支持的颁发者。请检查cvm.xml配置文件";
					break;
				case 4:
					message = "非法颁发者。";
					break;
				case 5:
					message = "CRL不可用，未知状态。";
					break;
				case 6:
					message = "证书被吊销且已过期。";
					break;
				case 8:
					message = "RA账户不匹配。";
					break;
				default:
					message = "证书验证失败，错误码：" + ret;
				}
			}
		} catch (SignatureVerifyException e) {
			e.printStackTrace();
			message = e.getMessage();
		} catch (CryptoException e) {
			e.printStackTrace();
			message = e.getMessage();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			message = e.getMessage();
		}
		// Only signature, crypto and encoding exceptions become the returned message; runtime
		// exceptions from SVM or CVM propagate.
		return message;
	}

	public X509Certificate getUserCert(String pfxFileName, String password) {
		Sender sender = new SenderBcImpl();
		byte[] certBuf = null;
		X509Certificate certificate = null;
		try {
			// Reads the user certificate from the pfx file with the password; any of the listed
			// failures leaves null as the result.
			certBuf = sender.getUserCert(pfxFileName, password
					.toCharArray());
			certificate = X509Certificate.getInstance(certBuf);
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NotSupportException e) {
			e.printStackTrace();
		} catch (CryptoException e) {
			e.printStackTrace();
		}
		return certificate;
	}

	public byte[] encryptMessage(String oraMessage, X509Certificate cert) {
		Sender sender = new SenderBcImpl();
		byte[] encryptMessage = null;
		// A fresh Sender on each call means the message is encrypted for this single recipient
		// certificate only.
		sender.addRecipientCert(cert);
		try {
			// Text is encoded as UTF-8, matching the decoding in decryptMessage.
			encryptMessage = sender.encryptMessage(oraMessage
					.getBytes("utf-8"));
		} catch (NotSupportException e) {
			e.printStackTrace();
		} catch (CryptoException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encryptMessage;
	}

	public String decryptMessage(byte[] oraMessage, String pfxFileName,
			String password) {
		Recipient recipient = new RecipientBcImpl();
		String decryptMessage = null;
		try {
			recipient
					.initCertWithKey(pfxFileName, password.toCharArray());
			// Returns null when any of the listed exceptions occurs; the plaintext is decoded as
			// UTF-8, the charset encryptMessage uses.
			decryptMessage = new String(recipient.decryptMessage(oraMessage),
					"UTF-8");
		} catch (NotSupportException e) {
			e.printStackTrace();
		} catch (CryptoException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return decryptMessage;
	}

	public PickupResult USBKeyEnrollCert(UserInfo ui)
			throws RaServiceUnavailable {
		PickupResult pickupResult = null;
		try {
			// As in downloadCert, exceptions yield null and the RA result is returned unchanged.
			pickupResult = raCertManager.USBKeyEnrollCert(ui);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String certserialNumber = pickupResult.getCertSerialNumber();
		return pickupResult;
	}

	public PickupResult adminEnrollCert(UserInfo ui) throws RaServiceUnavailable {
		PickupResult pickupResult = null;
		try {
			// Handles errors the same way as USBKeyEnrollCert: null on any exception, otherwise
			// the result as the RA returned it.
			pickupResult = raCertManager.adminEnrollCert(ui);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String certserialNumber = pickupResult.getCertSerialNumber();
		return pickupResult;
	}

}
