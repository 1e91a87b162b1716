/*
 * Wraps certificate work: it builds unsigned PKCS#10 requests whose subject encodes the holder's
 * fields, and it checks a signature made elsewhere over such a request. Signed requests,
 * revocations and status queries all go to one shared CA handler. The methods fit in this order:
 * getCertificateCSRwithoutSign or getCertificateUnsignedCSR returns the request bytes, those bytes
 * are signed outside this class, then generatorCertificate gets the same bytes with the signature.
 * getPadHashByPKCS1FromCSR builds the padded SHA-1 block over such bytes.
 */
package cn.gov.gallador.tsm.utils.security.ca;

import cn.gov.gallador.tsm.exception.TSMSecretException;
import cn.gov.gallador.tsm.utils.security.CAHandler;
import cn.gov.gallador.tsm.utils.security.CertificateReqInfo;
import cn.gov.gallador.tsm.utils.security.CertificateResInfo;
import cn.gov.gallador.tsm.utils.security.CryptographyUtil;
import cn.gov.gallador.tsm.utils.security.thirdsys.MtpsCaHandlerImpl;

import com.cfcc.jaf.common.util.StringUtil;
import com.cfcc.yak.exception.common.YakCommonException;
import com.cfcc.yak.util.common.ByteUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.naming.ldap.Rdn;

import sun.security.pkcs10.PKCS10;
import sun.security.x509.X500Name;

public class CAUtil {
	
	/**
	 * Created once at class load and used by every CA call in this class.
	 */
	private static CAHandler caHandler = new MtpsCaHandlerImpl();

	/**
	 * 生成签名证书
	 * 
	 * @param csrwithoutsign
	 * @param sign
	 * @param algorithm “RSA”，"ECC"，"SM2"
	 * @param publickey
	 *            根据算法，公钥应为各自公钥值
	 * @param username
	 * @return
	 * @throws YakCommonException
	 * @throws TSMSecretException
	 * @throws CertificateException
	 * @throws SignatureException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static CertificateResInfo generatorCertificate(byte[] csrwithoutsign, byte[] sign, String algorithm,
			byte[] publickey, String username) throws TSMSecretException, YakCommonException, CertificateException,
			SignatureException, NoSuchAlgorithmException, IOException {
		// 组装带签名的证书申请文件
		byte[] csrs = TsmPKCS10.encodeWithSign(csrwithoutsign, sign, new StringBuilder("SHA1With").append(algorithm).toString());

		// 验签
		boolean verify = false;
		// csrs is encoded before this check but reaches the CA only if the signature over the
		// unsigned bytes verifies against the uploaded public key; the digest name is built as for
		// the encoding, e.g. algorithm "RSA" gives "SHA1WithRSA".
		try {
			verify = CryptographyUtil.verify(csrwithoutsign, publickey, sign, algorithm, new StringBuilder("SHA1With").append(algorithm).toString());
		} catch (Exception e) {
			// A thrown verification error and a false result end with the same message, so the
			// caller cannot tell a malformed key from a wrong signature; only this path keeps the
			// cause.
			throw new TSMSecretException("上传数据不能 通过 签名 验证 ，不能 申请 证书 ！", e);
		}
		if (!verify) {
			throw new TSMSecretException("上传数据不能 通过 签名 验证 ，不能 申请 证书 ！");
		}

		// 通过验签后，提交CA申请证书
		return caHandler.getCertificateWithCsr(csrs, username);
	}

	/**
	 * 生成证书（传入 签名数据）
	 * 
	 * @param csrwithsign
	 * @return
	 * @throws TSMSecretException
	 * @throws YakCommonException
	 * @throws SignatureException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static CertificateResInfo getCertificateWithCsr(byte[] csrwithsign) throws TSMSecretException,
			YakCommonException, SignatureException, NoSuchAlgorithmException, IOException {
		// The JDK PKCS10 constructor also checks the request's own signature while parsing, so a
		// malformed or badly signed request fails here before the CA is contacted.
		PKCS10 pkcs10 = new PKCS10(csrwithsign);

		// Unlike generatorCertificate, the user name sent to the CA is the request's own subject
		// DN string, not a separate argument.
		return caHandler.getCertificateWithCsr(csrwithsign, pkcs10.getSubjectName().getName());
	}

	/**
	 * 未签名报文
	 * 
	 * @param info
	 * @return
	 * @throws TSMSecretException
	 * @throws YakCommonException
	 * @throws SignatureException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 */
	public static byte[] getCertificateCSRwithoutSign(CertificateReqInfo info) throws TSMSecretException,
			YakCommonException, SignatureException, NoSuchAlgorithmException, IOException, NoSuchProviderException,
			InvalidKeySpecException {

		ByteUtil.byteArrayToHexString(info.getPublicKey());
		TsmPKCS10 pkcs10 = new TsmPKCS10(CryptographyUtil.getPublickey(info.getPublicKey(), info.getEncryptMeth()));
		String def = "";
		// The CN packs six fields joined by '@', each blank one replaced by an empty string, so
		// all five separators remain: certType "01" and certNum "123" with the rest blank give
		// "01@123@@@@". Rdn.escapeValue escapes DN special characters such as ',' or '+', so no
		// field can add extra RDNs to the subject.
		String usersubject = "C=CN, O=MTPS, OU=SE Personal, CN=" + Rdn.escapeValue(new StringBuilder()
				.append(StringUtil.hasText(info.getCertType()) ?  info.getCertType() :def)
				.append("@").append(StringUtil.hasText(info.getCertNum()) ?  info.getCertNum():def)
				.append("@").append(StringUtil.hasText(info.getUserName()) ?  info.getUserName():def)
				.append("@").append(StringUtil.hasText(info.getOrgCode()) ?  info.getOrgCode():def)
				.append("@").append(StringUtil.hasText(info.getPamid()) ?  info.getPamid():def)
				.append("@").append(StringUtil.hasText(info.getRegId()) ?  info.getRegId():def).toString());
		// EMAILADDRESS is appended as a further escaped RDN only when the email has text;
		// otherwise the subject has exactly four RDNs.
		if (StringUtil.hasText( info.getEmail())) {
			usersubject = new StringBuilder(usersubject).append(", EMAILADDRESS=").append(Rdn.escapeValue(info.getEmail())).toString();
		}
		
		X500Name x500Name = new X500Name(usersubject);

		// Only the unsigned request body is returned; these exact bytes are what must be signed
		// and later passed back with the signature to generatorCertificate.
		return pkcs10.encodeWithoutSign(x500Name);
	}
	
