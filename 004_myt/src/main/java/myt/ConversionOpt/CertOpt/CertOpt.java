/*
 * Parses X.509 certificates and reads their serial as hex, checks a Base64 PKCS#10 request against
 * its own public key and collects its subject names, and hand-builds DER lengths and a nested
 * CRL-URL structure. len2Der supplies every length that makeCrl2Der writes. analyseP10 relies on
 * KeyOpt.conArray2Key, CryptUtil.VerifySignEx and the DataOpt DER-path helpers. No state is kept,
 * and failures inside the try blocks come back as null or as rc "1".
 */
package myt.ConversionOpt.CertOpt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import myt.ConversionOpt.KeyOpt.KeyOpt;
import myt.Crypto.CryptUtil;
import myt.util.DataOpt;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.util.encoders.Hex;

/*
 * 证书公钥操作 证书序号操作
 */
public class CertOpt {
	/**
	 * 从Buf转换得到X509证书
	 * @param certBuf
	 */
	public static X509Certificate convCertFromArray(byte []certBuf) {

		// Any failure, including a null or malformed buffer, is caught and returned as null, which
		// main tests for.
		try {

			ByteArrayInputStream bin = new ByteArrayInputStream(certBuf);

			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			X509Certificate cert = (X509Certificate)certFactory.generateCertificate(bin);

			return cert;

		} catch (Exception ex) {

			return null;

		}

	}
	/**
	 * 获得证书序列号
	 */
	public static String getCertSn(X509Certificate cert) {

		if (cert == null)
			return null;

		BigInteger bi = cert.getSerialNumber();

		// toByteArray gives two's-complement bytes, so a serial with its top bit set keeps a
		// leading zero byte: serial 0x80 becomes "0080".
		byte[] bb = bi.toByteArray();

		
		String sn = new String(Hex.encode(bb)).toUpperCase();
		while(sn.length() % 2 != 0)
			sn = "0" + sn;
		return sn;

	}
	/*
	 * 分析并验证p10格式
	 */
	public static Map  analyseP10(String p10EnBase64) {

		Map map = new Hashtable();

		// Keys are the uppercase hex of each subject attribute's OID content; OIDs missing here
		// are skipped by the loop below.
		Map nm = new Hashtable();
		nm.put("550406", "C"); //国家
		nm.put("550408", "S"); //州
		nm.put("550407", "L"); //地区
		nm.put("55040A", "O");  //组织
		nm.put("55040B", "OU"); //单位
		nm.put("550403", "CN"); //Common Name
		nm.put("55040G", "E"); //邮箱

		// The markers are stripped outside the try, so a null argument throws NullPointerException
		// rather than returning rc "1".
		p10EnBase64 = p10EnBase64.replaceAll("-----BEGIN NEW CERTIFICATE REQUEST-----", "");
		p10EnBase64 = p10EnBase64.replaceAll("-----END NEW CERTIFICATE REQUEST-----", "");

		try{

			byte [] p10 = DataOpt.Decode64(p10EnBase64);

			//获得公钥
			// the request's whole SubjectPublicKeyInfo, of any key length
			byte [] keyDer = DataOpt.getValueFromDer(p10, "0,2");

			PublicKey pk = (PublicKey)KeyOpt.conArray2Key(keyDer , 2);

			//获得要验证的字段
			byte [] value = DataOpt.rmDerObjheader(DataOpt.getValueFromDer(p10, "2"));
			// keyDer is reused to hold path "2" without its header and first byte, and value then
			// takes path "0"; both go to VerifySignEx with the request's own key.
			keyDer = new byte[value.length - 1];

			System.arraycopy(value, 1,  keyDer, 0, keyDer.length);
			//获得签名
			value = DataOpt.getValueFromDer(p10, "0");

			//验证
			boolean verified = CryptUtil.VerifySignEx(pk, keyDer, value);

			if(!verified){
				throw new Exception("p10 is invaild,verify fail...");
			}

			// rc becomes "0" only after verification; a later exception overwrites it with "1",
			// but publicKey and names already stored stay in the map.
			map.put("rc", "0");
			map.put("publicKey", pk);

			int i = 0;
			String name = null;
			// Entry i has its OID at "0,1,i,0,0" and its value at "0,1,i,0,1"; the walk ends when
			// the OID path returns null, and i advances before the skip so unknown OIDs cannot
			// loop.
			while(true){
				String path = "0,1," + i + ",0,0";
				
				value = DataOpt.getValueFromDer(p10, path);
				
				if (value == null)
					break;
				
				value = DataOpt.rmDerObjheader(value);
				name = (String)nm.get(new String(Hex.encode(value)).toUpperCase());
				path = "0,1," + i + ",0,1";
				
				value = DataOpt.getValueFromDer(p10, path);
				i ++;
				if (name == null)
					continue;
				// Only PrintableString (0x13) and UTF8String (0x0C) values are stored; other tags
				// are dropped, and a repeated name keeps its last value.
				if(value[0] == 0x13){
					value = DataOpt.rmDerObjheader(value);
					DERPrintableString dp = new DERPrintableString(value);
					System.out.println(dp.getString()) ;
					map.put(name, dp.getString());
				}
				if(value[0] == 0x0C){
					value = DataOpt.rmDerObjheader(value);
					DERUTF8String u8 = new DERUTF8String(DataOpt.getDerUtf8String(value));
					System.out.println(u8.getString());
					map.put(name, u8.getString());
				}


			}

		}catch (Exception ex) {
			map.put("rc", "1");
			return map;
		}

		return map;

	}
	/**
	 * 长度转der编码 
	 */
	public static byte[] len2Der(int length){
		// Example: 300 gives "12c", padded to "012c", bytes 01 2C, and since 300 >= 128 the result
		// is 82 01 2C; 5 gives just 05.
		String hexLen = Integer.toHexString(length);
		while (hexLen.length() % 2 != 0){
			hexLen = "0" + hexLen;
		}

		byte [] lenBytes = Hex.decode(hexLen);
		byte [] result;

		if(length >= 128){ //长度不小于128时使用长格式
			result = new byte[lenBytes.length + 1];
			result[0] = (byte)(0x80 + lenBytes.length);
			System.arraycopy(lenBytes, 0,  result, 1, lenBytes.length);
		}else{
			result = new byte[lenBytes.length];
			System.arraycopy(lenBytes, 0,  result, 0, lenBytes.length);
		}

		return result;

	}
	/**
	 * 将CRL的URL地址转换成DER格式Der
	 */
	public static byte[] makeCrl2Der(String crl){

		try{

			ByteArrayOutputStream bout;
			byte [] x;

			bout = new ByteArrayOutputStream();
			// Built inside out, each step prefixing a tag and len2Der of the bytes so far: an
			// 8-byte URL gets length 08 under 0x86, then 0A and 0C under the two 0xA0 tags, then
			// 0E and 10 under the two 0x30 tags.
			bout.write(crl.getBytes());
			x = bout.toByteArray();

			bout = new ByteArrayOutputStream();
			bout.write(Hex.decode("86"));
			bout.write(len2Der(x.length));
			bout.write(x);
			x = bout.toByteArray();

			bout = new ByteArrayOutputStream();
			bout.write(Hex.decode("a0"));
			bout.write(len2Der(x.length));
			bout.write(x);
			x = bout.toByteArray();

			bout = new ByteArrayOutputStream();
			bout.write(Hex.decode("a0"));
			bout.write(len2Der(x.length));
			bout.write(x);
			x = bout.toByteArray();

			bout = new ByteArrayOutputStream();
			bout.write(Hex.decode("30"));
			bout.write(len2Der(x.length));
			bout.write(x);
			x = bout.toByteArray();

			bout = new ByteArrayOutputStream();
			bout.write(Hex.decode("30"));
			bout.write(len2Der(x.length));
			bout.write(x);
			x = bout.toByteArray();

			return x;

		}catch (Exception ex) {
			return null;
		}

	}
	/**
	 * BCD 转成 字符串     
	 */
	public static String bcd2asc(byte [] bcd,int off,int len){
		char [] hexChars = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

		String result = "";

		// A range past the array end returns an empty string; bytes 1A F0 with off 0 and len 2
		// give "1af0".
		if(len+off>bcd.length) return result;

		for(int i=0;i<len;i++){
			result += hexChars[(bcd[off+i] & 0xf0) >> 4];
			result += hexChars[bcd[off+i] & 0xf];
		}

		return result;

	}

