/*
 * Turns numeric error codes from the cryptographic device and the library layer into Chinese
 * description text. Each code is a string constant, and `hardException` pairs those same strings
 * with their descriptions. Some keys are written in hexadecimal digits and others, from 4096 to
 * 5407, in decimal. `errorDesc` parses the caller's decimal code and uses its numeric range to
 * choose a helper. `errorDescLib` matches the raw decimal text, and `errorDescDevice` matches the
 * uppercase hexadecimal form and prefixes "加密设备错误：". Both scan the shared static table in row
 * order, stop at the first match and fall back to "系统内部错误!!!" when nothing matches.
 */
package cn.com.torbenia.hsm.exception;

/**
 * <p>
 * 错误描述相关类
 * </p>
 */
public class HardLibErrorDesc {
    /** 错误码常量 */
    /** 成功 */
    public static final String TA_CKR_OK = "0" ;
    /** 主机内存错误 */
    public static final String TA_CKR_HOST_MEMORY = "2" ;
    /** 无效的 slotID */
    public static final String TA_CKR_SLOT_ID_INVALID = "3" ;
    /** 一般性错误 */
    public static final String TA_CKR_GENERAL_ERROR = "5" ;
    /** 调用函数错误 */
    public static final String TA_CKR_FUNCTION_FAILED = "6" ;
    /** 调用参数错误 */
    public static final String TA_CKR_ARGUMENTS_BAD = "7" ;
    /** 没有事件 */
    public static final String TA_CKR_NO_EVENT = "8" ;
    /** 需要创建线程 */
    public static final String TA_CKR_NEED_TO_CREATE_THREADS = "9" ;
    /** 倾斜锁定 */
    public static final String TA_CKR_CANT_LOCK = "A" ;

    /** 属性只读 */
    public static final String TA_CKR_ATTRIBUTE_READ_ONLY = "10" ;
    /** 属性敏感 */
    public static final String TA_CKR_ATTRIBUTE_SENSITIVE = "11" ;
    /** 属性类型非法 */
    public static final String TA_CKR_ATTRIBUTE_TYPE_INVALID = "12" ;
    /** 属性值无效 */
    public static final String TA_CKR_ATTRIBUTE_VALUE_INVALID = "13" ;

    /** 数据无效 */
    public static final String TA_CKR_DATA_INVALID = "20" ;
    /** 数据长度错误 */
    public static final String TA_CKR_DATA_LEN_RANGE = "21" ;
    /** 设备错误 */
    public static final String TA_CKR_DEVICE_ERROR = "30" ;
    /** 设备内存出错 */
    public static final String TA_CKR_DEVICE_MEMORY = "31" ;
    /** 设备已删除 */
    public static final String TA_CKR_DEVICE_REMOVED = "32" ;

    /** 加密的数据无效 */
    public static final String TA_CKR_ENCRYPTED_DATA_INVALID = "40" ;
    /** 加密的数据长度错误 */
    public static final String TA_CKR_ENCRYPTED_DATA_LEN_RANGE = "41" ;

    /** 接口已取消 */
    public static final String TA_CKR_FUNCTION_CANCELED = "50" ;
    /** 接口不能并行 */
    public static final String TA_CKR_FUNCTION_NOT_PARALLEL = "51" ;

    /** 不支持此接口 */
    public static final String TA_CKR_FUNCTION_NOT_SUPPORTED = "54" ;

    /** 非法的密钥句柄 */
    public static final String TA_CKR_KEY_HANDLE_INVALID = "60" ;
    /** 密钥的长度错误 */
    public static final String TA_CKR_KEY_SIZE_RANGE = "62" ;
    /** 密钥类型矛盾 */
    public static final String TA_CKR_KEY_TYPE_INCONSISTENT = "63" ;

    /** 不需要附加的密钥 */
    public static final String TA_CKR_KEY_NOT_NEEDED = "64" ;
    /** 密钥已更改 */
    public static final String TA_CKR_KEY_CHANGED = "65" ;
    /** 需要附加密钥 */
    public static final String TA_CKR_KEY_NEEDED = "66" ;
    /** 密钥不能被解析 */
    public static final String TA_CKR_KEY_INDIGESTIBLE = "67" ;
    /** 接口不允许 */
    public static final String TA_CKR_KEY_FUNCTION_NOT_PERMITTED = "68" ;
    /** 密钥不能打包 */
    public static final String TA_CKR_KEY_NOT_WRAPPABLE = "69" ;
    /** 指定的私有或保密密钥不能被打包 */
    public static final String TA_CKR_KEY_UNEXTRACTABLE = "6A" ;
    /**  无效的机制 */
    public static final String TA_CKR_MECHANISM_INVALID = "70" ;
    /** 无效的机制参数 */
    public static final String TA_CKR_MECHANISM_PARAM_INVALID = "71" ;

    /** 无效的对象句柄 */
    public static final String TA_CKR_OBJECT_HANDLE_INVALID = "82" ;

    /** 操作已激活 */
    public static final String TA_CKR_OPERATION_ACTIVE = "90" ;
    /** 操作没有初始化 */
    public static final String TA_CKR_OPERATION_NOT_INITIALIZED = "91" ;

    /** 错误的PIN码 */
    public static final String TA_CKR_PIN_INCORRECT = "A0" ;
    /** 无效的PIN */
    public static final String TA_CKR_PIN_INVALID = "A1" ;
    /** 无效的PIN的长度 */
    public static final String TA_CKR_PIN_LEN_RANGE = "A2" ;
    /** PIN码已经过期 */
    public static final String TA_CKR_PIN_EXPIRED = "A3" ;
    /** PIN码被锁定 */
    public static final String TA_CKR_PIN_LOCKED = "A4" ;

    /** 会话已经关闭 */
    public static final String TA_CKR_SESSION_CLOSED = "B0" ;
    /** 会话超出总数 */
    public static final String TA_CKR_SESSION_COUNT  = "B1" ;
    /**  无效的会话句柄 */
    public static final String TA_CKR_SESSION_HANDLE_INVALID = "B3" ;
    /** 不支持并行 */
    public static final String TA_CKR_SESSION_PARALLEL_NOT_SUPPORTED = "B4" ;
    /** 会话只读 */
    public static final String TA_CKR_SESSION_READ_ONLY = "B5" ;
    /** 会话已经存在 */
    public static final String TA_CKR_SESSION_EXISTS = "B6" ;
    /** 会话已经只读 */
    public static final String TA_CKR_SESSION_READ_ONLY_EXISTS = "B7" ;
    /** 会话已经支持读写 */
    public static final String TA_CKR_SESSION_READ_WRITE_SO_EXISTS = "B8" ;

