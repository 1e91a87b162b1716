/*
 * Defines key-type codes as three-character strings and an enum with one constant per code name,
 * with a mapping each way between them. It also defines codes for hash algorithms, symmetric
 * modes, asymmetric algorithms, GP KMC key labels, result-map keys and process steps.
 * KeyTypes.getTypeID turns a constant into its code, and typeTable turns a code back into a
 * constant. Several names share one code, so this round trip does not always return the constant
 * it started from. Every code in typeTable is also a key of SJJ1310LKKey's type table, so those
 * constructors keep it rather than replacing it with "999".
 */
package cn.com.torbenia.hsm.sjj1310;

import java.util.Hashtable;
import java.util.Map;

public class TA_TYPES {
    
    /**
     * ZMK and KEK share "000"; in the same way PVK, TPK and TMK share "002", MK_AC and MDK share
     * "109", and ZEK and DEK share "00A".
     */
    public final static String TA_KEY_ZMK    = "000"; //终端主控密钥
    public final static String TA_KEY_KEK    = "000";
    public final static String TA_KEY_ZPK    = "001"; //终端PIN加密密钥
    public final static String TA_KEY_PVK    = "002"; //Visa 算法，产生或校验 VISA PIN
    public final static String TA_KEY_TPK    = "002"; //TPK 传输 PIN 密钥；
    public final static String TA_KEY_TMK    = "002";
    public final static String TA_KEY_CVK    = "402"; //产生或校验 VISA 信息验证值
    public final static String TA_KEY_TAK    = "003";
    public final static String TA_KEY_ZAK    = "008"; //终端数据通讯密钥
    public final static String TA_KEY_BDK    = "009";
    public final static String TA_KEY_MK_AC    = "109"; //用于过程密钥推导的发卡行主密钥
    public final static String TA_KEY_MDK    = "109"; //用于过程密钥推导的发卡行主密钥
    public final static String TA_KEY_MK_SMI    = "209"; //用于过程密钥推导的发卡行主密钥
    public final static String TA_KEY_MK_SMC    = "309"; //用于过程密钥推导的发卡行主密钥
    public final static String TA_KEY_MK_DAK    = "409"; //用于过程密钥推导的发卡行主密钥
    public final static String TA_KEY_MK_DN    = "509"; //用于过程密钥推导的发卡行主密钥
    public final static String TA_KEY_ZEK     = "00A"; //终端数据加密密钥（TDK）
    public final static String TA_KEY_DEK     = "00A"; //终端数据加密密钥（TDK）
    public final static String TA_KEY_TEK     = "00B"; //传输数据加密密钥（TDK）
    public final static String TA_KEY_HMAC     = "10C"; //终端HMAC密钥
    public final static String TA_KEY_KMC    = "011"; //GP KMC密钥
    
    /**
     * Has 21 constants, one for each code name above, aliases included.
     */
    protected enum KeyTypes {
        ZMK,
        KEK,
        ZPK,
        PVK,
        TPK,
        TMK,
        CVK,
        TAK,
        ZAK,
        BDK,
        MK_AC,
        MDK,
        MK_SMI,
        MK_SMC,
        MK_DAK,
        MK_DN,
        ZEK,
        DEK,
        TEK,
        HMAC,
        KMC;
        
        /**
         * Every constant has its own case, so no constant reaches the default branch; a null
         * argument makes the switch throw NullPointerException before any case is tried.
         */
        public static String getTypeID(KeyTypes typeNo) {
            switch (typeNo) {
            case ZMK    :
                return TA_KEY_ZMK;
            case KEK    :
                return TA_KEY_KEK;
            case ZPK    :
                return TA_KEY_ZPK;
            case PVK    :
                return TA_KEY_PVK;
            case TPK    :
                return TA_KEY_TPK;
            case TMK    :
                return TA_KEY_TMK;
            case CVK    :
                return TA_KEY_CVK;
            case TAK    :
                return TA_KEY_TAK;
            case ZAK    :
                return TA_KEY_ZAK;
            case BDK    :
                return TA_KEY_BDK;
            case MK_AC    :
                return TA_KEY_MK_AC;
            case MDK    :
                return TA_KEY_MDK;
            case MK_SMI    :
                return TA_KEY_MK_SMI;
            case MK_SMC    :
                return TA_KEY_MK_SMC;
            case MK_DAK    :
                return TA_KEY_MK_DAK;
            case MK_DN    :
                return TA_KEY_MK_DN;
            case ZEK    :
                return TA_KEY_ZEK;
            case DEK    :
                return TA_KEY_DEK;
            case TEK    :
                return TA_KEY_TEK;
            case HMAC    :
                return TA_KEY_HMAC;
            case KMC    :
                return TA_KEY_KMC;
                
            default:
                return null;
            }
        }
    }

