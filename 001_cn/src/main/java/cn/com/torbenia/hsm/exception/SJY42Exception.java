/*
 * Defines the exception for crypto-device failures and the code and message constants used with
 * it. Group codes append one digit to the module prefix "42"; e.g. PKCS is "427". Each group is
 * followed by single-digit sub-codes, paired with _DES message strings. The four constructors pass
 * a code, optionally with a description and an earlier exception, on to CipherException.
 */
package cn.com.torbenia.hsm.exception;

/**
 * 密码算法加密机异常类
 */
public class SJY42Exception extends CipherException {

	/**
	 * Kept fixed so serialized instances stay readable; changing it makes previously serialized
	 * instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -245768696264024761L;

	/**
	 * Each group code below joins this prefix with one digit during class initialisation: JCRYPTO
	 * "420", PARSER "423", SOCKET "424", PROTOCOL and SM2KEY "425", PKCS "427".
	 */
	private static final String PKI_MODULE = "42";
	
	//java软件体系
	public static final String JCRYPTO = PKI_MODULE + "0";
	
	//初始化
	public static final String INIT = "0";
	/**
	 * Each _DES string in this class is the text for the sub-code declared just before it; INIT,
	 * FINI and OPSESSION use "0", "1" and "2".
	 */
	public static final String INIT_DES = "初始化加密设备失败" ;
	
	//卸载
	public static final String FINI = "1";
	public static final String FINI_DES = "卸载加密设备失败" ;
	
	//加密会话
	public static final String OPSESSION = "2";
	public static final String OPSESSION_DES = "加密会话未进行初始化" ;
	
	

	//PKCS体系
	public static final String PKCS = PKI_MODULE + "7";
	
	//P7
	public static final String GEN_P7B_ERR = "1";
	/**
	 * PKCS sub-codes run from 1 to 9 and end with P12_GENERATE_ERR at "0", so each digit appears
	 * once in this group.
	 */
	public static final String GEN_P7B_ERR_DES = "产生P7B证书链结构失败";
	public static final String PARSE_P7B_ERR = "2";
	public static final String PARSE_P7B_ERR_DES = "解析P7B证书链结构失败";
	/**
	 * No sub-code constant goes with this message or with the three P10 messages after
	 * GEN_P10_ERR_DES; they supply text only.
	 */
	public static final String PARSE_P7B_ERR_FORMAT_DES = "证书链类型不匹配";
	
	//P10
	public static final String GEN_P10_ERR = "3";
	public static final String GEN_P10_ERR_DES = "产生P10申请书失败";
	public static final String GEN_P10_NO_SUBJECT_DES = "主题信息必须不为空";
	public static final String GEN_P10_NO_PUBKEY_DES = "公钥必须不为空";
	public static final String GEN_P10_NO_SIGNKEY_DES = "签名私钥必须不为空";
	
	public static final String PARSE_P10_ERR = "4";
	public static final String PARSE_P10_ERR_DES = "解析P10申请书失败";
	public static final String PARSE_P10_ERR_VERIFY_SIG_DES = "签名验证失败";
	
	//P7 SignedData
	public static final String PARSE_P7_SIGNEDDATA_ERR = "5";
	public static final String PARSE_P7_SIGNEDDATA_ERR_DES = "解析PKCS7签名数据包失败";
	public static final String VERIFY_P7_SIGNEDDATA_ERR_DES = "验证PKCS7签名失败";
	
	//P12
	public static final String LOAD_P12_ERR = "6";
	public static final String LOAD_P12_ERR_DES = "载入P12对象错误" ;
	//解密P12出错
	public static final String  DECRYPT_P12_ERR = "7";
	public static final String  DECRYPT_P12_ERR_DES = "解析P12失败，请重新确认解密口令";
	//获取P12私钥出错
	public static final String  P12_GETPRVKEY_ERR = "8";
	public static final String  P12_GETPRVKEY_ERR_DES = "获取P12私钥失败";
	//获取P12公钥出错
	public static final String  P12_GETPUBCERT_ERR = "9";
	public static final String  P12_GETPUBCERT_ERR_DES = "获取P12公钥证书失败";
	//产生p12出错
	public static final String  P12_GENERATE_ERR = "0";
	public static final String  P12_GENERATE_ERR_DES = "产生PKCS12结构失败";
	//不支持的签名算法
	public static final String NONSUPPORT_SIGALG_DES = "不支持的签名算法";
	
