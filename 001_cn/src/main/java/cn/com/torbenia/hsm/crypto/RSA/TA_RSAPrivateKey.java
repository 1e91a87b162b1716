/*
 * Holds an RSA private key given as PKCS#1 DER bytes and exposes its parts through the standard
 * CRT private key interface. The constructor keeps a copy of the input and parses it once into
 * modulus, exponents, primes and coefficient. After that, every getter only returns stored values.
 * The encoded form is the kept copy itself, not a re-encoding.
 */
package cn.com.torbenia.hsm.crypto.RSA;

import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.pki.PKIException;
import cn.com.torbenia.pki.Parser;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public class TA_RSAPrivateKey implements RSAPrivateCrtKey {

	private static final long serialVersionUID = 5874362923664778424L;
	
	private static final String Algorithm = "RSA";
	private static final String FORMATE  = "PKCS#1";

	/**
	 * Copy of the constructor's input. Both getEncoded and getBuffer return this same array object
	 * unchanged.
	 */
	private byte[] DerPrivateKey;
	
	private BigInteger Modulus;
	private BigInteger PublicExponent;
	private BigInteger PrivateExponent;
	
	private BigInteger PrimeExponentP;
	private BigInteger PrimeExponentQ;
	private BigInteger PrimeP;
	private BigInteger PrimeQ;
	private BigInteger Coefficient;
	
	public TA_RSAPrivateKey(byte[] DerPrivateKey) throws SJY42Exception
	{
		// Copying first means later changes to the caller's array do not alter the stored
		// encoding. A null argument throws NullPointerException here, before any parsing.
		this.DerPrivateKey = new byte[DerPrivateKey.length];
		System.arraycopy(DerPrivateKey, 0, this.DerPrivateKey, 0, DerPrivateKey.length);
		
		ASN1Sequence seq = null;
		try {
			// Input that parses but is not a SEQUENCE fails this cast with ClassCastException
			// rather than SJY42Exception.
			seq = (ASN1Sequence)Parser.writeBytes2DERObj(DerPrivateKey);
		} catch (PKIException e) {
			throw new SJY42Exception("4237", "使用byte构造DER对象失败"+e.getMessage());
		}
		// The PKCS#1 field order decides which integer lands in each member: prime1 and exponent1
		// go to the P members, prime2 and exponent2 to the Q members.
		RSAPrivateKeyStructure prikey = new RSAPrivateKeyStructure(seq);
		Modulus = prikey.getModulus();
		PublicExponent = prikey.getPublicExponent();
		PrivateExponent = prikey.getPrivateExponent();
		PrimeP = prikey.getPrime1();
		PrimeQ = prikey.getPrime2();
		PrimeExponentP = prikey.getExponent1();
		PrimeExponentQ = prikey.getExponent2();
		Coefficient = prikey.getCoefficient();
	}
	
	

	@Override
	public BigInteger getPrivateExponent() {
		return PrivateExponent;
	}

	@Override
	public String getAlgorithm() {
		return Algorithm;
	}

	@Override
	public byte[] getEncoded() {
		return DerPrivateKey;
	}
	
	public byte[] getBuffer() {
		return DerPrivateKey;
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
	public BigInteger getCrtCoefficient() {
		return Coefficient;
	}

	@Override
	public BigInteger getPrimeExponentP() {
		return PrimeExponentP;
	}

	@Override
	public BigInteger getPrimeExponentQ() {
		return PrimeExponentQ;
	}

	@Override
	public BigInteger getPrimeP() {
		return PrimeP;
	}

	@Override
	public BigInteger getPrimeQ() {
		return PrimeQ;
	}

	@Override
	public BigInteger getPublicExponent() {
		return PublicExponent;
	}



}
