/*
 * Turns numeric error-code strings from the crypto device and its connection layer into Chinese
 * descriptions. The constants name the codes, and hardException pairs each code, written in
 * decimal, with its text. errorDesc parses the code as an integer to choose a lookup. errorDescLib
 * needs an exact string match, while errorDescDevice matches the decimal form and prefixes a
 * device-error label. Both helpers return a fixed internal-error message when no row matches, and
 * the padded table text is returned untrimmed.
 */
package cn.com.torbenia.hsm.exception;

public class SJY42AErrorDesc {
	public static final String TA_CKR_OK = "0"; // OK
	/**
	 * Values are decimal strings; the hex in each trailing comment is the same number, e.g. 0x64
	 * is "100".
	 */
	public static final String SDR_OK = "0";                               // 0x00	命令成功执行
	public static final String SDR_HANDLE_CLOSED = "100";                  // 0x64	函数执行过程中，该会话已经关闭
	public static final String SDR_HANDLE_COUNT = "101";                   // 0x65	打开的会话太多
	public static final String SDR_HANDLE_INVALID = "102";                 // 0x66	指定的会话句柄无效
	public static final String SDR_LOGIN_FAILED = "103";                    // 0x67	获取私钥使用权限失败
	public static final String SDR_LOGIN_REPEA = "104";                     // 0x68	获取私钥使用权限重复
	public static final String SDR_NOT_LOGIN = "105";                     // 0x69	私钥使用权限未获取
	public static final String SDR_INPUT_LEN_ERRO = "106";                 // 0x6A	输入参数长度指示错误
	public static final String SDR_KEYID_INVALID = "107";                  // 0x6B	指定的密钥号非法
	public static final String SDR_MECHANISM_INVALID = "108";                    // 0x6C	机制无效
	public static final String SDR_NOT_INITIALIZED = "109";                  // 0x6D	未调用初始化
	public static final String SDR_ALREADY_INITIALIZED = "110";                  // 0x6E	初始化已调用
	public static final String SDR_DEVICEHANDLE_INVALID = "111";                  // 0x6F	设备句柄无效

	/**
	 * General failure codes 1 to 21, which errorDesc sends to errorDescDevice.
	 */
	public static final String SDR_UNKNOWERR = "1";   // 未知错误
	public static final String SDR_NOTSUPPORT = "2";  // 不支持的接口调用
	public static final String SDR_COMMFAIL = "3";   // 与设备通信失败
	public static final String SDR_HARDFAIL = "4";   // 运算模块无响应
	public static final String SDR_OPENDEVICE = "5";                // 打开设备失败
	public static final String SDR_OPENSESSION = "6";  // 创建会话失败
	public static final String SDR_PARDENY = "7";                   // 无私钥使用权限
	public static final String SDR_KEYNOTEXIST = "8";                 // 不存在的密钥调用
	public static final String SDR_ALGNOTSUPPORT = "9";                // 不支持的算法调用
	public static final String SDR_ALGMODNOTSUPPORT = "10";              // 不支持的算法模式调用
	public static final String SDR_PKOPERR = "11";                     // 公钥运算失败
	public static final String SDR_SKOPERR = "12";                      // 私钥运算失败
	public static final String SDR_SIGNERR = "13";                     // 签名运算失败
	public static final String SDR_VERIFYERR = "14";                   // 验证签名失败
	public static final String SDR_SYMOPERR = "15";                    // 对称算法运算失败
	public static final String SDR_STEPERR = "16";                    // 多步运算步骤错误
	public static final String SDR_FILESIZEERR = "17";                 // 文件长度超出限制
	public static final String SDR_FILENOEXIST = "18";                // 指定的文件不存在
	public static final String SDR_FILEOFSERR = "19";                 // 文件起始位置错误
	public static final String SDR_KEYTYPEERR = "20";						//密钥类型错误
	public static final String SDR_KEYERR = "21"; 						//密钥错误
	
