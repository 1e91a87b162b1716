/*
 * Holds an SM2 public point and converts it between raw 64-byte X||Y, TKey input and a 91-byte
 * X.509 DER form. The byte-array constructor dispatches on length alone: 64 bytes are split
 * directly, and 91 bytes go through ASN1DerSm2GetByteArray to pull out the BIT STRING. getEncoded
 * writes the 91-byte form and getKeyBytes the 64-byte form, so both feed back into that
 * constructor.
 */
package cn.com.torbenia.hsm.crypto.SM2;

import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.pki.PKIException;
import cn.com.torbenia.pki.Parser;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import cn.com.torbenia.util.form;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Enumeration;

public class TA_SM2PublicKey implements ECPublicKey{
	
	private static final long serialVersionUID = -3779308639987595498L;
	
	public static final String ALGORITHM = "SM2";
	private static final String FORMATE = "X.509";
	
	private ECPoint w;
	
	public static ECPublicKey sm2pubkey;
	
	public TA_SM2PublicKey(BigInteger x, BigInteger y)throws SJY42Exception{
		this.w = new ECPoint(x,y);
	}
	
	public TA_SM2PublicKey(TKey tkey)throws SJY42Exception{
		
		// The key type must equal the string exactly, and the key must be exactly 64 bytes, X
		// first then Y.
		if(tkey.getKeyType().compareTo("ECC_Public")!=0)
		{
			throw new SJY42Exception("4251", "密钥类型错误");
		}
		byte[] bKey = tkey.getKey();
		if(bKey.length!=64)
		{
			throw new SJY42Exception("4250", "生成SM2密钥出错");
		}
		byte[] bX = new byte[32];
		byte[] bY = new byte[32];
		System.arraycopy(bKey, 0, bX, 0, 32);
		System.arraycopy(bKey, 32, bY, 0, 32);
		
		this.w = new ECPoint(form.Byte32BigInteger(bX),form.Byte32BigInteger(bY));
	}
	
	// Accepts either raw X||Y (64 bytes) or an X.509 DER public key (91 bytes).
	public TA_SM2PublicKey(byte[] keyByte)throws SJY42Exception{
		// A null array is rejected before its length is read, and any length other than 64 or 91
		// throws.
		byte[] bKey = (byte[])null;
		if(keyByte==null)
		{
			throw new SJY42Exception("4250", "生成SM2密钥出错");
		}
		
		byte[] bX = new byte[32];
		byte[] bY = new byte[32];
		
		switch(keyByte.length)
		{
		case 64:
			bKey = keyByte;
			System.arraycopy(bKey, 0, bX, 0, 32);
			System.arraycopy(bKey, 32, bY, 0, 32);
			break;
		case 91:
			bKey = ASN1DerSm2GetByteArray(keyByte);
			// Byte 0 of the BIT STRING content is skipped, so X is read from bytes 1 to 32 and Y
			// from 33 to 64.
			System.arraycopy(bKey, 1, bX, 0, 32);
			System.arraycopy(bKey, 33, bY, 0, 32);
			break;
		default:
			throw new SJY42Exception("4250", "生成SM2密钥出错");
		}
		this.w = new ECPoint(form.Byte32BigInteger(bX),form.Byte32BigInteger(bY));
	}
	
	private byte[] ASN1DerSm2GetByteArray(byte[] asn1der)throws SJY42Exception{
		
		// Repeats the length guard so the method holds its 91-byte precondition on its own.
		if(asn1der.length!=91)
		{
			throw new SJY42Exception("4250", "生成SM2密钥出错");
		}
		
		ASN1Sequence seq = null;
		try {
			seq = (ASN1Sequence)Parser.writeBytes2DERObj(asn1der);
		} catch (PKIException e) {
			throw new SJY42Exception("4237", "使用byte构造DER对象失败"+e.getMessage());
		}
		
		Enumeration e;
		e = seq.getObjects();
		// The first SEQUENCE element is skipped; only the second, cast to a BIT STRING, is
		// returned.
		e.nextElement();
		return ((DERBitString)e.nextElement()).getBytes();
	}
	
	
	public ECPoint getW() {
		return w;
	}

	@Override
	public String getAlgorithm() {
		return ALGORITHM;
	}

	@Override
	public byte[] getEncoded() {
		byte[] oid = {
				0x30,0x59,0x30,0x13,0x06,0x07,
				0x2A,(byte)0x86,0x48,(byte)0xCE,0x3D,0x02,0x01,
				0x06,0x08,
				0x2A,(byte)0x81,0x1C,(byte)0xCF,0x55,0x01,(byte)0x82,0x2D,
				0x03,0x42,
				0x00,0x04};
		byte[] bX = form.BigInteger32Byte(w.getAffineX());
		byte[] bY = form.BigInteger32Byte(w.getAffineY());
		
		// The total is 27 prefix bytes plus 64, i.e. 91, which is the 0x59 content plus the two
		// outer header bytes.
		byte[] x509pk = new byte[oid.length+bX.length+bY.length];
		int offset = 0;
		System.arraycopy(oid, 0, x509pk, offset, oid.length);
		offset = offset +oid.length;
		
		System.arraycopy(bX, 0, x509pk, offset, bX.length);
		offset = offset +bX.length;
		
		System.arraycopy(bY, 0, x509pk, offset, bY.length);
		offset = offset +bY.length;
		
		return x509pk;
	
	}
	
	/**
	 * Same X||Y layout that the 64-byte case of the byte-array constructor splits.
	 */
	public byte[] getKeyBytes(){
		byte[] bX = form.BigInteger32Byte(w.getAffineX());
		byte[] bY = form.BigInteger32Byte(w.getAffineY());
		
		byte[] ret =  new byte[bX.length+bY.length];
		int offset = 0;
		System.arraycopy(bX, 0, ret, offset, bX.length);
		offset = offset +bX.length;
		
		System.arraycopy(bY, 0, ret, offset, bY.length);
		offset = offset +bY.length;
		return ret;
	}

	@Override
	public String getFormat() {
		return FORMATE;
	}

	@Override
	public ECParameterSpec getParams() {
		return null;
	}


}