	/**
	 * 未签名报文(UkeyId)
	 * 
	 * @param info
	 * @return
	 * @throws TSMSecretException
	 * @throws YakCommonException
	 * @throws SignatureException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 */
	public static byte[] getCertificateUnsignedCSR(CertificateReqInfo info) throws TSMSecretException,
			YakCommonException, SignatureException, NoSuchAlgorithmException, IOException, NoSuchProviderException,
			InvalidKeySpecException {

		ByteUtil.byteArrayToHexString(info.getPublicKey());
		TsmPKCS10 pkcs10 = new TsmPKCS10(CryptographyUtil.getPublickey(info.getPublicKey(), info.getEncryptMeth()));
		String def = "";//初始化为空字符串
        // Same subject layout and escaping as getCertificateCSRwithoutSign; only the OU value
        // differs, so requests from the two paths are told apart by OU.
        String usersubject = "C=CN, O=MTPS, OU=SE Ukey, CN=" + Rdn.escapeValue(new StringBuilder()
        		.append(StringUtil.hasText(info.getCertType()) ?  info.getCertType() :def)
				.append("@").append(StringUtil.hasText(info.getCertNum()) ?  info.getCertNum():def)
				.append("@").append(StringUtil.hasText(info.getUserName()) ?  info.getUserName():def)
				.append("@").append(StringUtil.hasText(info.getOrgCode()) ?  info.getOrgCode():def)
				.append("@").append(StringUtil.hasText(info.getPamid()) ?  info.getPamid():def)
				.append("@").append(StringUtil.hasText(info.getRegId()) ?  info.getRegId():def).toString());
		if (StringUtil.hasText( info.getEmail())) {
			usersubject = new StringBuilder(usersubject).append(", EMAILADDRESS=").append(Rdn.escapeValue(info.getEmail())).toString();
		}
		
		X500Name x500Name = new X500Name(usersubject);

		return pkcs10.encodeWithoutSign(x500Name);
	}
	

	/**
	 * 证书吊销
	 * 
	 * @param serialNum
	 * @throws TSMSecretException
	 */
	public static void revokeCertificate(String serialNum) throws TSMSecretException {
		// Every revocation passes the same fixed second argument "5" to the handler; callers
		// choose only the serial number.
		caHandler.revokeCertificate(serialNum, "5");
	}

	/**
	 * 对CSR做SHA1摘要，按PKCS#1 v1.5（块类型01）填充到指定长度
	 * 
	 * @param csr
	 *            待摘要的数据
	 * @param len
	 *            填充后的字节长度
	 * @return 填充后的数据块
	 */
	public static byte[] getPadHashByPKCS1FromCSR(byte[] csr, int len) throws Exception {

		// The block is assembled as hex text and turned into bytes only at the end.
		byte[] hash_b=CryptographyUtil.encodeSHA(csr);
        StringBuilder sb = new StringBuilder();
        sb.append("0001FFFFFFFFFFFFFFFF");
        // The leading part is 00 01 plus eight FF bytes (10 bytes), then these 16 fixed bytes,
        // then the digest; with a 20-byte digest that is 10 + 16 + 20 = 46 bytes before padding.
        sb.append("003021300906052B0E03021A05000414");
        sb.append(ByteUtil.byteArrayToHexString(hash_b));
        
        // Each pass inserts one FF byte right after 00 01, lengthening the FF run until the block
        // is len bytes; len = 128 adds 82 FF bytes. If len is below the starting length nothing is
        // inserted.
        while(sb.length()< (len * 2)){
        	sb.insert(4, "FF");
        }
        
        return ByteUtil.hexStringToByteArray(sb.toString());
    }
	
	public static String queryCertStatus(byte[] certFile) throws TSMSecretException {
		return caHandler.queryCertStatus(certFile);
	}
}
