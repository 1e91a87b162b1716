/*
 * Builds command APDUs as byte arrays for a card's mobile-payment settings, key-pair generation,
 * signing and reset; nothing is sent and no state is kept. Each setter wraps its value in a TLV
 * under a one-byte sub-tag, nests that TLV under the two-byte group tag, and passes the result to
 * ApplicationOnCard.storeData with 0x88, which returns a list of commands. Setters for short
 * values return only the first command of that list, while the certificate setters return the
 * whole list. Getters build a GET DATA through ApplicationOnCard.getData with 0x00 and the tag,
 * and the remaining methods assemble fixed-layout commands byte by byte.
 */
package cn.gov.gallador.tsm.jgpshell.gp;

import java.util.List;

public class SpecialApduOnCard
{
    
    // *************************** 移动支付通用标签 **********************************/
    public final static byte TAG_PAMID = (byte)0x50;

    public final static byte TAG_RID = (byte)0x51;

    public final static byte TAG_SECURITYLEVEL = (byte)0x52;

    public final static byte TAG_MTPSCERT = (byte)0x53;

    public final static byte TAG_FCSDCERT = (byte)0x54;

    public final static byte TAG_REMOTECERT = (byte)0x55;

    public final static byte TAG_NEARCERT = (byte)0x56;

    public final static byte TAG_SCPCHANGE = (byte)0x64;

    /**
     * Two-byte outer tag; commonMethod nests every setter's one-byte sub-tag TLV inside it.
     */
    public final static byte[] TAG_DATAGROUP = {(byte)0x00, (byte)0x70};

    /**
     * 生成向卡内下载PAMID的命令
     * 
     * @param pamId
     *            待设置的pamId
     * @return byte[]，第一条STORE DATA命令
     */
    public static byte[] setPamid(byte[] pamId)
    {
        // Only element 0 of the STORE DATA list is returned here, unlike the certificate setters,
        // which hand back the full list.
        byte[] rsp = commonMethod(TAG_DATAGROUP, TAG_PAMID, pamId).get(0);
        return rsp;
    }

    /**
     * 获得卡内的pamId
     * 
     * @return byte[]，pamid
     */
    public static byte[] getPamid()
    {
        return getMobilePayInfo(TAG_PAMID);
    }

    /**
     * 获取cert
     * 
     * @param certTAG
     *            cert的TAG
     * @return byte[]，cert
     */
    public static byte[] retrieveCert(byte certTAG)
    {
        // Uses the same GET DATA path as getPamid; certTAG is passed through unchanged as the tag
        // byte.
        return getMobilePayInfo(certTAG);
    }

    /**
     * 生成向卡内下载RID的命令
     * 
     * @param rid
     *            待设置的rid
     * @return byte[]，第一条STORE DATA命令
     */
    public static byte[] setRID(byte[] rid)
    {
        byte[] sw = commonMethod(TAG_DATAGROUP, TAG_RID, rid).get(0);
        return sw;
    }

    /**
     * 获得卡内的移动支付的中控信息
     * 
     * @param type
     *            待获取的信息TAG，如TAG_PAMID
     * @return byte[]，data
     */
    public static byte[] getMobilePayInfo(byte type)
    {
        // GET DATA
        byte[] apdu = ApplicationOnCard.getData((byte)(0x00), type, null);
        // The command is only built here and returned to the caller; no card response is read.
        return apdu;        
    }

    /**
     * 生成向卡内下载安全等级的命令
     * 
     * @param securityLevel
     *            待设置的securityLevel
     * @return byte[]，第一条STORE DATA命令
     */
    public static byte[] setSecurityLevel(byte[] securityLevel)
    {
        byte[] sw = commonMethod(TAG_DATAGROUP, TAG_SECURITYLEVEL, securityLevel).get(0);
        return sw;
    }

    /**
     * 向卡内下载MTPS的证书
     * 
     * @param mtpsCert
     *            证书
     * @return List，STORE DATA命令列表
     */
    public static List<byte[]> setMTPSCert(byte[] mtpsCert)
    {
        return commonMethod(TAG_DATAGROUP, TAG_MTPSCERT, mtpsCert);
    }

    /**
     * 向卡内下载远端证书
     * 
     * @param remoteCert
     *            证书
     * @return List，STORE DATA命令列表
     */
    public static List<byte[]> setRemoteCert(byte[] remoteCert)
    {
        return commonMethod(TAG_DATAGROUP, TAG_REMOTECERT, remoteCert);
    }

    /**
     * 向卡内下载FCSD的公钥证书
     * 
     * @param fcsdCert
     *            证书
     * @return List，STORE DATA命令列表
     */
    public static List<byte[]> setFCSDCert(byte[] fcsdCert)
    {
        return commonMethod(TAG_DATAGROUP, TAG_FCSDCERT, fcsdCert);
    }

