package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
import cn.com.torbenia.hsm.crypto.params.taKeyParameter;
import cn.com.torbenia.pki.PKIException;
import cn.com.torbenia.util.form;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import myt.cahsm.BaseSJJ1310.SJJ1310LKKey;

/**
 * Each public TA_ method checks its arguments, throws TaHsmException on a bad one, and otherwise
 * returns the code from comm, with 0 for success. The G1 to G7 methods instead return a map whose
 * "status" entry carries the result.
 */
public class THardLib
{
	/**
	 * 配置文件名称
	 */
	private String configFileName; // 文件名称

	private communicater comm;

	// 支持的Key类型对应-加密机认定的Key类型
	public static final Hashtable<String, String> TagKey = new Hashtable<String, String>();

	public int tc = 0;
	public int st = 0;

	static {
		// G1 looks flags up in this table and uses "Z" for a flag it does not hold.
		TagKey.put("Z", ""); // LMK Variant Keys
		TagKey.put("X", "X"); // ZMK
		TagKey.put("U", "U"); // ZMK
		TagKey.put("Y", "Y"); // ZPK
		TagKey.put("T", "T"); // TPK
		TagKey.put("P", "P"); // ZEK
		TagKey.put("R", "R"); // TEK ZAK TAK BDK
		TagKey.put("L", "L"); // LMK Variant Keys
		TagKey.put("DES", "Z"); // LMK 单倍长密钥
		TagKey.put("DESede", "X"); // ZMK
		TagKey.put("DESede", "U"); // ZMK
		TagKey.put("DESede", "Y"); // ZPK
		TagKey.put("DESede", "T"); // TPK
		TagKey.put("SM1", "P"); // ZEK
		TagKey.put("SM4", "R"); // TEK ZAK TAK BDK
		TagKey.put("AES", "L"); // LMK
	}
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * 创建密码接口对象
	 * 
	 * @param file
	 */
	public THardLib(String file) throws TaHsmException {
		// 存在装载文件名称，查看文件是否存在
		if (file != null) {
			// A given path is passed to communicater without being checked here.
			this.configFileName = file; // 使用加载文件
		} else {
			// With no path given, hsm.ini is looked up at the classpath root.
			URL url = this.getClass().getResource("/hsm.ini");

			if (url == null) {
				// If hsm.ini is not on the classpath, the bare name is passed on.
				this.configFileName = "hsm.ini";
			} else {
				// getPath keeps URL escapes, such as %20 for a space.
				this.configFileName = url.getPath();
			}
		}
		try {		
			// Any PKIException is wrapped, so callers see only TaHsmException.
			this.comm = new communicater(this.configFileName);
		} catch (PKIException e) {
			throw new TaHsmException("THardLib Create Object Failed.", e);
		}
	}

