/*
 * Builds the command APDUs that a card management back end sends to a GlobalPlatform-style card,
 * each returned as a new byte array or list of arrays; nothing is sent here. Simple commands take
 * a header from Utils.buildHeader plus data, while the INSTALL commands are built as hex text from
 * length-prefixed fields made by getLV and then turned into bytes. generateTLV reuses getLV to put
 * a tag in front, and load and storeData split long data into numbered 235-byte blocks, with the
 * last block flagged in P1. The PUT KEY builders either encrypt plain keys under a given DEK or
 * unpack keys that SecretKeyUtil has already encrypted. The only shared state is the static logger
 * and the eight-byte zero block used for key check values.
 */
package cn.gov.gallador.tsm.jgpshell.gp;

import cn.gov.gallador.tsm.jgpshell.bean.CardKeyInfo;
import cn.gov.gallador.tsm.utils.security.CryptographyUtil;
import cn.gov.gallador.tsm.utils.security.key.SecretKeyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 卡中心应用命令集生成器
 */
public class ApplicationOnCard {
    
    /**
     * Shared by all builders; the select, delete, status, install, get data and channel commands
     * write their hex here only when debug is on, while load, the key builders, setStatus and
     * storeData log nothing.
     */
    protected static transient Log logger = LogFactory.getLog(ApplicationOnCard.class);
    
    /**
     * Eight zero bytes that getCheckValue enciphers under each plain key; nothing writes to the
     * array, so every call sees the same block.
     */
    private static final byte[] zero = new byte[8];
    
    /**
     * Header-only SELECT by name (P1 0x04) with no AID in the data, so the command is just the
     * five header bytes ending in 0x00.
     */
    public static byte[] selectSecurityDomain() {
        byte cmd_buf[] = Utils.buildHeader((byte) 0x00,// cla
            (byte) 0xA4,                               // ins
            (byte) 0x04,                               // p1
            (byte) 0x00,                               // p2
            (byte) 0x00                                // expected response length
        );
        if (logger.isDebugEnabled()) {
            logger.debug("selectSecurityDomain->" + Utils.toHexString(cmd_buf));
        }
        return cmd_buf;
    }
    
    /**
     * SELECT by AID with the AID length as Lc and a trailing zero byte; an 8-byte AID gives 5 + 8
     * + 1 = 14 bytes: 00 A4 04 00 08, the AID, then 00.
     */
    public static byte[] selectApplication(byte[] aid) {
        byte[] header = Utils.buildHeader((byte) 0x00,// cla
            (byte) 0xA4,                               // ins
            (byte) 0x04,                               // p1
            (byte) 0x00,                               // p2  first or only occurrence, return FCI template in response data
            (byte) aid.length                          // Lc
        );
        int len = header.length + aid.length;
        // one extra trailing byte for the expected response length (0x00)
        byte cmd_buf[] = new byte[len + 1];
        System.arraycopy(header, 0, cmd_buf, 0, header.length);
        System.arraycopy(aid, 0, cmd_buf, header.length, aid.length);
        if (logger.isDebugEnabled()) {
            logger.debug("selectApplication->" + Utils.toHexString(cmd_buf));
        }
        return cmd_buf;
    }
    
    /**
     * Form with no delete token: the null parameter makes the three-argument form send only the 4F
     * AID element.
     */
    public static byte[] deleteApplication(byte[] aid, byte deleteType) {
        return deleteApplication(aid, deleteType, null);
    }
    
    /**
     * Builds DELETE (80 E4) with P2 taken from deleteType; the data field is the AID as a 4F TLV,
     * optionally followed by one B6 element picked out of deleteParam.
     */
    public static byte[] deleteApplication(byte[] aid, byte deleteType, byte[] deleteParam) {
        byte header[] = Utils.buildHeader((byte) 0x80,// cla
            (byte) 0xE4,                              // ins
            (byte) 0x00,                              // p1
            (byte) deleteType,                        // p2
            (byte) (aid.length + 2)                   // data length
        );
        // generateTLV uses getLV, so an AID of up to 127 bytes gets a single length byte: a 5-byte
        // AID becomes 4F 05 followed by the five bytes.
        byte[] tlvAid = generateTLV((byte) 0x4F, aid);
        if (deleteParam != null) {
            // deleteParam is walked as a run of elements with a one-byte tag and a one-byte
            // length; only the first element tagged B6 is kept, and every other element is
            // skipped.
            int pos = 0;
            int len = deleteParam.length;
            //parse delete parameter->delete token
            while (pos < len) {
                if (deleteParam[pos] == (byte) 0xB6) {
                    // The copy covers tag, length byte and value, so a B6 element of length 2
                    // yields 4 bytes; deleteParam is replaced before the break while len keeps the
                    // old length, so the check below sees pos < len and keeps the token.
                    byte[] temp = new byte[(deleteParam[pos + 1] & 0xFF) + 2];
                    System.arraycopy(deleteParam, pos, temp, 0, temp.length);
                    deleteParam = temp;
                    break;
                }
                // Steps over the tag, the length byte and the value; for 9E 02 AA BB B6 01 CC, pos
                // moves from 0 to 4, where B6 01 CC is found and kept.
                pos++;
                pos += deleteParam[pos] & 0xFF;
                pos++;
            }
            // Reaching the end without a B6 tag means no token, so the command carries only the
            // AID element, the same as for a null deleteParam.
            if (pos >= len) {
                deleteParam = new byte[0];
            }
        } else {
            deleteParam = new byte[0];
        }
        
        // Lc is rewritten here because the header value, aid.length + 2, leaves out the token;
        // with a 5-byte AID and B6 01 CC it becomes 7 + 3 = 10.
        header[4] = (byte) (tlvAid.length + deleteParam.length);
        byte[] cmd_buf = new byte[header.length + tlvAid.length + deleteParam.length];
        System.arraycopy(header, 0, cmd_buf, 0, header.length);
        System.arraycopy(tlvAid, 0, cmd_buf, header.length, tlvAid.length);
        System.arraycopy(deleteParam, 0, cmd_buf, header.length + tlvAid.length, deleteParam.length);
        
        if (logger.isDebugEnabled()) {
            logger.debug("deleteApplication->" + Utils.toHexString(cmd_buf));
        }
        return cmd_buf;
    }
    
