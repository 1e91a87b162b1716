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

import myt.cahsm.BaseSJJ1310.BaseAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class Function: client wrapper for hsm ， SJJ1310 Standard
 */
public class communicater {
    private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");
    private BaseAPI ba = null;

    private boolean isDebug = false;

    /**
     * 函数功能： 根据SM2算法生成ECC公钥对
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sKeyNo  密钥对索引号，0-64，非0时随命令送出索引号和标签
     * @param keyTag  密钥标签，索引号非0时使用
     * @param retKeyPair  输出的公私钥对
     * @return 返回0成功，否则为错误码。
     */
    public int genKeyPair_sm2(String sKeyType, int sKeyNo, String keyTag, TKeyPair retKeyPair)
            throws TaHsmException {
        // Parameters’ Check
        if (sKeyNo < 0 || sKeyNo > 64) {
            throw new TaHsmException("genKeyPair_sm2, Parameter index must between 0 and 64");
        }
        // "E707" takes 4 bytes. A nonzero index adds 'K', a 4-digit index and a 2-digit tag length
        // (7) plus the tag, so tag "abc" gives 4+7+3 = 14. keyTag is read only when the index is
        // nonzero.
        int len = 4;
        if ( sKeyNo != 0 )
            len += 7 + keyTag.length();
        byte[] sbuf = null;
        try {
            SocketBuffer sb = new SocketBuffer(len);
            sb.WriteString("E707");
            if ( sKeyNo != 0 ) {
                sb.WriteByte((byte)'K');
                sb.WriteInteger(sKeyNo, 4);
                sb.WriteInteger(keyTag.length(), 2);
                sb.WriteString(keyTag);
            }
            sbuf = sb.BufferComplete();
        } catch (SocketException e) {
            throw new TaHsmException("genKeyPair_sm2", e);
        }
        if ( isDebug )  printBuf.PrintBuf(1, sbuf, "Buffer to Send");
        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send："+new String(sbuf));
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "E8".getBytes(), r);
        // A failing BaseCmd result is passed back unchanged. Otherwise the first reply is checked
        // below against the expected "E8" code.
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }

        {
            if ( isDebug )  {
                printBuf.PrintBuf(1, rbuf, "Buffer Recvd");
                System.out.println(new String(rbuf));
            }
            byte[] bRet = new byte[2];
            System.arraycopy(rbuf, 0, bRet, 0, 2);
            if (!Arrays.equals(bRet, "E8".getBytes())){
                throw new TaHsmException("genKeyPair_sm2, Wrong ReCMD Received." + new String(bRet));
            }
            System.arraycopy(rbuf, 2, bRet, 0, 2);
            // Any code other than "00" is returned as the method's result, parsed from its two
            // ASCII digits.
            if (!Arrays.equals(bRet, "00".getBytes())){
                return Integer.parseInt( new String(bRet) );
            }
            byte[] kByteArray = new byte[rbuf.length - 4];
            System.arraycopy(rbuf, 4, kByteArray, 0, kByteArray.length);
            if( isDebug ) printBuf.PrintBuf(1, rbuf, "Buffer to Send");
            int iTmp = 0, pubLeng = 0;
            if(kByteArray[0] != 0x30){
                throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received.");
            }
            // The key block is a DER SEQUENCE: tag 0x30, then a length. Up to 0x80 the length byte
            // is the content size itself, so a byte of 0x59 gives 0x59 + 2 = 91 bytes including
            // tag and length. Above 0x80 its low bits count the length bytes that follow, with at
            // most 3 accepted, so 0x81 0x9A gives 0x9A + 2 + 1 = 157.
            iTmp = form.bytes2int(kByteArray, 1, 1);
            if( iTmp <= 0x80 )
               pubLeng = form.bytes2int(kByteArray, 1, 1)+2;
            else if( (iTmp - 0x80) > 3 ){
                throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received, too long.");
            }
            else  pubLeng = form.bytes2int(kByteArray, 2, iTmp-0x80) + 2 + (iTmp-0x80);
            byte[] baPubKey = new byte[pubLeng];
            System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);

            bRet = new byte[4];
            System.arraycopy(kByteArray, pubLeng, bRet, 0, 4);
            // The private key follows the public key as a 4-digit ASCII decimal length and then
            // that many bytes. A non-digit length makes parseInt throw NumberFormatException.
            int priLeng = Integer.parseInt( new String(bRet) );
            byte[] baPriKey = new byte[priLeng];
            System.arraycopy(kByteArray, pubLeng + 4, baPriKey, 0, priLeng);

            TKey priKey = new TKey("ECC_Private", baPriKey);
            // Both halves carry the requested index, which stays 0 when none was given.
            priKey.setKeyID(sKeyNo);
            TKey pubKey = new TKey("ECC_Public", baPubKey);
            pubKey.setKeyID(sKeyNo);
            retKeyPair.setPrivateKey( priKey );
            retKeyPair.setPublicKey( pubKey );
            return 0;
        }
    }

    /**
     * 函数功能： 根据SM2算法获取ECC公钥
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sM2PubKey  按其密钥对索引号(0-64)读取公钥，结果写回该对象
     * @return 返回0成功，否则为错误码。
     */
    public int getPubkey_sm2(String sKeyType, TKey sM2PubKey) throws TaHsmException {
        // Parameters’ Check
        if ((sM2PubKey.getKeyID() < 0) || (sM2PubKey.getKeyID() > 64)) {
            throw new TaHsmException("getPubkey_sm2, Parameter sm2PubKey Invalid, keyID must between 0 and 64");
        }
        // The command is "E2K" plus the 4-digit key index.
        int len = 7;
        byte[] sbuf = null;
        try {
            SocketBuffer sb = new SocketBuffer(len);
            sb.WriteString("E2K");
            sb.WriteInteger(sM2PubKey.getKeyID(), 4);
            sbuf = sb.BufferComplete();
        } catch (SocketException e) {
            throw new TaHsmException("getPubkey_sm2", e);
        }
        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send："+new String(sbuf));
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "E3".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }
        {
            byte[] bRet = new byte[2];
            System.arraycopy(rbuf, 0, bRet, 0, 2);
            if (!Arrays.equals(bRet, "E3".getBytes())){
                throw new TaHsmException("getPubkey_sm2, Wrong ReCMD Received." + new String(bRet));
            }
            System.arraycopy(rbuf, 2, bRet, 0, 2);
            if (!Arrays.equals(bRet, "00".getBytes())){
                return Integer.parseInt( new String(bRet) );
            }
            byte[] kByteArray = new byte[rbuf.length - 4];
            System.arraycopy(rbuf, 4, kByteArray, 0, kByteArray.length);
            if( isDebug ) printBuf.PrintBuf(1, rbuf, "Buffer to Send");
            int iTmp = 0, pubLeng = 0;
            if(kByteArray[0] != 0x30){
                throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received.");
            }
            iTmp = form.bytes2int(kByteArray, 1, 1);
            if( iTmp <= 0x80 ) pubLeng = form.bytes2int(kByteArray, 1, 1) + 2;
            else if( (iTmp - 0x80) > 3 ){
                throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received, too long.");
            }
            else pubLeng = form.bytes2int(kByteArray, 2, iTmp-0x80) + 2 + (iTmp-0x80);
            byte[] baPubKey = new byte[pubLeng];
            System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);
            sM2PubKey.setMechanism("ECC_Public");
            sM2PubKey.setKey(baPubKey);
            return 0;
        }
    }

    /**
     * 函数功能： 用保护密钥加密导出SM2密钥对
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sKEK  保护密钥索引号或明文密钥，1-2048，0或9999 表示外部送密钥
     * @param sKEKFormat  保护密钥类型，3个字符，必须
     * @param iEncMode  加密方式，0-ECB  1-CBC
     * @param sIV  分散因子，长度32的倍数，可为空
     * @param sM2Key  SM2密钥对，私钥索引号0-64或99
     * @param retKeyPair  输出的公钥和加密后的私钥
     * @return 返回0成功，否则为错误码。
     */
    public int exportCipherSM2KeyPair_TT(String sKeyType, TKey sKEK, String sKEKFormat,
                                         int iEncMode, String sIV, TKeyPair sM2Key,
                                         TKeyPair retKeyPair)
            throws TaHsmException{
        if( sM2Key.getPrivateKey().getKeyID() == 0 || sM2Key.getPrivateKey().getKeyID() == 9999)
            sM2Key.getPrivateKey().setKeyID(9999);
        if( sM2Key.getPrivateKey().getKeyID() < 0
                || (sM2Key.getPrivateKey().getKeyID() > 64
                && sM2Key.getPrivateKey().getKeyID() != 99)){
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter rsaPriKey Invalid.");
        }
        if( sM2Key.getPrivateKey().getKeyID() == 0 && sM2Key.getPrivateKey().getKey() == null){
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter rsaPriKey Invalid. ");
        }

        // An index of 0 is treated as 9999, which marks a KEK carried in the command; in that case
        // its key bytes are required.
        if( sKEK.getKeyID() == 0 || sKEK.getKeyID() == 9999)
            sKEK.setKeyID(9999);
        if( (sKEK.getKeyID() < 0) || (sKEK.getKeyID() > 2048 && sKEK.getKeyID() != 9999)
            || (sKEK.getKeyID() == 9999 && sKEK.getKey() == null ) ){
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter key Invalid");
        }
        if( sKEKFormat == null)
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter keyType Invalid");
        if( sKEKFormat.length() != 3)
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter keyType Invalid");

        // A null sIV is sent as no factors, with count "00".
        if( sIV == null  ) sIV = "";
        if( sIV.length() % 32 != 0 )
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Length of disper Invalid.");

        // 加密模式，0-ECB  1-CBC
        if((iEncMode != 0) && (iEncMode != 1))
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter encMode Invalid.");

        // 7 covers "TT", the 2-digit mode and the 3-character scheme. The KEK adds its own bytes
        // when sent in the command, or 'K' plus a 4-digit index (5) otherwise. Then come the
        // 2-digit factor count, the factors, "07" and the 4-digit key index. An indexed KEK with
        // one 32-character factor and an indexed pair gives 7+5+2+32+2+4 = 52.
        int len = 7 + (sKEK.getKeyID()==9999?sKEK.getKey().length:5) + 2 + sIV.length() + 2 + 4 +
                (sM2Key.getPrivateKey().getKeyID()==9999?(sM2Key.getPublicKey().getKey().length+4+sM2Key.getPrivateKey().getKey().length):0);

        int rt = 0;
        byte[] sbuf = null;
        SocketBuffer sb = new SocketBuffer(len);
        try{
            // 命令代码
            sb.WriteString("TT");
            // 加密方式，0-ECB  1-CBC
            sb.WriteInteger(iEncMode,2);
            //密钥方案
            sb.WriteString( sKEKFormat );
            if( sKEK.getKeyID() == 9999)
                sb.WriteByteArray(sKEK.getKey());
            else{
                sb.WriteByte((byte)'K');
                sb.WriteInteger( sKEK.getKeyID(), 4);
            }
            // 分散因子
            sb.WriteInteger(sIV.length()/32, 2);
            sb.WriteString(sIV);
            // 要导出的密钥
            sb.WriteString("07");
            sb.WriteInteger(sM2Key.getPrivateKey().getKeyID(), 4);
            if( sM2Key.getPrivateKey().getKeyID() == 9999 ){
                sb.WriteByteArray(sM2Key.getPublicKey().getKey());
                sb.WriteInteger(sM2Key.getPrivateKey().getKey().length, 4);
                sb.WriteByteArray(sM2Key.getPrivateKey().getKey());
            }
            sbuf = sb.BufferComplete();
        }catch( SocketException e){
            throw new TaHsmException("getPubkey_sm2", e);
        }

        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        // Only the 2-character command code is logged, which keeps the key bytes that follow out
        // of the log.
        logger.info("CMD to Send："+new String(sbuf, 0, 2));
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "TU".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }

        // The reply is copied into the same buffer and rewound to its start so it can be read
        // field by field.
        sb.reset( rbuf.length );
        try{
            sb.WriteByteArray(rbuf);
        }catch( Exception e){
            throw new TaHsmException("exportCipherSM2KeyPair_TT ", e);
        }
        sb.toHead();

        //first 2 bytes is response code
        String respCmd = sb.ReadString(2);
        if (!Arrays.equals(respCmd.getBytes(), (new String("TU")).getBytes())) {
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Wrong ReCMD Received." + respCmd);
        }
        int errcode = sb.ReadInteger(2);
        if( errcode != 0 )  return errcode;

        int iTmp = 0, pubLeng = 0;
        // Here the reply is not stripped, so the key block starts at offset 4 of rbuf, after the
        // 2-character reply code and the 2-digit error code. Every offset is therefore 4 more than
        // in genKeyPair_sm2.
        if(rbuf[4] != 0x30){
            throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received.");
        }
        iTmp = form.bytes2int(rbuf, 5, 1);
        if( iTmp <= 0x80 ) pubLeng = form.bytes2int(rbuf, 5, 1) + 2;
        else if( (iTmp - 0x80) > 3 ){
            throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received, too long.");
        }
        else pubLeng = form.bytes2int(rbuf, 6, iTmp-0x80) + 2 + (iTmp-0x80);
        // These reads continue from offset 4, where the error-code read stopped, so they line up
        // with the DER length taken from rbuf above.
        TKey sPubKey = new TKey("ECC_Public", sb.ReadByteArray(pubLeng) );
        TKey sPriKey = new TKey("ECC_Private", sb.ReadByteArray(sb.ReadInteger(4)) );

        retKeyPair.setPublicKey(sPubKey);
        retKeyPair.setPrivateKey(sPriKey);
        return rt;
    }

    /**
     * 函数功能： 根据SM2算法加密明文数据，输出密文数据
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sM2PubKey  密钥对索引号或明文公钥，0-64，0-公钥明文，1-64密钥对索引号
     * @param pucData  输入数据，明文最长136Bytes
     * @return 返回0成功，否则为错误码。
     */
    public int encrypt_sm2(String sKeyType, TKey sM2PubKey, TCipher pucData) throws TaHsmException{
        // Parameters’ Check
        if( (sM2PubKey.getKeyID() < 0) || (sM2PubKey.getKeyID() > 64) ){
            throw new TaHsmException("encrypt_sm2, Parameter sm2PubKey Invalid.");
        }
        if( (sM2PubKey.getKeyID() == 0) && (sM2PubKey.getKey() == null) ){
            throw new TaHsmException("encrypt_sm2, Parameter sm2PubKey Invalid.");
        }
        if( (pucData.getPlainText() == null) || pucData.getPlainText().length > 136 )
            throw new TaHsmException("encrypt_sm2, Parameter pucData Invalid, Length of PlainText must be 1-136 Bytes.");

        // The length counts "E307" (4), the 4-digit data length, the data, ';', 'K', a 4-digit
        // index or "9999", the public key bytes when the index is 0, and the trailing '0'. 20
        // bytes of data with index 5 gives 4+4+20+1+1+4+1 = 35.
        int len = 4 + 4 + pucData.getPlainText().length
                + 1 + 1 + 4
                + ((sM2PubKey.getKeyID()==0)?(sM2PubKey.getKey().length):0)
                + 1;
        byte[] sbuf = null;
        try {
            SocketBuffer sb = new SocketBuffer(len);
            sb.WriteString("E307");
            sb.WriteInteger(pucData.getPlainText().length, 4);
            sb.WriteByteArray(pucData.getPlainText());
            sb.WriteByte((byte)';');
            sb.WriteByte((byte)'K');
            if( sM2PubKey.getKeyID() == 0 ){
                sb.WriteString("9999");
                sb.WriteByteArray(sM2PubKey.getKey());
            }else{
                sb.WriteInteger(sM2PubKey.getKeyID(), 4);
            }
            sb.WriteByte((byte)'0');
            sbuf = sb.BufferComplete();
        } catch (SocketException e) {
            throw new TaHsmException("encrypt_sm2", e);
        }
        if ( isDebug )  {
            printBuf.PrintBuf(1, sbuf, "Buffer to Send");
            System.out.println( new String(sbuf) );
        }

        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        // Only "E307" is logged, so the plaintext and key that follow stay out of the log.
        logger.info("CMD to Send："+new String(sbuf, 0, 4));
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "E4".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }

        {
            byte[] bRet = new byte[2];
            System.arraycopy(rbuf, 0, bRet, 0, 2);
            if (!Arrays.equals(bRet, "E4".getBytes())){
                throw new TaHsmException("encrypt_sm2, Wrong ReCMD Received." + new String(bRet));
            }
            System.arraycopy(rbuf, 2, bRet, 0, 2);
            if (!Arrays.equals(bRet, "00".getBytes())){
                return Integer.parseInt(new String(bRet));
            }
            bRet = new byte[4];
            System.arraycopy(rbuf, 4, bRet, 0, bRet.length);
            // The reply is "E4", "00", a 4-digit length and the ciphertext, so its size must equal
            // the length plus 8. For example, 100 bytes of ciphertext means a 108-byte reply.
            int cipherLength = Integer.parseInt(new String(bRet));
            if( cipherLength + 8 != rbuf.length ) {
                throw new TaHsmException("encrypt_sm2, Wrong Buffer Received.");
            }
            bRet = new byte[cipherLength];
            System.arraycopy(rbuf, 8, bRet, 0, cipherLength);
            pucData.setCipherText(bRet);
            return 0;
        }
    }

    /**
     * 函数功能： 根据SM2算法解密密文数据，输出明文数据
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sM2PriKey  密钥对索引号或明文私钥，0-64，0-私钥明文，1-64密钥对索引号
     * @param pucData  输入数据，密文97-232Bytes
     * @return 返回0成功，否则为错误码。
     */
    public int decrypt_sm2(String sKeyType, TKey sM2PriKey, TCipher pucData) throws TaHsmException{
        // Parameters’ Check
        if( (sM2PriKey.getKeyID() < 0) || (sM2PriKey.getKeyID() > 64) ){
            throw new TaHsmException("decrypt_sm2, Parameter sm2PubKey Invalid.");
        }
        if( (sM2PriKey.getKeyID() == 0) && (sM2PriKey.getKey() == null) ){
            throw new TaHsmException("decrypt_sm2, Parameter sm2PubKey Invalid.");
        }
        if( (pucData.getCipherText() == null)
                || (pucData.getCipherText().length > 232 || pucData.getCipherText().length < 97) )
            throw new TaHsmException("decrypt_sm2, Parameter pucData Invalid, Length of CipherText must be 97-232 Bytes");

        // The length counts "E4070" (5), the 4-digit length, the ciphertext, ';', 'K' and a
        // 4-digit index. An external key adds its 4-digit length plus its bytes. 97 bytes with
        // index 3 gives 5+4+97+1+1+4 = 112.
        int len = 5 + 4 + pucData.getCipherText().length
                + 1 + 1 + 4
                + ((sM2PriKey.getKeyID()==0)?(4 + sM2PriKey.getKey().length):0);
        byte[] sbuf = null;
        try {
            SocketBuffer sb = new SocketBuffer(len);
            sb.WriteString("E4070");
            sb.WriteInteger(pucData.getCipherText().length, 4);
            sb.WriteByteArray(pucData.getCipherText());
            sb.WriteByte((byte)';');
            sb.WriteByte((byte)'K');
            if( sM2PriKey.getKeyID() == 0 ){
                sb.WriteString("9999");
                // Unlike the public key in encrypt_sm2, a private key sent in the command is
                // preceded by its 4-digit length.
                sb.WriteInteger(sM2PriKey.getKey().length, 4);
                sb.WriteByteArray(sM2PriKey.getKey());
            }else{
                sb.WriteInteger(sM2PriKey.getKeyID(), 4);
            }
            sbuf = sb.BufferComplete();
        } catch (SocketException e) {
            throw new TaHsmException("decrypt_sm2", e);
        }
        if ( isDebug )  printBuf.PrintBuf(1, sbuf, "Buffer to Send");

        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        // Only "E4070" is logged, which keeps the ciphertext and any private key bytes out of the
        // log.
        logger.info("CMD to Send："+new String(sbuf, 0, 5));
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "E5".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }

        {
            byte[] bRet = new byte[2];
            System.arraycopy(rbuf, 0, bRet, 0, 2);
            if (!Arrays.equals(bRet, "E5".getBytes())){
                throw new TaHsmException("decrypt_sm2, Wrong ReCMD Received." + new String(bRet));
            }
            System.arraycopy(rbuf, 2, bRet, 0, 2);
            if (!Arrays.equals(bRet, "00".getBytes())){
                return Integer.parseInt(new String(bRet));
            }
            bRet = new byte[4];
            System.arraycopy(rbuf, 4, bRet, 0, bRet.length);
            // As in encrypt_sm2, the reply size must be the 4-digit plaintext length plus the 8
            // header bytes.
            int plainLength = Integer.parseInt(new String(bRet));
            if( plainLength + 8 != rbuf.length ) {
                throw new TaHsmException("decrypt_sm2, Wrong Buffer Received.");
            }
            bRet = new byte[plainLength];
            System.arraycopy(rbuf, 8, bRet, 0, plainLength);
            pucData.setPlainText(bRet);
            return 0;
        }
    }
}
