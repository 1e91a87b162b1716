/*
 * Reports failures as a PKIException subtype and writes an error-level log entry when an instance
 * is constructed, so an instance that is built but never thrown is still logged. Each constructor
 * first passes its arguments to the matching PKIException constructor and then logs. The int
 * constants below group error codes by their high byte: 0xe1 for parameters, 0xe3 system, 0xe4
 * keys, 0xe5 data, 0xe6 MAC, 0xe7 PIN and 0xe8 RSA, with 0 for success.
 */
package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.pki.PKIException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaHsmException extends PKIException {

	private static final long serialVersionUID = -3734856062735006691L;
	/**
	 * The log category is THardLib's, so these entries appear under that class's logger and not
	 * under this one.
	 */
	protected static Log logger = LogFactory.getLog(THardLib.class);
	
	public TaHsmException(String _errCode) {
		super(_errCode);
		// Logs the errCode field inherited from PKIException, as it stands after super returns.
		logger.error(errCode);
	}

	public TaHsmException(String _errCode, String _errDesc) {
		super(_errCode, _errDesc);
		// Description and code are joined with no separator, so "bad key" and "e403" are logged as
		// "bad keye403".
		logger.error(_errDesc + _errCode);
	}

	public TaHsmException(String _errDesc, Exception _history) {
		super(_errDesc, _history);
		// A null _history throws NullPointerException here, after super has already run; a cause
		// whose message is null logs the text "null" after the description.
		logger.error(_errDesc + _history.getMessage());
	}

	protected final static int TAJRR_SUCCESS = 0x0; /* 无错误 */
	/*------------调用参数错误-----------------*/

	protected final static int TAJRR_PARAMETER = 0xe103; /* 调用参数错误 */

	/*------------系统错误-----------------*/
	protected final static int TAJRR_CFGFILE_NONE = 0xe300; /* 配置文件不存在 */
	protected final static int TAJRR_MEM_MALLOC = 0xe301; /* 分配内存错误 */
	protected final static int TAJRR_CONNECT_INVALID = 0xe302; /* 连接错误 */
	protected final static int TAJRR_SESSION_INVALID = 0xe303; /* 会话不存在或者已死 */
	protected final static int TAJRR_RANDOM_INVALID = 0xe304;

	/*------------密钥错误 密钥区起始索引号1-----------------*/
	protected final static int TAJRR_KEY_LIMITED = 0xe402; /* 密钥索引号超界 */
	protected final static int TAJRR_KEY_NONE = 0xe403; /* 求助的密钥不存在 */
	protected final static int TAJRR_KEY_TYPEINVALID = 0xe405; /* 密钥类型不匹配 */
	protected final static int TAJRR_KEY_LENINVALID = 0xe406; /* 密钥长度无效 */
	protected final static int TAJRR_KEY_DSPLIMIT = 0xe409; /* 拆分密钥的级数超过限制 */
	protected final static int TAJRR_KEY_ATTRBINVALID = 0xe40A; /* 密钥属性配置无效 */
	protected final static int TAJRR_KEY_DELINVALID = 0xe40B; /* 删除密钥错误 */
	protected final static int TAJRR_KEY_CREATEINVALID = 0xe40C; /* 创建密钥错误 */  
	protected final static int TAJRR_KEY_WRITEINVALID = 0xe40D; /* 密钥写入错误 */
	protected final static int TAJRR_KEY_READINVALID = 0xe40E; /* 密钥读出错误 */


	/*------------数据错误-----------------*/
	/*
	 * 加密 PIN 时输入数据超过 7 个字节；加密明文或者密文数据超过4K字节
	 * 对称加密算法输入数据不是8个字节长度的整倍数
	 */
	protected final static int TAJRR_DATA_TOOLONG = 0xe501;
	protected final static int TAJRR_DATA_LENGTH = 0xe502; /* 加解密时数据长度无效 */
	protected final static int TAJRR_PACK_INVALID = 0xe504; /* 数据包结构不合法 */

	/*------------MAC验证错误-----------------*/
	protected final static int TAJRR_MAC_VERIFYFAILED = 0xe601;

	/*------------PIN相关参数限制-----------------*/
	protected final static int TAJRR_PINBLOCK_TYPEINVALID = 0xe701; /* PINBLOCK类型不支持 */
	protected final static int TAJRR_PINBLOCK_PINLENLIMITED = 0xe702; /* PIN长度超过限制 */
	protected final static int TAJRR_PINBLOCK_PANLENLIMITED = 0xe703; /* PAN长度超过限制 */
	protected final static int TAJRR_PINBLOCK_PBLENLIMITED = 0xe704; /* PINBLOCK长度超过限制 */
	protected final static int TAJRR_PINBLOCK_PINNOTDIGITAL = 0xe705; /* 含有非数字型PIN */
	protected final static int TAJRR_PINBLOCK_PANNOTDIGITAL = 0xe706; /* 含有非数字型PAN */
	protected final static int TAJRR_PINBLOCK_BLOCKINVALID = 0xe707; /* PINBLOCK中含有无效字符;%或者无效格式 */

	/*------------RSA错误-----------------*/

	protected final static int TAJRR_RSA_KEYEINVALID = 0xe801;
	protected final static int TAJRR_RSA_KEYIDINVALID = 0xe802;
	protected final static int TAJRR_RSA_GENKEYFAILED = 0xe803;
	protected final static int TAJRR_CUSTOM_PRIKEYFAILED = 0xe804;
	protected final static int TAJRR_DERENCODEFAILED = 0xe805;
	protected final static int TAJRR_RSA_SIGNMODEINVALID = 0xe806;
	protected final static int TAJRR_RSA_VERIFYFAILED = 0xe807;
	protected final static int TAJRR_RSA_KEYLENINVALID = 0xe808; /* RSA密钥长度无效 */

	/*------------ 错误定义结束 -----------------*/
}