    /**
     * GET STATUS (80 F2) with the caller's P1 and P2 and the data after Lc; no trailing
     * expected-length byte is added, and data must not be null because its length sizes the
     * buffer.
     */
    public static byte[] getStatus(byte p1, byte p2, byte[] data) {
        byte cmd_buf[] = new byte[5 + data.length];
        byte[] header = Utils.buildHeader((byte) 0x80,// cla
            (byte) 0xF2,                              // ins
            p1,                               // p1
            p2,                               // p2
            (byte) data.length                // data length
        );
        System.arraycopy(header, 0, cmd_buf, 0, header.length);
        System.arraycopy(data, 0, cmd_buf, header.length, data.length);
        if (logger.isDebugEnabled()) {
            logger.debug("getStatus->" + Utils.toHexString(cmd_buf));
        }
        return cmd_buf;
    }
    
    /**
     * @param loadFileAID load file aid
     * @param securityDomainAID security domain aid
     * @param loadFileDatablockHash load file datablock hash
     * @param loadParametersField load parameters field
     * @param loadToken load token
     * @return APDU command
     */
    public static byte[] installForLoad(byte[] loadFileAID, byte[] securityDomainAID, byte[] loadFileDatablockHash, byte[] loadParametersField, byte[] loadToken) {
        // Each field is appended as getLV hex, where a null or empty field gives the single length
        // byte 00, so any field may be passed as null.
        StringBuilder sb = new StringBuilder();
        sb.append(getLV(loadFileAID));
        sb.append(getLV(securityDomainAID));
        sb.append(getLV(loadFileDatablockHash));
        sb.append(getLV(loadParametersField));
        sb.append(getLV(loadToken));
        // Lc is counted only after all fields are in, at two hex characters per byte; a 5-byte
        // load file AID with the other four fields null gives 12 + 8 = 20 characters, so Lc is 0a.
        sb.insert(0, String.format("%02x", sb.length() / 2));
        // Also inserted at position 0, after Lc, so the text reads header, Lc, data; P1 0x02 is
        // the INSTALL for load option.
        sb.insert(0, "80E60200");

        if (logger.isDebugEnabled()) {
            logger.debug("installForLoad->" + sb.toString());
        }
        return Utils.bytesFromHexStringNoBlank(sb.toString());
    }
    
    /**
     * @param executableLoadFileAID executable load file aid
     * @param executableModuleAID executable module aid
     * @param applicationAID application aid
     * @param applicationPrivileges application privileges
     * @param installParameters install parameters
     * @param installToken install token
     * @return APDU command
     */
    public static byte[] installForInstall(byte[] executableLoadFileAID, byte[] executableModuleAID, byte[] applicationAID, byte[] applicationPrivileges,
                                            byte[] installParameters, byte[] installToken) {
        // Same assembly as installForLoad with six fields: the load file, module and application
        // AIDs, privileges, parameters and token.
        StringBuilder sb = new StringBuilder();
        sb.append(getLV(executableLoadFileAID));
        sb.append(getLV(executableModuleAID));
        sb.append(getLV(applicationAID));
        sb.append(getLV(applicationPrivileges));
        sb.append(getLV(installParameters));
        sb.append(getLV(installToken));
        sb.insert(0, String.format("%02x", sb.length() / 2));
        // P1 0x0C sets both the install and the make selectable option bits, so one command
        // installs the application and makes it selectable.
        sb.insert(0, "80E60C00");

        if (logger.isDebugEnabled()) {
            logger.debug("installForInstall->" + sb.toString());
        }
        return Utils.bytesFromHexStringNoBlank(sb.toString());
    }
    
