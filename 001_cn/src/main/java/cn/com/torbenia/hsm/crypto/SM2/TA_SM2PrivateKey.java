/*
 * Holds an SM2 private scalar s together with its public point and encodes them as DER. Keys come
 * either from BigIntegers or from two TKey objects whose type strings and byte lengths are
 * checked. getEncoded writes a header chosen by the top bit of s, then s, a fixed parameter block,
 * and X then Y. getKeyBytes gives the raw 32-byte scalar and getPublicBytes the raw 64-byte X||Y.
 */
package cn.com.torbenia.hsm.crypto.SM2;

import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.util.form;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class TA_SM2PrivateKey implements ECPrivateKey{

	private static final long serialVersionUID = 1L;
	public static final String ALGORITHM = "SM2";
	private static final String FORMATE = "ASN.1";
	
	private BigInteger s;
	private ECPoint w;

	public TA_SM2PrivateKey(BigInteger s,BigInteger x, BigInteger y)throws SJY42Exception{
		// No range or curve check is made; the values are stored as given.
		this.s = s;
		this.w = new ECPoint(x,y);
	}
	
	
	public TA_SM2PrivateKey(TKey tPriKey,TKey tPubKey)throws SJY42Exception{
		
		
		// The type strings must match exactly. The private TKey is checked and converted before
		// the public one, so a bad public key fails only after s has been read.
		if(tPriKey.getKeyType().compareTo("ECC_Private")!=0)
		{
			throw new SJY42Exception("4251", "密钥类型错误");
		}
		byte[] bPriKey = tPriKey.getKey();
		if(bPriKey.length!=32)
		{
			throw new SJY42Exception("4250", "生成SM2密钥出错");
		}
		
		this.s = form.Byte32BigInteger(bPriKey);
		
		
		if(tPubKey.getKeyType().compareTo("ECC_Public")!=0)
		{
			throw new SJY42Exception("4251", "密钥类型错误");
		}
		byte[] bKey = tPubKey.getKey();
		if(bKey.length!=64)
		{
			throw new SJY42Exception("4250", "生成SM2密钥出错");
		}
		byte[] bX = new byte[32];
		byte[] bY = new byte[32];
		System.arraycopy(bKey, 0, bX, 0, 32);
		// The public key bytes are X then Y, 32 each, which is the layout getPublicBytes returns.
		System.arraycopy(bKey, 32, bY, 0, 32);
		
		this.w = new ECPoint(form.Byte32BigInteger(bX),form.Byte32BigInteger(bY));
	}
	
	@Override
	public String getAlgorithm() {
		return ALGORITHM;
	}

	@Override
	public byte[] getEncoded() {

		byte[] head_positive = {0x30,0x77,0x02,0x01,0x01,0x02,0x20};
		// negative s gets a leading zero byte in its INTEGER encoding
		byte[] head_negative = {0x30,0x78,0x02,0x01,0x01,0x02,0x21,0x00};
		byte[] head = (byte[])null;
		byte[] pubOID = {
				(byte)0xA0,0x0A,0x06,0x08,
				(byte)0x2A,(byte)0x81,0x1C,(byte)0xCF,0x55,0x01,
				(byte)0x82,0x2D,(byte)0xA1,0x44,0x03,0x42,
				0x00,0x04};
		
		byte[] bS = form.BigInteger32Byte(s);
		byte[] bX = form.BigInteger32Byte(w.getAffineX());
		byte[] bY = form.BigInteger32Byte(w.getAffineY());
		
		// The top bit of s's 32 bytes picks the header: set, the INTEGER takes a leading zero.
		switch(bS[0] >> 7)
		{
		// A signed byte shifted right by seven gives -1 for 0x80 to 0xFF and 0 otherwise; for
		// example, 0x9A selects the eight-byte header.
		case -1:
			head = new byte[head_negative.length];
			System.arraycopy(head_negative, 0, head, 0, head_negative.length);
			break;
		default:
			head = new byte[head_positive.length];
			System.arraycopy(head_positive, 0, head, 0, head_positive.length);
			break;
		}
		
		// With the positive header the total is 7+32+18+32+32 = 121 bytes, two more than the 0x77
		// length. With the negative header it is 122, matching 0x78.
		byte[] asn1pk = new byte[head.length+bS.length+pubOID.length+bX.length+bY.length];
		int offset = 0;
		System.arraycopy(head, 0, asn1pk, offset, head.length);
		offset = offset +head.length;
		
		System.arraycopy(bS, 0, asn1pk, offset, bS.length);
		offset = offset +bS.length;
		
		System.arraycopy(pubOID, 0, asn1pk, offset, pubOID.length);
		offset = offset +pubOID.length;
		
		System.arraycopy(bX, 0, asn1pk, offset, bX.length);
		offset = offset +bX.length;
		
		System.arraycopy(bY, 0, asn1pk, offset, bY.length);
		offset = offset +bY.length;
		

		return asn1pk;
	}
	
	public byte[] getKeyBytes(){

		byte[] bS = form.BigInteger32Byte(s);
		return bS;
	}
	
	public byte[] getPublicBytes(){
		byte[] ret = new byte[64];
		byte[] bX = form.BigInteger32Byte(w.getAffineX());
		byte[] bY = form.BigInteger32Byte(w.getAffineY());
		
		System.arraycopy(bX, 0, ret, 0, 32);
		System.arraycopy(bY, 0, ret, 32, 32);
		return ret;
	}

	@Override
	public String getFormat() {
		return FORMATE;
	}

	@Override
	public ECParameterSpec getParams() {
		// No curve parameters are held, so this returns null.
		return null;
	}

	@Override
	public BigInteger getS() {
		return s;
	}

	public ECPoint getW() {
		return w;
	}



}