	//ASN1结构出错
	public static final String PARSER = PKI_MODULE + "3";
	//密钥转换失败
	public static final String COV_KEY = "0";
	public static final String COV_KEY_DES = "密钥转换操作失败";
	//将字节标识的密钥转换为对称密钥对象出错
	public static final String COV_SYM_KEY = "1";
	public static final String COV_SYM_KEY_DES = "对称密钥转换失败";
	//将字节标识的密钥转换为私钥对象出错
	public static final String COV_PRV_KEY = "2";
	public static final String COV_PRV_KEY_DES = "私钥转换失败";
	//将字节标识的密钥转换为公钥对象出错
	public static final String COV_PUB_KEY = "3";
	public static final String COV_PUB_KEY_DES = "公钥转换失败";
	//密钥对象转换为主题公钥信息字节标识
	public static final String KEY_SPKI = "4";
	public static final String KEY_SPKI_DES = "公钥转换为主题公钥信息失败";
	//主题公钥信息字节标识转换为密钥对象
	public static final String SPKI_KEY = "5";
	public static final String SPKI_KEY_DES = "主题公钥信息转换为公钥失败";
	//转换DER对象为字节标识
	public static final String DEROBJ_BYTES = "6";
	public static final String DEROBJ_BYTES_DES = "获取DER对象byte编码失败";
	//转换字节标识为DER对象
	public static final String BYTES_DEROBJ = "7";
	public static final String BYTES_DEROBJ_DES = "使用byte构造DER对象失败";
	//密钥类型不合法
	public static final String ERR_KEY_TYPE_DES = "密钥类型不合法";
	
	//密码机专用密钥转换 到软库密钥
	public static final String COV_HARD_SOFT_KEY = "8";
	public static final String COV_HARD_SOFT_KEY_DES = "加密机密钥转换软库密钥失败";
	
	//软库密钥转换到密码机专用密钥
	public static final String COV_SOFT_HARD_KEY = "9";
	public static final String COV_SOFT_HARD_KEY_DES = "软库密钥转换加密机密钥失败";

	
	//socket连接错误
	public static final String SOCKET = PKI_MODULE + "4";
	//socket 连接错误
	public static final String SOCKET_INIT = "0";
	public static final String SOCKET_INIT_DES = "SOCKET 初始化错误";
	
	//socket 写错误
	public static final String SOCKET_WRITE = "1";
	public static final String SOCKET_WRITE_DES = "SOCKET 写错误";
	
	//socket 读错误
	public static final String SOCKET_READ = "2";
	public static final String SOCKET_READ_DES = "SOCKET 读错误";
	
	//协议封装错误
	public static final String PROTOCOL = PKI_MODULE + "5";
	public static final String PROTOCOL_INIT = "0";
	public static final String PROTOCOL_INIT_DES = "协议封装错误";
	
	//SM2KeyGenerate
	public static final String SM2KEY = PKI_MODULE + "5";
	/**
	 * SM2 key sub-codes restart at "0".
	 */
	public static final String SM2KEY_GENERATE_ERROR = "0";
	public static final String SM2KEY_GENERATE_ERROR_DES = "生成SM2密钥出错";
	public static final String SM2KEY_GENERATE_KEYTYPE_ERROR = "1";
	public static final String SM2KEY_GENERATE_KEYTYPE_ERROR_DES = "密钥类型错误";
	
	/**
	 * 初始化PKI异常对象
	 * 
	 * @param _errCode
	 *            错误码
	 */
	public SJY42Exception(String _errCode) {
		// Takes the code alone, with no description or earlier exception.
		super(_errCode);
	}
	
	/**
	 * 初始化PKI异常对象
	 * 
	 * @param _errCode
	 *            错误码
	 * @param _history
	 *            异常历史记录
	 */
	public SJY42Exception(String _errCode,
			Exception _history) {
		super(_errCode, _history);
	}
	
	/**
	 * 初始化PKI异常对象
	 * 
	 * @param _errCode
	 *            错误码
	 * @param _errDesc
	 *            错误描述
	 */
	public SJY42Exception(String _errCode,
			String _errDesc) {
		super(_errCode, _errDesc);
	}
	
	/**
	 * 初始化PKI异常对象
	 * 
	 * @param _errCode
	 *            错误码
	 * @param _errDesc
	 *            错误描述
	 * @param _history
	 *            异常历史记录
	 */
	public SJY42Exception(String _errCode,
			String _errDesc, Exception _history) {
		// The fullest form; the other three constructors pass subsets of these arguments.
		super(_errCode, _errDesc, _history);
	}

}