    /**
     * LV
     * 
     * @param value 值
     * @return String
     */
    public static String getLV(byte[] value) {
        // Null and an empty array both give 00, so callers can pass null for a field that must be
        // sent as empty.
        if (value == null) return "00";
        StringBuilder sb = new StringBuilder();
        
        // Lengths above 255 get prefix 82 and four hex digits, with the 0 padding three-digit
        // lengths; 300 bytes gives 82012c.
        if (value.length > 0x00FF) {
            sb.append("82");
            if (value.length <= 0x0FFF) sb.append("0");
        } else if (value.length > 0x007F) {
            sb.append("81");
        } else {
            // Up to 127 bytes the length byte stands alone, padded to two digits when below 16; 5
            // bytes gives 05.
            if (value.length <= 0x000F) sb.append("0");
        }
        // Integer.toHexString writes no leading zeros, which is why the branches above add the
        // padding 0.
        sb.append(Integer.toHexString(value.length));
        sb.append(Utils.toHexStringNoBlank(value));
        return sb.toString();
    }
    
    /**
     * 
     * @param executableLoadFileAID executable load file aid
     * @param executableModuleAID executable module aid
     * @param applicationAID application aid
     * @param applicationPrivileges application privileges
     * @param installParameters install parameters
     * @return APDU command
     */
    public static byte[] installForInstall(byte[] executableLoadFileAID, byte[] executableModuleAID, byte[] applicationAID, byte[] applicationPrivileges,
                                            byte[] installParameters) {
        // The install token is sent as the empty field 00.
        return installForInstall(executableLoadFileAID, executableModuleAID, applicationAID, applicationPrivileges, installParameters, null);
    }
    
    /**
     * INSTALL for extradition (P1 0x10): the security domain AID, an empty field, the application
     * AID, another empty field, then parameters and token, each as getLV text, with Lc added after
     * all fields as in installForLoad.
     */
    public static byte[] installForExtradition(byte[] sdAID, byte[] applicationAID, byte[] parameters, byte[] installToken) {
        StringBuilder sb = new StringBuilder();
        sb.append(getLV(sdAID));
        // getLV(null) is 00, giving the empty second field; the fourth field is built the same
        // way.
        sb.append(getLV(null));
        sb.append(getLV(applicationAID));
        sb.append(getLV(null));
        sb.append(getLV(parameters));
        sb.append(getLV(installToken));
        sb.insert(0, String.format("%02x", sb.length() / 2));
        sb.insert(0, "80E61000");
        
        if (logger.isDebugEnabled()) {
            logger.debug("installForExtradition->" + sb.toString());
        }
        return Utils.bytesFromHexStringNoBlank(sb.toString());
    }
    
    /**
     * Splits the finished load stream into LOAD commands (80 E8) of at most 235 bytes, with P2 as
     * the block number counted from 0 and P1 0x80 only on the last block.
     */
    private static List<byte[]> load(byte[] loadData) {
        final int dataLen = 0xEB; //包最大数据长度
        // Ceiling division: 500 bytes gives 499 / 235 + 1 = 3 blocks of 235, 235 and 30 bytes,
        // while 470 bytes gives 2 full blocks.
        int num = (loadData.length - 1) / dataLen + 1; //总包数
        List<byte[]> result = new ArrayList<byte[]>();
        for (int i = 0; i < num; i++) {
            if (i == num - 1) { //末包
                // A remainder of 0 means the data ends on a block boundary, so the last block is
                // full rather than empty.
                int len = loadData.length % dataLen == 0 ? dataLen : loadData.length % dataLen;
                byte[] apdu = new byte[len + 5];
                apdu[0] = (byte) 0x80;
                apdu[1] = (byte) 0xE8;
                apdu[2] = (byte) 0x80;
                apdu[3] = (byte) i;
                apdu[4] = (byte) len;
                System.arraycopy(loadData, i * dataLen, apdu, 5, len);
                result.add(apdu);
            } else {
                byte[] apdu = new byte[dataLen + 5];
                apdu[0] = (byte) 0x80;
                apdu[1] = (byte) 0xE8;
                apdu[2] = (byte) 0x00;
                apdu[3] = (byte) i;
                apdu[4] = (byte) dataLen;
                System.arraycopy(loadData, i * dataLen, apdu, 5, dataLen);
                result.add(apdu);
            }
        }
        
        return result;
    }
    
    /**
     * Wraps loadData with getTLVLoadData, puts an optional E2 DAP block in front of it and hands
     * the whole stream to the private splitter.
     */
    public static List<byte[]> load(byte[] loadData, byte[] dapSDAID, byte[] dap, byte[] securityLevel, byte[] certID) {
        // load file data block
        byte[] fileData = getTLVLoadData(loadData);
        // dap SD
        byte[] sdData = new byte[0];
        // The DAP security domain AID becomes a 4F TLV, the same encoding used by
        // deleteApplication.
        if (dapSDAID != null) sdData = generateTLV((byte) 0x4F, dapSDAID);
        // dap
        byte[] dapData = new byte[0];
        // The tag C3 is followed by the LV of the DAP (getLV writes 81 for a DAP of 128 bytes or more).
        if (dap != null) dapData = generateTLV((byte) 0xC3, dap);
        // The E2 block is built only when both the security domain AID and the DAP are given; if
        // either is null, the other is dropped too and only the file data is sent.
        byte[] tempData = new byte[0];
        if (sdData.length > 0 && dapData.length > 0) {
            tempData = new byte[sdData.length + dapData.length];
            System.arraycopy(sdData, 0, tempData, 0, sdData.length);
            System.arraycopy(dapData, 0, tempData, sdData.length, dapData.length);
        }
        byte[] authData = new byte[0];
        if (tempData.length > 0) {
            authData = generateTLV((byte) 0xE2, tempData);
        }
        byte[] data = new byte[fileData.length + authData.length];
        // The DAP block goes first in the stream, ahead of the C4 file data, so it lands at the
        // start of block 0.
        System.arraycopy(authData, 0, data, 0, authData.length);
        System.arraycopy(fileData, 0, data, authData.length, fileData.length);
        
        return load(data);
    }
    
