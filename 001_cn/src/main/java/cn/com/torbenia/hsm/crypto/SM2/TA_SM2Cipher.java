/*
 * Holds an SM2 ciphertext as curve point X and Y, a 32-byte hash and the cipher bytes, and
 * converts between a fixed HSM buffer layout and a DER SEQUENCE. One constructor reads the HSM
 * layout and getByteArray2HSM writes it. The other constructor reads the SEQUENCE, and getEncoded
 * writes it in the same element order, so each pair round-trips.
 */
package cn.com.torbenia.hsm.crypto.SM2;

import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.pki.PKIException;
import cn.com.torbenia.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import cn.com.torbenia.util.form;

import java.math.BigInteger;
import java.util.Enumeration;

public class TA_SM2Cipher{

	
	public static final String ALGORITHM = "SM2";
	private static final String FORMATE = "ASN.1";

	private BigInteger XCoordinate;
	private BigInteger YCoordinate;
	
	private byte[] Hash;
	private byte[] Cipher;
	

	// HSM layout: cipher text at the start, then X, Y and the 32-byte hash in the last 96 bytes.
	public TA_SM2Cipher(byte[] bufferFromHSM,int plainLength)
	{
		// With the 1024-byte frame from getByteArray2HSM, X is read at 928, Y at 960 and the hash
		// at 992. plainLength bytes of cipher come from offset 0 and must not exceed the buffer
		// length.
		int bufleng = bufferFromHSM.length;
		this.Cipher = new byte[plainLength];
		System.arraycopy(bufferFromHSM, 0, this.Cipher, 0, plainLength);
		this.Hash = new byte[32];
		System.arraycopy(bufferFromHSM, (bufleng-32), this.Hash, 0, 32);
		this.XCoordinate = form.Byte2BigInteger(bufferFromHSM, (bufleng-96), 32);
		this.YCoordinate = form.Byte2BigInteger(bufferFromHSM, (bufleng-64), 32);

	}
	
	public TA_SM2Cipher(byte[] ASN1Encoder) throws SJY42Exception
	{
		ASN1Sequence seq = null;
		try {
			seq = (ASN1Sequence)Parser.writeBytes2DERObj(ASN1Encoder);
		} catch (PKIException e) {
			throw new SJY42Exception("4237", "使用byte构造DER对象失败"+e.getMessage());
		}
		
		Enumeration e;
		e = seq.getObjects();
		// Elements must come as INTEGER X, INTEGER Y, OCTET STRING hash, OCTET STRING cipher;
		// another type in any position fails its cast.
		XCoordinate = ((DERInteger) e.nextElement()).getValue();
		YCoordinate = ((DERInteger) e.nextElement()).getValue();
		this.Hash = ((DEROctetString) e.nextElement()).getOctets();
		if(Hash.length!=32)
		{
			throw new SJY42Exception("4237", "使用byte构造DER对象失败 HASH数据过长");
		}
		this.Cipher = ((DEROctetString) e.nextElement()).getOctets();
		// With this cap the cipher stays within offsets 0 to 127 of the HSM frame, well before X
		// at 928.
		if(Cipher.length>128)
		{
			throw new SJY42Exception("4237", "使用byte构造DER对象失败 密文数据过长");
		}
	}
	
	
	public byte[] getByteArray2HSM()
	{
		// Fixed 1024-byte frame; the bytes between the end of the cipher and offset 928 stay zero.
		byte[] ret = new byte[1024];
		System.arraycopy(Cipher, 0, ret, 0, Cipher.length);
		System.arraycopy(form.BigInteger32Byte(XCoordinate), 0, ret, 928, 32);
		System.arraycopy(form.BigInteger32Byte(YCoordinate), 0, ret, 960, 32);
		System.arraycopy(Hash, 0, ret, 992, Hash.length);
		return ret;
	}
	
	public int getCipherByteArrayLength()
	{
		return this.Cipher.length;
	}
	
	
	public byte[] getEncoded() throws SJY42Exception
	{
		byte[] ret;
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(XCoordinate));
		v.add(new DERInteger(YCoordinate));
		v.add(new DEROctetString(Hash));
		v.add(new DEROctetString(Cipher));
		DERSequence ds = new DERSequence(v);
		DERObject derO = ds.getDERObject();
		try {
			ret = Parser.writeDERObj2Bytes(derO);
		} catch (PKIException e) {
			throw new SJY42Exception("4236", "获取DER对象byte编码失败"+e.getMessage());
		}		
		return ret;
	}
	
}