	/**
	 * Connection and configuration codes 200 to 217, also sent to errorDescDevice because they
	 * fall below 4096.
	 */
	public static final String SDR_RTN_ERR_CANTCONNECT = "200";                 // 无法连接
	public static final String SDR_RTN_WARN_NOFREECONNECT = "201";                 // 没有可用连接
	public static final String SDR_RTN_ERR_CREATESOCK = "202";                 // 创建连接错误
	public static final String SDR_RTN_ERR_CANTOPENINIFILE = "203";                 // 无法打开配置文件
	public static final String SDR_RTN_ERR_ININONAME = "204";                 // 配置文件没有必需项
	public static final String SDR_RTN_ERR_ININOVALUE = "205";                 // 配置文件有些项没有值
	public static final String SDR_RTN_ERR_NOCONNECT = "206";                 // 没有连接
	public static final String SDR_RTN_ERR_BUFFLENGTH = "207";                 // 缓冲区长度错误
	public static final String SDR_RTN_ERR_NOCIPHERCANUSE = "208";                 // 没有密码机可用
	public static final String SDR_RTN_ERR_TIMEREAD = "209";                 // 超时读出错
	public static final String SDR_RTN_ERR_TIMEREADLEN = "210";                 // 超时读长度出错
	public static final String SDR_RTN_ERR_SOCKREADTIMEOUT = "211";                 // 读连接超时
	public static final String SDR_RTN_ERR_TIMEWRITE = "212";                 // 超时写出错
	public static final String SDR_RTN_ERR_TIMEWRITELEN = "213";                 // 超时写长度出错
	public static final String SDR_RTN_ERR_SOCKWRITETIMEOUT = "214";                 // 写连接超时
	public static final String SDR_RTN_ERR_INITWINSOCK = "215";                 // 初始化连接出错
	public static final String SDR_RTN_ERR_WORKTYPEERROR = "216";                 // 工作模式错误
	public static final String SDR_RTN_ERR_FREESOCKETERROR = "217";                 // 释放连接错误

	/**
	 * 错误码描述详细 
	 */
	public final static String[][] hardException = { 
		{"0", "执行成功                      " }, 
		{"100","函数执行过程中，该会话已经关闭	"},
		{"101","打开的会话太多                	"},
		{"102","指定的会话句柄无效            	"},
		{"103","获取私钥使用权限失败          	"},
		{"104","获取私钥使用权限重复。        	"},
		{"105","私钥使用权限未获取            	"},
		{"106","输入参数长度指示错误          	"},
		{"107","指定的密钥号非法              	"},
		{"108","机制无效         	        "},
		{"109","未调用初始化                  	"},
		{"110","初始化已调用                  	"},
		{"111","设备句柄无效                  	"},
		{"1",  "未知错误                      "},
		{"2",  "不支持的接口调用              	"},
		{"3",  "与设备通信失败                	"},
		{"4",  "运算模块无响应                	"},
		{"5",  "打开设备失败                  	"},
		{"6",  "创建会话失败                  	"},
		{"7",  "无私钥使用权限                	"},
		{"8",  "不存在的密钥调用              	"},
		{"9",  "不支持的算法调用              	"},
		{"10", "不支持的算法模式调用          	"},
		{"11", "公钥运算失败                  	"},
		{"12", "私钥运算失败                  	"},
		{"13", "签名运算失败                  	"},
		{"14", "验证签名失败                  	"},
		{"15", "对称算法运算失败            	"},
		{"16", "多步运算步骤错误	            "},
		{"17", "文件长度超出限制              	"},
		{"18", "指定的文件不存在            	"},
		{"19", "文件起始位置错误              	"},
		{"20", "密钥类型错误                  	"},
		{"21", "密钥错误                    	"},
		
		
		{"200", "无法连接                      " },
		{"201", "没有可用连接                  " },
		{"202", "创建连接错误                  " },
		{"203", "无法打开配置文件              " },
		{"204", "配置文件没有必需项            " },
		{"205", "配置文件有些项没有值           " },
		{"206", "没有连接                      " },
		{"207", "缓冲区长度错误                " },
		{"208", "没有密码机可用                " },
		{"209", "超时读出错                    " },
		{"210", "超时读长度出错                " },
		{"211", "读连接超时                    " },
		{"212", "超时写出错                    " },
		{"213", "超时写长度出错                " },
		{"214", "写连接超时                    " },
		{"215", "初始化连接出错                " },
		{"216", "工作模式错误                  " },
		{"217", "释放连接错误                  " },
		

		
	};