    /**
     * Reads the data as elements with a one-byte tag and a two-byte big-endian length, wraps
     * everything before the first element tagged 0x0C in a C4 TLV, and appends that element and
     * all bytes after it unwrapped.
     */
    private static byte[] getTLVLoadData(byte[] data) {
        int pos = 0;
        while (pos < data.length) {
            byte tag = data[pos];
            // Masking with 0xFF compares the unsigned tag byte against 12.
            if ((tag & 0xFF) == 0xC) break;
            pos++;
            byte[] len_a = new byte[2];
            System.arraycopy(data, pos, len_a, 0, len_a.length);
            pos += len_a.length;
            // Skips the two length bytes and the value; a tag 01 element with length 00 10 moves
            // pos by 1 + 2 + 16 = 19.
            pos += (len_a[0] & 0xFF) * 256 + (len_a[1] & 0xFF);
        }
        // When no 0x0C tag appears and the elements end exactly at the end of the input, pos
        // equals data.length, so all of it goes into C4 and leftData is empty.
        byte[] ldata = new byte[pos];
        System.arraycopy(data, 0, ldata, 0, ldata.length);
        // The C4 length comes from getLV, so a 300-byte prefix is written as C4 82 01 2C.
        byte[] tlvData = generateTLV((byte) 0xC4, ldata);
        
        byte[] leftData = new byte[data.length - pos];
        System.arraycopy(data, pos, leftData, 0, leftData.length);
        byte[] result = new byte[tlvData.length + leftData.length];
        System.arraycopy(tlvData, 0, result, 0, tlvData.length);
        System.arraycopy(leftData, 0, result, tlvData.length, leftData.length);
        return result;
    }
    
    /**
     * GET DATA (80 CA) with P1 P2 fixed at 2F 00, the data after Lc and a trailing 0x00
     * expected-length byte; data must not be null.
     */
    public static byte[] getData(byte[] data) {
        byte[] header = Utils.buildHeader((byte) 0x80,// cla
            (byte) 0xCA,                              // ins
            (byte) 0x2F,                              // p1
            (byte) 0x00,                              // p2
            (byte) data.length                // data length
        );
        byte[] cmd_buf = new byte[header.length + data.length + 1];
        System.arraycopy(header, 0, cmd_buf, 0, header.length);
        System.arraycopy(data, 0, cmd_buf, header.length, data.length);
        cmd_buf[header.length + data.length] = (byte) 0x00;
        
        if (logger.isDebugEnabled()) {
            logger.debug("getData->" + Utils.toHexString(cmd_buf));
        }
        return cmd_buf;
    }
    
    /**
     * Variant with the caller's P1 and P2 that accepts null data and then sends a bare header with
     * Lc 0; unlike the other form, it adds no trailing expected-length byte.
     */
    public static byte[] getData(byte p1, byte p2, byte[] data) {
        int dataLen = 0;
        if (data != null) dataLen = data.length;
        byte[] header = Utils.buildHeader((byte) 0x80,// cla
            (byte) 0xCA,                              // ins
            p1,                                     // p1
            p2,                                     // p2
            (byte) dataLen                // data length
        );
        byte[] cmd_buf = new byte[header.length + dataLen];
        System.arraycopy(header, 0, cmd_buf, 0, header.length);
        if (data != null) System.arraycopy(data, 0, cmd_buf, header.length, data.length);
        
        if (logger.isDebugEnabled()) {
            logger.debug("getData->" + Utils.toHexString(cmd_buf));
        }
        return cmd_buf;
    }
    
    /**
     * MANAGE CHANNEL (00 70) with P1 0 and the caller's P2; the header ends in 0x00 and one more
     * 0x00 byte follows, so the command is six bytes.
     */
    public static byte[] manageChannel(byte p2) {
        byte[] header = Utils.buildHeader((byte) 0x00,// cla
            (byte) 0x70,                              // ins
            (byte) 0x00,                              // p1
            p2,                                       // p2
            (byte) 0x00                               // data length
        );
        byte[] cmd_buf = new byte[header.length + 1];
        System.arraycopy(header, 0, cmd_buf, 0, header.length);
        cmd_buf[header.length] = (byte) 0x00;
        
        if (logger.isDebugEnabled()) {
            logger.debug("manageChannel->" + Utils.toHexString(cmd_buf));
        }
        return cmd_buf;
    }
    
