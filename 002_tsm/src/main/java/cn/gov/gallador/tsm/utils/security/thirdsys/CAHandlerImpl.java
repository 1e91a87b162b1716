/*
 * Requests certificates for a PKCS#10 request (CSR) from an RA server, using the host, port and
 * organization labels held in the public static fields. getCertificateWithCsr Base64-encodes the
 * CSR and enrolls it under the given username. It then decodes the Base64 certificate returned by
 * the RA and fills a CertificateResInfo from both the RA result and the parsed certificate. Any RA
 * or parsing failure is logged and rethrown as TSMSecretException.
 */
package cn.gov.gallador.tsm.utils.security.thirdsys;

import cn.gov.gallador.tsm.exception.TSMSecretException;
import cn.gov.gallador.tsm.utils.security.CAHandler;
import cn.gov.gallador.tsm.utils.security.CertificateResInfo;

import com.cfcc.jaf.common.util.Base64Util;
import com.cfcc.yak.exception.common.YakCommonException;
import com.obrenor.android.CertServer;
import com.obrenor.android.CertServerImpl;
import com.obrenor.cert.X509Certificate;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.PickupResult;

import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.util.StringHelper;

public class CAHandlerImpl implements CAHandler {
	protected static transient Log logger = LogFactory.getLog(CAHandlerImpl.class);
	public static String raHost = "10.1.7.249";
	public static int raPort = 5501;
	public static String RAO = "江南天安测试";
	public static String RAOU = "RA测试中心";

    public String signTextWithPrivateKey(String text){
        return text;
    }
    public java.lang.Boolean chkSignedTextWithPublicKey(String signedText){
        Boolean result = false;
        return result;
    }

    
    public CertificateResInfo getCertificateWithCsr(byte[] csr,String username) throws TSMSecretException, YakCommonException{
    	// A new RA client is built from the static fields on every call, so changes to those
    	// fields apply to the next request.
    	CertServer certServer = new CertServerImpl(raHost,raPort,RAO,RAOU);
		PickupResult pickupResult = null;
		// RaServiceUnavailable is caught before the general Exception so that an unreachable RA
		// gets its own message; any other failure, including Base64 encoding, is wrapped with the
		// general message.
		try {
			String certReqBuffer = Base64Util.encodeBytes(csr);
			UserInfo userInfo = new UserInfo();
			userInfo.setUserName(username);
			userInfo.setUserEmail("admin@ca-client.example");
			userInfo.setCertReqBuffer(certReqBuffer);
			pickupResult = certServer.adminEnrollCert(userInfo);
		} catch (RaServiceUnavailable e) {
			logger.error("申请公钥证书失败，ra服务不可用",e);
			throw new TSMSecretException("申请公钥证书失败，ra服务不可用",e);
		} catch (Exception e) {
			logger.error("申请公钥证书失败",e);
			throw new TSMSecretException("申请公钥证书失败",e);
		}
		String certBuffer = pickupResult.getCertSignBuf();
        // Rejects a missing or empty certificate buffer before decoding, so this case gets its own
        // error instead of a parse failure.
        if (StringHelper.isEmpty(certBuffer)) {
        	logger.error("生成的证书文件为空");
        	throw new TSMSecretException("生成的证书文件为空");
        }
        X509Certificate x509Cert = null;
        try {
			// The certificate is parsed only to read its validity dates and public key; the serial
			// number comes from the RA result instead.
			x509Cert = X509Certificate.getInstance(Base64Util.decode(certBuffer));
		} catch (CertificateException e) {
			logger.error("实例化X509证书对象失败",e);
			throw new TSMSecretException("实例化X509证书对象失败",e);
		}
		CertificateResInfo certificate  = new CertificateResInfo();
		certificate.setCertNo(pickupResult.getCertSerialNumber());
		certificate.setCerNotAfter(x509Cert.getNotAfter());
		certificate.setCerNotBefore(x509Cert.getNotBefore());
		// Stores the decoded certificate bytes, not the Base64 text returned by the RA.
		certificate.setCertText(Base64Util.decode(certBuffer));
		certificate.setKeyRule(x509Cert.getPublicKey().getAlgorithm());
		certificate.setPublicKey(x509Cert.getPublicKey().getEncoded());
		return certificate;    	
    }

    public void revokeCertificate(String serialNum,String reason) throws TSMSecretException{

    }

    
    public String queryCertStatus(byte[] certFile) throws TSMSecretException{
        return null;
    }

}
