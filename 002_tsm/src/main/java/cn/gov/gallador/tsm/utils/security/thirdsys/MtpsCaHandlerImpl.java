/*
 * Calls a clustered CA service through a remote-call utility, reading the endpoint list, timeout
 * and heartbeat interval from properties on each call. getCertificateWithCsr checks the PKCS#10
 * request locally, sends it under an issuing function code, and parses the returned certificate
 * bytes into a CertificateResInfo that includes the subject DN. revokeCertificate sends a serial
 * number and reason. queryCertStatus parses a certificate, sends an OCSP request built from it,
 * and returns the status string from the response. In all three calls, a response status of "F"
 * means the CA rejected the request.
 */
package cn.gov.gallador.tsm.utils.security.thirdsys;

import cn.gov.gallador.tsm.exception.TSMSecretException;
import cn.gov.gallador.tsm.utils.security.CAHandler;
import cn.gov.gallador.tsm.utils.security.CertificateResInfo;
import cn.gov.gallador.tsm.utils.security.SecurityProvider;

import com.cfcc.yak.exception.common.YakCommonException;
import com.cfcc.yak.remotecall.CallResponseBean;
import com.cfcc.yak.remotecall.RemoteCallYakUtil;
import com.cfcc.yak.remotecall.RemoteRequestBean;
import com.cfcc.yak.util.common.PropertyHelper;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;

import sun.security.pkcs10.PKCS10;

public class MtpsCaHandlerImpl implements CAHandler {
	protected static transient Log logger = LogFactory
			.getLog(CAHandlerImpl.class);
	public static final String CERT_TYPE = "X.509";

	public String signTextWithPrivateKey(String text) {
		return text;
	}

	public java.lang.Boolean chkSignedTextWithPublicKey(String signedText) {
		Boolean result = false;
		return result;
	}
	
	public CertificateResInfo getCertificateWithCsr(byte[] csr, String username)
			throws TSMSecretException, YakCommonException {
		// CA.IP.PORT holds endpoints separated by "|". For example, "a|b" splits into the two
		// entries "a" and "b", which are passed to the cluster call.
		String[] caHost=PropertyHelper.getProperty("CA.IP.PORT").split("\\|");
		int timeOut=Integer.valueOf(PropertyHelper.getProperty("CA.TIMEOUT").trim());
		int heartBeatInterval = Integer.valueOf(PropertyHelper.getProperty("HEART_BEAT_INTERVAL"));
		// 验证签名是否有效
		try {
			// Building the PKCS10 object parses the request and verifies its self-signature. The
			// object is then discarded. A SignatureException means the signature did not verify;
			// any other exception means the bytes could not be parsed.
			new PKCS10(csr);
		} catch (SignatureException e) {
			logger.error("PCKS10签名数据不合法", e);
			throw new TSMSecretException("PCKS10签名数据不合法", e);
		} catch (Exception e) {
			logger.error("根据PKCS10字节流生成PKCS10对象失败", e);
			throw new TSMSecretException("根据PKCS10字节流生成PKCS10对象失败", e);
		}
		
		// 创建证书
		RemoteRequestBean bean = new RemoteRequestBean();
		bean.setFunctionCode("ca.002.01");
		Map additionalData = new HashMap();
		additionalData.put("certType", "SEPersonal");
		bean.setAdditionalData(additionalData);
		bean.setRequestData(csr);
		
		CallResponseBean res = null;
		try {
			res = RemoteCallYakUtil.doClusterCall("CA",caHost,heartBeatInterval, timeOut, bean);
		} catch (Exception e) {
			logger.error("创建证书失败", e);
			throw new TSMSecretException("创建证书失败", e);
		}
		
		String  status = res.getSts();
		// A rejection is thrown as YakCommonException carrying the CA's reject information, not
		// wrapped in TSMSecretException.
		if ("F".equals(status)) {  
            // 失败
            String rjcInfo = res.getRjctInf();
            throw new YakCommonException(rjcInfo);
        }
		byte[] certData = res.getResponseData();
		
		X509CertificateObject cert = null;
		
		ByteArrayInputStream in = new ByteArrayInputStream(certData);

		try {
			// The factory comes from the provider named by SecurityProvider. The cast to
			// X509CertificateObject holds only if that provider returns that class; a failed cast
			// is caught below like any other parse error.
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance(CERT_TYPE,SecurityProvider.getProvierName());
			cert = (X509CertificateObject) certificateFactory
					.generateCertificate(in);
		} catch (Exception e) {
			logger.error("实例化X509证书对象失败", e);
			throw new TSMSecretException("实例化X509证书对象失败", e);
		}

		CertificateResInfo certificate = new CertificateResInfo();
		// The serial number is taken from the certificate and written as a decimal string; for
		// example, a serial of 0x1F becomes "31".
		certificate.setCertNo(cert.getSerialNumber().toString());
		certificate.setCerNotAfter(cert.getNotAfter());
		certificate.setCerNotBefore(cert.getNotBefore());
		// The certificate bytes are stored exactly as the CA returned them.
		certificate.setCertText(certData);
		certificate.setKeyRule(cert.getPublicKey().getAlgorithm());
		certificate.setPublicKey(cert.getPublicKey().getEncoded());
		certificate.setCertDN(cert.getSubjectDN().getName());
		return certificate;
	}