    /** 签名无效 */
    public static final String TA_CKR_SIGNATURE_INVALID = "C0" ;
    /** 签名长度无效 */
    public static final String TA_CKR_SIGNATURE_LEN_RANGE = "C1" ;

    /** 模板未完成 */
    public static final String TA_CKR_TEMPLATE_INCOMPLETE = "D0" ;
    /** 模板不一致 */
    public static final String TA_CKR_TEMPLATE_INCONSISTENT = "D1" ;

    /** TOKEN不存在 */
    public static final String TA_CKR_TOKEN_NOT_PRESENT = "E0" ;
    /** TOKEN未识别 */
    public static final String TA_CKR_TOKEN_NOT_RECOGNIZED = "E1" ;
    /** TOKEN写保护 */
    public static final String TA_CKR_TOKEN_WRITE_PROTECTED = "E2" ;

    /** 无效的解包密钥句柄 */
    public static final String TA_CKR_UNWRAPPING_KEY_HANDLE_INVALID = "F0" ;
    /** 接驳阿密钥尺寸过大 */
    public static final String TA_CKR_UNWRAPPING_KEY_SIZE_RANGE = "F1" ;
    /** 解包密钥类型不一致 */
    public static final String TA_CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = "F2" ;

    /** 用户已登陆 */
    public static final String TA_CKR_USER_ALREADY_LOGGED_IN = "100" ;
    /** 用户未登陆 */
    public static final String TA_CKR_USER_NOT_LOGGED_IN = "101" ;
    /** 用户PIN码未初始化 */
    public static final String TA_CKR_USER_PIN_NOT_INITIALIZED = "102" ;
    /** 用户类型非法 */
    public static final String TA_CKR_USER_TYPE_INVALID = "103" ;
    /** 另外用户已登陆 */
    public static final String TA_CKR_USER_ANOTHER_ALREADY_LOGGED_IN = "104" ;
    /** 用户类型太多 */
    public static final String TA_CKR_USER_TOO_MANY_TYPES = "105" ;

    /** 打包密钥无效 */
    public static final String TA_CKR_WRAPPED_KEY_INVALID = "110" ;
    /** 打包密钥过长 */
    public static final String TA_CKR_WRAPPED_KEY_LEN_RANGE = "112" ;
    /** 打包密钥的句柄无效 */
    public static final String TA_CKR_WRAPPING_KEY_HANDLE_INVALID = "113" ;
    /** 打包密钥尺寸过大 */
    public static final String TA_CKR_WRAPPING_KEY_SIZE_RANGE = "114" ;
    /** 打包密钥类型不一致 */
    public static final String TA_CKR_WRAPPING_KEY_TYPE_INCONSISTENT = "115" ;

    /** 不支持随机种子 */
    public static final String TA_CKR_RANDOM_SEED_NOT_SUPPORTED = "120" ;

    /** 没有随机数字产生器 */
    public static final String TA_CKR_RANDOM_NO_RNG = "121" ;
    /** DOMAIN参数无效 */
    public static final String TA_CKR_DOMAIN_PARAMS_INVALID = "130" ;

    /** 分配的空间小 */
    public static final String TA_CKR_BUFFER_TOO_SMALL = "150" ;
    /** 保存的状态无效 */
    public static final String TA_CKR_SAVED_STATE_INVALID = "160" ;
    /** 信息敏感 */
    public static final String TA_CKR_INFORMATION_SENSITIVE = "170" ;
    /** 状态不能保存 */
    public static final String TA_CKR_STATE_UNSAVEABLE = "180" ;

    /** 加密库未初始化 */
    public static final String TA_CKR_CRYPTOKI_NOT_INITIALIZED = "190" ;
    /** 加密库已经初始化 */
    public static final String TA_CKR_CRYPTOKI_ALREADY_INITIALIZED = "191" ;
    /** 互斥体坏 */
    public static final String TA_CKR_MUTEX_BAD = "1A0" ;
    /** 互斥体未锁定 */
    public static final String TA_CKR_MUTEX_NOT_LOCKED = "1A1" ;
    /** 加密库繁忙 */
    public static final String TA_CKR_CRYPTO_LIBRARY_BUSY  = "192" ;

    /** 板卡错误 */
    public static final String TA_CKR_UNKNOWN_BOARD_ERROR  = "82000000" ;
    /** 无效的用户标识 */
    public static final String TA_CKR_USER_ID_INVALID = "82000002" ;
    /** 未注册的用户标识 */
    public static final String TA_CKR_USER_ID_UNREG = "82000003" ;
    /** 密码卡未初始化 */
    public static final String TA_CKR_CARD_NOTINIT = "82000004" ;
    /** 不可获取的操作状态 */
    public static final String TA_CKR_OPRST_CANT_GET = "82000005" ;
    /** 不可恢复的操作状态 */
    public static final String TA_CKR_OPRST_CANT_RESUME  = "82000006" ;
    /** 密码卡状态错误 */
    public static final String TA_CKR_CARD_STAT_ERR = "82000007" ;
    /** 密码卡操作超时 */
    public static final String TA_CKR_OPR_OVERTIME = "82000009" ;
    /** 密码卡等待资源超时 */
    public static final String TA_CKR_WRS_OVERTIME  = "8200000A" ;
    /** 密码卡忙 */
    public static final String TA_CKR_OPR_BUSY = "8200000C" ;
    /** 密码卡空闲 */
    public static final String TA_CKR_OPR_EMPTY = "8200000D" ;
    /** 密码卡资源占用 */
    public static final String TA_CKR_RS_USED = "8200000E" ;

    /** 命令接收错误 */
    public static final String TA_CKR_CMD_RECEIVE_ERR = "82000101" ;
    /** 命令接收超时 */
    public static final String TA_CKR_CMD_RECEIVE_OVERT = "82000102" ;
    /** 命令格式错误 */
    public static final String TA_CKR_CMD_SYNTAX_ERR = "82000103" ;
    /** 命令长度错误 */
    public static final String TA_CKR_CMD_LEN_ERR = "82000104" ;
    /** 命令码错误 */
    public static final String TA_CKR_CMD_CODE_ERR = "82000105" ;
    /**命令参数长度错误*/
    public static final String TA_CKR_CMD_PARAMLEN_ERR = "82000106" ;
    /** 命令处理状态错误 */
    public static final String TA_CKR_CMD_OPRS_ERR = "82000108" ;
    /** 应答发送错误 */
    public static final String TA_CKR_ASW_SEND_ERR = "82000109" ;
    /** 应答发送超时 */
    public static final String TA_CKR_ASW_SEND_OVERT = "8200010A" ;