	/**
	 * 根据错误码返回错误信息
	 */
	public static String errorDesc(String errCode) {
		// 根据错误码集对业务返回码进行解释
		// errCode：
		// SDR_UNKNOWERR 未知错误
		// SDR_NOTSUPPORT 不支持的接口调用
		// SDR_COMMFAIL 与设备通信失败
		// SDR_HARDFAIL 运算模块无响应
		// SDR_OPENDEVICE 打开设备失败
		// SDR_OPENSESSION 创建会话失败
		// SDR_PARDENY 无私钥使用权限
		// SDR_KEYNOTEXIST 不存在的密钥调用
		// SDR_ALGNOTSUPPORT 不支持的算法调用
		// SDR_ALGMODNOTSUPPORT 不支持的算法模式调用
		// SDR_PKOPERR 公钥运算失败
		// SDR_SKOPERR 私钥运算失败
		// SDR_SIGNERR 签名运算失败
		// SDR_VERIFYERR 验证签名失败
		// SDR_SYMOPERR 对称算法运算失败
		// SDR_STEPERR 多步运算步骤错误
		// SDR_FILESIZEERR 文件长度超出限制
		// SDR_FILENOEXIST 指定的文件不存在
		// SDR_FILEOFSERR 文件起始位置错误
		// SDR_KEYTYPEERR 密钥类型错误
		String code = new String();
		// Integer.parseInt throws NumberFormatException for null or non-numeric input, and the
		// value is parsed again in each branch. Only a value of zero goes to errorDescLib: "0"
		// matches the first row, but "00" also parses to 0, fails the exact-string match and
		// yields the fallback message.
		if (Integer.parseInt(errCode) == 0) {
			code = errorDescLib(errCode);
		} else if (4095 < Integer.parseInt(errCode)) {
			// Codes 4096 to 5047 use the exact-string lookup, and the table shown holds no key in
			// that range, so such a code returns the fallback text.
			if (5048 > Integer.parseInt(errCode)) {
				code = errorDescLib(errCode);
			} else {
				code = errorDescDevice(errCode);
			}
		} else {
			// Codes from 1 to 4095, negative codes and codes from 5048 up take the device lookup;
			// e.g. "007" parses to 7 and matches row "7".
			code = errorDescDevice(errCode);
		}
		if(code == null)
			code="系统内部错误!!!";
		return code;
	}

	private static String errorDescDevice(String errCode) {
		// Starting from an empty string lets the length check below tell that no row matched.
		String code = new String();
		for (int i = 0; i < hardException.length; i++) {
			// Table keys are decimal, so the code is compared in its decimal form.
			if (hardException[i][0].equals(String.valueOf(Integer.parseInt(errCode)))) {
				// The result is the label followed by the padded description, e.g. for "3" the
				// label plus the text of row "3" with its trailing spaces.
				code = "加密设备错误：" + hardException[i][1];
				// Table keys are distinct, so the first match is the only one.
				break;
			}
		}
		if (code == null||code.length()==0)
			code = "系统内部错误!!!";
		return code;
	}

	private static String errorDescLib(String errCode) {
		// Starts empty like the device lookup, but here the stored key must equal errCode
		// character for character, and no label is added.
		String code = new String();
		for (int i = 0; i < hardException.length; i++) {
			if (hardException[i][0].equals(errCode)) {
				code = hardException[i][1];
				break;
			}
		}
		if (code == null||code.length()==0)
			code = "系统内部错误!!!";
		return code;
	}
}
