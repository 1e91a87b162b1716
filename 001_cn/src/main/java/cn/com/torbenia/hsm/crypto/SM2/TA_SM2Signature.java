/*
 * Holds an SM2 signature as its two integers r and s and converts between two layouts: 64 raw
 * bytes with r then s, and a DER SEQUENCE of two INTEGERs. The constructor accepts either layout,
 * getByteArray2HSM gives the raw form and getEncoded gives the DER form.
 */
package cn.com.torbenia.hsm.crypto.SM2;

import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.pki.PKIException;
import cn.com.torbenia.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import cn.com.torbenia.util.form;

import java.math.BigInteger;
import java.util.Enumeration;

public class TA_SM2Signature 
{
	private static final String FORMATE = "ASN.1";
	public static final String  ALGORITHM = "SM2";
	private BigInteger	r;
	private BigInteger	s;
	
	public TA_SM2Signature(byte[] signature) throws SJY42Exception
	{
		// A length of exactly 64 bytes is read as the raw layout, 32 bytes each; any other length
		// goes to the DER parser.
		if(signature.length == 64)
		{
			this.r = form.Byte2BigInteger(signature,0,32);
			this.s = form.Byte2BigInteger(signature,32,32);
		}
		else
		{
			ASN1Sequence seq = null;
			try {
				seq = (ASN1Sequence)Parser.writeBytes2DERObj(signature);
			} catch (PKIException e) {
				throw new SJY42Exception("4237","使用byte构造DER对象失败"+e.getMessage());
			}
			// r and s are taken as the first two elements of the sequence, in that order.
			Enumeration<DERInteger> e = seq.getObjects();
			this.r = e.nextElement().getValue();
			this.s = e.nextElement().getValue();
		}

	}
	
	public byte[] getByteArray2HSM()
	{
		byte[] ret = new byte[64];
		byte[] bR = form.BigInteger32Byte(r);
		byte[] bS = form.BigInteger32Byte(s);
		// The layout matches the constructor's raw branch, so this output can be passed back in.
		System.arraycopy(bR, 0, ret, 0, 32);
		System.arraycopy(bS, 0, ret, 32, 32);
		return ret;
	}
	
	public byte[] getEncoded() throws SJY42Exception
	{
        ASN1EncodableVector v = new ASN1EncodableVector();
      
        v.add(new DERInteger(r));
        v.add(new DERInteger(s));
        DERSequence ds = new DERSequence(v);
        DERObject derO = ds.getDERObject();
        try {
			return Parser.writeDERObj2Bytes(derO);
		} catch (PKIException e) {
			throw new SJY42Exception("4236","获取DER对象byte编码失败"+e.getMessage());
		}
	}
}