    /** 大数运算器操作错误 */
    public static final String TA_CKR_OPR_LNAU_ERR = "82000201" ;
    /** 分组密码算法和Hash运算器操作错误 */
    public static final String TA_CKR_OPR_BCHU_ERR = "82000202" ;
    /** SSF33密码算法运算器操作错误 */
    public static final String TA_CKR_OPR_SSF33U_ERR = "82000203" ;
    /** 扩展密码算法运算器操作错误 */
    public static final String TA_CKR_OPR_EXTAU_ERR = "82000204" ;
    /** 随机数发生器操作错误 */
    public static final String TA_CKR_OPR_HRNG_ERR = "82000205" ;
    /** 数据存储区读写数据错误 */
    public static final String TA_CKR_OPR_DRW_ERR = "82000206" ;
    /** 数据验证错误 */
    public static final String TA_CKR_OPR_DV_ERR = "82000207" ;
    /**外存故障*/
    public static final String TA_CKR_OPR_ERAM_ERR  = "8200020A" ;

    /** 不完整的属性 */
    public static final String TA_CKR_ATTR_HALF_BACKED = "82000405" ;
    /** 属性值不一致 */
    public static final String TA_CKR_ATTR_INCONSISTENT = "82000406" ;

    /** 无效的文件类型 */
    public static final String TA_CKR_FILE_TYPE_INVALID = "82000501" ;
    /** 无效的文件名 */
    public static final String TA_CKR_FILE_NAME_INVALID = "82000503" ;
    /** 私有文件 */
    public static final String TA_CKR_FILE_PRIVATE = "82000504" ;
    /** 不可修改的文件 */
    public static final String TA_CKR_FILE_UNMODIFABLE = "82000505" ;
    /** 文件空间已满 */
    public static final String TA_CKR_FILE_MEM_FULL = "82000506" ;
    /** 文件操作错误 */
    public static final String TA_CKR_FILE_OPR_ERR = "82000507" ;
    /** 文件校验错误 */
    public static final String TA_CKR_FILE_VER_ERR = "82000508" ;

    /** 密钥错误 */
    public static final String TA_CKR_KEY_ERR = "82000604" ;
    /** 共享秘密恢复失败 */
    public static final String TA_CKR_SHKEY_RESTORE_FAIL = "82000607" ;
    /**数据填充错误*/
    public static final String TA_CKR_DATA_PD_ERR = "8200060C";
    /**页面地址错误*/
    public static final String TA_CKR_PAGE_ADD_ERR = "8200060D";

    /** 下一张IC卡 */
    public static final String TA_CKR_ICC_NEXT = "82000700" ;
    /** IC卡不在位 */
    public static final String TA_CKR_ICC_NOT_PRS = "82000701" ;
    /** IC卡复位错误 */
    public static final String TA_CKR_ICC_RST_ERR = "82000702" ;
    /** IC卡类型错误 */
    public static final String TA_CKR_ICC_TYPE_ERR = "82000703" ;
    /**IC卡非法*/
    public static final String TA_CKR_ICC_ILIGLE = "82000704";
    /** IC卡操作错误 */
    public static final String TA_CKR_ICC_OPR_ERR = "82000705" ;
    /** IC卡应答超时错误 */
    public static final String TA_CKR_ICC_ASW_OVER_TIME = "82000706" ;
    /** IC卡命令应答校验错误*/
    public static final String TA_CKR_ICC_ASW_LRC  = "82000707" ;
    /**执行IC卡命令时认证错误*/
    public static final String TA_CKR_ICC_AUTHENTICATE = "82000708";
    /**执行IC卡命令时权限不满足*/
    public static final String TA_CKR_ICC_POPEDOM = "82000709";
    /**执行IC卡命令时被锁死*/
    public static final String TA_CKR_ICC_KEY_LOCKED = "8200070A";
    /**执行IC卡命令时文件不存在*/
    public static final String TA_CKR_ICC_NO_FILE = "8200070B";
    /**执行IC卡命令时记录不存在*/
    public static final String TA_CKR_ICC_NO_LOG = "8200070C";
    /**执行IC卡命令时文件空间已满*/
    public static final String TA_CKR_ICC_NO_SPACE = "8200070D";
    /**IC卡命令应答非信息分组*/
    public static final String TA_CKR_ICC_NOT_I = "8200070E";

    /** 错误的数据传送方式 */
    public static final String TA_CKR_BOPR_DTERR = "82000801" ;
    /** 数据传送失步 */
    public static final String TA_CKR_BOPR_DTLSYS = "82000802" ;

    /** 命令号不匹配 */
    public static final String TA_CKR_COMMANDID_NOT_MATCH = "82001001" ;
    /** 命令不匹配 */
    public static final String TA_CKR_COMMAND_NOT_MATCH = "82001002" ;

    /** 设备一般错误 */
    public static final String TA_CKR_DRIVER_GENERAL_ERROR = "83000000" ;
    /** 找不到设备 */
    public static final String TA_CKR_DEVICE_NOT_FOUND = "83000001" ;
    /** 设备已经打开 */
    public static final String TA_CKR_DEVICE_OPENED = "83000002" ;
    /** 设备篡改错误 */
    public static final String TA_CKR_CARD_ATTEMPER_TIME = "83000011" ;
    /** 设备忙 */
    public static final String TA_CKR_DRV_BUSY = "83000012" ;
    /**驱动内存及DMA错误*/
    public static final String TA_CKR_DRV_DMAERROR = "83000013";
    /**驱动超时*/
    public static final String TA_CKR_DRV_TIMEOUT = "83000014";
    /**驱动命令序号错误*/
    public static final String TA_CKR_DRV_COMMAND_NUM = "83000015";
    /**设备读数据错误*/
    public static final String TA_CKR_STREAM_IN_FAILED = "83000016";
    /**设备写数据错误*/
    public static final String TA_CKR_STREAM_OUT_FAILED = "83000017";
    /**设备内存错误*/
    public static final String TA_CKR_SELFDEF_MEMORY = "83000018";
    /**设备读写忙*/
    public static final String TA_CKR_DEVICE_UNIT_BUSY = "83000019";
    /**不存在可用的IC */
    public static final String TA_CKR_NO_CARD_AVAILABLE = "83000020";
    /**IC卡不可用*/
    public static final String TA_CKR_CARD_NOT_AVAILABLE = "83000021";
    /**没有可用的密码卡*/
    public static final String TA_CKR_NO_DEVICE_AVAILABLE = "83000022" ;