	/**
	 * 字符串 转成 BCD  
	 */
	public static byte[] asc2bcd(String asc,int off,int len){
		String tmp = asc.substring(off,off+len);
		tmp = tmp.toLowerCase();
		// Odd-length text gets a leading zero, so "abc" becomes "0abc" and bytes 0A BC; text
		// strInRange rejects returns null.
		if ((tmp.length() % 2) != 0) tmp = "0" + tmp;
		if(!DataOpt.strInRange(tmp,"1234567890abcdef"))return null;

		byte [] ret = new byte[tmp.length() / 2];

		for(int i=0;i<tmp.length() / 2;i++){
			String n = tmp.substring(i*2, i*2 + 2);
			ret[i] = (byte)Integer.parseInt(n,16);
		}

		return ret;

	}
	public static void main(String[] args) throws IOException  {
	     System.out.println(new String(Hex.encode(makeCrl2Der("http://10.199.200.20/Eca.crl"))));
		// Reads at most 1200 bytes of a certificate file and writes the 140 bytes at offset 22 of
		// the encoded public key; if getPublicKey throws, the raw file buffer is sliced instead.
		byte [] bPkOrCert = new byte[1200];
		FileInputStream fin = new FileInputStream("d:/g.cer");
		fin.read(bPkOrCert);
		fin.close();
		X509Certificate cert = convCertFromArray(bPkOrCert);
		if(cert == null){
			System.out.println("证书文件非法");
			return;
		}
		try {
			bPkOrCert =  cert.getPublicKey().getEncoded();
		} catch (Exception ex) {
		}
		byte [] pubbuf = new byte[140];
		System.arraycopy(bPkOrCert, 22,  pubbuf, 0, 140);
		FileOutputStream fout = new FileOutputStream("d:/g.cer.dat");
		fout.write(pubbuf);
		fout.close();
	}

}