    /**
     * Chooses by calc flag how the new keys reach the card: KEY derives one key here and sends it
     * as ENC, MAC and DEK alike, while HSM and every other flag take ciphertext and check values
     * from SecretKeyUtil.
     */
    public static byte[] putKey(CardKeyInfo cardKeyInfo, byte currentKeyVersion) throws Exception {
        if (cardKeyInfo.getCalcFlag() == CardKeyInfo.CalcFlag.KEY) {
            // The new key comes from the new-key and org diversification data, decoded from hex,
            // and the new key index; the current DEK from cardKeyInfo then encrypts it.
            byte[] newKey = SecretKeyUtil.getInitSecretKey(Utils.bytesFromHexStringNoBlank(cardKeyInfo.getNewKeyDiv()),
                Utils.bytesFromHexStringNoBlank(cardKeyInfo.getOrgDiv()),
                cardKeyInfo.getNewKeyIndex());
            // Session key version 00, or FF in either case, chooses the add form with P1 0 and
            // currentKeyVersion; any other value is parsed as hex, so "20" gives 0x20, which
            // serves as both the replaced and the new version.
            if ("00".equals(cardKeyInfo.getSessionKeyVersion()) || "FF".equalsIgnoreCase(cardKeyInfo.getSessionKeyVersion())) {
                // create or putkey
                return putKey(cardKeyInfo.getCurrentDekKey(), currentKeyVersion, newKey, newKey, newKey);
            } else {
                return putKey_Update(cardKeyInfo.getCurrentDekKey(), (byte) Integer.parseInt(cardKeyInfo.getSessionKeyVersion(), 16), newKey, newKey, newKey);
            }
        } else if (cardKeyInfo.getCalcFlag() == CardKeyInfo.CalcFlag.HSM) {
            return putKey_HSM(cardKeyInfo, currentKeyVersion);
        } else {
            // Any flag other than KEY and HSM lands here, including a null flag, since both
            // comparisons above are by reference.
            return putKey_ENCRYPTKEY(cardKeyInfo, currentKeyVersion);
        }
    }
    
