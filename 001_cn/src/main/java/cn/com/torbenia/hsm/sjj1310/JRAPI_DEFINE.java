/*
 * Groups protected int constants for this package: key-type codes, limits for session keys and key
 * indexes, block and buffer sizes, and algorithm and mode codes. They are static final primitives
 * set by constant expressions, so they are compile-time constants that the compiler copies into
 * each caller, and changing a value means recompiling those callers.
 */
package cn.com.torbenia.hsm.sjj1310;

public class JRAPI_DEFINE {

	/*!< 密钥类型*/
	protected final static int KEYTYPE_DES                  =              1;   /*!<des密钥 */
	protected final static int KEYTYPE_SM1                  =              2;   /*!<SM1密钥 */

	/*!< 会话密钥参数*/
	protected final static int SESSIONKEY_LENGTH             =             16;   /*!<会话密钥的长度*/
	protected final static int SESSIONKEY_MAXNUM             =             1024;   /*!<可使用的会话密钥的最大个数*/

	/*!< 生成PIN最大为64字节，加密函数最大为2048字节，输出对称拆分最大DES密钥对数*/
	protected final static int MAX_DATABLOCK_LEN            =               2048;

	/*!< 加解密MAC CBC模式常量*/
	protected final static int SYMMETRIC_DATABLOCKLENGTH  =                    8;   /*!<对称加密算法中，数据块长度*/

	/*!< 密钥拆分常量*/
	protected final static int MAX_DISPERSERIES             =             8; /*!<密钥拆分最大级数,8级*/

	/*!< 密钥索引范围*/
	protected final static int JR_KEYINDEX_MIN             =              1;   /*!<密钥索引范围的最小值 */
	/**
	 * Key indexes here run from 1 to 1024, which is the same number as SESSIONKEY_MAXNUM;
	 * SJJ1310LKKey does not use this constant and applies its own upper bounds.
	 */
	protected final static int JR_KEYINDEX_MAX            =               1024;   /*!<密钥索引范围的最大值 */

	/**
	 * As a Java int, 0x80000000 is Integer.MIN_VALUE, so this base and every code built on it is
	 * negative; for example CKK_SSF33 is 0x800000C8.
	 */
	protected final static int CKK_VENDOR_DEFINED                     =	0x80000000;
	 /*!< SJJ1302 密钥类型*/
	protected final static int CKK_SSF33                              =	CKK_VENDOR_DEFINED + 0xC8;
	/**
	 * Has the same value, 0x80000001, as CKK_SM1, so the two cannot be told apart once passed as
	 * an int.
	 */
	protected final static int CKK_SCB2                               =	CKK_VENDOR_DEFINED + 1;

	/*!< SJJ1307 密钥类型*/
	protected final static int CKK_SM1                                =	CKK_VENDOR_DEFINED + 1;
	protected final static int CKK_DES                                =	0x00000013;
	protected final static int CKK_DES2                               =	0x00000014;
	protected final static int CKK_DES3                               =	0x00000015;

	/*!< SJJ1302 加密模式*/
	protected final static int SGD_SM1_ECB                            =             0x00000101;  /*!< SM1算法ECB加密*/
	protected final static int SGD_SM1_CBC                           =              0x00000102;  /*!< SM1算法CBC加密*/
	protected final static int SGD_SM1_OFB                            =             0x00000108;  /*!< SM1算法OFB加密*/
	protected final static int SGD_SM1_MAC                            =             0x00000110;   /*!< SM1算法MAC生成算法*/
	protected final static int SGD_SSF33_ECB                          =             0x00000201;
	protected final static int SGD_SSF33_CBC                          =             0x00000202;
	protected final static int SGD_SSF33_MAC                          =             0x00000210;
}
