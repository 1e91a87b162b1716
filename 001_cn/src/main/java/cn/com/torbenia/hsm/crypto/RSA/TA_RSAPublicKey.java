/*
 * Holds an RSA public key given as a DER RSAPublicKey sequence, parses its modulus and exponent,
 * and can present the key in X.509 form. The constructor keeps a copy of the input bytes, and
 * getBuffer returns that copy. getEncoded rebuilds a SubjectPublicKeyInfo from it on every call
 * through TA_PubKey_ASN2X509, which puts the fixed algorithm bytes first and wraps the key in a
 * BIT STRING.
 */
package cn.com.torbenia.hsm.crypto.RSA;

import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.pki.PKIException;
import cn.com.torbenia.pki.Parser;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class TA_RSAPublicKey implements RSAPublicKey{

	private static final long serialVersionUID = 5047393639933595281L;
	
	private static final String Algorithm = "RSA";
	private static final String FORMATE  = "X.509";
	
	private BigInteger Modulus;
	private BigInteger PublicExponent;
	
	private byte[] DerPublicKey;
	
	
	/**
	 * Fixed 15-byte DER element placed right after the outer SEQUENCE header; its length is added
	 * into that header's length.
	 */
	private static byte[] OID_PubKey = {
							(byte)0x30,(byte)0x0d,(byte)0x06,(byte)0x09,
							(byte)0x2a,(byte)0x86,(byte)0x48,(byte)0x86,
							(byte)0xf7,(byte)0x0d,(byte)0x01,(byte)0x01,
							(byte)0x01,(byte)0x05,(byte)0x00};
	
	// Wraps a DER RSAPublicKey into an X.509 SubjectPublicKeyInfo (algorithm identifier + BIT STRING).
	private static byte[] TA_PubKey_ASN2X509(byte[] bASN)
	{
		// Builds the BIT STRING in bTmp, then the outer SEQUENCE in bX509, choosing the short,
		// one-byte or two-byte DER length form by size. For a 270-byte key, the BIT STRING content
		// is 271 bytes with header 03 82 01 0F 00, 275 bytes in all. The outer content is
		// 275+15=290 with header 30 82 01 22, so the result is 294 bytes.
		int bLeng = 0;
		byte[] bTmp = new byte[10000];
		byte[] bX509= new byte[10000];
		
		if(bASN.length<127)
		{
			bLeng = bASN.length + 1 + 1 + 1;
			bTmp[0] = 0x03;
			bTmp[1] = (byte)(bASN.length+1);
			// The 0x00 byte is the BIT STRING's unused-bits count, which is why every branch adds
			// one to the content length.
			bTmp[2] = 0x00;
			System.arraycopy(bASN, 0, bTmp, 3, bASN.length);
		}
		else if(bASN.length>127&&bASN.length<256)
		{
			bLeng = bASN.length + 1 + 2 + 1;
			bTmp[0] = 0x03;
			bTmp[1] = (byte)0x81;
			bTmp[2] = (byte)(bASN.length+1);
			bTmp[3] = 0x00;
			System.arraycopy(bASN, 0, bTmp, 4, bASN.length);
		}
		else if(bASN.length>256&&bASN.length<65536)
		{
			bLeng = bASN.length + 1 + 3 + 1;
			bTmp[0] = 0x03;
			bTmp[1] = (byte)0x82;
			// Two-byte big-endian length, so 271 gives 0x01 then 0x0F.
			bTmp[2] = (byte)((bASN.length+1)/256);
			bTmp[3] = (byte)((bASN.length+1)%256);
			bTmp[4] = 0x00;
			System.arraycopy(bASN, 0, bTmp, 5, bASN.length);
		}
		
		bLeng = bLeng + OID_PubKey.length;
		
		if(bLeng<127)
		{
			bX509[0] = 0x30;
			bX509[1] = (byte)bLeng;
			System.arraycopy(OID_PubKey, 0, bX509, 2, OID_PubKey.length);
			System.arraycopy(bTmp, 0, bX509, 2+OID_PubKey.length, bLeng);
			// From here bLeng is the full output length including the outer tag and length bytes,
			// and it is used to trim the scratch buffer.
			bLeng = bLeng + 1 + 1;
		}
		else if(bLeng>127&&bLeng<256)
		{
			bX509[0] = 0x30;
			bX509[1] = (byte)0x81;
			bX509[2] = (byte)bLeng;
			System.arraycopy(OID_PubKey, 0, bX509, 3, OID_PubKey.length);
			System.arraycopy(bTmp, 0, bX509, 3+OID_PubKey.length, bLeng);
			bLeng = bLeng + 1 + 2;
		}
		else if(bLeng>256&&bLeng<65536)
		{
			bX509[0] = 0x30;
			bX509[1] = (byte)0x82;
			bX509[2] = (byte)(bLeng/256);
			bX509[3] = (byte)(bLeng%256);
			System.arraycopy(OID_PubKey, 0, bX509, 4, OID_PubKey.length);
			System.arraycopy(bTmp, 0, bX509, 4+OID_PubKey.length, bLeng);
			bLeng = bLeng + 1 + 3;
		}
		
		byte[] ret = new byte[bLeng];
		System.arraycopy(bX509, 0, ret, 0, bLeng);
		return ret;
	}
	
	public TA_RSAPublicKey(byte[] DerPublicKey) throws SJY42Exception
	{
		this.DerPublicKey = new byte[DerPublicKey.length];
		System.arraycopy(DerPublicKey, 0, this.DerPublicKey, 0, DerPublicKey.length);
		
		ASN1Sequence seq = null;
		try {
			seq = (ASN1Sequence)Parser.writeBytes2DERObj(DerPublicKey);
		} catch (PKIException e) {
			throw new SJY42Exception("4237", "使用byte构造DER对象失败"+e.getMessage());
		}
		RSAPublicKeyStructure pubKey = new RSAPublicKeyStructure(seq);
		Modulus = pubKey.getModulus();
		PublicExponent = pubKey.getPublicExponent();
	}
	
	@Override
	public String getAlgorithm() {
		return Algorithm;
	}

	@Override
	public byte[] getEncoded() {
		// Returns a new array on each call, unlike getBuffer.
		return TA_PubKey_ASN2X509(DerPublicKey);
	}
	
	public byte[] getBuffer() {
		return DerPublicKey;
	}

	@Override
	public String getFormat() {
		return FORMATE;
	}

	@Override
	public BigInteger getModulus() {
		return Modulus;
	}

	@Override
	public BigInteger getPublicExponent() {
		return PublicExponent;
	}

}