    /**
     * Where names share a code, a later put replaces the earlier one, so the table ends with 16
     * entries. "000" maps to KEK, "002" to TMK, "109" to MDK and "00A" to DEK. As a result,
     * typeTable.get(KeyTypes.getTypeID(KeyTypes.ZMK)) yields KEK and not ZMK.
     */
    protected static Map<String, KeyTypes> typeTable = new Hashtable<String, KeyTypes>();
    static {
        typeTable.put(TA_KEY_ZMK, KeyTypes.ZMK);
        typeTable.put(TA_KEY_KEK, KeyTypes.KEK);
        typeTable.put(TA_KEY_ZPK, KeyTypes.ZPK);
        typeTable.put(TA_KEY_PVK, KeyTypes.PVK);
        typeTable.put(TA_KEY_TPK, KeyTypes.TPK);
        typeTable.put(TA_KEY_TMK, KeyTypes.TMK);
        typeTable.put(TA_KEY_CVK, KeyTypes.CVK);
        typeTable.put(TA_KEY_TAK , KeyTypes.TAK );
        typeTable.put(TA_KEY_ZAK , KeyTypes.ZAK );
        typeTable.put(TA_KEY_BDK , KeyTypes.BDK );
        typeTable.put(TA_KEY_MK_AC , KeyTypes.MK_AC );
        typeTable.put(TA_KEY_MDK , KeyTypes.MDK );
        typeTable.put(TA_KEY_MK_SMI , KeyTypes.MK_SMI );
        typeTable.put(TA_KEY_MK_SMC , KeyTypes.MK_SMC );
        typeTable.put(TA_KEY_MK_DAK , KeyTypes.MK_DAK );
        typeTable.put(TA_KEY_MK_DN , KeyTypes.MK_DN );
        typeTable.put(TA_KEY_ZEK  , KeyTypes.ZEK  );
        typeTable.put(TA_KEY_DEK  , KeyTypes.DEK  );
        typeTable.put(TA_KEY_TEK  , KeyTypes.TEK  );
        typeTable.put(TA_KEY_HMAC  , KeyTypes.HMAC  );
        typeTable.put(TA_KEY_KMC  , KeyTypes.KMC  );
    } 

    /*HASH算法列表*/
    public final static String TA_HASH_SHA_1    = "01"; 
    /**
     * Hash identifiers are two-digit strings from "01" to "08" and are compared as strings, so "1"
     * would not match "01".
     */
    public final static String TA_HASH_MD5   = "02"; 
    public final static String TA_HASH_ISO10118_2     = "03"; 
    public final static String TA_HASH_NULL    = "04"; 
    public final static String TA_HASH_SHA_224   = "05"; 
    public final static String TA_HASH_SHA_256    = "06";
    public final static String TA_HASH_SHA_384    = "07";
    public final static String TA_HASH_SHA_512    = "08";
    
    /*对称加密模式*/
    public final static int TA_DES_ECB = 0x00000000;
    /**
     * ECB is 0 and CBC is 1 for DES, SM1 and SM4 alike, so the mode value on its own does not tell
     * the algorithms apart.
     */
    public final static int TA_DES_CBC = 0x00000001;

    public final static int TA_SM1_ECB = 0x00000000;
    public final static int TA_SM1_CBC = 0x00000001;

    public final static int TA_SM4_ECB = 0x00000000;
    public final static int TA_SM4_CBC = 0x00000001; 

    /*算法*/
    public final static int TA_ALG_RSA    = 0x00000001;
    public final static int TA_ALG_SM2    = 0x00000007;
    
    /*加密密钥标记*/
    public static final String TA_GP_KMC_SENC = "0182";
    /*数据加密密钥标记*/
    public static final String TA_GP_KMC_SDEK = "0181";
    /*MAC密钥标记*/
    public static final String TA_GP_KMC_SMAC = "0101";
    /*RMAC密钥标记*/
    public static final String TA_GP_KMC_SRMAC = "0102";

    /**
     * These key names mix case styles, such as "keyCV" and "ID", and string equality is
     * case-sensitive, so a lookup needs the exact spelling.
     */
    public static final String  TA_MAPKEY_KEYCIPHER    = "keyCipher";
    public static final String  TA_MAPKEY_KEYCV        = "keyCV";    
    public static final String  TA_MAPKEY_MAC          = "mac";   
    public static final String  TA_MAPKEY_PINLENGTH    = "pinPlainLength";
    public static final String  TA_MAPKEY_PINCIPHER    = "pinCipher";    
    public static final String  TA_MAPKEY_ID    	   = "ID";    
   
    /**
     * All six process codes, TA_PROCESS_00 through TA_PROCESS_05, hold "00", so they compare equal
     * to one another.
     */
    public static final String TA_PROCESS_00   = "00";
    public static final String TA_PROCESS_01   = "00";
    public static final String TA_PROCESS_02   = "00";
    public static final String TA_PROCESS_03   = "00";
    public static final String TA_PROCESS_04   = "00";
    public static final String TA_PROCESS_05   = "00";
}