	///////////////////////////////////////////////////////////////////
	/**
	 * 通过map对象创建密码接口对象
	 * 
	 * @param ConfigureContent
	 *            HSM接口访问配置参数
	 *            <p>
	 *            <tr>
	 * @throws TaHsmException
	 */
	public THardLib(Map<String, String> ConfigureContent) throws TaHsmException {
		try {
			// The map goes to communicater; configFileName stays null for objects built this way.
			this.comm = new communicater(ConfigureContent); // 创建服务器对象
		} catch (PKIException e) {
			throw new TaHsmException("THardLib Create Object Failed.",e);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * 创建对象
	 * 
	 * @param configFile
	 */
	public synchronized static THardLib TA_Initialize(String configFile)
			throws TaHsmException {
		// Each call builds a new object; synchronized only serializes construction.
		return new THardLib(configFile);
	}

	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * 创建对象通过参数
	 * 
	 * @param contentstr
	 * @return
	 */
	public synchronized static THardLib initHSMByContent(String contentstr) throws TaHsmException {
		// 通过内容初始化硬件加密机接口对象
		Map<String, String> map = new HashMap<String, String>();
		// The whole content string is stored under the single key "01".
		map.put("01", contentstr);
		return new THardLib(map);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * 删除对象
	 */
	public synchronized void TA_Finalize() {
		comm.finalize();
		try {
			finalize();
		} catch (Throwable ex) {
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * 生成密钥
	 * 
	 * @param keyIndex
	 *            密钥索引值
	 * @param keyFlag
	 *            密钥标识位 原始密钥：X--ZMK,U--ZMK ,Y--ZPK,T--TMK/TPK/TAK,Z--ZEK,P--DEK
	 *            分散密钥：L--LMK,我方保存的密钥FXSLMK,CSMDK(MK-SMC)
	 * @param keyType
	 *            密钥算法 DES/AES/SM1/SM4
	 * @param key
	 *            如果keyFlag为Z/X/U/Y/T/P 则根据keyType生成新的密钥并保存在key加密机中.<br/>
	 *            如果keyFlag为L 则单倍长生成系统LMK(变种X)，双倍长生成分散密钥 输出参数<br/>
	 * @return
	 * @throws TaHsmException
	 * 			<p>
	 *            <tr>
	 *            <td>
	 *            返回表
	 *            <td>
	 *            <th>表示</th>
	 *            <th>返回值</th>
	 *            <p>
	 *            <tr>
	 *            <td>操作成功
	 *            <td>
	 *            <td>0</td>
	 *            <p>
	 *            <tr>
	 *            <td>参数错误
	 *            <td>
	 *            <td>1</td>
	 *            <p>
	 *            <tr>
	 *            <td>密码函数未初始化
	 *            <td>
	 *            <td>2</td>
	 *            <p>
	 *            <tr>
	 *            <td>密钥索引值超出范围
	 *            <td>
	 *            <td>5</td>
	 *            <p>
	 *            <tr>
	 *            <td>SOC密码设备故障
	 *            <td>
	 *            <td>6</td>
	 *            <p>
	 *            <tr>
	 *            <td>加密机打开失败
	 *            <td>
	 *            <td>7</td>
	 *            <p>
	 *            <tr>
	 *            <td>加密机操作失败
	 *            <td>
	 *            <td>8</td>
	 */

	public int TA_GenerateKey(int keyIndex, char keyFlag, String keyType, TKey key)
			throws TaHsmException {

		// 检查
		if (keyIndex < 0 || keyIndex > 2048) {
			// keyIndex must lie in 0..2048, both ends included.
			throw new TaHsmException(
					"TA_GenerateRootKey, Parameter keyIndex should between 0-2048 ");
		}
		// Only these eight flags pass; keyType is not checked here.
		switch (keyFlag) {
			case 'X':
			case 'U':
			case 'Y':
			case 'T':
			case 'Z':
			case 'P':
			case 'R':
			case 'L':
				break;
			default:
				throw new TaHsmException(
						"TA_GenerateRootKey, Parameter keyFlag Inviad. ");
		}
		// key is required because comm receives it as the target of the new key.
		if (null == key)
			throw new TaHsmException(
					"TA_GenerateRootKey, Parameter key cannot be null.");

		// The device label is "HSMAPI-" plus the index, so index 12 gives "HSMAPI-12".
		int rt = comm.generateKey(null, keyType, keyFlag, keyIndex,
				"HSMAPI-" + keyIndex, key);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 密钥输出函数 实现一个密钥的输出，即将指定的密钥用另一个密钥加密输出
	 * 
	 * @param encMode
	 *            密钥加密模式
	 * @param kek
	 *            密钥加密密钥
	 * @param kekDspMode
	 *            kek的分散模式
	 * @param kekDisper
	 *            kek的分散因子
	 * @param processMode
	 *            KEK的运算模式
	 * @param process
	 *            KEK的运算因子
	 * @param dstKey
	 *            输出密钥
	 * @param dstDspMode
	 *            输出密钥的分散模式
	 * @param dstDisper
	 *            输出密钥的分散因子
	 * @param cipherKey
	 *            输出的被加密的密钥密文
	 * @return <table>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>密码函数未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>源密钥类型不匹配
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>加密模式超出范围
	 *         <td>
	 *         <td>4</td>
	 *         <p>
	 *         <tr>
	 *         <td>分散模式超出范围
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>分散因子错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>算法模式错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥穿透错误
	 *         <td>
	 *         <td>12</td>
	 *         <p>
	 *         <tr>
	 *         <td>加密机操作失败
	 *         <td>
	 *         <td>13</td>
	 */
	public int TA_ExportKey(int encMode, TKey kek, int kekDspMode, String kekDisper,
			int processMode, String process, TKey dstKey, int dstDspMode, String dstDisper,
			String keyHead, Map<String, String> cipherKey) throws TaHsmException {
		int rt = 0;
		String newDisper_kek = null;
		String newDisper_dst = null;
		// dstDspMode alone decides for both factors. 0 passes the kek and destination factors
		// through getNewDipsersion; any other value sends both as given.
		if (dstDspMode == 0) {
			newDisper_kek = comm.getNewDipsersion(kekDisper);
			newDisper_dst = comm.getNewDipsersion(dstDisper);
		} else {
			newDisper_kek = kekDisper;
			newDisper_dst = dstDisper;
		}

		// The key types sent are taken from kek and dstKey themselves.
		rt = comm.exportKey_SH(null, encMode, kek.getKeyType(), kek, newDisper_kek, processMode,
				process, dstKey.getKeyType(), dstKey, newDisper_dst, keyHead, cipherKey);
		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 密钥分散函数 实现用密钥分散因子生成一个新的密钥。
	 * 
	 * @param srcKeyIndex
	 *            源密钥索引值
	 * @param dstKeyIndex
	 *            目标密钥索引值
	 * @param dstKeyFlag
	 *            目标密钥标识位
	 * @param dstkeyType
	 *            目标密钥类型
	 * @param dispersion
	 *            分散因子
	 * @return <table>
	 *         <p>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>密码函数未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>源密钥索引值超出范围
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>目标密钥索引值超出范围
	 *         <td>
	 *         <td>4</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥分散因子错误
	 *         <td>
	 *         <td>6</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥分散算法错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>加密机操作失败
	 *         <td>
	 *         <td>10</td>
	 */
	public int TA_DisperKey(TKey srckey, TKey dstkey, char dstKeyFlag, String dstkeyType,
			byte[] dispersion) throws TaHsmException {
		// Both key IDs must lie in 0..2048.
		if (srckey.getKeyID() < 0 || srckey.getKeyID() > 2048)
			throw new TaHsmException(
					"TA_DisperKey, Parameter srckeyIndex should between 0-2048 ");
		if (dstkey.getKeyID() < 0 || dstkey.getKeyID() > 2048)
			throw new TaHsmException(
					"TA_DisperKey, Parameter dstkeyIndex should between 0-2048 ");
		// The factor must be a whole number of 8-byte blocks, such as 16 bytes for two, and an
		// empty array passes. A null array throws NullPointerException here.
		if (dispersion.length % 8 != 0) {
			throw new TaHsmException("TA_DisperKey, Parameter dispersion Inviad.");
		}
		// The factor is sent as hex with dispersion mode '0', and the new key is labelled
		// "HSMAPI-" plus the destination key ID.
		int rt = comm.disperKey(null, srckey, srckey.getKeyType(), dstkey, dstkeyType, dstKeyFlag,
				'0', form.byteToHexString(dispersion), "HSMAPI-" + dstkey.getKeyID());

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 输出IC卡密钥函数 用指定密钥将指定密钥加密输出，输出密钥包含了IC卡密钥相关信息，密文密钥可以直接导入IC卡中
	 * 
	 * @param tk_Index
	 *            保护密钥的索引值
	 * @param tk_dispersion
	 *            传输密钥的分散因子
	 * @param ak_Index
	 *            主密钥的索引值
	 * @param ak_dispersion
	 *            主密钥的分散因子
	 * @param keyMessage
	 *            密钥的描述信息，包括输出方式，密钥版本，密钥标识，应用密钥的密钥校验值，IC卡密钥方案
	 * @return
	 * @throws TaHsmException
	 * 			<p>
	 *            <tr>
	 *            <td>返回表
	 *            <td>
	 *            <th>表示</th>
	 *            <th>返回值</th>
	 *            <p>
	 *            <tr>
	 *            <td>操作成功
	 *            <td>
	 *            <td>0</td>
	 *            <p>
	 *            <tr>
	 *            <td>参数错误
	 *            <td>
	 *            <td>1</td>
	 *            <p>
	 *            <tr>
	 *            <td>密码函数未初始化
	 *            <td>
	 *            <td>2</td>
	 *            <p>
	 *            <tr>
	 *            <td>TK索引值超出范围
	 *            <td>
	 *            <td>8</td>
	 *            <p>
	 *            <tr>
	 *            <td>TK密钥类型不匹配
	 *            <td>
	 *            <td>9</td>
	 *            <p>
	 *            <tr>
	 *            <td>TK密钥分散级别错误
	 *            <td>
	 *            <td>10</td>
	 *            <p>
	 *            <tr>
	 *            <td>TK密钥分散值错误
	 *            <td>
	 *            <td>11</td>
	 *            <p>
	 *            <tr>
	 *            <td>ACKEY的索引值超出范围
	 *            <td>
	 *            <td>12</td>
	 *            <p>
	 *            <tr>
	 *            <td>AC密钥分散级别错误
	 *            <td>
	 *            <td>13</td>
	 *            <p>
	 *            <tr>
	 *            <td>AC密钥分散值错误
	 *            <td>
	 *            <td>14</td>
	 *            <p>
	 *            <tr>
	 *            <td>AC密钥类型错误
	 *            <td>
	 *            <td>15</td>
	 *            <p>
	 *            <tr>
	 *            <td>密钥穿透错误
	 *            <td>
	 *            <td>20</td>
	 *            <p>
	 *            <tr>
	 *            <td>密钥机操作失败
	 *            <td>
	 *            <td>21
	 *            </td>
	 */
	public int TA_ExportCipherKeyByTK(TKey tk, String tk_Type, byte[] tk_dispersion, TKey ak,
			String ak_Type, byte[] ak_dispersion, taKeyParameter keyMessage)
			throws TaHsmException {
		// 检查入参
		if (tk.getKeyID() < 0 || tk.getKeyID() > 2048)
			throw new TaHsmException(
					"TA_DisperKey, Parameter tk_Index should between 0-2048 ");
		// Both key IDs must lie in 0..2048.
		if (ak.getKeyID() < 0 || ak.getKeyID() > 2048)
			throw new TaHsmException(
					"TA_DisperKey, Parameter ak_Index should between 0-2048 ");

		char keyflag = Character.MIN_VALUE;
		{
			keyflag = comm.getKeyFlag(null, tk);
		}
		int mode = 0;
		// Mode 3 is used for X and U transport keys and 1 for the rest, the same rule as for MACs.
		mode = (keyflag == 'X' || keyflag == 'U') ? 3 : 1;
		int rt = comm.exportICKey(null, tk, tk_Type,
				form.byteToHexString(tk_dispersion), ak, ak_Type,
				form.byteToHexString(ak_dispersion), 0, mode, keyMessage);
		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * RSA导出密钥 实现将Key导出 (配合TA PKI使用) RSA算法模式 公钥主体外层再用SM2公钥封装
	 * 
	 * @param encMode
	 *            密钥加密模式：1：ECB模式 2：CBC模式
	 * @param srckey
	 *            源密钥
	 * @param dstDspMode
	 *            输出密钥分散模式
	 *            <p>
	 *            1：prodMode =RSARSA ==>d=(N0~x) ,其中x为保护密钥分散因子中的比特数
	 * @param srcDsp
	 *            源密钥分散因子
	 * @param rsaPublicKey
	 *            RSA公钥
	 * @param macPublicKey
	 *            MAC公钥
	 * @param authData
	 *            认证信息
	 * @param dstKey
	 *            输出密钥信息：适用对称密钥
	 *            <p>
	 * @param rsaKeyDesnDer
	 *            被公钥加密的密钥描述文
	 * @param macPublicKeyDer
	 *            被公钥加密的随机数
	 * @param rsaKeyAuthData
	 *            主体公钥数据的MAC
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>源密钥索引值不在范围
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密模式密钥范围
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>源密钥类型不匹配
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥分散方案不存在 或者 非法
	 *             <td>
	 *             <td>10</td>
	 *             <p>
	 *             <tr>
	 *             <td>输入的RSA公钥不存在，已
	 *             <br>
	 *             经使用过，或者模数比特数不对
	 *             <td>
	 *             <td>31</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA公钥数据长度不正确，的
	 *             <br>
	 *             ASN.1 编码错误
	 *             <td>
	 *             <td>32</td>
	 *             <p>
	 *             <tr>
	 *             <td>EXPONENT 不正确
	 *             <td>
	 *             <td>33</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA 密钥数据 MAC 错误 或者 RSA 密钥数据长度错误
	 *             <td>
	 *             <td>34</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥穿透错误：非法的密钥使用
	 *             <br>
	 *             方法
	 *             <td>
	 *             <td>18</td>
	 *             <p>
	 *             <tr>
	 *             <td>产生原始密钥错误
	 *             <td>
	 *             <td>19</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_ExcportKeyByRSAKey(TKey srcKey, int dspMode, String srcKeyDisper,
			TKey rsaPublicKey, String rsaKeyAuthData, String macPublicKey,
			Map<String, String> keyCipher) throws TaHsmException {
		// The factor starts empty, so the branch for a non-zero dspMode builds it by
		// concatenation.
		String newDisper = "";
		char tDspMode = '1';// 密钥分散模式（1：prodMode =RSARSA ==>D=(N0: x)
		// dspMode 0 passes srcKeyDisper through getNewDipsersion, and any other value uses it as
		// given. tDspMode is '1' either way.
		if (dspMode == 0) {
			newDisper = comm.getNewDipsersion(srcKeyDisper);
			tDspMode = '1';// 仅支持一级分散
		} else {
			newDisper = newDisper + srcKeyDisper;
			tDspMode = '1';// 仅支持一级分散
		}

		// 判断被穿透公钥种类
		switch (TA_TYPES.typeTable.get(srcKey.getKeyType())) {
			/**
			 * 加密密钥用于分散密钥 根据密钥分散因子对源密钥进行分散处理
			 */
			case ZMK:
			case KEK:
			case MK_AC:
			case MDK:
			case ZEK:
			case DEK:
				// Direct types export srcKey itself, with the prepared dispersion and mode 1.
				return comm.exportSymmKeyByRSAKey(null, 1, srcKey.getKeyType(), srcKey,
						newDisper, rsaPublicKey, rsaKeyAuthData, macPublicKey, keyCipher);
			/**
			 * 加密密钥用于直接保护密钥
			 */
			case MK_SMI:
			case MK_SMC:
			case MK_DAK:
			case MK_DN:
			case KMC:
				// 分散出密钥
				TKey tmpKey = new TKey("000", 0);
				// 得到当前密钥标识
				Map<String, String> m = new Hashtable<String, String>();
				char[] caFlag = new char[1];
				int rt = 0;
				{
					// getKeyInfo fills m. Its "keyFlag" entry must be present and not empty, or
					// the next line throws.
					comm.getKeyInfo(null, srcKey, m);// 获取相关密钥信息，以进行下一步分散
					// Only the first character of the stored flag is used for the dispersion.
					m.get("keyFlag").getChars(0, 1, caFlag, 0);
					// 分散当前密钥
					rt = comm.disperKey(null, srcKey, srcKey.getKeyType(), tmpKey,
							tmpKey.getKeyType(), caFlag[0], tDspMode, newDisper, null);
					// A dispersion failure returns its code before anything is exported.
					if (rt != 0)
						return rt;
				}
				// tmpKey was an output of disperKey, so its type is set back to "000" before the
				// export reads it.
				tmpKey.setKeyType("000");
				// The dispersed tmpKey is exported with no further dispersion.
				return comm.exportSymmKeyByRSAKey(null, 1, tmpKey.getKeyType(), tmpKey, null,
						rsaPublicKey, rsaKeyAuthData, macPublicKey, keyCipher);
		}
		// Reached only for a type that typeTable holds but the switch does not list. A type
		// missing from typeTable makes the switch throw NullPointerException instead.
		throw new TaHsmException(
				"TA_ExcportKeyByRSAKey, Param srcKey keyType Invalid.");
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * RSA导入密钥 实现密钥导入功能 包括内部密钥交换以及公私钥穿透功能。被导入密钥为对称密钥 (配合TA PKI使用) RSA算法模式 公钥主体外层再用SM2公钥封装
	 * 
	 * @param keyCipher
	 *            密钥密文（通过svSvrTAImportKeyInfoCipher 函数得到）
	 * @param keyFlag
	 *            密钥标识位(4种 16进制+'0'/'1)(域1) 如“10”+’1’/’0’:（输入时）密钥为密钥交换密钥；
	 *            （输出时）密钥为密钥交换密钥+输入密钥为双倍长。
	 * @param rsaPriKey
	 *            加密方RSA私钥
	 * @param authData
	 *            认证信息
	 * @param dstDsp
	 *            导入密钥分散因子，无分散则为空
	 * @param dstKey
	 *            导入密钥
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>目标密钥索引值不在范围
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>输入密钥标识用错
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥类型错误 等同于密钥模式
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>输入的RSA私钥不存在，已
	 *             <br>
	 *             经使用过，或者模数比特数不对
	 *             <td>
	 *             <td>31</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA 密钥数据的保护 MAC校验失败
	 *             <br>
	 *             或者 RSA密钥数据密文的长度不正确
	 *             <td>
	 *             <td>32</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥密文格式错误
	 *             <td>
	 *             <td>33</td>
	 *             <p>
	 *             <tr>
	 *             <td>信息描述部分的长度不正确
	 *             <td>
	 *             <td>34</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥类型错误 等同于密钥模式
	 *             <td>
	 *             <td>35</td>
	 *             <p>
	 *             <tr>
	 *             <td>分号数目错误
	 *             <td>
	 *             <td>36</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥数据长度错误
	 *             <td>
	 *             <td>37</td>
	 *             <p>
	 *             <tr>
	 *             <td>无效密钥分散值 不存在,GP分散方案，计算方式错误等
	 *             <td>
	 *             <td>38</td>
	 *             <p>
	 *             <tr>
	 *             <td>生成MAC错误
	 *             <td>
	 *             <td>39</td>
	 *             <p>
	 *             <tr>
	 *             <td>无效的密钥穿透功能
	 *             <td>
	 *             <td>20</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_ImportKeyByRSAKey(Map<String, String> keyCipher, char keyFlag,
			TKey rsaPrivateKey, String keyTag, TKey key) throws TaHsmException {

		// 判断密钥种类
		switch (TA_TYPES.typeTable.get(key.getKeyType())) {
			/**
			 * 加密密钥用于分散密钥 根据密钥分散因子对源密钥进行分散处理
			 */
			case ZMK:
			case KEK:
			case MK_AC:
			case MDK:
			case ZEK:
			case DEK:
				// Direct types are imported straight into key, with mode 1 and keyTag.
				return comm.importSymmKeyByRSAKey(null, keyCipher, 1, key.getKeyType(), keyFlag,
						rsaPrivateKey, keyTag, key);
			/**
			 * 加密密钥用于直接保护密钥
			 */
			case MK_SMI:
			case MK_SMC:
			case MK_DAK:
			case MK_DN:
			case KMC:
				// 分散出密钥
				TKey keyLmk = new TKey("000", 0);
				int rt = 0;
				{
					// For these types the key is not imported into key directly. It is first
					// imported under the RSA private key into a temporary key, keyLmk, of type
					// "000". keyTag is passed only in the direct branch.
					rt = comm.importSymmKeyByRSAKey(null, keyCipher, 1, keyLmk.getKeyType(),
							keyFlag, rsaPrivateKey, null, keyLmk);
					if (rt != 0)
						return rt;
				}
				Map<String, String> key_Zmk = new Hashtable<String, String>();
				// keyLmk is then exported under itself, and the result is collected in key_Zmk.
				rt = comm.exportKey_SH(null, 0, "000", keyLmk, null, 0, null, "000", keyLmk, null,
						null, key_Zmk);
				if (rt != 0)
					return rt;

				// Finally, key_Zmk is imported under keyLmk into key with keyFlag. A non-zero code
				// from an earlier step returns before this one runs.
				return comm.importKey_SI(null, 0, "000", keyLmk, null, 0, null, key_Zmk, null, null,
						null, keyFlag, key);
		}
		throw new TaHsmException(
				"TA_ExcportKeyByRSAKey, Param srcKey keyType Invalid.");
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * SM2导出密钥 实现将Key导出 (配合MW PKI使用) 椭圆曲线算法 公钥主体外层再用SM2公钥封装
	 * 
	 * @param encMode
	 *            密钥加密模式：1：ECB模式 2：CBC模式
	 * @param srckey
	 *            源密钥
	 * @param dstDspMode
	 *            输出密钥分散模式 HSM保护密钥索引值:brcProdMode ~= kek
	 *            不分散添加分散级数：brcProdMode Cracow分散方案 x次分散:
	 *            brcProdMode ~= x;
	 *            <p>
	 *            如：UniCMS_Prod =3,表明用产品名称对保护密钥进行3层分散 d = {N0}
	 *            其中x为保护密钥分散因子中的比特数
	 * @param srcDsp
	 *            源密钥分散因子
	 * @param sm2PublicKey
	 *            SM2公钥
	 * @param authData
	 *            认证信息
	 * @param macPublicKey
	 *            MAC认证公钥，双公钥模式下有效
	 * @param dstKey
	 *            输出密钥信息：适用对称密钥
	 *            <p>
	 * @param rsaKeyDesnDer
	 *            被公钥加密的密钥描述文
	 * @param macPublicKeyDer
	 *            被公钥加密的随机数
	 * @param macPublicKeyMac
	 *            主体公钥数据的MAC
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>源密钥索引值不在范围
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密模式密钥范围
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>源密钥类型不匹配
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥分散方案不存在 或者 非法,或者加密密钥与所穿透的SM2类型不一致
	 *             <td>
	 *             <td>10</td>
	 *             <p>
	 *             <tr>
	 *             <td>输入的SM2 公钥不存在，已
	 *             <br>
	 *             经使用过，或者模数比特数不对
	 *             <td>
	 *             <td>31</td>
	 *             <p>
	 *             <tr>
	 *             <td>解密失败
	 *             <td>
	 *             <td>32</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥数据长度不正确
	 *             <td>
	 *             <td>33</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥数据的MAC 错误
	 *             <td>
	 *             <td>34</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥长度错误：非法的密钥
	 *             <br>
	 *             长度标志位
	 *             <p>
	 *             <tr>
	 *             <td>密钥穿透错误：非法的密钥使用
	 *             <br>
	 *             方法
	 *             <td>
	 *             <td>18</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_ExportKeyBySM2Key(TKey srcKey, int dspMode, String srcKeyDisper,
			TKey sm2PublicKey, String sm2KeyAuthData, String macPublicKey,
			Map<String, String> keyCipher) throws TaHsmException {
		String newDisper = "";
		char tDspMode = '1';// 密钥分散模式（1：prodMode =RSARSA ==>D=(N0: x)
		if (dspMode == 0) {
			newDisper = comm.getNewDipsersion(srcKeyDisper);
			tDspMode = '1';// 仅支持一级分散
		} else {
			newDisper = newDisper + srcKeyDisper;
			tDspMode = '1';
		}

		// 判断被穿透公钥种类
		switch (TA_TYPES.typeTable.get(srcKey.getKeyType())) {
			/**
			 * 加密密钥用于分散密钥 根据密钥分散因子对源密钥进行分散处理
			 */
			case ZMK:
			case KEK:
			case MK_AC:
			case MDK:
			case ZEK:
			case DEK:
				// Same split as the RSA export: direct types export srcKey with the dispersion,
				// and the others go through a dispersed temporary key.
				return comm.exportSymmKeyBySm2Key_TX(null, srcKey.getKeyType(), srcKey, newDisper,
						sm2PublicKey, sm2KeyAuthData, macPublicKey, keyCipher);
			/**
			 * 加密密钥用于直接保护密钥
			 */
			case MK_SMI:
			case MK_SMC:
			case MK_DAK:
			case MK_DN:
			case KMC:
				// 分散出密钥
				TKey tmpKey = new TKey("000", 0);
				// 得到当前密钥标识
				Map<String, String> m = new Hashtable<String, String>();
				char[] caFlag = new char[1];
				int rt = 0;
				{
					comm.getKeyInfo(null, srcKey, m);// 获取相关密钥信息，以进行下一步分散
					// As in the RSA export, the flag from getKeyInfo must be present, and only its
					// first character is used.
					m.get("keyFlag").getChars(0, 1, caFlag, 0);
					// 分散当前密钥
					rt = comm.disperKey(null, srcKey, srcKey.getKeyType(), tmpKey,
							tmpKey.getKeyType(), caFlag[0], tDspMode, newDisper, null);
					if (rt != 0)
						return rt;
				}
				// Set back to "000" because tmpKey was an output of disperKey.
				tmpKey.setKeyType("000");
				return comm.exportSymmKeyBySm2Key_TX(null, tmpKey.getKeyType(), tmpKey, null,
						sm2PublicKey, sm2KeyAuthData, macPublicKey, keyCipher);
		}
		throw new TaHsmException(
				"TA_ExcportKeyByRSAKey, Param srcKey keyType Invalid.");
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * SM2导入密钥 实现密钥导入功能 包括内部密钥交换以及公私钥穿透功能。被导入密钥为对称密钥 (配合MW PKI使用) RSA算法模式
	 * 公钥主体外层再用SM2公钥封装
	 * 
	 * @param keyCipher
	 *            密钥密文（通过svSvrTAImportKeyInfoCipher 函数得到）
	 * @param keyFlag
	 *            密钥标识位(4种 16进制+'0'/'1)(域1) 如“10”+’1’/’0’:（输入时）密钥为密钥交换密钥；
	 *            （输出时）密钥为密钥交换密钥+输入密钥为双倍长。
	 * @param sm2PriKey
	 *            加密方SM2私钥
	 * @param authData
	 *            认证信息
	 * @param dstDsp
	 *            导入密钥分散因子，无分散则为空
	 * @param dstKey
	 *            导入密钥
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>目标密钥索引值不在范围
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>输入密钥标识用错
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥类型错误 等同于密钥模式
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>输入的SM2私钥不存在，已
	 *             <br>
	 *             经使用过，或者模数比特数不对
	 *             <td>
	 *             <td>31</td>
	 *             <p>
	 *             <tr>
	 *             <td>SM2 密钥数据的保护 MAC校验失败
	 *             <br>
	 *             或者 SM2密钥数据密文的长度不正确
	 *             <td>
	 *             <td>32</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥密文格式错误
	 *             <td>
	 *             <td>33</td>
	 *             <p>
	 *             <tr>
	 *             <td>信息描述部分的长度不正确
	 *             <td>
	 *             <td>34</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥类型错误 等同于密钥模式
	 *             <td>
	 *             <td>35</td>
	 *             <p>
	 *             <tr>
	 *             <td>分号数目错误
	 *             <td>
	 *             <td>36</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥数据长度错误
	 *             <td>
	 *             <td>37</td>
	 *             <p>
	 *             <tr>
	 *             <td>无效密钥分散值
	 *             <br>
	 *             不存在,GP分散方案，计算方式错误等
	 *             <td>
	 *             <td>38</td>
	 *             <p>
	 *             <tr>
	 *             <td>生成MAC错误
	 *             <td>
	 *             <td>39</td>
	 *             <p>
	 *             <tr>
	 *             <td>无效的密钥穿透功能
	 *             <td>
	 *             <td>20</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_ImportKeyBySM2Key(Map<String, String> keyCipher, char keyFlag,
			TKey sm2PrivateKey, String keyTag, TKey key) throws TaHsmException {

		// 判断密钥种类
		switch (TA_TYPES.typeTable.get(key.getKeyType())) {
			/**
			 * 加密密钥用于分散密钥 根据密钥分散因子对源密钥进行分散处理
			 */
			case ZMK:
			case KEK:
			case MK_AC:
			case MDK:
			case ZEK:
			case DEK:
				// Direct types are imported straight into key under the SM2 private key, with
				// keyTag.
				return comm.importSymmKeyBySM2Key_TY(null, keyCipher, key.getKeyType(), keyFlag,
						sm2PrivateKey, keyTag, key);
			/**
			 * 加密密钥用于直接保护密钥
			 */
			case MK_SMI:
			case MK_SMC:
			case MK_DAK:
			case MK_DN:
			case KMC:
				// 分散出密钥
				TKey keyLmk = new TKey("000", 0);
				int rt = 0;
				{
					// Same three steps as the RSA import: import into a temporary "000" key,
					// export it under itself, then import the result into key.
					rt = comm.importSymmKeyBySM2Key_TY(null, keyCipher, keyLmk.getKeyType(),
							keyFlag, sm2PrivateKey, null, keyLmk);
					if (rt != 0)
						return rt;
				}
				Map<String, String> key_Zmk = new Hashtable<String, String>();
				rt = comm.exportKey_SH(null, 0, "000", keyLmk, null, 0, null, "000", keyLmk, null,
						null, key_Zmk);
				if (rt != 0)
					return rt;

				return comm.importKey_SI(null, 0, "000", keyLmk, null, 0, null, key_Zmk, null, null,
						null, keyFlag, key);
		}
		throw new TaHsmException(
				"TA_ExcportKeyByRSAKey, Param srcKey keyType Invalid.");
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 密钥分散函数 实现用数据 加密或解密数据。
	 * 
	 * @param key
	 *            密钥信息
	 * @param keyType
	 *            算法类型
	 * @param dispersion
	 *            保护密钥索引值
	 * @param processfactor
	 *            密钥运算因子
	 * @param pucData
	 *            输入：原文数据 输出：加解密结果
	 * @return <table>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>密码函数未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算因子错误
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引值超出范围
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>SOC密码设备故障
	 *         <td>
	 *         <td>6</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算算法错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算参数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算填充类型错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算明文长度错误
	 *         <td>
	 *         <td>12</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算密文长度错误
	 */

	public int TA_EncryptData(TKey key, String keyType, byte[] dispersion,
			byte[] processfactor, TCipher pucData) throws TaHsmException {
		// Key IDs from 0 through 2048 are accepted, both ends included.
		if (key.getKeyID() < 0 || key.getKeyID() > 2048)
			throw new TaHsmException(
					"TA_EncryptData, Parameter key should between 0-2048 ");

		// sProcess is taken before the null replacement below, so a null processfactor is sent as
		// null, not as an empty string.
		String sProcess = (processfactor == null) ? null
				: form.byteToHexString(processfactor);
		// Null counts as empty for the length check below.
		if (processfactor == null) {
			processfactor = new byte[0];
		}

		int processMode = 0;
		// The factor length in bytes picks the process mode: 0 gives 0, 8 gives 1 and 16 gives 2.
		// Any other length throws.
		switch (processfactor.length) {
			case 0:
				processMode = 0;
				break;
			case 8:
				processMode = 1;
				break;
			case 16:
				processMode = 2;
				break;
			default:
				throw new TaHsmException(
						"TA_EncryptData, Parameter processMode Invalid.");
		}

		// This overload always sends encryption mode 0 and pad mode 0; the overload with padmode
		// sends the caller's value.
		int rt = comm.encrypt(null, key, keyType, 0,
				form.byteToHexString(dispersion), processMode, sProcess, 0, null, pucData);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 数据解密 实现用数据 加密或解密数据。
	 * 
	 * @param key
	 *            密钥信息
	 * @param keyType
	 *            算法类型
	 * @param dispersion
	 *            保护密钥索引值
	 * @param processfactor
	 *            密钥运算因子
	 * @param pucData
	 *            输入：原文数据 输出：加解密结果
	 * @return <table>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>密码函数未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算因子错误
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引值超出范围
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>SOC密码设备故障
	 *         <td>
	 *         <td>6</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算算法错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算参数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算填充类型错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算明文长度错误
	 *         <td>
	 *         <td>12</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算密文长度错误
	 */
	public int TA_DecryptData(TKey key, String keyType, byte[] dispersion,
			byte[] processfactor, TCipher pucData) throws TaHsmException {
		if (key.getKeyID() < 0 || key.getKeyID() > 2048)
			throw new TaHsmException(
					"TA_DecryptData, Parameter key should between 0-2048 ");

		String sProcess = (processfactor == null) ? null
				: form.byteToHexString(processfactor);
		if (processfactor == null) {
			processfactor = new byte[0];
		}

		int processMode = 0;
		switch (processfactor.length) {
			case 0:
				processMode = 0;
				break;
			case 8:
				processMode = 1;
				break;
			case 16:
				processMode = 2;
				break;
			default:
				throw new TaHsmException(
						"TA_DecryptData, Parameter processfactor Invalid.");
		}

		// This overload always sends pad mode 5; the overload with padmode sends the caller's
		// value.
		int rt = comm.decrypt(null, key, keyType, 0,
				form.byteToHexString(dispersion), processMode, sProcess, 5, null, pucData);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 密钥分散函数 实现用数据 加密或解密数据。
	 * 
	 * @param key
	 *            密钥信息
	 * @param keyType
	 *            算法类型
	 * @param dispersion
	 *            保护密钥索引值
	 * @param processfactor
	 *            密钥运算因子
	 * @param padMode
	 *            密钥填充模式：0:不做填充 1:补'0' 2:按pkcs#5填充 3:ISO9797
	 *            padding method 1(填充'0x00'直到八字节对齐) 4:ISO9797 padding method
	 *            2(使用填充规则88 00 00 00 00 00 00 00) 5:CBC，PBOC特殊填充
	 * @param pucData
	 *            输入：原文数据 输出：加解密结果
	 * @return <table>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>密码函数未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算因子错误
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引值超出范围
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>SOC密码设备故障
	 *         <td>
	 *         <td>6</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算算法错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算参数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算填充类型错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算明文长度错误
	 *         <td>
	 *         <td>12</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算密文长度错误
	 */
	public int TA_EncryptData(TKey key, String keyType, byte[] dispersion,
			byte[] processfactor, int padmode, TCipher pucData)
			throws TaHsmException {
		if (key.getKeyID() < 0 || key.getKeyID() > 2048)
			throw new TaHsmException(
					"TA_EncryptData, Parameter key should between 0-2048 ");

		String sProcess = (processfactor == null) ? null
				: form.byteToHexString(processfactor);
		if (processfactor == null) {
			processfactor = new byte[0];
		}

		int processMode = 0;
		switch (processfactor.length) {
			case 0:
				processMode = 0;
				break;
			case 8:
				processMode = 1;
				break;
			case 16:
				processMode = 2;
				break;
			default:
				throw new TaHsmException(
						"TA_EncryptData, Parameter processMode Invalid.");
		}

		// Same as the fixed-pad overload, but padmode is passed through unchecked.
		int rt = comm.encrypt(null, key, keyType, 0,
				form.byteToHexString(dispersion), processMode, sProcess, padmode, null, pucData);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 数据解密 实现用数据 加密或解密数据。
	 * 
	 * @param key
	 *            密钥信息
	 * @param keyType
	 *            算法类型
	 * @param dispersion
	 *            保护密钥索引值
	 * @param processfactor
	 *            密钥运算因子
	 * @param padMode
	 *            密钥填充模式：0:不做填充 1:补'0' 2:按pkcs#5填充 3:ISO9797
	 *            padding method 1(填充'0x00'直到八字节对齐) 4:ISO9797 padding method
	 *            2(使用填充规则88 00 00 00 00 00 00 00) 5:CBC，PBOC特殊填充
	 * @param pucData
	 *            输入：原文数据 输出：加解密结果
	 * @return <table>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>密码函数未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算因子错误
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引值超出范围
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>SOC密码设备故障
	 *         <td>
	 *         <td>6</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算算法错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算参数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算填充类型错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算明文长度错误
	 *         <td>
	 *         <td>12</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算密文长度错误
	 */
	public int TA_DecryptData(TKey key, String keyType, byte[] dispersion,
			byte[] processfactor, int padmode, TCipher pucData)
			throws TaHsmException {
		if (key.getKeyID() < 0 || key.getKeyID() > 2048)
			throw new TaHsmException(
					"TA_DecryptData, Parameter key should between 0-2048 ");

		String sProcess = (processfactor == null) ? null
				: form.byteToHexString(processfactor);
		if (processfactor == null) {
			processfactor = new byte[0];
		}

		int processMode = 0;
		switch (processfactor.length) {
			case 0:
				processMode = 0;
				break;
			case 8:
				processMode = 1;
				break;
			case 16:
				processMode = 2;
				break;
			default:
				throw new TaHsmException(
						"TA_DecryptData, Parameter processfactor Invalid.");
		}
		// padmode is passed through unchecked.
		int rt = comm.decrypt(null, key, keyType, 0,
				form.byteToHexString(dispersion), processMode, sProcess, padmode, null, pucData);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 密钥分散函数 实现用数据 加密或解密数据。
	 * 
	 * @param key
	 *            密钥信息
	 * @param keyType
	 *            算法类型
	 * @param dispersion
	 *            保护密钥索引值
	 * @param processfactor
	 *            密钥运算因子
	 * @param pucData
	 *            MAC原文数据 输出密文数据
	 * @return <table>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>密码函数未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算因子错误
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引值超出范围
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>SOC密码设备故障
	 *         <td>
	 *         <td>6</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算算法错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算参数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算填充类型错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算明文长度错误
	 *         <td>
	 *         <td>12</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥运算密文长度错误
	 */
	public int TA_GenerateMac(TKey key, String keyType, byte[] dispersion,
			byte[] processfactor, TCipher pucData) throws TaHsmException {

		// Here a null factor is sent as an empty hex string, not as null as in the encrypt and
		// decrypt methods.
		if (processfactor == null) {
			processfactor = new byte[0];
		}

		int processMode = 0;
		switch (processfactor.length) {
			case 0:
				processMode = 0;
				break;
			case 8:
				processMode = 1;
				break;
			case 16:
				processMode = 2;
				break;
			default:
				throw new TaHsmException(
						"TA_GenerateMac, Parameter processfactor Invalid.");
		}

		char keyFlag = Character.MIN_VALUE;
		// Both the MAC mode and the IV length below depend on the flag read here.
		keyFlag = comm.getKeyFlag(null, key);

		// X and U keys use MAC mode 3, and every other flag uses mode 1.
		int macMode = 1;
		switch (keyFlag) {
			case 'X':
			case 'U':
				macMode = 3;
				break;
			default:
				macMode = 1;
				break;
		}

		// The IV is all zeros: 16 hex characters (8 bytes) by default, and 32 (16 bytes) for L, P
		// and R keys.
		String IV = "0000000000000000";
		switch (keyFlag) {
			case 'L':
			case 'P':
			case 'R':
				IV = "00000000000000000000000000000000";
				break;  
			default:
				IV = "0000000000000000";
				break;
		}

		// Pad mode 1 is fixed. This method does not range-check the key ID.
		int rt = comm.genMac(null, key, keyType, macMode,
				form.byteToHexString(dispersion), processMode,
				form.byteToHexString(processfactor), 1, IV, pucData);

		return rt;
	}

	/////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * RSA密钥对生成函数 实现产生RSA密钥生成公私钥、弱校验、保存到密钥对数据库。
	 * 
	 * @param index
	 *            密钥索引值
	 * @param e
	 *            指数，奇数随机数
	 * @param modulusbits
	 *            模数比特数
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>模数比特数长度错误
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA密钥对生成错误
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_GenerateRsaKeyPair(int index, int e, int modulusbits,
			TKeyPair keyPair) throws TaHsmException {
		// Key-pair indexes run 0..64, narrower than the 0..2048 used for symmetric keys.
		if (index < 0 || index > 64)
			throw new TaHsmException(
					"TA_GenerateRsaKeyPair, Parameter index must between 0 and 64");
		// Java's % keeps the sign, so a negative odd e such as -3 gives -1 and is rejected along
		// with even values.
		if (e % 2 != 1) // 不是奇数
			throw new TaHsmException("TA_GenerateRsaKeyPair, Parameter e Invalid");
		// The modulus length must be whole bytes: 2048 passes and 2050 fails.
		if (modulusbits % 8 != 0)
			throw new TaHsmException("TA_GenerateRsaKeyPair, Parameter modulusbits Invalid");
		
		// The label is "HSMAPI-RSA-" plus the index.
		int rt = comm.genKeyPair_rsa(null, index, e, modulusbits, "HSMAPI-RSA-" + index, keyPair);
		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * TA获取RSA公钥 通过公钥索引获取水晶平台生成的公私钥对中的公钥，用于获取RSA公钥时候使用
	 * 
	 * @param rsaPubKey
	 *            RSA密钥索引值
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引值超出范围
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>SOC密码设备故障
	 *             <td>
	 *             <td>6</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引值未被使用
	 *             <td>
	 *             <td>7</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA公钥导出错误
	 *             <td>
	 *             <td>40</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_GetRSAPublicKey(TKey rsaPubKey) throws TaHsmException {
		// RSA public key IDs must lie in 0..64.
		if (rsaPubKey.getKeyID() < 0 || rsaPubKey.getKeyID() > 64)
			throw new TaHsmException(
					"TA_GetRSAPublicKey, Parameter sm2PubKey Invalid, keyID must between 0 and 64");

		return comm.getPubkey_rsa(null, rsaPubKey);
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * 生成RsaPublicKeyMac信息 通过RsaPublicKeyDer和RsaKeyAuthData生成RsaPublicKeyMac
	 * 
	 * @param rsaPublicKeyDer
	 *            被公钥加密的密钥描述文
	 * @param rsaKeyAuthData
	 *            主体公钥数据的MAC
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>数据格式错误
	 *             <td>
	 *             <td>7</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 *             <p>
	 *             <tr>
	 *             <td>RAM存储设备故障
	 *             <td>
	 *             <td>9</td>
	 *             <p>
	 *             <tr>
	 *             <td>数据长度不正确
	 *             <td>
	 *             <td>31</td>
	 */
	public int TA_GenerateRsaPublicKeyMAC(byte[] rsaPublicKeyDer, String rsaKeyAuthData,
			Map<String, String> retMac) throws TaHsmException {

		// rsaKeyAuthData is hex text and is converted to bytes before sending.
		return comm.generateRsaPublickeyMAC(null, rsaPublicKeyDer,
				form.hexStringToByteArray(rsaKeyAuthData), retMac);
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * 生成Sm2PublicKeyMac信息 通过Sm2PublicKeyDer和Sm2KeyAuthData生成Sm2PublicKeyMac
	 * 
	 * @param rsaPublicKeyDer
	 *            密钥描述文
	 * @param rsaKeyAuthData
	 *            主体公钥数据的MAC
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>数据格式错误
	 *             <td>
	 *             <td>7</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 *             <p>
	 *             <tr>
	 *             <td>RAM存储设备故障
	 *             <td>
	 *             <td>9</td>
	 *             <p>
	 *             <tr>
	 *             <td>数据长度不正确
	 *             <td>
	 *             <td>31</td>
	 */
	public int TA_GenerateSM2PublicKeyMAC(byte[] sm2PublicKeyDer, String sm2KeyAuthData,
			Map<String, String> retMac) throws TaHsmException {
		return comm.generateSM2PublickeyMAC(null, sm2PublicKeyDer,
				form.hexStringToByteArray(sm2KeyAuthData), retMac);
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * RSA私钥解密 通过RSA私钥解密数据（公钥加密数据）
	 * 
	 * @param rsaPriKey
	 *            RSA私钥
	 * @param hash_mode
	 *            HASH算法标识符："00"：SHA1 "01"：SHA256 "02"：NONE
	 * @param pucData
	 *            输入：解密后数据 输出：解密结果
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA算法错误
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA私钥索引值不存在
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA密钥索引超出范围
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>SOC密码设备故障
	 *             <td>
	 *             <td>6</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA数据填充错误
	 *             <td>
	 *             <td>31</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA数据长度错误
	 *             <td>
	 *             <td>32</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_RSAPrivateKey_Sign(TKey priKey, String hash_mode, TCipher pucData)
			throws TaHsmException {
		if (priKey.getKeyID() < 0 || priKey.getKeyID() > 64)
			throw new TaHsmException("TA_RSAPrivateKey_Sign, Parameter rsaPriKey Invalid.");

		// Index 0 means the key material travels in the TKey itself, so getKey must not be null in
		// that case.
		if ((priKey.getKeyID() == 0) && (priKey.getKey() == null))
			throw new TaHsmException("TA_RSAPrivateKey_Sign, Parameter rsaPriKey Invalid. ");

		if (pucData.getPlainText() == null)
			throw new TaHsmException("TA_RSAPrivateKey_Sign, Parameter pucData Invalid.");

		// hash_mode must be a two-character code such as "01".
		if (hash_mode == null || hash_mode.length() != 2)
			throw new TaHsmException("TA_RSAPrivateKey_Sign, Parameter hashMode Invalid.");

		int rt = comm.sign_rsa(null, priKey, hash_mode, pucData);
		return rt;
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * RSA公钥加密 通过RSA公钥加密数据
	 * 
	 * @param rsaPriKey
	 *            RSA公钥
	 * @param hash_mode
	 *            HASH算法标识符："00"：SHA1 "01"：SHA256 "02"：NONE
	 * @param pucData
	 *            输入：明文数据 输出：加密结果
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA算法错误
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA公钥索引值不存在
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA密钥索引值超出范围
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>SOC密码设备故障
	 *             <td>
	 *             <td>6</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA数据填充错误
	 *             <td>
	 *             <td>31</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA数据长度错误
	 *             <td>
	 *             <td>32</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_RSAPublicKey_Verify(TKey pubKey, String hash_mode, TCipher pucData)
			throws TaHsmException {
		if (pubKey.getKeyID() < 0 || pubKey.getKeyID() > 64)
			throw new TaHsmException("TA_RSAPublicKey_Verify, Parameter rsaPriKey Invalid.");

		if ((pubKey.getKeyID() == 0) && (pubKey.getKey() == null))
			throw new TaHsmException("TA_RSAPublicKey_Verify, Parameter rsaPriKey Invalid. ");

		// Verification needs both the plain text and the signature in pucData.
		if (pucData.getPlainText() == null || pucData.getCipherText() == null)
			throw new TaHsmException("TA_RSAPublicKey_Verify, Parameter pucData Invalid.");

		if (hash_mode == null || hash_mode.length() != 2)
			throw new TaHsmException("TA_RSAPublicKey_Verify, Parameter hashMode Invalid.");

		int rt = comm.verify_rsa(null, pubKey, hash_mode, pucData);
		return rt;
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * 生成SM2密钥对 实现产生SM2密钥生成公私钥、弱校验、保存到密钥对数据库。
	 * 
	 * @param index
	 *            密钥索引值
	 * @param keyPair
	 *            密钥对对象
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引越界
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥生成错误
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_GenerateSM2KeyPair(int index, TKeyPair keyPair)
			throws TaHsmException {
		// SM2 key-pair indexes run 0..64. The label is "HSMAPI-SM2-" plus the index.
		if (index < 0 || index > 64)
			throw new TaHsmException("TA_GenerateSM2KeyPair, Parameter index must between 0 and 64");
		// 调用生成密钥对函数,引入ID名称
		int rt = comm.genKeyPair_sm2(null, index, "HSMAPI-SM2-" + index, keyPair);
		return rt;
	}

	/////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * TA获取SM2公钥 通过公钥索引获取水晶平台生成的公私钥对中的公钥，用于获取SM2公钥时候使用
	 * 
	 * @param sm2PubKey
	 *            SM2密钥索引值
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引值超出范围
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>SOC密码设备故障
	 *             <td>
	 *             <td>6</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引值未被使用
	 *             <td>
	 *             <td>7</td>
	 *             <p>
	 *             <tr>
	 *             <td>RSA公钥导出错误
	 *             <td>
	 *             <td>40</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_GetSM2PublicKey(TKey sm2PubKey) throws TaHsmException {
		if (sm2PubKey.getKeyID() < 0 || sm2PubKey.getKeyID() > 64)
			throw new TaHsmException(
					"TA_GenerateSM2KeyPair, Parameter sm2PubKey Invalid, keyID must between 0 and 64");

		return comm.getPubkey_sm2(null, sm2PubKey);
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * SM2私钥加密 通过SM2私钥加密数据
	 * 
	 * @param priKey
	 *            SM2私钥
	 * @param UserID
	 *            所使用SM2密钥的用户ID
	 * @param pubKey
	 *            SM2公钥（使用完整SM2密钥时需要填入）防止送错公钥而导致计算错误
	 * @param pucData
	 *            输入：解密的数据 输出：加密后数据
	 * @return 
	 * 		<p>
	 * 		<tr> <td>返回表 <td> <th>表示</th> <th>返回值</th>
	 * 		<p>
	 * 		<tr> <td>操作成功 <td> <td>0</td>
	 * 		<p>
	 * 		<tr> <td>参数错误 <td> <td>1</td>
	 * 		<p>
	 * 		<tr> <td>密码函数未初始化 <td> <td>2</td>
	 * 		<p>
	 * 		<tr> <td>SM2私钥用户ID不匹配 <td> <td>3</td>
	 * 		<p>
	 * 		<tr> <td>SM2密钥索引超出范围 <td> <td>5</td>
	 * 		<p>
	 * 		<tr> <td>SOC密码设备故障 <td> <td>6</td>
	 * 		<p>
	 * 		<tr> <td>密钥索引值超出范围 <td> <td>7</td>
	 * 		<p>
	 * 		<tr> <td>密钥不存在 <td> <td>8</td>
	 * 		<p>
	 * 		<tr> <td>GP c198 error <td> <td>9</td>
	 * 		<p>
	 * 		<tr> <td>加密数据长度错误 <td> <td>11</td>
	 */
	public int TA_SM2PrivateKey_Sign(TKey priKey, byte[] UserID, TKey pubKey, TCipher pucData) throws TaHsmException {
		if (priKey.getKeyID() < 0 || priKey.getKeyID() > 64)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter priKey Invalid.");

		if ((priKey.getKeyID() == 0) && (pubKey == null))// 当索引为0且私钥为不完整密钥时，不提供公钥的情况下无法进行操作
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter pubKey Invalid.");

		// UserID may be null; otherwise it may be at most 32 bytes.
		if (UserID != null && UserID.length > 32)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter UserID Invalid.");

		if (pucData.getPlainText() == null)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter pucData Invalid.");

		// Reached only with a non-zero index. The public key is then referenced by the same index
		// as the private key.
		if (pubKey == null) {
			pubKey = new TKey("RSA_PublicID", priKey.getKeyID());
		}
		TKeyPair sm2keyPair = new TKeyPair(pubKey, priKey);
		// This overload always sends signing data mode 1.
		int rt = comm.sign_sm2(null, sm2keyPair, UserID, 1, pucData);

		return rt;
	}

	/////////////////////////////////////////////////////////////////////////////
	/**
	 * SM2私钥加密 通过SM2私钥加密数据
	 * 
	 * @param priKey
	 *            SM2私钥
	 * @param UserID
	 *            所使用SM2密钥的用户ID
	 * @param pubKey
	 *            SM2公钥（使用完整SM2密钥时需要填入）防止送错公钥而导致计算错误
	 * @param signDataMode
	 * 			模式值
	 * @param pucData
	 *            输入：解密的数据 输出：加密后数据
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>SM2私钥用户ID不匹配
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>SM2密钥索引超出范围
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>SOC密码设备故障
	 *             <td>
	 *             <td>6</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引值超出范围
	 *             <td>
	 *             <td>7</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥不存在
	 *             <td>
	 *             <td>8</td>
	 *             <p>
	 *             <tr>
	 *             <td>GP c198 error
	 *             <td>
	 *             <td>9</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密数据长度错误
	 *             <td>
	 *             <td>11</td>
	 */
	public int TA_SM2PrivateKey_Sign(TKey priKey, byte[] UserID, TKey pubKey, int signDataMode, TCipher pucData) throws TaHsmException {
		if (priKey.getKeyID() < 0 || priKey.getKeyID() > 64)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter priKey Invalid.");

		if ((priKey.getKeyID() == 0) && (pubKey == null))// 当索引为0且私钥为不完整密钥时，不提供公钥的情况下无法进行操作
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter pubKey Invalid.");

		if (UserID != null && UserID.length > 32)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter UserID Invalid.");

		if (pucData.getPlainText() == null)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter pucData Invalid.");

		if (pubKey == null) {
			pubKey = new TKey("RSA_PublicID", priKey.getKeyID());
		}
		TKeyPair sm2keyPair = new TKeyPair(pubKey, priKey);
		// The caller's signDataMode is passed through unchecked.
		int rt = comm.sign_sm2(null, sm2keyPair, UserID, signDataMode, pucData);

		return rt;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	/**
	 * SM2公钥解密 通过SM2公钥解密数据
	 * 
	 * @param pubKey
	 *            SM2公钥
	 * @param UserID
	 *            所使用SM2密钥的用户ID
	 * @param pucData
	 *            输入：加密的数据 输出：解密后数据
	 * @return 返回<a href="#retres">TaHsmException</a>
	 * */
	
	public int TA_SM2PublicKey_Verify(TKey pubKey, byte[] UserID, TCipher pucData) throws TaHsmException {
		if (pubKey.getKeyID() < 0 || pubKey.getKeyID() > 64)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter priKey Invalid.");

		if (UserID != null && UserID.length > 32)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter UserID Invalid.");

		if (pucData.getPlainText() == null || pucData.getCipherText() == null)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter pucData Invalid.");

		// This overload always sends data mode 1.
		int rt = comm.verify_sm2(null, pubKey, UserID, 1, pucData);

		return rt;
	}

	/////////////////////////////////////////////////////////////////////////////
	public int TA_SM2PublicKey_Verify(TKey pubKey, byte[] UserID, int signDataMode, TCipher pucData) throws TaHsmException {
		if (pubKey.getKeyID() < 0 || pubKey.getKeyID() > 64)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter priKey Invalid.");

		if (UserID != null && UserID.length > 32)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter UserID Invalid.");

		if (pucData.getPlainText() == null || pucData.getCipherText() == null)
			throw new TaHsmException("TA_SM2PrivateKey_Sign, Parameter pucData Invalid.");

		int rt = comm.verify_sm2(null, pubKey, UserID, signDataMode, pucData);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * SM2公钥加密 通过SM2公钥加密数据
	 * 
	 * @param pubKey
	 *            SM2公钥
	 * @param pucData
	 *            输入：明文数据 输出：加密结果
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引值超出范围
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥不存在
	 *             <td>
	 *             <td>4</td>
	 *             <p>
	 *             <tr>
	 *             <td>GG c198 error
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>SOC密码设备故障
	 *             <td>
	 *             <td>6</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密数据长度错误
	 *             <td>
	 *             <td>11</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_SM2PublicKey_Encrypt(TKey pubKey, TCipher pucData)
			throws TaHsmException {
		if (pubKey.getKeyID() < 0 || pubKey.getKeyID() > 64)
			throw new TaHsmException("TA_SM2PublicKey_Encrypt, Parameter pubKey Invalid.");

		// Encryption needs plain text in pucData.
		if (pucData.getPlainText() == null)
			throw new TaHsmException("TA_SM2PublicKey_Encrypt, Parameter pucData Invalid.");

		// 调用加密
		int rt = comm.encrypt_sm2(null, pubKey, pucData);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * SM2私钥公钥解密 通过SM2私钥解密数据
	 * 
	 * @param priKey
	 *            SM2私钥
	 * @param pucData
	 *            输入：解密的数据 输出：解密后数据
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>密码函数未初始化
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>SM2私钥密文不存在
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>SM2密钥索引超出范围
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>SOC密码设备故障
	 *             <td>
	 *             <td>6</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引值超出范围
	 *             <td>
	 *             <td>7</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥不存在
	 *             <td>
	 *             <td>8</td>
	 *             <p>
	 *             <tr>
	 *             <td>GP c198 error
	 *             <td>
	 *             <td>9</td>
	 *             <p>
	 *             <tr>
	 *             <td>解密数据长度错误
	 *             <td>
	 *             <td>11</td>
	 *             <p>
	 *             <tr>
	 *             <td>加密机操作失败
	 *             <td>
	 *             <td>8</td>
	 */
	public int TA_SM2PrivateKey_Decrypt(TKey priKey, TCipher pucData)
			throws TaHsmException {
		if (priKey.getKeyID() < 0 || priKey.getKeyID() > 64)
			throw new TaHsmException("TA_SM2PrivateKey_Decrypt, Parameter priKey Invalid.");

		// Decryption needs cipher text in pucData.
		if (pucData.getCipherText() == null)
			throw new TaHsmException("TA_SM2PrivateKey_Decrypt, Parameter pucData Invalid.");

		int rt = comm.decrypt_sm2(null, priKey, pucData);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 特有接口 Map<String, String> 对象说明 拥有下面的属性
	 * 
	 * <p>
	 * <table border="1" cellpadding="2" cellspacing="0">
	 * <tr bgcolor="#ccccff">
	 * <td align="left" colspan="1">key</td>
	 * <td align="center">value</td>
	 * <p>
	 * <tr>
	 * <td align="left">retCode</td>
	 * <td align="center">返回码</td>
	 * <p>
	 * <tr>
	 * <td align="left">pin_zpk</td>
	 * <td align="center">转加密密钥PIN密文</td>
	 * <p>
	 * <tr>
	 * <td align="left">mac</td>
	 * <td align="center">MAC</td>
	 * </table>
	 * </p>
	 * <p>
	 * 
	 * @param pan
	 *            转加密密钥PAD PAD -- Primary Account Number 1~24个十进制数组成的字符串
	 * @param macType
	 *            MAC计算模式
	 * @param macAddPad
	 *            MAC填充模式
	 * @param ret
	 *            转加密后返回INFO
	 * @return 返回<a href="#retres">TaHsmException</a>
	 * @param algmech
	 *            加密算法
	 * @param privateKey
	 *            PIN加密密钥
	 * @param pinMode_pubkey
	 *            PIN计算因子模式
	 * @param padMode_pubkey
	 *            数据填充模式
	 * @param zpk
	 *            转加密密钥
	 * @param pinMode_zpk
	 *            PIN计算因子模式
	 * */
	public int TA_TranslatePIN_ascii(int algmech, TKey privateKey,
			int pinMode_pubkey, int padMode_pubkey, TKey zpk, int pinMode_zpk,
			String pan, byte[] pin_pubkey, boolean needMac, int macMode,
			int macPadFlag, Map<String, String> ret) throws TaHsmException {

		if ((privateKey.getKeyID() < 0) || (privateKey.getKeyID() > 64))
			throw new TaHsmException("ascpinTranslate, Parameter privateKey Invalid, KeyID must be 0-64.");

		// As for signing, index 0 requires the key material in the TKey.
		if (privateKey.getKeyID() == 0 && privateKey.getKey() == null)
			throw new TaHsmException("ascpinTranslate, Parameter privateKey Invalid, Key cannot be null.");

		// pan must be 1 to 24 characters long; a null pan throws NullPointerException here.
		if (pan.length() > 24 || pan.length() < 1) {
			throw new TaHsmException("ascpinTranslate, Parameter pan length Invalid. ");
		}

		int rv = comm.ascPinTranslate(null, algmech, privateKey, pinMode_pubkey, padMode_pubkey,
				zpk, pinMode_zpk, pan, pin_pubkey, needMac, macMode, macPadFlag, ret);
		return rv;
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 特有接口 Map<String, String> 对象说明 拥有下面的属性
	 * 
	 * <p>
	 * <table border="1" cellpadding="2" cellspacing="0">
	 * <tr bgcolor="#ccccff">
	 * <td align="left" colspan="1">key</td>
	 * <td align="center">value</td>
	 * <p>
	 * <tr>
	 * <td align="left">retCode</td>
	 * <td align="center">返回码</td>
	 * <p>
	 * <tr>
	 * <td align="left">pin_zpk</td>
	 * <td align="center">转加密密钥PIN密文</td>
	 * </table>
	 * </p>
	 * <p>
	 * 
	 * @param pan
	 *            转加密密钥PAD PAD -- Primary Account Number 1~24个十进制数组成的字符串
	 * @param ret
	 *            转加密后返回INFO
	 * @return 返回<a href="#retres">TaHsmException</a>
	 * @param algmech
	 *            加密算法
	 * @param privateKey
	 *            PIN加密密钥
	 * @param pinMode_pubkey
	 *            PIN计算因子模式
	 * @param padMode_pubkey
	 *            数据填充模式
	 * @param zpk
	 *            转加密密钥
	 * @param pinMode_zpk
	 *            PIN计算因子模式
	 * */
	public int TA_TranslatePIN_binary(int algmech, TKey privateKey,
			int pinMode_pubkey, int padMode_pubkey, TKey zpk, int pinMode_zpk,
			String pan, byte[] pin_pubkey, boolean needMac, int macMode,
			int macPadFlag, Map<String, String> ret) throws TaHsmException {

		if ((privateKey.getKeyID() < 0) || (privateKey.getKeyID() > 64))
			throw new TaHsmException("TA_TranslatePIN_binary, Parameter privateKey Invalid, KeyID must be 0-64.");

		if (privateKey.getKeyID() == 0 && privateKey.getKey() == null)
			throw new TaHsmException("TA_TranslatePIN_binary, Parameter privateKey Invalid, Key cannot be null.");

		// The same pan length rule applies here.
		if (pan.length() > 24 || pan.length() < 1) {
			throw new TaHsmException("TA_TranslatePIN_binary, Parameter pan length Invalid. ");
		}

		int rv = comm.binaryPinTranslate(null, algmech, privateKey, pinMode_pubkey, padMode_pubkey,
				zpk, pinMode_zpk, pan, pin_pubkey, ret);

		return rv;
	}

	/////////////////////////////////////////////////////////////////////
	/**
	 * KMC密钥导出函数 实现KMC保护密钥的带后处理导出。
	 * 
	 * @param encMode
	 *            密钥加密模式
	 * @param srcKMC
	 *            导出密钥索引值
	 * @param srcDisper
	 *            源槽密
	 * @param processMode
	 *            运算模式
	 * @param count
	 *            运算因子
	 * @param srcKmcType
	 *            运算因子
	 * @param dstKMC
	 *            输出密钥
	 * @param dstDisper
	 *            输出密钥分散因子
	 * @param cipherKey
	 *            输出的密钥密文
	 * @return <table>
	 *         <p>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>库未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>加密模式模式错误
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>SM2密钥索引超出范围
	 *         <td>
	 *         <td>4</td>
	 *         <p>
	 *         <tr>
	 *         <td>源PMK密钥类型不匹配
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>分散因子错误
	 *         <td>
	 *         <td>7</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算算法错误
	 *         <td>
	 *         <td>8</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算参数错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>接口函数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>目的PMK密钥类型不匹配
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         <tr>
	 *         <td>未定义的内部错误
	 */
	public int TA_ExportKMC(int encMode, TKey srcKMC, String srcDisper, int processMode,
			String count, String srcKmcType, TKey dstKMC, String dstDisper,
			Map<String, String> cipherKey) throws TaHsmException {

		// The process factor is srcKmcType, count and 24 zeros, so 4-character values give 32
		// characters. Lengths are not checked in this method.
		String process = srcKmcType + count + "000000000000000000000000";

		// Both factors always go through getNewDipsersion; there is no dispersion-mode switch
		// here.
		String newDisper_src = comm.getNewDipsersion(srcDisper);
		String newDisper_dst = comm.getNewDipsersion(dstDisper);
		// Both keys are sent with type "011", whatever their own types are.
		int rt = comm.exportKey_SH(null, encMode, "011", srcKMC, newDisper_src, processMode,
				process, "011", dstKMC, newDisper_dst, null, cipherKey);

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 * KMC数据加密函数 实现KMC保护密钥对关键数据加密。
	 * 
	 * @param encMode
	 *            密钥加密模式
	 * @param kmc
	 *            密钥索引值
	 * @param kmcDspMode
	 *            密钥分散模式
	 * @param kmcDisper
	 *            密钥分散因子
	 * @param processMode
	 *            运算模式
	 * @param count
	 *            运算因子
	 * @param kmcType
	 *            运算因子
	 * @param padMode
	 *            填充方捨
	 * @param pucData
	 *            输入待运算的明文数据，输出运算后的密文数据
	 * @return
	 *         <p>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>库未初始化
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引超出范围
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>源密钥类型不匹配
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算算法错误
	 *         <td>
	 *         <td>8</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算参数错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>接口函数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>内部错误
	 *         <td>
	 *         <td>11</td>
	 */
	public int TA_KmcEncryptData(int encMode, TKey kmc, int kmcDspMode, String kmcDisper,
			int processMode, String count, String kmcType, int padMode, TCipher pucData)
			throws TaHsmException {
		int rt = 0;
		// encMode must be 0 or 1 and is passed through unchanged.
		if (encMode != 0 && encMode != 1)
			throw new TaHsmException("TA_KmcEncryptData, Parameter encMode Invalid.");

		// A null kmcDisper means no dispersion. Otherwise its length must be a multiple of 16
		// characters.
		if (kmcDisper == null) {
			kmcDisper = "";
		} else if (kmcDisper.length() % 16 != 0) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter kmcDisper Invalid.");
		}

		if (count.length() != 4) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter count Invalid.");
		}

		if (kmcType.length() != 4) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter srcKmcType Invalid.");
		}

		// padMode must lie in 0..5.
		if (padMode < 0 || padMode > 5) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter padMode Invalid.");
		}

		// Encryption needs plain text in pucData.
		if (pucData.getPlainText() == null) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter pucData Invalid.");
		}

		// 进行处理
		String processfactor = null;
		String newDisper = null;
		// kmcDspMode 0 passes the factor through getNewDipsersion; any other value sends it as
		// given. All parameter checks above run before this first call to comm.
		if (kmcDspMode == 0) {
			newDisper = comm.getNewDipsersion(kmcDisper);
		} else {
			newDisper = kmcDisper;
		}

		byte[] bIV = null;
		switch (processMode) {
			// Modes 0, 3 and 4 leave processfactor null.
			case 0:
			case 3:
			case 4:
				break;
			case 1:
				// The mode 1 factor is kmcType, count, then zero fill: 4 + 4 + 8 = 16 characters.
				processfactor = kmcType + count + "00000000";
				break;
			case 2:
			case 5: {
				// Modes 2 and 5 fill to 32 characters: 4 + 4 + 24.
				processfactor = kmcType + count + "000000000000000000000000";
			}
				break;
			default:
				throw new TaHsmException(
						"TA_KmcEncryptData, Parameter processMode Invalid.");
		}

		// The IV is one all-zero block sized by the key's flag.
		char keyflag = comm.getKeyFlag(null, kmc);
		switch (keyflag) {
			case 'X':
			case 'U':
			case 'Y':
			case 'T':
			case 'Z':
				bIV = new byte[8];
				break;
			case 'P':
			case 'R':
			case 'L':
			default:
				// Flags not listed also fall into the 16-byte case.
				bIV = new byte[16];
				break;
		}
		// 尝试处理
		{
			// kmc is sent with its own key type.
			rt = comm.encrypt(null, kmc, kmc.getKeyType(), encMode, newDisper, processMode,
					processfactor, padMode, form.byteToHexString(bIV), pucData);
			return rt;
		}

	}

	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * KMC数据解密函数 实现KMC保护密钥对关键数据解密。
	 * 
	 * @param encMode
	 *            密钥加密模式
	 * @param kmc
	 *            密钥索引值
	 * @param kmcDspMode
	 *            密钥分散模式
	 * @param kmcDisper
	 *            密钥分散因子
	 * @param processMode
	 *            运算模式 密钥运算模式：0：不运算 1：分散1级数据填充8字节 2:分散2级数据填充8字节 3:分散1级数据填充16字节
	 *            4:分散2级数据填充16字节 5：PBOC算法
	 * @param count
	 *            运算因子
	 * @param kmcType
	 *            运算因子
	 * @param padMode
	 *            填充方捨
	 * @param pucData
	 *            输入待运算的密文数据，输出运算后的明文数据
	 * @return <table>
	 *         <p>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>库未初始化
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引超出范围
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>源密钥类型不匹配
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算算法错误
	 *         <td>
	 *         <td>8</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算参数错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>接口函数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>内部错误
	 *         <td>
	 *         <td>11</td>
	 *         </table>
	 */
	public int TA_KmcDecryptData(int encMode, TKey kmc, int kmcDspMode, String kmcDisper,
			int processMode, String count, String kmcType, int padMode, TCipher pucData)
			throws TaHsmException {
		// Decrypts with kmc. For the first group of key types below, kmc is re-wrapped into a new
		// key of type "00A" before use; the second group decrypts with kmc directly.
		int rt = 0;
		if (encMode != 0 && encMode != 1)
			throw new TaHsmException("TA_KmcEncryptData, Parameter encMode Invalid.");

		if (kmcDisper == null) {
			kmcDisper = "";
		}

		// A null factor was turned into an empty one above, which passes this check.
		if (kmcDisper.length() % 16 != 0) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter kmcDisper Invalid.");
		}

		if (count.length() != 4) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter count Invalid.");
		}

		if (kmcType.length() != 4) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter srcKmcType Invalid.");
		}

		if (padMode < 0 || padMode > 5) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter padMode Invalid.");
		}

		// Decryption needs cipher text, not plain text, in pucData.
		if (pucData.getCipherText() == null) {
			throw new TaHsmException("TA_KmcEncryptData, Parameter pucData Invalid.");
		}

		// 进行处理
		String processfactor = null;
		String newDisper = null;
		if (kmcDspMode == 0) {
			newDisper = comm.getNewDipsersion(kmcDisper);
		} else {
			newDisper = kmcDisper;
		}

		byte[] bIV = null;
		switch (processMode) {
			case 0:
			case 3:
			case 4:
				break;
			case 1:
				processfactor = kmcType + count + "00000000";
				break;
			case 2:
			case 5: {
				processfactor = kmcType + count + "000000000000000000000000";
			}
				break;
			default:
				throw new TaHsmException(
						"TA_KmcEncryptData, Parameter processMode Invalid.");
		}

		char keyflag = comm.getKeyFlag(null, kmc);
		switch (keyflag) {
			case 'X':
			case 'U':
			case 'Y':
			case 'T':
			case 'Z':
				bIV = new byte[8];
				break;
			case 'P':
			case 'R':
			case 'L':
			default:
				bIV = new byte[16];
				break;
		}

		// 尝试处理
		switch (TA_TYPES.typeTable.get(kmc.getKeyType())) {
			/**
			 * 加密密钥用于分散密钥 根据密钥分散因子对源密钥进行分散处理
			 */
			case KEK:
			case ZPK:
			case PVK:
			case TPK:
			case TMK:
			case CVK:
			case TAK:
			case ZAK:
			case BDK:
			case MK_AC:
			case MDK:
				/**
				 * 加密密钥用于直接保护密钥
				 */
			case MK_SMI:
			case MK_DAK:
			case MK_DN:
			case HMAC:
			case KMC:
			{
				// zmk, tmpKey and newKey exist only for the length of this call.
				TKey zmk = new TKey(null, 0);
				TKey tmpKey = new TKey(null, 0);
				TKey newKey = new TKey("00A", 0);
				// The do-while(false) lets any failing step leave with break while keeping its
				// code in rt.
				do {
					// A fresh key with flag X is generated at index 0 to wrap kmc for the transfer
					// below.
					if ((rt = comm.generateKey(null, "000", 'X', 0, null, zmk)) != 0)
						break;
					// kmc is exported under zmk into tmpKey, keeping its flag and type.
					if ((rt = comm.exportKeyByZMK_A8(null, keyflag, kmc.getKeyType(), kmc, zmk,
							tmpKey)) != 0)
						break;
					// tmpKey is imported back under zmk as newKey with type "00A", and the decrypt
					// below uses newKey.
					if ((rt = comm.importKeyByZMK_A6(null, keyflag, newKey.getKeyType(), tmpKey,
							zmk, newKey)) != 0)
						break;
				} while (false);
				// A failed step skips the decrypt. This break leaves the switch, and rt carries
				// the error code back to the caller.
				if (rt != 0)
					break;
				rt = comm.decrypt(null, newKey, newKey.getKeyType(), encMode, newDisper,
						processMode, processfactor, padMode, form.byteToHexString(bIV),
						pucData);
			}
				break;
			case MK_SMC:
			case ZEK:
			case DEK:
			case TEK:
				// These types decrypt with kmc itself, with no re-wrapping.
				rt = comm.decrypt(null, kmc, kmc.getKeyType(), encMode, newDisper, processMode,
						processfactor, padMode, form.byteToHexString(bIV), pucData);
				break;
			// A type that typeTable holds but this switch does not list throws here. A type
			// missing from typeTable makes the switch itself throw NullPointerException.
			default:
				throw new TaHsmException("TA_KmcEncryptData, keyType of Param kmc Invalid.");
		}

		if (rt != 0)
			return rt;
		return rt;
	}

	//////////////////////////////////////////////////////////////////////////
	/**
	 * KMC数据生成MAC接口 实现KMC保护密钥对关键数据生成MAC。
	 * 
	 * @param kmc
	 *            密钥索引值
	 * @param kmcDspMode
	 *            密钥分散模式
	 * @param kmcDisper
	 *            密钥分散因子
	 * @param processMode
	 *            运算模式
	 * @param count
	 *            运算因子
	 * @param kmcType
	 *            运算因子
	 * @param padMode
	 *            填充方捨
	 * @param IcvMode
	 *            是否使用ICV
	 * @param ICV
	 *            待运算的ICV值
	 * @param macOut
	 *            输出的mac值
	 * @param pucData
	 *            输入待运算的MAC数据，输出MAC值
	 * @return
	 * @throws TaHsmException
	 *             <p>
	 *             <tr>
	 *             <td>返回表
	 *             <td>
	 *             <th>表示</th>
	 *             <th>返回值</th>
	 *             <p>
	 *             <tr>
	 *             <td>操作成功
	 *             <td>
	 *             <td>0</td>
	 *             <p>
	 *             <tr>
	 *             <td>库未初始化
	 *             <td>
	 *             <td>1</td>
	 *             <p>
	 *             <tr>
	 *             <td>参数错误
	 *             <td>
	 *             <td>2</td>
	 *             <p>
	 *             <tr>
	 *             <td>密钥索引超出范围
	 *             <td>
	 *             <td>3</td>
	 *             <p>
	 *             <tr>
	 *             <td>源密钥类型不匹配
	 *             <td>
	 *             <td>5</td>
	 *             <p>
	 *             <tr>
	 *             <td>运算算法错误
	 *             <td>
	 *             <td>8</td>
	 *             <p>
	 *             <tr>
	 *             <td>运算参数错误
	 *             <td>
	 *             <td>9</td>
	 *             <p>
	 *             <tr>
	 *             <td>接口函数错误
	 *             <td>
	 *             <td>10</td>
	 *             <p>
	 *             <tr>
	 *             <td>内部错误
	 *             <td>
	 *             <td>11</td>
	 *             <p>
	 *             </table>
	 */
	public int TA_KmcGenerateMAC(TKey kmc, int kmcDspMode, String kmcDisper, int processMode,
			String count, String kmcType, int padMode, int IcvMode, String ICV,
			TCipher pucData) throws TaHsmException {
		// Computes a MAC with kmc; the MAC mode follows from the key's flag. With IcvMode 1 this
		// changes pucData: its plain text is replaced by the ICV followed by the original data.
		int rt = 0;
		// A null kmcDisper means no dispersion. Otherwise its length must be a multiple of 16
		// characters, such as 0, 16 or 32.
		if (kmcDisper == null) {
			kmcDisper = "";
		} else if (kmcDisper.length() % 16 != 0) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter kmcDisper Invalid.");
		}

		// count and kmcType must each be exactly 4 characters, because they are joined into the
		// fixed-length process factor below.
		if (count.length() != 4) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter count Invalid.");
		}

		if (kmcType.length() != 4) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter srcKmcType Invalid.");
		}

		if (padMode < 0 || padMode > 5) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter padMode Invalid.");
		}

		// 进行处理
		String processfactor = null;
		String newDisper = null;
		if (kmcDspMode == 0) {
			newDisper = comm.getNewDipsersion(kmcDisper);
		} else {
			newDisper = kmcDisper;
		}

		byte[] bIV = null;
		switch (processMode) {
			case 0:
			case 3:
			case 4:
				break;
			case 1:
				// The mode 1 factor is 4 + 4 + 8 = 16 characters, and modes 2 and 5 give 4 + 4 +
				// 24 = 32. Modes 0, 3 and 4 send no factor.
				processfactor = kmcType + count + "00000000";
				break;
			case 2:
			case 5: {
				processfactor = kmcType + count + "000000000000000000000000";
			}
				break;
			default:
				throw new TaHsmException("TA_KmcGenerateMAC, Parameter processMode Invalid.");
		}

		String iv = "";
		// 预处理IV项和数据项
		{
			char keyflag = comm.getKeyFlag(null, kmc);
			byte[] tmpInData = null;
			// With IcvMode 1 the ICV is not sent as the IV. It is put in front of the data, and
			// the IV sent is one all-zero block: 8 bytes for X, U, Y, T and Z keys and 16 for the
			// rest.
			if (IcvMode == 1) {
				switch (keyflag) {
					case 'X':
					case 'U':
					case 'Y':
					case 'T':
					case 'Z':
						// 16 hex characters make the 8-byte ICV for this group.
						if (ICV.length() != 16) {
							throw new TaHsmException("TA_KmcGenerateMAC, Parameter ICV Invalid.");
						}
						bIV = new byte[8];
						break;
					case 'P':
					case 'R':
					case 'L':
					default:
						bIV = new byte[16];
						// Every other flag, including ones not listed, takes a 16-byte block, so
						// ICV must then be 32 hex characters.
						if (ICV.length() != 32) {
							throw new TaHsmException(
									"TA_KmcGenerateMAC, Parameter ICV Invalid.");
						}
						break;
				}

				// iv becomes 16 or 32 zero characters, matching the block size.
				iv += form.byteToHexString(bIV);
				// The new plain text is the ICV bytes followed by the original data, so 8 + 20 =
				// 28 bytes for 20 bytes of data.
				tmpInData = new byte[bIV.length + pucData.getPlainText().length];
				// ICV项
				System.arraycopy(form.hexStringToByteArray(ICV), 0, tmpInData, 0, bIV.length);
				// 数据项
				System.arraycopy(pucData.getPlainText(), 0, tmpInData, bIV.length,
						pucData.getPlainText().length);
				// This replaces the caller's plain text. After the call, pucData holds the data
				// with the ICV in front.
				pucData.setPlainText(tmpInData);
			} else if (IcvMode == 0) {
				// With IcvMode 0 the ICV string itself is sent as the IV. Any other IcvMode sends
				// an empty IV.
				iv = ICV;
			}
			int macMode = 1;
			// MAC mode 3 is chosen only for X and U keys; every other flag uses mode 1.
			macMode = (keyflag == 'X' || keyflag == 'U') ? 3 : 1;
			// 尝试处理
			rt = comm.genMac(null, kmc, kmc.getKeyType(), macMode, newDisper, processMode,
					processfactor, padMode, iv, pucData);
		}
		if (rt != 0)
			return rt;
		return rt;
	}

	/////////////////////////////////////////////////////////////////////////
	/**
	 * KMC数据生成MAC接口 实现KMC保护密钥对关键数据生成MAC。
	 * 
	 * @param macMode
	 *            MAC生成模式
	 * @param kmc
	 *            密钥索引值
	 * @param kmcDspMode
	 *            密钥分散模式
	 * @param kmcDisper
	 *            密钥分散因子
	 * @param processMode
	 *            运算模式
	 * @param count
	 *            运算因子
	 * @param kmcType
	 *            运算因子
	 * @param padMode
	 *            填充方捨
	 * @param IcvMode
	 *            是否使用ICV
	 * @param ICV
	 *            待运算的ICV值
	 * @param macOut
	 *            输出的mac值
	 * @param pucData
	 *            输入待运算的MAC数据，输出MAC值
	 * @return <table>
	 *         <p>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>库未初始化
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引超出范围
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>源密钥类型不匹配
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算算法错误
	 *         <td>
	 *         <td>8</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算参数错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>接口函数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>内部错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         </table>
	 */
	public int TA_KmcGenerateMAC(int macMode, TKey kmc, int kmcDspMode, String kmcDisper,
			int processMode, String count, String kmcType, int padMode, int IcvMode, String ICV,
			TCipher pucData) throws TaHsmException {
		int rt = 0;
		// Unlike the other overload, the caller picks the MAC mode, and only 1 and 3 are accepted.
		if (macMode != 1 && macMode != 3) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter macMode Invalid.");
		}

		if (kmcDisper == null) {
			kmcDisper = "";
		} else if (kmcDisper.length() % 16 != 0) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter kmcDisper Invalid.");
		}

		if (count.length() != 4) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter count Invalid.");
		}

		if (kmcType.length() != 4) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter srcKmcType Invalid.");
		}

		if (padMode < 0 || padMode > 5) {
			throw new TaHsmException("TA_KmcGenerateMAC, Parameter padMode Invalid.");
		}

		// 进行处理
		String processfactor = null;
		String newDisper = null;
		if (kmcDspMode == 0) {
			newDisper = comm.getNewDipsersion(kmcDisper);
		} else {
			newDisper = kmcDisper;
		}

		byte[] bIV = null;
		switch (processMode) {
			case 0:
			case 3:
			case 4:
				break;
			case 1:
				processfactor = kmcType + count + "00000000";
				break;
			case 2:
			case 5: {
				processfactor = kmcType + count + "000000000000000000000000";
			}
				break;
			default:
				throw new TaHsmException("TA_KmcGenerateMAC, Parameter processMode Invalid.");
		}

		String iv = "";

		// 预处理IV项和数据项
		{
			char keyflag = comm.getKeyFlag(null, kmc);
			byte[] tmpInData = null;
			if (IcvMode == 1) {
				switch (keyflag) {
					case 'X':
					case 'U':
					case 'Y':
					case 'T':
					case 'Z':
						if (ICV.length() != 16) {
							throw new TaHsmException("TA_KmcGenerateMAC, Parameter ICV Invalid.");
						}
						bIV = new byte[8];
						break;
					case 'P':
					case 'R':
					case 'L':
					default:
						bIV = new byte[16];
						if (ICV.length() != 32) {
							throw new TaHsmException(
									"TA_KmcGenerateMAC, Parameter ICV Invalid.");
						}
						break;
				}

				iv += form.byteToHexString(bIV);
				tmpInData = new byte[bIV.length + pucData.getPlainText().length];
				// ICV项
				System.arraycopy(form.hexStringToByteArray(ICV), 0, tmpInData, 0, bIV.length);
				// 数据项
				System.arraycopy(pucData.getPlainText(), 0, tmpInData, bIV.length,
						pucData.getPlainText().length);
				pucData.setPlainText(tmpInData);
			} else if (IcvMode == 0) {
				iv += ICV;
			}
			// MAC模式3仅适用于X/U标识的密钥
			if (keyflag != 'X' && keyflag != 'U' && macMode == 3) {
				// This check runs only after the ICV has been put in front of the data. A call
				// rejected here with IcvMode 1 therefore still leaves pucData's plain text
				// changed.
				throw new TaHsmException("TA_KmcGenerateMAC, Parameter macMode Invalid.");
			}

			// 尝试处理
			rt = comm.genMac(null, kmc, kmc.getKeyType(), macMode, newDisper, processMode,
					processfactor, padMode, iv, pucData);
		}

		if (rt != 0)
			return rt;

		return rt;
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 * 消息验证接口 根据保护密钥及相关数据进行消息验证(KMC S08)。
	 * 
	 * @param key
	 *            密钥索引值
	 * @param dispersion
	 *            分散因子
	 * @param processMode
	 *            分散因子
	 * @param hostRandom
	 *            主机随机数
	 * @param count
	 *            卡片计数器
	 * @param cardRandom
	 *            卡片随机数
	 * @param cardCipher
	 *            卡片密文
	 * @param hostCipher
	 *            主机密文
	 * @return <table>
	 *         <p>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>库未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引超出范围
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>源密钥类型不匹配
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算算法错误
	 *         <td>
	 *         <td>8</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算参数错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>接口函数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>内部错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         </table>
	 */
	public int TA_ExternalAuth(TKey key, String dispersion, int processMode, String hostRandom,
			String count, String cardRandom, String cardCipher, Map<String, String> hostCipher)
			throws TaHsmException {
		// The factor starts empty, so modes 0, 3 and 4 send an empty factor rather than null.
		String processfactor = "";

		int rt = 0;
		byte[] bIV = null;
		switch (processMode) {
			case 0:
			case 3:
			case 4:
				break;
			case 1:
				// The mode 1 factor is "0182", the 4-character count and 8 zeros, making 16
				// characters.
				processfactor = "0182" + count + "00000000";
				break;
			case 2:
			case 5: {
				// Modes 2 and 5 fill to 32 characters: "0182", the count and 24 zeros.
				processfactor = "0182" + count + "000000000000000000000000";
			}
				break;
			default:
				throw new TaHsmException("TA_ExternalAuth, Parameter processMode Invalid.");
		}

		if (dispersion == null) {
			dispersion = "";
		}

		// The dispersion must be a whole number of 16-character groups; empty passes.
		if (dispersion.length() % 16 != 0) {
			throw new TaHsmException("TA_ExternalAuth, Parameter dispersion Invalid.");
		}

		if (processMode < 0 || processMode > 5) {
			throw new TaHsmException("TA_ExternalAuth, Parameter processMode Invalid.");
		}

		// hostRandom is 16 hex characters (8 bytes), count is 4 (2 bytes) and cardRandom is 12 (6
		// bytes), giving 16 bytes of data for each MAC.
		if (hostRandom.length() != 16 || count.length() != 4 || cardRandom.length() != 12) {
			throw new TaHsmException("TA_ExternalAuth, Parameters Invalid.");
		}

		// 预处理IV项和数据项
		{
			char keyflag = comm.getKeyFlag(null, key);
			// The dispersion always goes through getNewDipsersion here; this method has no
			// dispersion-mode switch.
			String newdisps = comm.getNewDipsersion(dispersion);

			switch (keyflag) {
				case 'X':
				case 'U':
				case 'Y':
				case 'T':
				case 'Z':
					// The IV is one all-zero block, 8 bytes for these flags and 16 for all others.
					bIV = new byte[8];
					break;
				case 'P':
				case 'R':
				case 'L':
				default:
					bIV = new byte[16];
					break;
			}

			byte[] HostData = new byte[hostRandom.length() / 2 + count.length() / 2
					+ cardRandom.length() / 2];
			System.arraycopy(form.hexStringToByteArray(count), 0, HostData, 0, count.length() / 2);
			System.arraycopy(form.hexStringToByteArray(cardRandom), 0, HostData, count.length() / 2,
					cardRandom.length() / 2);
			System.arraycopy(form.hexStringToByteArray(hostRandom), 0, HostData, count.length()
					/ 2 + cardRandom.length() / 2, hostRandom.length() / 2);
			// The host data MACed is count, card random and host random, in that order: 2 + 6 + 8
			// = 16 bytes.
			HostData = form.hexStringToByteArray(count + cardRandom + hostRandom);
			TCipher HostCipher = new TCipher(HostData, null);

			byte[] CardData = new byte[hostRandom.length() / 2 + count.length() / 2
					+ cardRandom.length() / 2];
			System.arraycopy(form.hexStringToByteArray(hostRandom), 0, CardData, 0,
					hostRandom.length() / 2);
			System.arraycopy(form.hexStringToByteArray(count), 0, CardData, hostRandom.length() / 2,
					count.length() / 2);
			System.arraycopy(form.hexStringToByteArray(cardRandom), 0, CardData,
					hostRandom.length() / 2 + count.length() / 2, cardRandom.length() / 2);
			// The card data MACed is host random, count and card random, a different order from
			// the host data.
			CardData = form.hexStringToByteArray(hostRandom + count + cardRandom);
			TCipher CardCipher = new TCipher(CardData, null);

			// 尝试处理
			rt = comm.genMac(null, key, "011", 1, newdisps, processMode, processfactor, 1,
					form.byteToHexString(bIV), CardCipher);
			// The card MAC is computed first, and a device error returns before the host MAC is
			// attempted.
			if (rt != 0)
				return rt;
			// The card MAC is compared byte for byte with cardCipher's bytes in the default
			// charset. A mismatch returns 1, and no host cipher is produced.
			if (Arrays.equals(cardCipher.getBytes(), CardCipher.getCipherText()) == false)
				return 1;

			// The host MAC runs only after the card MAC matched.
			rt = comm.genMac(null, key, "011", 1, newdisps, processMode, processfactor, 1,
					form.byteToHexString(bIV), HostCipher);
			if (rt != 0)
				return rt;

			// The host MAC goes under "hostCipher", decoded from the cipher bytes with the default
			// charset.
			hostCipher.put("hostCipher", new String(HostCipher.getCipherText()));
		}
		return rt;
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 * 消息验证接口 根据保护密钥及相关数据进行消息验证(KMC S08)。
	 * 
	 * @param key
	 *            密钥索引值
	 * @param dispersion
	 *            分散因子
	 * @param processMode
	 *            分散因子
	 * @param processfactor
	 *            分散因子
	 * @param hostRandom
	 *            主机随机数
	 * @param count
	 *            卡片计数器
	 * @param cardRandom
	 *            卡片随机数
	 * @param cardCipher
	 *            卡片密文
	 * @return <table>
	 *         <p>
	 *         <tr>
	 *         <td>返回表
	 *         <td>
	 *         <th>表示</th>
	 *         <th>返回值</th>
	 *         <p>
	 *         <tr>
	 *         <td>操作成功
	 *         <td>
	 *         <td>0</td>
	 *         <p>
	 *         <tr>
	 *         <td>参数错误
	 *         <td>
	 *         <td>1</td>
	 *         <p>
	 *         <tr>
	 *         <td>库未初始化
	 *         <td>
	 *         <td>2</td>
	 *         <p>
	 *         <tr>
	 *         <td>密钥索引超出范围
	 *         <td>
	 *         <td>3</td>
	 *         <p>
	 *         <tr>
	 *         <td>源密钥类型不匹配
	 *         <td>
	 *         <td>5</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算算法错误
	 *         <td>
	 *         <td>8</td>
	 *         <p>
	 *         <tr>
	 *         <td>运算参数错误
	 *         <td>
	 *         <td>9</td>
	 *         <p>
	 *         <tr>
	 *         <td>接口函数错误
	 *         <td>
	 *         <td>10</td>
	 *         <p>
	 *         <tr>
	 *         <td>内部错误
	 *         <td>
	 *         <td>11</td>
	 *         <p>
	 *         </table>
	 */
	public int TA_ExternalAuth(TKey key, String dispersion, int processMode,
			String processfactor, String hostRandom, String count, String cardRandom,
			String cardCipher, Map<String, String> hostCipher) throws TaHsmException {
		// Works like the other overload, except that the caller supplies processfactor, whose
		// length must fit processMode.
		int rt = 0;
		byte[] bIV = null;
		// 检查运算因子长度
		{
			if (processfactor == null) {
				processfactor = "";
			}
			switch (processMode) {
				case 0:
				case 3:
				case 4:
					// Modes 0, 3 and 4 take no factor; a null factor counts as empty.
					if (processfactor.length() != 0)
						throw new TaHsmException("TA_ExternalAuth, Parameter processfactor Invalid.");
					break;

				case 1:
					// Mode 1 needs a 16-character factor.
					if (processfactor.length() != 16)
						throw new TaHsmException("TA_ExternalAuth, Parameter processfactor Invalid.");
					break;
				case 2:
				case 5: {
					// Modes 2 and 5 need a 32-character factor.
					if (processfactor.length() != 32)
						throw new TaHsmException("TA_ExternalAuth, Parameter processfactor Invalid.");
				}
					break;
				default:
					throw new TaHsmException("TA_ExternalAuth, Parameter processMode Invalid.");
			}
		}

		if (dispersion == null) {
			dispersion = "";
		}

		if (dispersion.length() % 16 != 0) {
			throw new TaHsmException("TA_ExternalAuth, Parameter dispersion Invalid.");
		}

		if (processMode < 0 || processMode > 5) {
			throw new TaHsmException("TA_ExternalAuth, Parameter processMode Invalid.");
		}

		if (hostRandom.length() != 16 || count.length() != 4 || cardRandom.length() != 12) {
			throw new TaHsmException("TA_ExternalAuth, Parameters Invalid.");
		}

		{
			char keyflag = comm.getKeyFlag(null, key);

			// A null cardCipher throws before any MAC is computed.
			if (cardCipher == null) {
				throw new TaHsmException("TA_ExternalAuth, Parameter cardCipher Invalid.");
			}

			String newdisps = comm.getNewDipsersion(dispersion);

			switch (keyflag) {
				case 'X':
				case 'U':
				case 'Y':
				case 'T':
				case 'Z':
					bIV = new byte[8];
					break;
				case 'P':
				case 'R':
				case 'L':
				default:
					bIV = new byte[16];
					break;
			}
			// 预处理IV项和数据项
			byte[] HostData = new byte[hostRandom.length() / 2 + count.length() / 2
					+ cardRandom.length() / 2];
			System.arraycopy(form.hexStringToByteArray(count), 0, HostData, 0, count.length() / 2);
			System.arraycopy(form.hexStringToByteArray(cardRandom), 0, HostData, count.length() / 2,
					cardRandom.length() / 2);
			System.arraycopy(form.hexStringToByteArray(hostRandom), 0, HostData, count.length()
					/ 2 + cardRandom.length() / 2, hostRandom.length() / 2);
			HostData = form.hexStringToByteArray(count + cardRandom + hostRandom);
			TCipher HostCipher = new TCipher(HostData, null);

			byte[] CardData = new byte[hostRandom.length() / 2 + count.length() / 2
					+ cardRandom.length() / 2];
			System.arraycopy(form.hexStringToByteArray(hostRandom), 0, CardData, 0,
					hostRandom.length() / 2);
			System.arraycopy(form.hexStringToByteArray(count), 0, CardData, hostRandom.length() / 2,
					count.length() / 2);
			System.arraycopy(form.hexStringToByteArray(cardRandom), 0, CardData,
					hostRandom.length() / 2 + count.length() / 2, cardRandom.length() / 2);
			CardData = form.hexStringToByteArray(hostRandom + count + cardRandom);
			TCipher CardCipher = new TCipher(CardData, null);

			// 尝试处理
			rt = comm.genMac(null, key, "011", 1, newdisps, processMode, processfactor, 1,
					form.byteToHexString(bIV), CardCipher);
			if (rt != 0)
				return rt;
			// As in the other overload, a card MAC mismatch returns 1 without computing the host
			// MAC.
			if (Arrays.equals(cardCipher.getBytes(), CardCipher.getCipherText()) == false)
				return 1;

			rt = comm.genMac(null, key, "011", 1, newdisps, processMode, processfactor, 1,
					form.byteToHexString(bIV), HostCipher);
			if (rt != 0)
				return rt;

			hostCipher.put("hostCipher", new String(HostCipher.getCipherText()));
		}
		return rt;
	}

	/**
	 * Returns true only when every character is one of the ten ASCII digits in szsss. An empty
	 * string returns true, because the loop never runs.
	 */
	private static boolean isMathString(final String inputStr) {
		for (int i = 0; i < inputStr.length(); i++) {
			final char ch = inputStr.charAt(i);
			if (szsss.indexOf("" + ch) < 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The digit set used by isMathString; a character counts only if indexOf finds it here.
	 */
	static String szsss = "0123456789";

	/**
	 * Builds a G1 command from two keys, sends it through comm and parses the reply into a map.
	 * Each key is given either by index or by flag plus cipher. The map always holds "status",
	 * which stays "100:通讯错误" when the call fails, when the reply is short or malformed, or when
	 * its code is not listed below.
	 */
	public Map<String, String> CSKmcDcFXSKmc3Kpmy_G1(int alg, int CSKmcInx, String eCSKmcKeyFlag, String eCSKmc,
													 int FXSKmcInx, String eFXSKmcKeyFlag, String eFXSKmc,String keyData,int lp){
		int rc = 0;
		Map<String, String> ret = new Hashtable<String, String>();
		ret.put("status", "100:通讯错误");
		if (alg != 0 && alg != 1) {
			ret.put("status", "101:算法参数错误");
			return ret;
		}
		// An index of -1 means the key is passed as flag plus cipher. Any other index must lie in
		// 1..2048, so 0 is rejected here.
		if (CSKmcInx != -1 && (CSKmcInx > 2048 || CSKmcInx < 1)) {
			ret.put("status", "102:产商索引错误");
			return ret;
		}
		if (FXSKmcInx != -1 && (FXSKmcInx > 2048 || FXSKmcInx < 1)) {
			ret.put("status", "103:发行商索引错误");
			return ret;
		}
		// With index -1 the cipher text is required.
		if (eCSKmc == null && CSKmcInx == -1) {
			ret.put("status", "104:产商密钥非法");
			return ret;
		}
		if (eFXSKmc == null && FXSKmcInx == -1) {
			ret.put("status", "105:发行商密钥非法");
			return ret;
		}

		String cmd = "G1" + ((alg == 0) ? "00" : "01");

		// Only a positive index takes the index form; after the checks above, the other case is
		// -1. The index goes out zero-padded to four digits, so 7 becomes "K0007".
		if (CSKmcInx > 0) {
			cmd += "K" + String.format("%04d", CSKmcInx);
		} else {
			// A flag that TagKey does not hold falls back to "Z". Hashtable rejects null keys, so
			// a null flag throws NullPointerException here instead of falling back.
			cmd += ((TagKey.get(eCSKmcKeyFlag) == null) ? "Z" : TagKey.get(eCSKmcKeyFlag)) + eCSKmc;
		}
		boolean tbbz = false;
		if (FXSKmcInx > 0) {
			cmd += "K" + String.format("%04d", FXSKmcInx);
			// tbbz records that the second key went by index, and comm receives it together with
			// the command.
			tbbz = true;
		} else {
			cmd += ((TagKey.get(eFXSKmcKeyFlag) == null) ? "Z" : TagKey.get(eFXSKmcKeyFlag)) + eFXSKmc;
		}
		
		// lp is sent as at least four decimal digits, so 16 becomes "0016".
		cmd +=  keyData + String.format("%04d", lp);
		{
		ArrayList<byte[] > r = new ArrayList<byte[]>();
		rc = comm.CSKmcDcFXSKmc3Kpmy_G1(tbbz, cmd,r);
		if (rc == 0 && r != null && r.size() != 0) {
			// A reply shorter than 2 bytes cannot hold a status, so the default status is
			// returned.
			if (r.get(0).length < 2)
				return ret;

			byte[] outb = r.get(0);

			// new String(byte[]) decodes with the platform default charset.
			cmd = new String(outb);
			// The first two characters of the reply are skipped. The next two carry the status
			// code that picks the branch below.
			cmd = cmd.substring(2);

			String s = cmd.substring(0, 2);
			// isMathString lets through only ASCII digits. A status that is not numeric returns
			// the default "100" status, so Integer.parseInt below never sees a sign or a letter.
			if (!isMathString(s))
			{
				return ret;
			}
			switch (Integer.parseInt(s))
			{
				case 0:
					// The reply's first two characters were already cut off, so the full reply
					// must be 148 characters: 2 skipped, 2 of status, then three pairs of 32 and
					// 16 characters (2 + 2 + 3 × 48 = 148). Any other length returns the default
					// status.
					if (cmd.length()+2!=148)
						return ret;
					cmd = cmd.substring(2);
					// After the status code the body is three pairs, each a 32-character value
					// followed by a 16-character value. They are read in the order of the
					// IssueKenc, IssueKmac and IssueKdek map keys.
					String IssueKencK = cmd.substring(0, 32);
					cmd = cmd.substring(32);
					String IssueKencV = cmd.substring(0, 16);
					cmd = cmd.substring(16);
					ret.put("IssueKencK",IssueKencK);
					ret.put("IssueKencV",IssueKencV);

					String IssueKmacK = cmd.substring(0, 32);
					cmd = cmd.substring(32);
					String IssueKmacV = cmd.substring(0, 16);
					cmd = cmd.substring(16);
					ret.put("IssueKmacK",IssueKmacK);
					ret.put("IssueKmacV",IssueKmacV);

					String IssueKdekK = cmd.substring(0, 32);
					cmd = cmd.substring(32);
					String IssueKdekV = cmd.substring(0, 16);
					cmd = cmd.substring(16);
					ret.put("IssueKdekK",IssueKdekK);
					ret.put("IssueKdekV",IssueKdekV);

					ret.put("status","00:成功");
					return ret;
				case 3:
					ret.put("status", "03:非法的加密算法模式");
					return ret;
				case 10:
					ret.put("status", "10:源密钥奇校验错");
					return ret;
				case 21:
					ret.put("status", "21:无效的索引值，或索引/数据长度数溢出 ");
					return ret;
				case 26:
					ret.put("status", "26:密钥标识错 ");
					return ret;
				case 36:
					ret.put("status", "36:密钥分散级数无效 ");
					return ret;
				case 41:
					ret.put("status", "41:内在的硬件/软件错误。RAM损坏，无效的错误代码等 ");
					return ret;
				case 45:
					ret.put("status", "45:密钥不存在");
					return ret;
				default:
					return ret;
			}
		}
		}
		return ret;
	}
	//KEKmykey1(域1)	域1长度(域2)	密文(域3)
	public Map<String, String> KdekDcDthhmy_G2(int alg, SJJ1310LKKey bhmy, String pssj, int kxljsq, int mgmytcd, int bdcmyfsjs, String bdcmyfsyz, SJJ1310LKKey [] bdcmy){
		// Builds a G2 command from a protecting key and a list of keys to export, sends it and
		// parses the reply. "status" starts as "100:通讯错误" and keeps that value when comm fails,
		// when the reply is short or malformed, or when its code is not listed.
		Map<String, String> ret = new Hashtable<String, String>();
		ret.put("status", "100:通讯错误");
		if (alg != 0 && alg != 1) {
			ret.put("status", "101:算法参数错误");
			return ret;
		}
		
		String cmd = "G2" + ((alg == 0) ? "00" : "01");
		
		// A positive inx selects the index form, "K" plus four digits. Otherwise KeyFlg and keys
		// are sent as they are.
		if (bhmy.inx > 0) {
			cmd += "K" + String.format("%04d", bhmy.inx);
		} else {
			cmd += bhmy.KeyFlg + bhmy.keys;
		}
		
		// kxljsq goes out as four upper-case hex digits, and mgmytcd and bdcmyfsjs as two each.
		// For example, kxljsq 300 gives "012C" and mgmytcd 2 gives "02".
		cmd +=  pssj + String.format("%04X", kxljsq) + String.format("%02X", mgmytcd) + String.format("%02X", bdcmyfsjs);
		cmd += bdcmyfsyz;
		// The key count is two decimal digits, and 0 when bdcmy is null. Three keys give "03".
		cmd += String.format("%02d", bdcmy==null?0:bdcmy.length);
		for (int hh=0;bdcmy!=null&&hh < bdcmy.length;hh++) {
			String xs = String.format("%d", hh+1);
			// Each entry ends with its 1-based position, left-padded with zeros to twice mgmytcd
			// characters. With mgmytcd 2, the second entry gets "0002".
			while (xs.length() < mgmytcd*2)
				xs = "0" + xs;
			// Each entry starts with its KeyType, then either "K" with a four-digit index or its
			// flag and cipher.
			if (bdcmy[hh].inx > 0) {
				cmd +=  bdcmy[hh].KeyType + "K" + String.format("%04d", bdcmy[hh].inx)+xs;
			} else {
				cmd += bdcmy[hh].KeyType + bdcmy[hh].KeyFlg + bdcmy[hh].keys+xs;
			}
		}
		// The command is closed with ";" after the last entry.
		cmd +=  ";";
		{
		cmd.getBytes();
		ArrayList<byte[] > r = new ArrayList<byte[]>();
		int rc = comm.KdekDcDthhmy_G2(false, cmd,r);
		if (rc == 0 && r != null && r.size() != 0) {
			if (r.get(0).length < 2)
				return ret;

			byte[] outb = null;
			if (r.size() > 0) {
				outb = r.get(0);
				r.remove(0);
			} 

			cmd = new String(outb);
			cmd = cmd.substring(2);

			// If fewer than two characters remain, s stays "-". isMathString rejects that, so the
			// default status is returned rather than reaching Integer.parseInt.
			String s = '-'+"";
			if (cmd.length() >= 2)
				s = cmd.substring(0, 2);

			if (!isMathString(s)) {
				return ret;
			}
			switch (Integer.parseInt(s)) {
			case 0:
				// Success needs at least the 2-character status and the 4-character length field.
				if (cmd.length() < 6)
					return ret;

				cmd = cmd.substring(2);
				String mwcd = cmd.substring(0, 4);
				cmd = cmd.substring(4);

				int hhhs = 0;
				try {
					// The length field counts bytes in hex, so "0010" means 16 bytes, or 32
					// characters of cipher text. The rest of the reply must be that plus 16
					// characters per exported key: 32 + 2 × 16 = 64 for two keys. Any other length
					// returns the default status.
					hhhs = Integer.parseInt(mwcd, 16) * 2;
					// A null bdcmy throws NullPointerException here. The catch below turns that
					// into the default status, and does the same for a length field that is not
					// hex.
					int haa = bdcmy.length;
					haa *= 16;
					haa += hhhs;
					if (haa != cmd.length())
						return ret;
					ret.put("mwk", cmd.substring(0, hhhs));
					cmd = cmd.substring(hhhs);
				} catch (Exception e) {
					return ret;
				}
				
				for (int hj=0;hj<bdcmy.length;hj++) {
					// One 16-character value per exported key is stored as zmyjy0, zmyjy1 and so
					// on, in the order the keys were sent.
					ret.put("zmyjy"+hj, cmd.substring(0, 16));
					cmd = cmd.substring(16);
				}
				ret.put("status","00:成功");
				return ret;
			case 3:
				ret.put("status", "03:非法的加密算法模式");
				return ret;
			case 4:
				ret.put("status", "04:效的密钥类型代码");
				return ret;
			case 9:
				ret.put("status", "09:非法的密钥导出个数");
				return ret;
			case 10:
				ret.put("status", "10:源密钥奇校验错 ");
				return ret;
			case 15:
				ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
				return ret;
			case 21:
				ret.put("status", "21:无效的索引值，或索引/数据长度数溢出");
				return ret;
			case 26:
				ret.put("status", "26:密钥标识错");
				return ret;
			case 32:
				ret.put("status", "32:\u3000输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等");
				return ret;
			case 36:
				ret.put("status", "36:密钥分散级数无效");
				return ret;
			case 41:
				ret.put("status", "41:内在的硬件/软件错误。RAM损坏，无效的错误代码等 ");
				return ret;
			case 45:
				ret.put("status", "45:密钥不存在");
				return ret;
			default:
				return ret;
			}
		}
		}
		return ret;
	}

	/**
	 * Builds a G3 command that sends jmsj under the key ymy and returns the result as "mwsj". The
	 * status handling follows the other G methods.
	 */
	public Map<String, String> KdekJmmgsj_G3(int alg, SJJ1310LKKey ymy, String pssj, int kxljsq,
			String jmsj, int pad) {
		Map<String, String> ret = new Hashtable<String, String>();
		ret.put("status", "100:通讯错误");
		if (alg != 0 && alg != 1) {
			ret.put("status", "101:算法参数错误");
			return ret;
		}
		
		String cmd = "G3" + ((alg == 0) ? "00" : "01");
		if (ymy.inx > 0) {
			cmd += "K" + String.format("%04d", ymy.inx);
		} else {
			cmd += ymy.KeyFlg + ymy.keys;
		}

		// The data length is jmsj.length()/2 in four hex digits, so jmsj is taken as hex text: 32
		// characters give "0010".
		cmd += pssj + String.format("%04X", kxljsq) + String.format("%04X", jmsj.length()/2);
		cmd += jmsj;
		// pad is sent as two decimal digits, so 1 gives "01".
		cmd += String.format("%02d", pad);
		
		cmd.getBytes();
		{
		ArrayList<byte[] > r = new ArrayList<byte[]>();
		int rc = comm.KdekJmmgsj_G3(false, cmd,r);
		if (rc == 0 && r != null && r.size() != 0) {
			if (r.get(0).length < 2)
				return ret;

			byte[] outb = null;
			if (r.size() > 0) {
				outb = r.get(0);
				r.remove(0);
			}

			cmd = new String(outb);
			cmd = cmd.substring(2);
			if (cmd == null || cmd.length() < 2)
				return ret;

			String s = '-'+"";
			if (cmd.length() >= 2)
				s = cmd.substring(0, 2);

			if (!isMathString(s)) 
			{
				return ret;
			}
			switch (Integer.parseInt(s))
			{
				case 0:
					if (cmd.length() < 6)
						return ret;
					
					cmd = cmd.substring(2);
					String mwcd = cmd.substring(0, 4);
					cmd = cmd.substring(4);
					
					// The reply's four hex digits give a byte count, and the remaining text must
					// be exactly twice that. "0008" needs 16 characters; anything else returns the
					// default status.
					int hhhs = Integer.parseInt(mwcd, 16) * 2;
					if (cmd.length() != hhhs)
						return ret;
					cmd = cmd.substring(0, hhhs);
					ret.put("mwsj",cmd);
					ret.put("status","00:成功");
					return ret;
				case 3:
					ret.put("status", "03:非法的加密算法模式");
					return ret;
				case 4:
					ret.put("status", "04:无效的密钥类型代码 ");
					return ret;
				case 9:
					ret.put("status", "09:非法的密钥导出个数");
					return ret;
				case 10:
					ret.put("status", "10:源密钥奇校验错");
					return ret;
				case 15:
					ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
					return ret;
				case 21:
					ret.put("status", "21:无效的索引值，或索引/数据长度数溢出 ");
					return ret;
				case 26:
					ret.put("status", "26:密钥标识错 ");
					return ret;
				case 32:
					ret.put("status", "32:输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等 ");
					return ret;
				case 36:
					ret.put("status", "36:密钥分散级数无效 ");
					return ret;
				case 39:
					ret.put("status", "39:非法的数据padding类型 ");
					return ret;
				case 41:
					ret.put("status", "41:内在的硬件/软件错误。RAM损坏，无效的错误代码等 ");
					return ret;
				case 45:
					ret.put("status", "45:密钥不存在  ");
					return ret;
				case 80:
					ret.put("status", "80:报文数据长度错误 ");
					return ret;
				default:
					return ret;
			}
		}
		}
		return ret;
	}

	/**
	 * Same command layout as G3, under "G4"; the result is returned as "jmsj".
	 */
	public Map<String,String> SencJm_G4(int alg, SJJ1310LKKey ymy, String pssj, int kxljsq, String srsj,
			int pad) {
		Map<String, String> ret = new Hashtable<String, String>();
		ret.put("status", "100:通讯错误");
		if (alg != 0 && alg != 1) {
			ret.put("status", "101:算法参数错误");
			return ret;
		}
		
		String cmd = "G4" + ((alg == 0) ? "00" : "01");
		if (ymy.inx > 0) {
			cmd += "K" + String.format("%04d", ymy.inx);
		} else {
			cmd += ymy.KeyFlg + ymy.keys;
		}

		cmd += pssj + String.format("%04X", kxljsq) + String.format("%04X", srsj.length()/2);
		cmd += srsj;
		cmd += String.format("%02d", pad);
		
		cmd.getBytes();
		{
		ArrayList<byte[] > r = new ArrayList<byte[]>();
		int rc = comm.SencJm_G4(false, cmd,r);
		if (rc == 0 && r != null && r.size() != 0) {
			if (r.get(0).length < 2)
				return ret;

			byte[] outb = null;
			if (r.size() > 0) {
				outb = r.get(0);
				r.remove(0);
			}

			cmd = new String(outb);
			cmd = cmd.substring(2);

			String s = '-'+"";
			if (cmd.length() >= 2)
				s = cmd.substring(0, 2);

			if (!isMathString(s)) 
			{
				return ret;
			}
			switch (Integer.parseInt(s))
			{
				case 0:
					if (cmd.length() < 6)
						return ret;
					
					cmd = cmd.substring(2);
					String mwcd = cmd.substring(0, 4);
					cmd = cmd.substring(4);
					
					// As in G3, the text after the length field must be exactly twice the byte
					// count.
					int hhhs = Integer.parseInt(mwcd, 16) * 2;
					if (cmd.length() != hhhs)
						return ret;
					cmd = cmd.substring(0, hhhs);
					ret.put("jmsj",cmd);
					ret.put("status","00:成功");
					return ret;
				case 3:
					ret.put("status", "03:非法的加密算法模式");
					return ret;
				case 4:
					ret.put("status", "04:无效的密钥类型代码 ");
					return ret;
				case 9:
					ret.put("status", "09:非法的密钥导出个数");
					return ret;
				case 10:
					ret.put("status", "10:源密钥奇校验错 ");
					return ret;
				case 15:
					ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
					return ret;
				case 21:
					ret.put("status", "21:无效的索引值，或索引/数据长度数溢出");
					return ret;
				case 26:
					ret.put("status", "26:密钥标识错 ");
					return ret;
				case 32:
					ret.put("status", "32:输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等 ");
					return ret;
				case 36:
					ret.put("status", "36:密钥分散级数无效");
					return ret;
				case 39:
					ret.put("status", "39:非法的数据padding类型 ");
					return ret;
				case 41:
					ret.put("status", "41:内在的硬件/软件错误。RAM损坏，无效的错误代码等 ");
					return ret;
				case 45:
					ret.put("status", "45:密钥不存在");
					return ret;
				case 80:
					ret.put("status", "80:报文数据长度错误 ");
					return ret;
				default:
					return ret;
			}
		}
		}
		return ret;
	}

	/**
	 * Builds a G5 MAC command. alg must be 1 or 3 and is sent as "01" or "03". The MAC comes back
	 * under "MAC".
	 */
	public Map<String,String> SencJsCMAC_G5(int alg, SJJ1310LKKey ymy, String pssj, int kxljsq, String srsj,int pad,int ICVMode,String ICV) {
		int rc = 0;
		Map<String, String> ret = new Hashtable<String, String>();
		ret.put("status", "100:通讯错误");
		
		if (alg != 3 && alg != 1) {
			ret.put("status", "101:算法参数错误");
			return ret;
		}
		
		String cmd = "G5" + ((alg == 3) ? "03" : "01");
		if (ymy.inx > 0) {
			cmd += "K" + String.format("%04d", ymy.inx);
		} else {
			cmd += ymy.KeyFlg + ymy.keys;
		}

		cmd += pssj + String.format("%04X", kxljsq) + String.format("%04X", srsj.length()/2);
		cmd += srsj;
		cmd += String.format("%02d", pad);
		// ICVMode is sent as one decimal digit, and ICV follows as given, with no length field.
		cmd += String.format("%01d", ICVMode);
		cmd += ICV;

		cmd.getBytes();
		{
			ArrayList<byte[] > r = new ArrayList<byte[]>();
			rc = comm.SencJsCMAC_G5(false, cmd,r);
			if (rc == 0 && r != null && r.size() != 0) {
				if (r.get(0).length < 2)
					return ret;
				
				byte[] outb = null;
				if (r.size() > 0) {
					outb = r.get(0);
					r.remove(0);
				}
				
				cmd = new String(outb);
				cmd = cmd.substring(2);

				String s = '-'+"";
				if (cmd.length() >= 2)
					s = cmd.substring(0, 2);

				if (!isMathString(s)) 
				{
					return ret;
				}
				switch (Integer.parseInt(s)) 
				{
				case 0:
					// Success needs the 2-character status and at least 16 more characters.
					// Everything after the status becomes the MAC.
					if (cmd.length() < 18)
						return ret;
					cmd = cmd.substring(2);
					ret.put("MAC",cmd);
					ret.put("status","00:成功");
					return ret;
				case 3:
					ret.put("status", "03:非法的加密算法模式");
					return ret;
				case 4:
					ret.put("status", "04:无效的密钥类型代码 ");
					return ret;
				case 9:
					ret.put("status", "09:非法的密钥导出个数");
					return ret;
				case 10:
					ret.put("status", "10:源密钥奇校验错 ");
					return ret;
				case 15:
					ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
					return ret;
				case 21:
					ret.put("status", "21:无效的索引值，或索引/数据长度数溢出 ");
					return ret;
				case 26:
					ret.put("status", "26:密钥标识错 ");
					return ret;
				case 32:
					ret.put("status", "32:输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等 ");
					return ret;
				case 34:
					ret.put("status", "34:mac算法模式无效 ");
					return ret;
				case 36:
					ret.put("status", "36:密钥分散级数无效 ");
					return ret;
				case 39:
					ret.put("status", "39:非法的数据padding类型 ");
					return ret;
				case 41:
					ret.put("status", "41:内在的硬件/软件错误。RAM损坏，无效的错误代码等 ");
					return ret;
				case 45:
					ret.put("status", "45:密钥不存在");
					return ret;
				case 80:
					ret.put("status", "80:非法的数据长度");
					return ret;
				default:
					return ret;
				}
			}
		}
		return  ret;
	}

	/**
	 * Builds a G6 command with the same fields as G5 and the expected mac appended at the end.
	 * Status "00" returns no data beyond the status.
	 */
	public Map<String,String> SrmacJsRMAC_G6(int alg, SJJ1310LKKey ymy, String pssj, int kxljsq, String srsj,int pad,int ICVMode,String ICV,String mac) {
		int rc = 0;
		Map<String, String> ret = new Hashtable<String, String>();
		ret.put("status", "100:通讯错误");
		if (alg != 3 && alg != 1) {
			ret.put("status", "101:算法参数错误");
			return ret;
		}
		
		String cmd = "G6" + ((alg == 3) ? "03" : "01");
		if (ymy.inx > 0) {
			cmd += "K" + String.format("%04d", ymy.inx);
		} else {
			cmd += ymy.KeyFlg + ymy.keys;
		}

		cmd += pssj + String.format("%04X", kxljsq) + String.format("%04X", srsj.length()/2);
		cmd += srsj;
		cmd += String.format("%02d", pad);
		cmd += String.format("%01d", ICVMode);
		cmd += ICV;
		cmd += mac;
		cmd.getBytes();
		{
			ArrayList<byte[] > r = new ArrayList<byte[]>();
			rc = comm.SrmacJsRMAC_G6(false, cmd,r);
			if (rc == 0 && r != null && r.size() != 0) {
				if (r.get(0).length < 2)
					return ret;
				
				byte[] outb = null;
				if (r.size() > 0) {
					outb = r.get(0);
					r.remove(0);
				}
				
				cmd = new String(outb);
				cmd = cmd.substring(2);
				
				String s = '-'+"";
				if (cmd.length() >= 2)
					s = cmd.substring(0, 2);

				if (!isMathString(s)) 
				{
					return ret;
				}
	
				switch (Integer.parseInt(s)) {
				case 0:
					cmd = cmd.substring(2);
					ret.put("status", "00:成功");
					return ret;
				case 1:
					ret.put("status", "01:验证错误或密钥奇校验错 ");
					// Code 01 still carries data: everything after the status goes into "R-MAC".
					cmd = cmd.substring(2);
					ret.put("R-MAC",cmd);
					return ret;
				case 3:
					ret.put("status", "03:非法的加密算法模式");
					return ret;
				case 4:
					ret.put("status", "04:无效的密钥类型代码 ");
					return ret;
				case 9:
					ret.put("status", "09:非法的密钥导出个数");
					return ret;
				case 10:
					ret.put("status", "10:源密钥奇校验错");
					return ret;
				case 15:
					ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
					return ret;
				case 21:
					ret.put("status", "21:无效的索引值，或索引/数据长度数溢出");
					return ret;
				case 26:
					ret.put("status", "26:密钥标识错 ");
					return ret;
				case 32:
					ret.put("status", "32:输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等");
					return ret;
				case 34:
					ret.put("status", "34:mac算法模式无效 ");
					return ret;
				case 36:
					ret.put("status", "36:密钥分散级数无效");
					return ret;
				case 39:
					ret.put("status", "39:非法的数据padding类型 ");
					return ret;
				case 41:
					ret.put("status", "41:内在的硬件/软件错误。RAM损坏，无效的错误代码等");
					return ret;
				case 45:
					ret.put("status", "45:密钥不存在");
					return ret;
				case 80:
					ret.put("status", "80:非法的数据长度");
					return ret;
				default:
					return ret;
				}
			}
		}
		return  ret;
	}
	
	/**
	 * Builds a G7 command with no algorithm field. pssj, zdsjs, kpsjs and kprzmw are appended raw,
	 * with no length fields between them. On status "00" the rest of the reply is returned as
	 * "zjrzmw", and on "01" as "R-MAC".
	 */
	public Map<String,String> Wbrz_G7(SJJ1310LKKey ymy, String pssj, String zdsjs, String kpsjs, String kprzmw) {
		int rc = 0;
		Map<String, String> ret = new Hashtable<String, String>();
		ret.put("status", "100:通讯错误");
		
		String cmd = "G7";
		if (ymy.inx > 0) {
			cmd += "K" + String.format("%04d", ymy.inx);
		} else {
			cmd += ymy.KeyFlg + ymy.keys;
		}
		
		cmd += pssj;
		cmd += zdsjs;
		cmd += kpsjs;
		cmd += kprzmw;
		cmd.getBytes();
		{
			ArrayList<byte[] > r = new ArrayList<byte[]>();
			rc = comm.Wbrz_G7(false, cmd,r);
			if (rc == 0 && r != null && r.size() != 0) {
				if (r.get(0).length < 2)
					return ret;
				
				byte[] outb = null;
				if (r.size() > 0) {
					outb = r.get(0);
					r.remove(0);
				}
				
				cmd = new String(outb);
				cmd = cmd.substring(2);

				String s = '-'+"";
				if (cmd.length() >= 2)
					s = cmd.substring(0, 2);

				if (!isMathString(s)) 
				{
					return ret;
				}
	
				switch (Integer.parseInt(s)) {
				case 0:
					cmd = cmd.substring(2);
					ret.put("zjrzmw",cmd);
					ret.put("status","00:成功");
					return ret;
				case 1:
					ret.put("status", "01:验证错误或密钥奇校验错 ");
					cmd = cmd.substring(2);
					ret.put("R-MAC",cmd);
					return ret;
				case 3:
					ret.put("status", "03:非法的加密算法模式");
					return ret;
				case 4:
					ret.put("status", "04:无效的密钥类型代码 ");
					return ret;
				case 9:
					ret.put("status", "09:非法的密钥导出个数");
					return ret;
				case 10:
					ret.put("status", "10:源密钥奇校验错 ");
					return ret;
				case 15:
					ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
					return ret;
				case 21:
					ret.put("status", "21:无效的索引值，或索引/数据长度数溢出");
					return ret;
				case 26:
					ret.put("status", "26:密钥标识错 ");
					return ret;
				case 32:
					ret.put("status", "32:输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等");
					return ret;
				case 34:
					ret.put("status", "34:mac算法模式无效 ");
					return ret;
				case 36:
					ret.put("status", "36:密钥分散级数无效 ");
					return ret;
				case 39:
					ret.put("status", "39:非法的数据padding类型 ");
					return ret;
				case 41:
					ret.put("status", "41:内在的硬件/软件错误。RAM损坏，无效的错误代码等");
					return ret;
				case 45:
					ret.put("status", "45:密钥不存在");
					return ret;
				case 80:
					ret.put("status", "80:非法的数据长度");
					return ret;
				default:
					return ret;
				}
			}
		}
		return  ret;
	}
}