    /**数据编码错误*/
    public static final String TA_CKR_CODDING_ERROR = "8300000B";
    /**数据填充错误*/
    public static final String TA_CKR_PADDING_ERROR = "8300000C";
    
    
    /** 输入数据错误.底层网络问题,与生产厂家联系 */
    public static final String TA_RTN_ERR_INPUT_DATA = "85000001" ;
    /** 无法与密码机建立连接,查看系统网络配置及端口是否开放 */
    public static final String TA_RTN_ERR_CANTCONNECT = "85000003" ;
    /** 加密机API调度程序无空闲连接可用 */
    public static final String TA_RTN_WARN_NOFREECONNECT = "85000004" ;
    /** 加密机API调度程序不能创建socket,检查网络状态与密码机服务 */
    public static final String TA_RTN_ERR_CREATESOCK = "85000005" ;
    /** 初始化函数中, 打不开配置文件,检查配置文件cacipher.ini的目录正确性及文件名的大小写 */
    public static final String TA_RTN_ERR_CANTOPENINIFILE = "85000006" ;
    /** 找不到配置文件中参数名,检查配置文件的格式 */
    public static final String TA_RTN_ERR_ININONAME = "85000007" ;
    /** 取配置文件中参数值错, 检查配置文件的格式 */
    public static final String TA_RTN_ERR_ININOVALUE = "85000008" ;
    /** 没有连接,底层网络问题,与生产厂家联系 */
    public static final String TA_RTN_ERR_NOCONNECT = "85000009" ;
    /** 接受缓冲长度不够,密码机的返回数据包长度超过API库的最大可接受长度8k */
    public static final String TA_RTN_ERR_BUFFLENGTH = "8500000B" ;
    /** API函数读加密机数据时发生socket错,检查网络,与生产厂家联系 */
    public static final String TA_RTN_ERR_TIMEREAD = "8500000D" ;
    /** API程序没有读完加密机返回数据, 底层网络问题,与生产厂家联系 */
    public static final String TA_RTN_ERR_TIMEREADLEN = "8500000F" ;
    /** API函数socket读超时,检查网络, 与加密机开发单位联系 */
    public static final String TA_RTN_ERR_SOCKREADTIMEOUT = "85000010" ;
    /** API程序发送数据包时发生socket错.建议检查网络 */
    public static final String TA_RTN_ERR_TIMEWRITE = "85000011" ;
    /** API程序没有发送完数据包, 建议检查网络, 与生产厂家联系 */
    public static final String TA_RTN_ERR_TIMEWRITELEN = "85000012" ;
    /** 接收数据包长度校验错误. 建议检查网络,与生产厂家联系 */
    public static final String TA_RECVBUFF_LEN_ERROR = "85000014";
    /**在指定时间内,API程序不能发送数据包. 建议检查网络,与生产厂家联系*/
    public static final String TA_RTN_ERR_SOCKWRITETIMEOUT = "85000013" ;
    /**底层网络问题,与生产厂家联系*/
    public static final String TA_RTN_ERR_CLOSESOCKREADLEN = "85000015" ;
    /**API程序检查某项输出参数长度发现错误,检查函数参数,与生产厂家联系*/
    public static final String TA_RTN_ERR_SOCKREADLENCHECK = "85000016" ;
    /**API程序检查某项输入参数长度发现错误,检查函数输入参数*/
    public static final String TA_ERR_SOCKWRITELENCHECK = "85000017" ;
    /**加密机调试日志文件创建不成功*/
    public static final String TA_RTN_ERR_CANTOPENLOGFILE = "85000021" ;
    /**解析加密机返回数据失败*/
    public static final String TA_PARSE_FAIL = "4096";
    /**内存不足*/
    public static final String TA_CKR_OUTOFMEMORY = "4097";
    /**传入内存参数不为空*/
    public static final String TA_CKR_MEMORYNOTNULL = "4098";
    /**当前版本没有支持*/
    public static final String TA_CKR_NOTSUPPORT = "4099";
    /**加载P11库失败*/
    public static final String TA_LOADLIBRARY_FAIL = "4353";
    /**获取动态库函数列表失败*/
    public static final String TA_GEFUNCTIONLIST_FAIL = "4354";
    /**句柄参数为空*/
    public static final String TA_HANDLE_NULL = "4609";
    /**P11函数列表指针为空*/
    public static final String TA_FUNCTIONLISTPTR_NULL = "4610";
    /**加密后长度为零*/
    public static final String TA_ENCRYPTLENGTH_NULL = "4611";
    /**解密后长度为零*/
    public static final String TA_DECRYPTLENGTH_NULL = "4612";
    /**获取到的自定义私钥信息错误*/
    public static final String TA_CUSTOM_PRIVATEKEY_ERR = "4865";
    /**获取到的自定义公钥信息错误*/
    public static final String TA_CUSTOM_PUBLICKEY_ERR = "4866";
    /**获取到的自定义数据长度非法*/
    public static final String TA_CUSTOM_LENGTH_INVALID = "5121";
    /**密钥类型不支持*/
    public static final String TA_KEYTYPE_INVALID = "5122";
    /**密钥长度不支持*/
    public static final String TA_KEYLENGTHE_INVALID = "5123";
    /**算法不支持*/
    public static final String TA_MECHANISM_INVALID = "5124";
    /**加密长度不支持*/
    public static final String TA_ENCRYPTLENGTH_INVALID = "5125";
    /**解密长度不支持*/
    public static final String TA_DECRYPTLENGTH_INVALID = "5125";
    /**没有找到不可导出密钥对中的公钥*/
    public static final String TA_GETUNEXPORTPUBLICKEY_FAIL = "5377";
    /**没有找到不可导出密钥对中的私钥*/
    public static final String TA_GETUNEXPORTPRIVATEKEY_FAIL = "5378";
    /**获取对称密钥信息长度失败*/
    public static final String TA_GETMASTERKEY_FAIL = "5379";
    /**获取对称密钥信息长度失败*/
    public static final String TA_GETKEYLENGTH_FAIL = "5380";
    /**获取对称密钥信息失败*/
    public static final String TA_GETKEY_FAIL = "5381";
    /**获取公钥信息失败*/
    public static final String TA_GETPUBLICKEY_FAIL = "5382";
    /**获取私钥信息失败*/
    public static final String TA_GETPRIVATEKEY_FAIL = "5383";
    /**获取证书对象失败*/
    public static final String TA_GETCERT_FAIL = "5384";
    /**建立私钥对象失败*/
    public static final String TA_CREATEPRIVATEKEY_FAIL = "5385";
    /**加密操作初始化失败*/
    public static final String TA_ENCRYPTINIT_FAIL = "5386";
    /**加密操作失败*/
    public static final String TA_ENCRYPTUPDATE_FAIL = "5403";
    /**加密操作结束失败*/
    public static final String TA_ENCRYPTFINAL_FAIL = "5404";
    /**解密操作初始化失败*/
    public static final String TA_DECRYPTINIT_FAIL = "5405";
    /**解密操作失败*/
    public static final String TA_DECRYPTUPDATE_FAIL = "5406";
    /**解密操作结束失败*/
    public static final String TA_DECRYPTFINAL_FAIL = "5407";
    /**
     * 异常类型
     */
    public static final String[][] hardException = {
    		{ TA_CKR_OK,"成功"},
            { TA_CKR_HOST_MEMORY,"内存错误"},
            { TA_CKR_SLOT_ID_INVALID,"SLOTID无效"},
            { TA_CKR_GENERAL_ERROR,"一般的错误"},
            { TA_CKR_FUNCTION_FAILED,"函数错误"},
            { TA_CKR_ARGUMENTS_BAD,"参数错误"},
            { TA_CKR_NO_EVENT,"没有事件"},
            { TA_CKR_NEED_TO_CREATE_THREADS,"需要创建线程"},
            { TA_CKR_CANT_LOCK,"倾斜锁定"},
            { TA_CKR_ATTRIBUTE_READ_ONLY,"属性只读"},
            { TA_CKR_ATTRIBUTE_SENSITIVE,"属性敏感"},
            { TA_CKR_ATTRIBUTE_TYPE_INVALID,"属性类型非法"},
            { TA_CKR_ATTRIBUTE_VALUE_INVALID,"属性值无效"},
            { TA_CKR_DATA_INVALID,"数据无效"},
            { TA_CKR_DATA_LEN_RANGE,"数据长度错误"},
            { TA_CKR_DEVICE_ERROR,"设备错误"},
            { TA_CKR_DEVICE_MEMORY,"设备内存出错"},
            { TA_CKR_DEVICE_REMOVED,"设备已删除"},
            { TA_CKR_ENCRYPTED_DATA_INVALID,"加密的数据无效"},
            { TA_CKR_ENCRYPTED_DATA_LEN_RANGE,"加密的数据长度错误"},
            { TA_CKR_FUNCTION_CANCELED,"接口已取消"},
            { TA_CKR_FUNCTION_NOT_PARALLEL,"接口不能并行"},
            { TA_CKR_FUNCTION_NOT_SUPPORTED,"不支持此接口"},
            { TA_CKR_KEY_HANDLE_INVALID,"非法的密钥句柄"},
            { TA_CKR_KEY_SIZE_RANGE,"密钥的长度错误"},
            { TA_CKR_KEY_TYPE_INCONSISTENT," 密钥类型矛盾"},
            { TA_CKR_KEY_NOT_NEEDED,"不需要附加的密钥"},
            { TA_CKR_KEY_CHANGED,"密钥已更改"},
            { TA_CKR_KEY_NEEDED,"需要附加密钥"},
            { TA_CKR_KEY_INDIGESTIBLE,"密钥不能被解析"},
            { TA_CKR_KEY_FUNCTION_NOT_PERMITTED,"接口不允许"},
            { TA_CKR_KEY_NOT_WRAPPABLE,"密钥不能打包"},
            { TA_CKR_KEY_UNEXTRACTABLE,"指定的私有或保密密钥不能被打包"},
            { TA_CKR_MECHANISM_INVALID,"无效的机制"},
            { TA_CKR_MECHANISM_PARAM_INVALID,"无效的机制参数"},
            { TA_CKR_OBJECT_HANDLE_INVALID,"非法的对象句柄"},
            { TA_CKR_OPERATION_ACTIVE,"操作已激活"},
            { TA_CKR_OPERATION_NOT_INITIALIZED,"操作没有初始化"},
            { TA_CKR_PIN_INCORRECT,"错误的PIN码"},
            { TA_CKR_PIN_INVALID,"无效的PIN"},
            { TA_CKR_PIN_LEN_RANGE,"无效的PIN的长度"},
            { TA_CKR_PIN_EXPIRED,"PIN码已经过期"},
            { TA_CKR_PIN_LOCKED,"PIN码被锁定"},
            { TA_CKR_SESSION_CLOSED,"会话已经关闭"},
            { TA_CKR_SESSION_COUNT,"会话超出总数"},
            { TA_CKR_SESSION_HANDLE_INVALID,"无效的会话句柄"},
            { TA_CKR_SESSION_PARALLEL_NOT_SUPPORTED,"不支持并行"},
            { TA_CKR_SESSION_READ_ONLY,"会话只读"},
            { TA_CKR_SESSION_EXISTS,"会话已经存在"},
            { TA_CKR_SESSION_READ_ONLY_EXISTS,"会话已经只读"},
            { TA_CKR_SESSION_READ_WRITE_SO_EXISTS,"会话已经支持读写"},
            { TA_CKR_SIGNATURE_INVALID,"签名无效"},
            { TA_CKR_SIGNATURE_LEN_RANGE,"签名长度无效"},
            { TA_CKR_TEMPLATE_INCOMPLETE,"模板未完成"},
            { TA_CKR_TEMPLATE_INCONSISTENT,"模板不一致"},
            { TA_CKR_TOKEN_NOT_PRESENT,"TOKEN不存在"},
            { TA_CKR_TOKEN_NOT_RECOGNIZED,"TOKEN未识别"},
            { TA_CKR_TOKEN_WRITE_PROTECTED,"TOKEN写保护"},
            { TA_CKR_UNWRAPPING_KEY_HANDLE_INVALID,"无效的解包密钥句柄"},
            { TA_CKR_UNWRAPPING_KEY_SIZE_RANGE,"接驳阿密钥尺寸过大"},
            { TA_CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT,"解包密钥类型不一致"},
            { TA_CKR_USER_ALREADY_LOGGED_IN,"用户已登陆"},
            { TA_CKR_USER_NOT_LOGGED_IN,"用户未登陆"},
            { TA_CKR_USER_PIN_NOT_INITIALIZED,"用户PIN码未初始化"},
            { TA_CKR_USER_TYPE_INVALID,"用户类型非法"},
            { TA_CKR_USER_ANOTHER_ALREADY_LOGGED_IN,"另外用户已登陆"},
            { TA_CKR_USER_TOO_MANY_TYPES,"用户类型太多"},
            { TA_CKR_WRAPPED_KEY_INVALID,"打包密钥无效"},
            { TA_CKR_WRAPPED_KEY_LEN_RANGE,"打包密钥过长"},
            { TA_CKR_WRAPPING_KEY_HANDLE_INVALID,"打包密钥的句柄无效"},
            { TA_CKR_WRAPPING_KEY_SIZE_RANGE,"打包密钥尺寸过大"},
            { TA_CKR_WRAPPING_KEY_TYPE_INCONSISTENT,"打包密钥类型不一致"},
            { TA_CKR_RANDOM_SEED_NOT_SUPPORTED,"不支持随机种子"},
            { TA_CKR_RANDOM_NO_RNG,"没有随机数字产生器"},
            { TA_CKR_DOMAIN_PARAMS_INVALID,"DOMAIN参数无效"},
            { TA_CKR_BUFFER_TOO_SMALL,"分配的空间小"},
            { TA_CKR_SAVED_STATE_INVALID,"保存的状态无效"},
            { TA_CKR_INFORMATION_SENSITIVE,"信息敏感"},
            { TA_CKR_STATE_UNSAVEABLE,"状态不能保存"},
            { TA_CKR_CRYPTOKI_NOT_INITIALIZED,"加密库未初始化"},
            { TA_CKR_CRYPTOKI_ALREADY_INITIALIZED,"加密库已经初始化"},
            { TA_CKR_MUTEX_BAD,"互斥体坏"},
            { TA_CKR_MUTEX_NOT_LOCKED,"互斥体未锁定"},
            { TA_PARSE_FAIL,"解析加密机返回数据失败"},
            { TA_CKR_OUTOFMEMORY,"内存不足"},
            { TA_CKR_MEMORYNOTNULL,"传入内存参数不为空"},
            { TA_CKR_NOTSUPPORT,"当前版本没有支持"},
            { TA_LOADLIBRARY_FAIL,"加载P11库失败"},
            { TA_GEFUNCTIONLIST_FAIL ,"获取动态库函数列表失败"},
            { TA_HANDLE_NULL,"句柄参数为空"},
            { TA_FUNCTIONLISTPTR_NULL,"P11函数列表指针为空"},
            { TA_ENCRYPTLENGTH_NULL,"加密后长度为零"},
            { TA_DECRYPTLENGTH_NULL,"解密后长度为零"},
            { TA_CUSTOM_PRIVATEKEY_ERR,"获取到的自定义私钥信息错误"},
            { TA_CUSTOM_PUBLICKEY_ERR,"获取到的自定义公钥信息错误"},
            { TA_CUSTOM_LENGTH_INVALID,"获取到的自定义数据长度非法"},
            { TA_KEYTYPE_INVALID,"密钥类型不支持"},
            { TA_KEYLENGTHE_INVALID,"密钥长度不支持"},
            { TA_MECHANISM_INVALID,"算法不支持"},
            { TA_ENCRYPTLENGTH_INVALID,"加密长度不支持"},
            { TA_DECRYPTLENGTH_INVALID,"解密长度不支持"},
            { TA_GETUNEXPORTPUBLICKEY_FAIL,"没有找到不可导出密钥对中的公钥"},
            { TA_GETUNEXPORTPRIVATEKEY_FAIL,"没有找到不可导出密钥对中的私钥"},
            { TA_GETMASTERKEY_FAIL,"获取对称密钥信息长度失败"},
            { TA_GETKEYLENGTH_FAIL,"获取对称密钥信息长度失败"},
            { TA_GETKEY_FAIL,"获取对称密钥信息失败"},
            { TA_GETPUBLICKEY_FAIL,"获取公钥信息失败"},
            { TA_GETPRIVATEKEY_FAIL,"获取私钥信息失败"},
            { TA_GETCERT_FAIL,"获取证书对象失败"},
            { TA_CREATEPRIVATEKEY_FAIL,"建立私钥对象失败"},
            { TA_ENCRYPTINIT_FAIL,"加密操作初始化失败"},
            { TA_ENCRYPTUPDATE_FAIL,"加密操作失败"},
            { TA_ENCRYPTFINAL_FAIL,"加密操作结束失败"},
            { TA_DECRYPTINIT_FAIL,"解密操作初始化失败"},
            { TA_DECRYPTUPDATE_FAIL,"解密操作失败"},
            { TA_DECRYPTFINAL_FAIL,"解密操作结束失败"},
            { TA_CKR_CRYPTO_LIBRARY_BUSY,"Cryptoki密码库处于忙状态"},
            { TA_CKR_UNKNOWN_BOARD_ERROR,"板卡错误"},
            { TA_CKR_USER_ID_INVALID,"无效用户标识"},
            { TA_CKR_USER_ID_UNREG,"未注册的用户标识"},
            { TA_CKR_CARD_NOTINIT,"密码卡未初始化"},
            { TA_CKR_OPRST_CANT_GET ,"不可获取的操作状态"},
            { TA_CKR_OPRST_CANT_RESUME ,"不可恢复的操作状态"},
            { TA_CKR_CARD_STAT_ERR,"密码卡状态错误"},
            { TA_CKR_OPR_OVERTIME ,"密码卡操作超时"},
            { TA_CKR_WRS_OVERTIME ,"密码卡等待资源超时"},
            { TA_CKR_OPR_BUSY ,"密码卡忙"},
            { TA_CKR_OPR_EMPTY ,"密码卡空闲"},
            { TA_CKR_RS_USED ,"密码卡资源占用"},
            { TA_CKR_CMD_RECEIVE_ERR ,"命令接收错误"},
            { TA_CKR_CMD_RECEIVE_OVERT ,"命令接收超时"},
            { TA_CKR_CMD_SYNTAX_ERR ,"命令格式错误"},
            { TA_CKR_CMD_LEN_ERR ,"命令长度错误"},
            { TA_CKR_CMD_CODE_ERR ,"命令码错误"},
            { TA_CKR_CMD_PARAMLEN_ERR,"命令参数长度错误"},
            { TA_CKR_CMD_OPRS_ERR ,"命令处理状态错误"},
            { TA_CKR_ASW_SEND_ERR ,"应答发送错误"},
            { TA_CKR_ASW_SEND_OVERT ,"应答发送超时"},
            { TA_CKR_OPR_LNAU_ERR ,"大数运算器操作错误"},
            { TA_CKR_OPR_BCHU_ERR ,"分组密码算法和Hash运算器操作错误"},
            { TA_CKR_OPR_SSF33U_ERR ,"SSF33密码算法运算器操作错误"},
            { TA_CKR_OPR_EXTAU_ERR ,"扩展密码算法运算器操作错误"},
            { TA_CKR_OPR_HRNG_ERR ,"随机数发生器操作错误"},
            { TA_CKR_OPR_DRW_ERR ,"数据存储区读写数据错误"},
            { TA_CKR_OPR_DV_ERR ,"数据验证错误"},
            { TA_CKR_OPR_ERAM_ERR ,"外存故障"},
            { TA_CKR_ATTR_HALF_BACKED ,"不完整的属性"},
            { TA_CKR_ATTR_INCONSISTENT ,"属性值不一致"},
            { TA_CKR_FILE_TYPE_INVALID ,"无效的文件类型"},
            { TA_CKR_FILE_NAME_INVALID ,"无效的文件名"},
            { TA_CKR_FILE_PRIVATE ,"私有文件"},
            { TA_CKR_FILE_UNMODIFABLE ,"不可修改的文件"},
            { TA_CKR_FILE_MEM_FULL ,"文件空间已满"},
            { TA_CKR_FILE_OPR_ERR ,"文件操作错误"},
            { TA_CKR_FILE_VER_ERR ,"文件校验错误"},
            { TA_CKR_KEY_ERR ,"密钥错误"},
            { TA_CKR_SHKEY_RESTORE_FAIL ,"共享秘密恢复失败"},
            { TA_CKR_DATA_PD_ERR,"数据填充错误"},
            { TA_CKR_PAGE_ADD_ERR,"页面地址错误"},
            { TA_CKR_ICC_NEXT ,"下一张IC卡"},
            { TA_CKR_ICC_NOT_PRS ,"IC卡不在位"},
            { TA_CKR_ICC_RST_ERR ,"IC卡复位错误"},
            { TA_CKR_ICC_TYPE_ERR ,"IC卡类型错误"},
            { TA_CKR_ICC_ILIGLE,"IC卡非法"},
            { TA_CKR_ICC_OPR_ERR ,"IC卡操作错误"},
            { TA_CKR_ICC_ASW_OVER_TIME ,"IC卡应答超时错误"},
            { TA_CKR_ICC_ASW_LRC ,"IC卡命令应答校验错误"},
            { TA_CKR_ICC_AUTHENTICATE,"执行IC卡命令时认证错误"},
            { TA_CKR_ICC_POPEDOM,"执行IC卡命令时权限不满足"},
            { TA_CKR_ICC_KEY_LOCKED,"执行IC卡命令时被锁死"},
            { TA_CKR_ICC_NO_FILE,"执行IC卡命令时文件不存在"},
            { TA_CKR_ICC_NO_LOG,"执行IC卡命令时记录不存在"},
            { TA_CKR_ICC_NO_SPACE,"执行IC卡命令时文件空间已满"},
            { TA_CKR_ICC_NOT_I,"IC卡命令应答非信息分组"},
            { TA_CKR_BOPR_DTERR ,"错误的数据传送方式"},
            { TA_CKR_BOPR_DTLSYS ,"数据传送失步"},
            { TA_CKR_COMMANDID_NOT_MATCH ,"命令号不匹配"},
            { TA_CKR_COMMAND_NOT_MATCH ,"命令不匹配"},
            { TA_CKR_DRIVER_GENERAL_ERROR ,"设备问题,与生产厂家联系"},
            { TA_CKR_DEVICE_NOT_FOUND ,"设备问题,与生产厂家联系"},
            { TA_CKR_DEVICE_OPENED ,"设备问题,与生产厂家联系"},
            { TA_CKR_CARD_ATTEMPER_TIME ,"设备问题,与生产厂家联系"},
            { TA_CKR_DRV_BUSY ,"设备问题,与生产厂家联系"},
            { TA_CKR_DRV_DMAERROR ,"设备问题,与生产厂家联系"},
            { TA_CKR_DRV_TIMEOUT ,"设备问题,与生产厂家联系"},
            { TA_CKR_DRV_COMMAND_NUM,"设备问题,与生产厂家联系"},
            { TA_CKR_STREAM_IN_FAILED ,"设备问题,与生产厂家联系"},
            { TA_CKR_STREAM_OUT_FAILED ,"设备问题,与生产厂家联系"},
            { TA_CKR_SELFDEF_MEMORY,"设备问题,与生产厂家联系"},
            { TA_CKR_DEVICE_UNIT_BUSY ,"设备问题,与生产厂家联系"},
            { TA_CKR_NO_CARD_AVAILABLE ,"设备问题,与生产厂家联系"},
            { TA_CKR_CARD_NOT_AVAILABLE ,"设备问题,与生产厂家联系"},
            { TA_CKR_NO_DEVICE_AVAILABLE ,"设备问题,与生产厂家联系"},
            { TA_CKR_CODDING_ERROR,  "设备问题,与生产厂家联系"},
            { TA_CKR_PADDING_ERROR , "设备问题,与生产厂家联系"},
            { TA_RTN_ERR_INPUT_DATA ,"输入数据错误.底层网络问题,与生产厂家联系"},
            { TA_RTN_ERR_CANTCONNECT ,"无法与密码机建立连接,查看系统网络配置及端口是否开放"},
            { TA_RTN_WARN_NOFREECONNECT ,"加密机API调度程序无空闲连接可用"},
            { TA_RTN_ERR_CREATESOCK ,"加密机API调度程序不能创建socket,检查网络状态与密码机服务"},
            { TA_RTN_ERR_CANTOPENINIFILE ,"初始化函数中, 打不开配置文件,检查配置文件cacipher.ini的目录正确性及文件名的大小写"},
            { TA_RTN_ERR_ININONAME ,"找不到配置文件中参数名,检查配置文件的格式"},
            { TA_RTN_ERR_ININOVALUE ,"取配置文件中参数值错, 检查配置文件的格式"},
            { TA_RTN_ERR_NOCONNECT ,"没有连接,底层网络问题,与生产厂家联系"},
            { TA_RTN_ERR_BUFFLENGTH ,"接受缓冲长度不够,密码机的返回数据包长度超过API库的最大可接受长度8k"},
            { TA_RTN_ERR_TIMEREAD ,"API函数读加密机数据时发生socket错,检查网络,与生产厂家联系"},
            { TA_RTN_ERR_TIMEREADLEN,"API程序没有读完加密机返回数据, 底层网络问题,与生产厂家联系"},
            { TA_RTN_ERR_SOCKREADTIMEOUT ,"API函数socket读超时,检查网络, 与加密机开发单位联系"},
            { TA_RTN_ERR_TIMEWRITE ,"API程序发送数据包时发生socket错.建议检查网络"},
            { TA_RTN_ERR_TIMEWRITELEN,"API程序没有发送完数据包, 建议检查网络, 与生产厂家联系"},
            { TA_RECVBUFF_LEN_ERROR ,"API程序接收数据包长度校验错误. 建议检查网络,与生产厂家联系"},
            { TA_RTN_ERR_SOCKWRITETIMEOUT, "在指定时间内,API程序不能发送数据包. 建议检查网络,与生产厂家联系"},
            { TA_RTN_ERR_CLOSESOCKREADLEN ,"底层网络问题,与生产厂家联系"},
            { TA_RTN_ERR_SOCKREADLENCHECK ,"API程序检查某项输出参数长度发现错误,检查函数参数,与生产厂家联系"},
            { TA_ERR_SOCKWRITELENCHECK  ,"API程序检查某项输入参数长度发现错误,检查函数输入参数"}
    };