	public void revokeCertificate(String serialNum, String reason)
			throws TSMSecretException {
		String[] caHost=PropertyHelper.getProperty("CA.IP.PORT").split("\\|");
		int timeOut=Integer.valueOf(PropertyHelper.getProperty("CA.TIMEOUT"));
		int heartBeatInterval = Integer.valueOf(PropertyHelper.getProperty("HEART_BEAT_INTERVAL"));
		RemoteRequestBean bean = new RemoteRequestBean();
		bean.setFunctionCode("ca.005.01");
		Map<String, String> additionalData = new HashMap<String, String>();
		additionalData.put("serialNum", serialNum);
		additionalData.put("reason", reason);
		bean.setAdditionalData(additionalData);
		CallResponseBean res = null;
		// Because the status check is inside the try, a rejection is caught and rethrown under the
		// general revoke-failure message, with the CA's reject information kept as the cause.
		try {
			res = RemoteCallYakUtil.doClusterCall("CA",caHost,heartBeatInterval, timeOut, bean);
			String status = res.getSts();
			if ("F".equals(status)) {
				throw new TSMSecretException(res.getRjctInf());
			}
		} catch (Exception e) {
			logger.error("吊销证书失败", e);
			throw new TSMSecretException("吊销证书失败", e);
		}
	}

	public String queryCertStatus(byte[] certFile) throws TSMSecretException {
		// 解析证书原文，得到证书中的序列号和签发者名称
		X509CertificateObject cert = null;
		ByteArrayInputStream in = new ByteArrayInputStream(certFile);
		CallResponseBean callRes =null;
		try {
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance(CERT_TYPE,SecurityProvider.getProvierName());
			cert = (X509CertificateObject) certificateFactory
					.generateCertificate(in);
		} catch (Exception e) {
			logger.error("实例化X509证书对象失败", e);
			throw new TSMSecretException("实例化X509证书对象失败", e);
		}
		try {
			String serialNum = cert.getSerialNumber().toString();
			// The serial number goes through its string form back into a BigInteger; with the
			// certificate itself, it identifies the certificate in the OCSP request.
			CertificateID id = new CertificateID("1.3.14.3.2.26", cert, new BigInteger(
					serialNum));

			OCSPReqGenerator gen = new OCSPReqGenerator();

			gen.addRequest(id);

			// generate() builds an unsigned OCSP request, and its DER encoding becomes the remote
			// request data.
			OCSPReq ocspReq = gen.generate();
			
			String[] caHost=PropertyHelper.getProperty("CA.IP.PORT").split("\\|");
			int timeOut=Integer.valueOf(PropertyHelper.getProperty("CA.TIMEOUT"));
			int heartBeatInterval = Integer.valueOf(PropertyHelper.getProperty("HEART_BEAT_INTERVAL"));
			//根据序列号和签发者名称查询证书状态
			RemoteRequestBean bean = new RemoteRequestBean();
			bean.setFunctionCode("ca.007.01");
			bean.setRequestData(ocspReq.getEncoded());
			
			callRes = RemoteCallYakUtil.doClusterCall("CA",caHost, heartBeatInterval, timeOut, bean);
			String sts = callRes.getSts();
		} catch (Exception e) {
			logger.error("查询证书状态失败", e);
			throw new TSMSecretException("查询证书状态失败", e);
		}
		//得到证书状态
		String sts = callRes.getSts();
		// The status check sits outside the try, so these outcomes are not rewrapped. A rejection
		// with code "10012" returns null; any other rejection throws.
		if ("F".equals(sts)) {  
			String errorCode = callRes.getRjctCd();
			if ("10012".equals(errorCode)) {
				return null;
			} else {
				throw new TSMSecretException("查询证书状态失败");
			}
		}
		// On success the status string is read from the response's additional data under the key
		// "status".
		return (String) callRes.getAdditionalData().get("status");
	}
}