    /**
     * Takes a hex string from SecretKeyUtil.updateKMCKey holding three 24-byte records, for ENC,
     * MAC and DEK in that order, each a 16-byte encrypted key followed by 8 bytes whose first 3
     * are its check value.
     */
    private static byte[] putKey_HSM(CardKeyInfo cardKeyInfo, byte currentKeyVersion) throws Exception {
        String keys_s = SecretKeyUtil.updateKMCKey(cardKeyInfo.getCurrentKeyIndex(),
            cardKeyInfo.getNewKeyIndex(),
            cardKeyInfo.getOrgDiv(),
            cardKeyInfo.getCurrentKeyDiv(),
            cardKeyInfo.getNewKeyOrgDiv(),
            cardKeyInfo.getNewKeyDiv(),
            cardKeyInfo.getNewKeyDiv(),
            cardKeyInfo.getNewKeyDiv(),
            cardKeyInfo.getSessionCounter()
            );
        
        byte[] keys_b = Utils.bytesFromHexStringNoBlank(keys_s);
        
        byte[] encryptEncKey = new byte[16];
        byte[] encryptMacKey = new byte[16];
        byte[] encryptDekKey = new byte[16];
        byte[] encCheckValue = new byte[3];
        byte[] macCheckValue = new byte[3];
        byte[] dekCheckValue = new byte[3];
        
        int pos = 0;
        System.arraycopy(keys_b, pos, encryptEncKey, 0, encryptEncKey.length);
        pos += encryptEncKey.length;
        System.arraycopy(keys_b, pos, encCheckValue, 0, encCheckValue.length);
        // Only 3 of the 8 bytes after each key are kept, so keys start 24 bytes apart: ENC at 0,
        // MAC at 24, DEK at 48; keys_b needs at least 67 bytes.
        pos += 8;
        System.arraycopy(keys_b, pos, encryptMacKey, 0, encryptMacKey.length);
        pos += encryptMacKey.length;
        System.arraycopy(keys_b, pos, macCheckValue, 0, macCheckValue.length);
        pos += 8;
        System.arraycopy(keys_b, pos, encryptDekKey, 0, encryptDekKey.length);
        pos += encryptDekKey.length;
        System.arraycopy(keys_b, pos, dekCheckValue, 0, dekCheckValue.length);
        pos += 8;
        
        byte[] encComponent = getKeyComponent((byte) 0x80, encryptEncKey, encCheckValue);
        byte[] macComponent = getKeyComponent((byte) 0x80, encryptMacKey, macCheckValue);
        byte[] dekComponent = getKeyComponent((byte) 0x80, encryptDekKey, dekCheckValue);
        
        // Each component is 22 bytes, so the command is 6 + 66 = 72 bytes and Lc is 67: the 66
        // component bytes plus the version byte at index 5.
        byte[] apdu = new byte[6 + encComponent.length + macComponent.length + dekComponent.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0xD8;
        // Same version rule as the KEY path in putKey; here getSessionKeyVersion must not be null,
        // because equals is called on it.
        if (cardKeyInfo.getSessionKeyVersion().equals("00") || cardKeyInfo.getSessionKeyVersion().equalsIgnoreCase("FF")) {
            apdu[2] = (byte) 0x00;
            apdu[5] = currentKeyVersion;
        } else {
            byte version = (byte) Integer.parseInt(cardKeyInfo.getSessionKeyVersion(), 16);
            apdu[2] = version;
            apdu[5] = version;
        }
        // P2 0x81: the high bit asks for several keys in one command, starting at key identifier
        // 1.
        apdu[3] = (byte) 0x81;
        apdu[4] = (byte) (encComponent.length + macComponent.length + dekComponent.length + 1);
        System.arraycopy(encComponent, 0, apdu, 6, encComponent.length);
        System.arraycopy(macComponent, 0, apdu, 6 + encComponent.length, macComponent.length);
        System.arraycopy(dekComponent, 0, apdu, 6 + encComponent.length + macComponent.length, dekComponent.length);
        
        return apdu;
    }
    
    /**
     * Same layout and version rule as putKey_HSM, but the encrypted keys and check values come
     * from SecretKeyUtil.updateK3KMCKey, which is given the current DEK as hex instead of the
     * current key index and diversification data.
     */
    private static byte[] putKey_ENCRYPTKEY(CardKeyInfo cardKeyInfo, byte currentKeyVersion) throws Exception {
        String keys_s =SecretKeyUtil.updateK3KMCKey(Utils.toHexStringNoBlank(cardKeyInfo.getCurrentDekKey()),
            cardKeyInfo.getNewKeyIndex(),
            cardKeyInfo.getNewKeyOrgDiv(),
            cardKeyInfo.getNewKeyDiv(),
            cardKeyInfo.getNewKeyDiv(),
            cardKeyInfo.getNewKeyDiv(),
            cardKeyInfo.getSessionCounter()
            );
        
        byte[] keys_b = Utils.bytesFromHexStringNoBlank(keys_s);
        
        byte[] encryptEncKey = new byte[16];
        byte[] encryptMacKey = new byte[16];
        byte[] encryptDekKey = new byte[16];
        byte[] encCheckValue = new byte[3];
        byte[] macCheckValue = new byte[3];
        byte[] dekCheckValue = new byte[3];
        
        int pos = 0;
        System.arraycopy(keys_b, pos, encryptEncKey, 0, encryptEncKey.length);
        pos += encryptEncKey.length;
        System.arraycopy(keys_b, pos, encCheckValue, 0, encCheckValue.length);
        // Same 24-byte stride as in putKey_HSM: 16 key bytes, 3 check bytes kept, 5 skipped.
        pos += 8;
        System.arraycopy(keys_b, pos, encryptMacKey, 0, encryptMacKey.length);
        pos += encryptMacKey.length;
        System.arraycopy(keys_b, pos, macCheckValue, 0, macCheckValue.length);
        pos += 8;
        System.arraycopy(keys_b, pos, encryptDekKey, 0, encryptDekKey.length);
        pos += encryptDekKey.length;
        System.arraycopy(keys_b, pos, dekCheckValue, 0, dekCheckValue.length);
        pos += 8;
        
        byte[] encComponent = getKeyComponent((byte) 0x80, encryptEncKey, encCheckValue);
        byte[] macComponent = getKeyComponent((byte) 0x80, encryptMacKey, macCheckValue);
        byte[] dekComponent = getKeyComponent((byte) 0x80, encryptDekKey, dekCheckValue);
        
        byte[] apdu = new byte[6 + encComponent.length + macComponent.length + dekComponent.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0xD8;
        if (cardKeyInfo.getSessionKeyVersion().equals("00") || cardKeyInfo.getSessionKeyVersion().equalsIgnoreCase("FF")) {
            apdu[2] = (byte) 0x00;
            apdu[5] = currentKeyVersion;
        } else {
            byte version = (byte) Integer.parseInt(cardKeyInfo.getSessionKeyVersion(), 16);
            apdu[2] = version;
            apdu[5] = version;
        }
        apdu[3] = (byte) 0x81;
        apdu[4] = (byte) (encComponent.length + macComponent.length + dekComponent.length + 1);
        System.arraycopy(encComponent, 0, apdu, 6, encComponent.length);
        System.arraycopy(macComponent, 0, apdu, 6 + encComponent.length, macComponent.length);
        System.arraycopy(dekComponent, 0, apdu, 6 + encComponent.length + macComponent.length, dekComponent.length);
        
        return apdu;
    }
    
    /**
     * Encrypts each plain key under sdekKey for the data field, but computes each check value from
     * the plain key, not from the ciphertext; P1 0 makes this the add form, with currentKeyVersion
     * as the new key version.
     */
    public static byte[] putKey(byte[] sdekKey, byte currentKeyVersion, byte[] encKey, byte[] macKey, byte[] dekKey) throws Exception {
        byte[] encryptEncKey = CryptographyUtil.des3_ECB_encryption(sdekKey, encKey);
        byte[] encryptMacKey = CryptographyUtil.des3_ECB_encryption(sdekKey, macKey);
        byte[] encryptDekKey = CryptographyUtil.des3_ECB_encryption(sdekKey, dekKey);
        byte[] encCheckValue = getCheckValue(encKey);
        byte[] macCheckValue = getCheckValue(macKey);
        byte[] dekCheckValue = getCheckValue(dekKey);
        byte[] encComponent = getKeyComponent((byte) 0x80, encryptEncKey, encCheckValue);
        byte[] macComponent = getKeyComponent((byte) 0x80, encryptMacKey, macCheckValue);
        byte[] dekComponent = getKeyComponent((byte) 0x80, encryptDekKey, dekCheckValue);
        
        byte[] apdu = new byte[6 + encComponent.length + macComponent.length + dekComponent.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0xD8;
        apdu[2] = (byte) 0x00;
        apdu[3] = (byte) 0x81;
        apdu[4] = (byte) (encComponent.length + macComponent.length + dekComponent.length + 1);
        apdu[5] = currentKeyVersion; // key version
        System.arraycopy(encComponent, 0, apdu, 6, encComponent.length);
        System.arraycopy(macComponent, 0, apdu, 6 + encComponent.length, macComponent.length);
        System.arraycopy(dekComponent, 0, apdu, 6 + encComponent.length + macComponent.length, dekComponent.length);
        
        return apdu;
    }
    
    /**
     * Differs from putKey only in P1, which carries the version as well as the data byte, so the
     * command targets that existing key version.
     */
    public static byte[] putKey_Update(byte[] sdekKey, byte currentKeyVersion, byte[] encKey, byte[] macKey, byte[] dekKey) throws Exception {
        byte[] encryptEncKey = CryptographyUtil.des3_ECB_encryption(sdekKey, encKey);
        byte[] encryptMacKey = CryptographyUtil.des3_ECB_encryption(sdekKey, macKey);
        byte[] encryptDekKey = CryptographyUtil.des3_ECB_encryption(sdekKey, dekKey);
        byte[] encCheckValue = getCheckValue(encKey);
        byte[] macCheckValue = getCheckValue(macKey);
        byte[] dekCheckValue = getCheckValue(dekKey);
        byte[] encComponent = getKeyComponent((byte) 0x80, encryptEncKey, encCheckValue);
        byte[] macComponent = getKeyComponent((byte) 0x80, encryptMacKey, macCheckValue);
        byte[] dekComponent = getKeyComponent((byte) 0x80, encryptDekKey, dekCheckValue);
        
        byte[] apdu = new byte[6 + encComponent.length + macComponent.length + dekComponent.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0xD8;
        apdu[2] = currentKeyVersion;
        apdu[3] = (byte) 0x81;
        apdu[4] = (byte) (encComponent.length + macComponent.length + dekComponent.length + 1);
        apdu[5] = currentKeyVersion; // key version
        System.arraycopy(encComponent, 0, apdu, 6, encComponent.length);
        System.arraycopy(macComponent, 0, apdu, 6 + encComponent.length, macComponent.length);
        System.arraycopy(dekComponent, 0, apdu, 6 + encComponent.length + macComponent.length, dekComponent.length);
        
        return apdu;
    }
    
    /**
     * Lays out one key as type, ciphertext length, ciphertext, 0x03 and the check value; a 16-byte
     * ciphertext gives 3 + 16 + 3 = 22 bytes, and exactly three check bytes are copied to match
     * the fixed 0x03.
     */
    private static byte[] getKeyComponent(byte keyType, byte[] key, byte[] checkValue) {
        byte[] component = new byte[3 + key.length + checkValue.length];
        component[0] = keyType; // key type
        component[1] = (byte) key.length; // Length of ciphered key data field
        System.arraycopy(key, 0, component, 2, key.length);
        component[2 + key.length] = (byte) 0x03;// Length of Key check value field 
        System.arraycopy(checkValue, 0, component, 3 + key.length, 3); // Key check value field
        return component;
    }
    
    
    /**
     * Enciphers the zero block under the key with CryptographyUtil.des3_ECB_encryption and keeps
     * the first 3 bytes of the final 8-byte block as the check value.
     */
    private static byte[] getCheckValue(byte[] key) throws Exception {
        byte[] checkValue = new byte[3];

        byte[] result = CryptographyUtil.des3_ECB_encryption(key, zero);
        // Counting from result.length - 8 reads the last block even if the result is longer than 8
        // bytes; for an 8-byte result, these are simply its first 3 bytes.
        System.arraycopy(result, result.length - 8, checkValue, 0, 3);

        return checkValue;
    }
    
    /**
     * SET STATUS (80 F0) with the caller's P1 and P2; a null AID gives a bare header with Lc 0,
     * otherwise the AID follows, and no expected-length byte is added.
     */
    public static byte[] setStatus(byte p1, byte p2, byte[] aid) {
        byte dataLen = (byte) (aid == null ? 0 : aid.length);
        byte[] header = Utils.buildHeader((byte) 0x80,// cla
            (byte) 0xF0,                              // ins
            p1,                                       // p1
            p2,                                       // p2
            dataLen                                   // data length
        );
        int len = header.length + dataLen;
        byte cmd_buf[] = new byte[len];
        System.arraycopy(header, 0, cmd_buf, 0, header.length);
        if (aid != null) System.arraycopy(aid, 0, cmd_buf, header.length, aid.length);
        
        return cmd_buf;
    }
    
    /**
     * STORE DATA (80 E2) over one buffer, split like the LOAD blocks into 235-byte pieces, with P2
     * as the block number counted from 0.
     */
    public static List<byte[]> storeData(byte p1, byte[] data) {
        final int dataLen = 0xEB; //包最大数据长度
        int num = (data.length - 1) / dataLen + 1; //总包数
        List<byte[]> result = new ArrayList<byte[]>();
        for (int i = 0; i < num; i++) {
            if (i == num - 1) { //末包
                int len = data.length % dataLen == 0 ? dataLen : data.length % dataLen;
                byte[] apdu = new byte[len + 5];
                apdu[0] = (byte) 0x80;
                apdu[1] = (byte) 0xE2;
                // The last block sets bit 0x80 on top of the caller's P1 bits, so p1 0x20 gives
                // 0xA0.
                apdu[2] = (byte) (0x80 | p1);
                apdu[3] = (byte) i;
                apdu[4] = (byte) len;
                System.arraycopy(data, i * dataLen, apdu, 5, len);
                result.add(apdu);
            } else {
                byte[] apdu = new byte[dataLen + 5];
                apdu[0] = (byte) 0x80;
                apdu[1] = (byte) 0xE2;
                // Earlier blocks clear bit 0x80 with 0x7F, so only the last block carries it even
                // if the caller set it.
                apdu[2] = (byte) (0x7F & p1);
                apdu[3] = (byte) i;
                apdu[4] = (byte) dataLen;
                System.arraycopy(data, i * dataLen, apdu, 5, dataLen);
                result.add(apdu);
            }
        }
        
        return result;
    }
    
    /**
     * Sends one STORE DATA command per DGI entry, each whole, with P2 as its list index; every
     * entry needs at least 2 bytes, because the first two give the DGI number.
     */
    public static List<byte[]> storeData(List<byte[]> dgiList) {
        List<byte[]> result = new ArrayList<byte[]>();
        for (int i = 0; i < dgiList.size(); i++) {
            byte[] apdu = new byte[dgiList.get(i).length + 5];
            apdu[0] = (byte) 0x80;
            apdu[1] = (byte) 0xE2;
            apdu[3] = (byte) i;
            apdu[4] = (byte) dgiList.get(i).length;
            System.arraycopy(dgiList.get(i), 0, apdu, 5, dgiList.get(i).length);
            // P1 is filled in after the array has been added to the list, which still takes effect
            // because the list holds the same array.
            result.add(apdu);
            // Big-endian DGI number, so bytes 80 10 give 0x8010.
            int digTag = (dgiList.get(i)[0] & 0xFF) * 256 + (dgiList.get(i)[1] & 0xFF);
            // The DGIs listed here get P1 0x60, and every other DGI gets 0x00.
            switch (digTag) {
                case 0x8000:
                case 0x8002:
                case 0x8010:
                case 0x8020:
                case 0x8201:
                case 0x8202:
                case 0x8203:
                case 0x8204:
                case 0x8205:
                case 0x8301:
                case 0x8302:
                    apdu[2] = 0x60;
                    break;
                default:
                    apdu[2] = 0x00;
                    break;
            }
            // The last entry also gets bit 0x80, so a final 8010 entry sends P1 0xE0; an empty
            // list returns an empty result.
            if (i == dgiList.size() - 1) apdu[2] = (byte) (0x80 | apdu[2]);
        }
        
        return result;
    }
    
    /**
     * Puts a one-byte tag in front of the getLV length and value: 4F with a 5-byte AID gives 7
     * bytes, 4F 05 and the AID, while null data gives the tag followed by 00.
     */
    public static byte[] generateTLV(byte tag, byte[] data) {
        String lv = getLV(data);
        byte[] result = new byte[(lv.length() / 2) + 1];
        result[0] = tag;
        System.arraycopy(Utils.bytesFromHexStringNoBlank(lv), 0, result, 1, lv.length() / 2);
        return result;
    }
    
    /**
     * Same with a multi-byte tag copied ahead of the length; a two-byte tag with 3 data bytes
     * gives 2 + 1 + 3 = 6 bytes.
     */
    public static byte[] generateTLV(byte[] tag, byte[] data) {
        String lv = getLV(data);
        byte[] result = new byte[(lv.length() / 2) + tag.length];
        System.arraycopy(tag, 0, result, 0, tag.length);
        System.arraycopy(Utils.bytesFromHexStringNoBlank(lv), 0, result, tag.length, lv.length() / 2);
        return result;
    }
}