    /**
     * 获取错误描述
     * @param errCode 错误码
     * @return 错误码错误描述
     */
    public static String errorDesc(String errCode) {
        // Every branch below assigns `code`, so this starting value is always replaced before the
        // method returns.
        String code = new String();
        // `errCode` must be decimal text that fits in an int. Null input, hexadecimal text such as
        // "A0", or values above 2147483647 such as 2181038080 make `Integer.parseInt` throw
        // `NumberFormatException`, and nothing here catches it. A result of zero goes to the
        // decimal-key lookup, so "0" yields "成功" with no device prefix.
        if(Integer.parseInt(errCode)==0){
        	// Because `errorDescLib` compares the raw string, only the exact text "0" finds the
        	// success row. Input such as "00" parses to zero here, but it matches no key and gets
        	// the fallback text.
        	code = errorDescLib(errCode);
        }else if(4095 < Integer.parseInt(errCode)){
        	// Values from 4096 up to 5407 inclusive are the range whose table keys are written as
        	// decimal strings. For example, "5124" passes both tests and is looked up as-is,
        	// giving "算法不支持". "4095" fails the test above and "5408" fails this one, so both take
        	// the hexadecimal path.
        	if(5408 > Integer.parseInt(errCode)){
        		// A code in range that has no row, such as "4100", comes back as "系统内部错误!!!" from
        		// the helper. A code whose key appears twice returns the earlier row. For example,
        		// "5125" is the key of both the encrypt-length and decrypt-length constants and
        		// always yields "加密长度不支持".
        		code = errorDescLib(errCode);
        	}else{
        		// Codes of 5408 and above are matched by their hexadecimal form. For example,
        		// "5408" becomes "1520", which has no row, so the fallback text is returned.
        		// "16534" becomes "4096" and matches the decimal-style parse-failure key, because
        		// the device helper searches the whole table.
        		code = errorDescDevice(errCode);
        	}
        }else{   	
		 	// This branch takes negative values and 1 to 4095. For example, "160" becomes hex "A0"
		 	// and yields "加密设备错误：错误的PIN码", and "10" becomes "A". Device codes above the int range
		 	// must be passed as their signed 32-bit value. For example, 0x82000000 is -2113929216,
		 	// which `Integer.toHexString` turns back into "82000000", matching the board-error
		 	// row.
		 	code = errorDescDevice(errCode);
        }
        if (code == null) {
        	code = "系统内部错误!!!";
        }
        // For any input that parses as an int, the result is non-null: either a table description
        // or the fallback text.
        return code;
    }
    /**
     * 获取错误描述加密机返回的错误
     * @param errCode 错误码
     * @return 错误码错误描述
     */
    private static String errorDescDevice(String errCode) {
        // Stays null unless a row matches, which the check after the loop relies on to choose the
        // fallback.
        String code = null;
        // A linear scan in the table's declared order. Rows are checked front to back, so when two
        // rows share a key, the earlier one wins.
        for (int i = 0; i < hardException.length; i++) {	
            // Converts the decimal input to hexadecimal with no leading zeros, then uppercases it
            // to match constants such as "1A0" and "8200000A". A negative int converts to its
            // 32-bit two's-complement form. For example, -2063597565 becomes "85000003", the
            // cannot-connect row. The parse and conversion run again on each row, but the result
            // is the same every time.
            if (hardException[i][0].equals(Integer.toHexString(Integer.parseInt(errCode)).toUpperCase())) {
                // Device-path results always carry the "加密设备错误：" prefix, unlike results from
                // `errorDescLib`. This is why "160" yields "加密设备错误：错误的PIN码" while "5124" yields
                // just "算法不支持".
                code = "加密设备错误："+hardException[i][1];
                // Stopping at the first match keeps the earliest row's text when keys repeat.
                break;
            }
        }
        // Reached with null only when no row's key equals the hexadecimal form. For example, 4095
        // becomes "FFF", and 5408 becomes "1520".
        if (code == null) {
        	// Returning the fallback here means `errorDesc` never sees null from this helper.
        	code = "系统内部错误!!!";
        }
        // The result is either the prefixed description or the fallback text, never null.
        return code;
    }
    /**
     * 获取错误描述库中的错误
     * @param errCode 错误码
     * @return 错误码错误描述
     */
    private static String errorDescLib(String errCode) {
        // Stays null until an exact key match is found.
        String code = null;
        // Scans every row, including hexadecimal-keyed ones. A decimal input of the form "10"
        // could match the attribute-read-only row here, but `errorDesc` only routes zero and 4096
        // to 5407 to this helper.
        for (int i = 0; i < hardException.length; i++) {	
        	// Exact, case-sensitive string equality with no numeric normalisation. "5124" matches,
        	// but "05124" or "+5124", which `parseInt` in `errorDesc` accepts, match no row and
        	// get the fallback.
        	if (hardException[i][0].equals(errCode)) {
                // No prefix is added here, so library-layer descriptions are returned exactly as
                // stored in the table.
                code = hardException[i][1];
                // Ends the scan at the first match. For the shared key "5125", this always gives
                // the encryption-length text over the decryption-length one.
                break;
            }
        }
        // Null here means no row's key equals the input text, such as an in-range value like
        // "4100" with no defined constant.
        if (code == null) {
        	// Uses the same fallback text as `errorDescDevice`, so callers cannot tell from the
        	// text which lookup failed.
        	code = "系统内部错误!!!";
        }
        // The result is the stored description or the fallback text, never null.
        return code;
    }
}