    /**
     * 向卡内下载近场NTPS的证书
     * 
     * @param nearCert
     *            证书
     * @return List，STORE DATA命令列表
     */
    public static List<byte[]> setNearCert(byte[] nearCert)
    {
        return commonMethod(TAG_DATAGROUP, TAG_NEARCERT, nearCert);
    }

    /**
     * 进行SCP改变
     * 
     * @return byte[]，第一条STORE DATA命令
     */
    public static byte[] changeToSCP10()
    {
        // Fixed payload stored under TAG_SCPCHANGE; the hex string has no separators, which is the
        // form bytesFromHexStringNoBlank expects.
        String hex = "06092A864886FC6B041002";
        byte[] data = Utils.bytesFromHexStringNoBlank(hex);
        byte[] sw = commonMethod(TAG_DATAGROUP, TAG_SCPCHANGE, data).get(0);
        return sw;
    }

    /**
     * 基础卡生成公私钥对
     * 
     * @param p1
     * @param privateKeyVersion
     * @param privateKeyID
     * @param publicKeyVersion
     * @param publicKeyID
     */
    public static byte[] generateKeyPair(byte p1, byte privateKeyVersion, byte privateKeyID, byte publicKeyVersion, byte publicKeyID)
    {
        // Five header bytes followed by 8 data bytes, which is why byte 4 is 0x08: a C0 TLV of
        // length 2 (public key version, then ID) and a C2 TLV of length 2 (private key version,
        // then ID), even though the parameters list the private key first.
        byte[] data = new byte[13];
        data[0] = (byte)0x84;
        data[1] = (byte)0x42;
        data[2] = p1;
        data[3] = (byte)0x00;
        data[4] = (byte)0x08;
        data[5] = (byte)0xC0;
        data[6] = (byte)0x02;
        data[7] = publicKeyVersion;
        data[8] = publicKeyID;
        data[9] = (byte)0xC2;
        data[10] = (byte)0x02;
        data[11] = privateKeyVersion;
        data[12] = privateKeyID;
        return data;        
    }
    
    /**
     * 基础卡生成公私钥对（P2为0x10）
     * 
     * @param p1
     * @param privateKeyVersion
     * @param privateKeyID
     * @param publicKeyVersion
     * @param publicKeyID
     */
    public static byte[] generateKeyPair_next(byte p1, byte privateKeyVersion, byte privateKeyID, byte publicKeyVersion, byte publicKeyID)
    {
        byte[] data = new byte[13];
        data[0] = (byte)0x84;
        data[1] = (byte)0x42;
        data[2] = p1;
        // Byte 3 is 0x10 here instead of 0x00; every other byte matches generateKeyPair.
        data[3] = (byte)0x10;
        data[4] = (byte)0x08;
        data[5] = (byte)0xC0;
        data[6] = (byte)0x02;
        data[7] = publicKeyVersion;
        data[8] = publicKeyID;
        data[9] = (byte)0xC2;
        data[10] = (byte)0x02;
        data[11] = privateKeyVersion;
        data[12] = privateKeyID;
        return data;        
    }

    /**
     * 基础卡中的签名
     * 
     * @param alg
     * @param data
     */
    public static byte[] signData(byte alg, byte[] data)
    {
        // Header of 5 bytes plus the payload, with no trailing Le; for example, 20 data bytes give
        // a 25-byte command whose byte 4 is 0x14.
        byte[] apdu = new byte[5+data.length];
        
        byte[] head = new byte[5];
        head[0] = (byte)0x80;
        head[1] = (byte)0x48;
        head[2] = alg;
        head[3] = (byte)0x40;
        // The payload length is written into this single header byte.
        head[4] = (byte)data.length;

        System.arraycopy(head, 0, apdu, 0, 5);
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }
    
    /**
     * FCSD复位
     * 
     */
    public static byte[] resetFCSD()
    {
        // Fixed 5-byte command with no data field.
        String hex = "8443000000";
        byte[] data = Utils.bytesFromHexStringNoBlank(hex);
        return data;
    }
    
    // 移动支付普通下载信息
    private static List<byte[]> commonMethod(byte[] dataGroup, byte subTag, byte[] data)
    {
        // The value is first wrapped under subTag, and that TLV is then wrapped again under
        // dataGroup, so the card receives a nested group TLV.
        byte[] tempData = ApplicationOnCard.generateTLV(subTag, data);
        tempData = ApplicationOnCard.generateTLV(dataGroup, tempData);

        // STORE DATA
        List<byte[]> apdus = ApplicationOnCard.storeData((byte)0x88, tempData);
        return apdus;
   
    }
    
    
}
