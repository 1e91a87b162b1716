package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
import cn.com.torbenia.util.form;
import cn.com.torbenia.util.printBuf;
import cn.com.torbenia.util.socket.SocketBuffer;
import cn.com.torbenia.util.socket.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import myt.cahsm.BaseSJJ1310.BaseAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the SJJ1310 command frames, sends each through ba.BaseCmd and parses the reply code and
 * body. Replies that are empty or shorter than 2 bytes give back rc unchanged and leave the output
 * objects untouched.
 */
public class communicater {
    private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");
    private BaseAPI ba = null;
    private boolean isDebug = false;

    /**
     * 解密数据
     *
     * @param msghd   消息头
     * @param key     密钥密文或序号，不能为Null
     * @param keyType 密钥类型
     * @param encMode 加密模式
     * @param disper  分散因子
     * @param factMode 填充因子模式
     * @param factor    填充因子
     * @param padMode    填充模式
     * @param IV          初始向量
     * @param pucData     数据内容
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int decrypt(String msghd, TKey key, String keyType, int encMode, String disper, int factMode, String factor, int padMode, String IV, TCipher pucData) throws TaHsmException {
        // 检查参数
        if (key.getKeyID() < 0 || key.getKeyID() > 2048
                || (key.getKeyID() == 0 && key.getKey() == null)) {
            // Key ID 0 means the key ciphertext is in getKey(), and 1 to 2048 means a stored key
            // index sent as 'K' plus 4 digits. Any other ID, or ID 0 with no key bytes, is
            // refused.
            throw new TaHsmException("decrypt, Parameter key Invalid");
        }
        if (keyType == null) {
            throw new TaHsmException("decrypt, Parameter keyType Invalid");
        } else if (keyType.length() != 3) {
            throw new TaHsmException("decrypt, Parameter keyType Invalid");
        }
        if (disper == null) {
            disper = "";
        }
        // disper is counted in 32-char units. For example, 64 chars is sent as count "02".
        if (disper.length() % 32 != 0) {
            throw new TaHsmException("decrypt, Length of disper Invalid.");
        }
        if (encMode != 0 && encMode != 1) {
            throw new TaHsmException("decrypt, Parameter encMode Invalid.");
        }
        if (factMode < 0 || factMode > 5) {
            throw new TaHsmException("decrypt, Parameter factMode Invalid.");
        }
        if (factor == null) {
            factor = "";
        }
        // The factor is only validated and sent for factMode 1, 2 or 5, and then it must be a
        // nonempty multiple of 16 chars. Other modes ignore any factor given.
        if (factMode == 1 || factMode == 2 || factMode == 5) {
            if (factor.length() % 16 != 0 || factor.length() == 0) {
                throw new TaHsmException("decrypt, Parameter factor Invalid.");
            }
        }
        if (encMode == 1) {
            if (IV == null || IV.length() % 16 != 0) {
                throw new TaHsmException("decrypt, Parameter IV Invalid.");
            }
        }
        if (pucData.getCipherText() == null) {
            throw new TaHsmException("decrypt, Parameter pucData Invalid.");

        }
        if (padMode < 0 || padMode > 5) {
            throw new TaHsmException("decrypt, Parameter padMode Invalid.");
        }
        // This only applies when encMode is 0, since encMode 1 has already required a non-null IV.
        // The IV is appended only for encMode 1.
        if (IV == null) {
            IV = "";
        }
        // 拼发送报文
        int length = 7 + ((key.getKeyID() == 0) ? key.getKey().length : 5) + 2 + disper.length() + 2
                + ((factMode == 1 || factMode == 2 || factMode == 5) ? factor.length() : 0) + 2 + 4 + pucData.getCipherText().length
                + ((encMode == 1) ? IV.length() : 0);
        byte[] cmd = null;
        try {
            // Capacity is 7 for "S4", encMode and keyType, then the key (ciphertext bytes, or 'K'
            // plus 4 digits = 5), 2 + disper, 2, the factor, 2, 4 + data and the IV. For example,
            // key index 12, 32-char disper, factMode 0, encMode 0 and 16 data bytes gives
            // 7+5+2+32+2+2+4+16 = 70.
            SocketBuffer buffer = new SocketBuffer(length);
            buffer.WriteString("S4");
            // 拼加密解密标志 encMode
            buffer.WriteHexInteger(encMode, 2);
            // 拼密钥类型 keyType
            buffer.WriteString(keyType);
            // 拼密钥(密钥密文或密钥序号)
            switch (key.getKeyID()) {
                case 0:// 密钥密文
                    buffer.WriteByteArray(key.getKey());
                    break;
                default:// 密钥序号
                    buffer.WriteByte((byte) 'K');
                    buffer.WriteInteger(key.getKeyID(), 4);
                    break;
            }
            // 分散因子
            buffer.WriteHexInteger((disper.length() / 32), 2);
            buffer.WriteString(disper);
            // 填充因子模式
            buffer.WriteHexInteger(factMode, 2);
            // 填充因子
            if (factMode == 1 || factMode == 2 || factMode == 5) {
                buffer.WriteString(factor);
            }
            // 填充模式
            buffer.WriteHexInteger(padMode, 2);
            // 数据长度、数据及IV
            buffer.WriteHexInteger(pucData.getCipherText().length, 4);
            buffer.WriteByteArray(pucData.getCipherText());
            if (encMode == 1) {
                buffer.WriteString(IV);
            }
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("decrypt", e1);
        }
        if (isDebug) {
            printBuf.PrintBuf(1, cmd, "Buffer to Send");
            System.out.println(new String(cmd));
        }
        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        // Only the command code is logged, not the key or data that follow.
        logger.info("CMD to Send：" + new String(cmd, 0, 2));
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "S5".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            // Bytes 0-1 must echo the expected reply code, and bytes 2-3 are the device return
            // code, where "00" means success.
            byte[] response = r.get(0);
            byte[] tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);
            if (!Arrays.equals(tmp, "S5".getBytes())) {
                throw new TaHsmException("decrypt, Wrong ReCMD Received." + new String(tmp));
            }
            System.arraycopy(response, 2, tmp, 0, 2);
            if (!Arrays.equals(tmp, "00".getBytes())) {
                // A non-"00" code is returned as a decimal number instead of being thrown.
                return Integer.parseInt(new String(tmp));
            } else {
                tmp = new byte[4];
                System.arraycopy(response, 4, tmp, 0, 4);
                // This length is read as hex, while the return code above is read as decimal.
                int leng = Integer.parseInt(new String(tmp), 16);
                // The reply is "S5", a 2-char code, a 4-char hex length and the data, so its size
                // must be exactly leng + 8. For example, "0010" means 16 bytes and a 24-byte
                // reply.
                if (leng + 8 != response.length) {
                    throw new TaHsmException("decrypt, Wrong ReBuffer Received.");
                }
                byte[] cipher = new byte[leng];
                System.arraycopy(response, 8, cipher, 0, leng);
                pucData.setPlainText(cipher);
            }
            return 0;
        }
    }

    /**
     * 生产MAC数据
     *
     * @param msghd   消息头
     * @param key     密钥密文或序号，不能为Null
     * @param keyType 密钥类型
     * @param macMode MAC模式
     * @param disper  分散因子
     * @param factMode 填充因子模式
     * @param factor    填充因子
     * @param padMode    填充模式
     * @param IV          初始向量
     * @param pucData     数据内容
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int genMac(String msghd, TKey key, String keyType, int macMode, String disper, int factMode, String factor, int padMode, String IV, TCipher pucData) throws TaHsmException {
        // 检查参数
        if (key.getKeyID() < 0 || key.getKeyID() > 2048
                || (key.getKeyID() == 0 && key.getKey() == null)) {
            throw new TaHsmException("genMac, Parameter key Invalid");
        }
        if (keyType == null) {
            throw new TaHsmException("genMac, Parameter keyType Invalid");
        } else if (keyType.length() != 3) {
            throw new TaHsmException("genMac, Parameter keyType Invalid");
        }
        if (disper == null) {
            disper = "";
        }
        if (disper.length() % 16 != 0) {
            throw new TaHsmException("genMac, Length of disper Invalid.");
        }
        // Only MAC modes 1 and 3 are accepted. The "08" written after the mode is fixed for every
        // call.
        if (macMode != 1 && macMode != 3) {
            throw new TaHsmException("genMac, Parameter macMode Invalid.");
        }
        if (factMode < 0 || factMode > 5) {
            throw new TaHsmException("genMac, Parameter factMode Invalid.");
        }
        if (factor == null) {
            factor = "";
        }
        if (factMode == 1 || factMode == 2 || factMode == 5) {
            if (factor.length() % 16 != 0 || factor.length() == 0) {
                throw new TaHsmException("genMac, Parameter factor Invalid.");
            }
        }

        if (pucData.getPlainText() == null) {
            throw new TaHsmException("genMac, Parameter pucData Invalid.");

        }
        // padMode allows 0 to 4 here, one fewer than decrypt.
        if (padMode < 0 || padMode > 4) {
            throw new TaHsmException("genMac, Parameter padMode Invalid.");
        }
        // The IV is always sent for a MAC. An empty string passes because 0 % 16 is 0.
        if (IV == null || IV.length() % 16 != 0) {
            throw new TaHsmException("genMac, Parameter IV Invalid.");
        }

        // Capacity is 9 for "S0", macMode, "08" and keyType, followed by the same fields as in
        // decrypt, and here the IV is always included.
        int length = 9 + ((key.getKeyID() == 0) ? key.getKey().length : 5) + 2 + disper.length() + 2
                + ((factMode == 1 || factMode == 2 || factMode == 5) ? factor.length() : 0) + 2 + 4 + pucData.getPlainText().length
                + IV.length();
        byte[] cmd = null;
        try {
            SocketBuffer buffer = new SocketBuffer(length);
            buffer.WriteString("S0");
            // 拼MAC模式 macMode
            buffer.WriteHexInteger(macMode, 2);
            buffer.WriteString("08");
            // 拼密钥类型 keyType
            buffer.WriteString(keyType);
            // 拼密钥(密钥密文或密钥序号)
            switch (key.getKeyID()) {
                case 0:// 密钥密文
                    buffer.WriteByteArray(key.getKey());
                    break;
                default:// 密钥序号
                    buffer.WriteByte((byte) 'K');
                    buffer.WriteInteger(key.getKeyID(), 4);
                    break;
            }
            // 分散因子
            buffer.WriteInteger((disper.length() / 32), 2);
            buffer.WriteString(disper);
            // 填充因子模式
            buffer.WriteInteger(factMode, 2);
            // 填充因子
            if (factMode == 1 || factMode == 2 || factMode == 5) {
                buffer.WriteString(factor);
            }
            // 填充模式
            buffer.WriteInteger(padMode, 2);
            // 数据长度、数据及IV
            buffer.WriteHexInteger(pucData.getPlainText().length, 4);
            buffer.WriteByteArray(pucData.getPlainText());
            buffer.WriteString(IV);
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("genMac", e1);
        }
        if (isDebug) {
            printBuf.PrintBuf(1, cmd, "Buffer to Send");
            System.out.println(new String(cmd));
        }
        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 2));
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "S1".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            byte[] tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);
            if (!Arrays.equals(tmp, "S1".getBytes())) {
                throw new TaHsmException("genMac, Wrong ReCMD Received." + new String(tmp));
            }
            System.arraycopy(response, 2, tmp, 0, 2);
            if (!Arrays.equals(tmp, "00".getBytes())) {
                return Integer.parseInt(new String(tmp));
            } else {
                // A successful reply is exactly 20 bytes: "S1", "00" and a 16-byte MAC.
                if (20 != response.length) {
                    throw new TaHsmException("genMac, Wrong ReBuffer Received.");
                }
                byte[] cipher = new byte[16];
                System.arraycopy(response, 4, cipher, 0, 16);
                pucData.setCipherText(cipher);
            }
            return 0;
        }
    }

    /**
     * 密码机自动生成 RSA密钥对
     * 相关命令 EI2
     *
     * @param msghd       消息头
     * @param index       密钥序号，为0时，只产生密钥，不输出
     * @param e           公钥指数，必须为奇数
     * @param modulusbits 密钥模长
     * @param keyTag      授权数据
     * @param keyPair     返回密钥对
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public synchronized int genKeyPair_rsa(String msghd, int index, int e, int modulusbits, String keyTag, TKeyPair keyPair) throws TaHsmException {
        // 检查参数
        if (index < 0 || index > 64) {
            throw new TaHsmException("genKeyPair_rsa, Parameter index must between 0 and 64");
        }
        // 公钥指数必须为奇数
        if (e % 2 != 1) {
            throw new TaHsmException("genKeyPair_rsa, Parameter e Invalid");
        }
        // 密钥模长
        if (modulusbits % 8 != 0) {
            throw new TaHsmException("genKeyPair_rsa, Parameter modulusbits Invalid");
        }
        byte[] bE = form.int2bytes(e);

        // 组发送数据
        int length = 3 + 4 + 2 + 4 + bE.length;
        // keyTag is only read when index is nonzero. Index 0 sends no 'K' field, so the key is not
        // stored.
        if (index != 0) {
            length = length + 1 + 4 + 2 + keyTag.length();
        }
        byte[] cmd = null;
        try {
            SocketBuffer buffer = new SocketBuffer(length);
            // 命令标识
            buffer.WriteString("EI2");
            // 密钥模长
            buffer.WriteInteger(modulusbits, 4);
            // 公钥指数
            buffer.WriteString("01");
            buffer.WriteInteger(bE.length, 4);
            buffer.WriteByteArray(bE);
            // 密钥序号及授权数据
            if (index != 0) {
                buffer.WriteByte((byte) 'K');
                buffer.WriteInteger(index, 4);
                buffer.WriteInteger(keyTag.length(), 2);
                buffer.WriteString(keyTag);
            }
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("genKeyPair_rsa", e1);
        }
        if (isDebug) {
            printBuf.PrintBuf(1, cmd, "Buffer to Send");
            System.out.println(new String(cmd));
        }
        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 3));
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EJ".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0) {
            // Reassigning the parameter does not change the caller's object. On failure the
            // caller's keyPair is simply not filled.
            keyPair = null;
            return rc;
        } else {
            byte[] response = r.get(0);
            byte[] tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);
            if (!Arrays.equals(tmp, "EJ".getBytes())) {
                throw new TaHsmException("genKeyPair_rsa, Wrong ReCMD Received." + new String(tmp));
            }
            System.arraycopy(response, 2, tmp, 0, 2);
            if (!Arrays.equals(tmp, "00".getBytes())) {
                keyPair = null;
                return Integer.parseInt(new String(tmp));
            } else {
                if (isDebug) {
                    printBuf.PrintBuf(1, response, "Buffer to Send");
                }
                byte[] kByteArray = new byte[response.length - 4];
                System.arraycopy(response, 4, kByteArray, 0, kByteArray.length);
                // 0x30 is the DER SEQUENCE tag; the public key is expected to start the reply
                // body.
                if (kByteArray[0] != (byte) 0x30) {
                    throw new TaHsmException("genKeyPair_rsa, Wrong Buffer Received.");
                }
                int iTmp = form.bytes2int(kByteArray, 1, 1);
                int pubLeng = 0;
                // In short form the byte is the content length, and tag plus length byte add 2.
                if (iTmp <= 128) {
                    pubLeng = form.bytes2int(kByteArray, 1, 1) + 2;
                } else {
                    if (iTmp - 128 > 3) {
                        throw new TaHsmException("genKeyPair_rsa, Wrong Buffer Received, too long.");
                    }
                    // In long form the low bits give how many length bytes follow, at most 3 here.
                    // For example, 30 82 01 0A means 2 length bytes and content 0x010A = 266, so
                    // pubLeng = 266 + 2 + 2 = 270.
                    pubLeng = form.bytes2int(kByteArray, 2, iTmp - 128) + 2 + (iTmp - 128);
                }
                byte[] baPubKey = new byte[pubLeng];
                System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);

                tmp = new byte[4];
                System.arraycopy(kByteArray, pubLeng, tmp, 0, 4);
                // The private key follows the public key as a 4-digit decimal length and then that
                // many bytes.
                int priLeng = Integer.parseInt(new String(tmp));
                byte[] baPriKey = new byte[priLeng];
                System.arraycopy(kByteArray, pubLeng + 4, baPriKey, 0, priLeng);

                // Both keys carry the requested index, which is 0 when the pair was not stored.
                TKey priKey = new TKey("RSA_Private", baPriKey);
                priKey.setKeyID(index);
                TKey pubKey = new TKey("RSA_Public", baPubKey);
                pubKey.setKeyID(index);
                keyPair.setPrivateKey(priKey);
                keyPair.setPublicKey(pubKey);
                return 0;
            }
        }
    }

    /**
     * 提取 RSA公钥
     * 相关命令 ERK
     *
     * @param msghd     消息头
     * @param rsaPubKey (密钥序号, 不能为Null)
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int getPubkey_rsa(String msghd, TKey rsaPubKey) throws TaHsmException {
        // 检查参数
        if (rsaPubKey.getKeyID() < 0 || rsaPubKey.getKeyID() > 64) {
            throw new TaHsmException("getPubkey_rsa, Parameter sm2PubKey Invalid, keyID must between 0 and 64");
        }
        // 组发送数据
        int length = 3 + 4;
        byte[] cmd = null;
        try {
            SocketBuffer buffer = new SocketBuffer(length);
            // 命令标识
            buffer.WriteString("ERK");
            buffer.WriteInteger(rsaPubKey.getKeyID(), 4);
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("getPubkey_rsa", e1);
        }

        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 3));
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "ES".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            byte[] tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);
            if (!Arrays.equals(tmp, "ES".getBytes())) {
                throw new TaHsmException("getPubkey_rsa, Wrong ReCMD Received." + new String(tmp));
            }
            System.arraycopy(response, 2, tmp, 0, 2);
            if (!Arrays.equals(tmp, "00".getBytes())) {
                return Integer.parseInt(new String(tmp));
            } else {
                byte[] kByteArray = new byte[response.length - 4];
                System.arraycopy(response, 4, kByteArray, 0, kByteArray.length);
                if (isDebug) {
                    printBuf.PrintBuf(1, response, "Buffer to Send");
                }
                if (kByteArray[0] != (byte) 0x30) {
                    throw new TaHsmException("getPubkey_rsa, Wrong Buffer Received.");
                }
                int iTmp = form.bytes2int(kByteArray, 1, 1);
                int pubLeng = 0;
                if (iTmp <= 128) {
                    pubLeng = form.bytes2int(kByteArray, 1, 1) + 2;
                } else {
                    if (iTmp - 128 > 3) {
                        throw new TaHsmException("getPubkey_rsa, Wrong Buffer Received, too long.");
                    }
                    // Only the DER public key is kept, and any bytes after it in the reply are
                    // ignored.
                    pubLeng = form.bytes2int(kByteArray, 2, iTmp - 128) + 2 + (iTmp - 128);
                }
                byte[] baPubKey = new byte[pubLeng];
                System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);
                rsaPubKey.setMechanism("RSA_Public");
                rsaPubKey.setKey(baPubKey);
                return 0;
            }
        }
    }

    /**
     * RSA 公钥授权
     * 相关命令 EO01
     *
     * @param msghd           消息头
     * @param rsaPublicKeyDer RSA公钥DER编码
     * @param rsaKeyAuthData  密钥授权数据
     * @param retMac          mac值
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int generateRsaPublickeyMAC(String msghd, byte[] rsaPublicKeyDer, byte[] rsaKeyAuthData, Map<String, String> retMac) throws TaHsmException {

        // Null authorization data is sent as empty and counts as 0 toward the 128-byte limit.
        if (rsaKeyAuthData == null) {
            rsaKeyAuthData = new byte[0];
        }
        // 检查参数
        if (rsaKeyAuthData.length > 128) {
            throw new TaHsmException("generateRsaPublickeyMAC, rsaKeyAuthData Invalid.");
        }

        // 组发送数据
        int length = 2 + 2 + rsaPublicKeyDer.length + rsaKeyAuthData.length;
        SocketBuffer buffer = new SocketBuffer(length);
        byte[] cmd = new byte[length];
        try {
            buffer.WriteString("EO01");
            buffer.WriteByteArray(rsaPublicKeyDer);
            buffer.WriteByteArray(rsaKeyAuthData);
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("generateRsaPublickeyMAC", e1);
        }

        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 4));
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EP".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            // The reply is copied into the same buffer and rewound, so the reads below start at
            // its first byte.
            buffer.reset(response.length);
            try {
                buffer.WriteByteArray(response);
            } catch (Exception e) {
                throw new TaHsmException("generateRsaPublickeyMAC ", e);
            }
            buffer.toHead();
            String retCode = buffer.ReadString(2);
            if (!Arrays.equals(retCode.getBytes(), new String("EP").getBytes())) {
                throw new TaHsmException("generateRsaPublickeyMAC, Wrong ReCMD Received." + retCode);
            }
            // The return code is read as a 2-digit integer, and 0 is success.
            int errcode = buffer.ReadInteger(2);
            if (errcode != 0) {
                return errcode;
            } else {
                // A 4-byte MAC is stored under "mac" as hex, so retMac must be non-null and
                // writable.
                retMac.put("mac", form.byteToHexString(buffer.ReadByteArray(4)));
            }
            return errcode;
        }
    }

    /**
     * SM2 公钥授权
     * 相关命令 TQ07
     *
     * @param msghd          消息头
     * @param sm2PublicKeyDer SM2公钥DER编码
     * @param sm2KeyAuthData  密钥授权数据
     * @param retMac          mac值
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int generateSM2PublickeyMAC(String msghd, byte[] sm2PublicKeyDer, byte[] sm2KeyAuthData, Map<String, String> retMac) throws TaHsmException {

        // Null authorization data is sent as empty and counts as 0 toward the 128-byte limit.
        if (sm2KeyAuthData == null) {
            sm2KeyAuthData = new byte[0];
        }
        // 检查参数
        if (sm2KeyAuthData.length > 128) {
            throw new TaHsmException("generateSM2PublickeyMAC, sm2KeyAuthData Invalid.");
        }

        // 组发送数据
        int length = 4 + sm2PublicKeyDer.length + sm2KeyAuthData.length;
        SocketBuffer buffer = new SocketBuffer(length);
        byte[] cmd = new byte[length];
        try {
            buffer.WriteString("TQ07");
            buffer.WriteByteArray(sm2PublicKeyDer);
            buffer.WriteByteArray(sm2KeyAuthData);
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("generateSM2PublickeyMAC", e1);
        }

        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 4));
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "TR".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            buffer.reset(response.length);
            try {
                buffer.WriteByteArray(response);
            } catch (Exception e) {
                throw new TaHsmException("generateSM2PublickeyMAC ", e);
            }
            // The reply was copied into the reset buffer, and reading restarts at its first byte.
            buffer.toHead();
            String retCode = buffer.ReadString(2);
            if (!Arrays.equals(retCode.getBytes(), new String("TR").getBytes())) {
                throw new TaHsmException("generateSM2PublickeyMAC, Wrong ReCMD Received." + retCode);
            }
            int errcode = buffer.ReadInteger(2);
            if (errcode != 0) {
                return errcode;
            } else {
                // A 4-byte MAC is stored under "mac" as hex, and 0 is returned.
                retMac.put("mac", form.byteToHexString(buffer.ReadByteArray(4)));
            }
            return errcode;
        }
    }
}
