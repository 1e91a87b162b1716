package myt.Crypto.RSA;

import java.math.BigInteger;

import myt.Digest.Digest;
import myt.Digest.MD5Digest;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Hex;

/**
 * an RSA key pair generator.
 */
public class RSAKeyPairGenerator
    implements AsymmetricCipherKeyPairGenerator
{
    private static BigInteger           ONE = BigInteger.valueOf(1);
    private RSAKeyGenerationParameters  param;

    public void init(
        KeyGenerationParameters param)
    {
        this.param = (RSAKeyGenerationParameters)param;
    }
    
    /**
     * Generate a new RSA key pair.
     * 
     * @return an AsymmetricCipherKeyPair containing the generated keys.
     */
    public AsymmetricCipherKeyPair generateKeyPair()
    {
    	return generateKeyPair(null,0,0);
    	
    }
    /**
     * Generate a new RSA key pair from a special seed.
     * If a valid 16 byte seed is given, e, p and q are derived
     * from chained MD5 digests of the seed instead of the
     * configured public exponent and random source (e made
     * odd, p and q the next primes above their digests).
     * 
     * @param seedin buffer holding the seed
     * @param offset start of the seed in seedin
     * @param plen seed length, only 16 enables seeded generation
     * @return an AsymmetricCipherKeyPair containing the generated keys.
     */
    public AsymmetricCipherKeyPair generateKeyPair(byte[] seedin, int offset, int plen){
    	byte[] seed = null;
    	if(seedin != null && plen == 16){
    		seed = new byte[16];
    		System.arraycopy(seedin, offset, seed, 0, plen);
    	}
        int             pbitlength = (param.getStrength() + 1) / 2;
        int             qbitlength = param.getStrength() - pbitlength;
        BigInteger      e;
    	if(seed != null && plen == 16){
    		int tmpsg = 16;
    		byte[] tmpbuf = new byte[pbitlength / 4 + 1];
    		for(int i = 0;i < tmpbuf.length/tmpsg; i++){
    			Digest d = new MD5Digest();
    			d.update(seed, 0, 16);
    			d.doFinal(tmpbuf, i *16 + 1);
    			System.arraycopy(tmpbuf,i * tmpsg + 1, seed, 0, 16);
    		}
    		e = new BigInteger(tmpbuf).setBit(0);
    	}else{
    		e = param.getPublicExponent();
    	}
        System.out.println("e:"+new String(Hex.encode(e.toByteArray())));
        BigInteger      p = null;
        do
        {
        	if(seed != null && plen == 16){
        		int tmpsg = 16;
        		byte[] tmpbuf = new byte[pbitlength / 8 + 1];
        		for(int i = 0;i < tmpbuf.length/tmpsg; i++){
        			Digest d = new MD5Digest();
        			d.update(seed, 0, 16);
        			d.doFinal(tmpbuf, i *16 + 1);
        			System.arraycopy(tmpbuf,i * tmpsg + 1, seed, 0, 16);
        		}
        		p = new BigInteger(tmpbuf).nextProbablePrime();
        	}else{
        		p = new BigInteger(pbitlength, param.getCertainty(), param.getRandom());
        	}
            
        }
        while (!e.gcd(p.subtract(ONE)).equals(ONE));
        
        BigInteger      n;
        BigInteger      q;

        do
        {
            do
            {
            	if(seed != null && plen == 16){
            		int tmpsg = 16;
            		byte[] tmpbuf = new byte[qbitlength / 8 + 1];
            		for(int i = 0;i < tmpbuf.length/tmpsg; i++){
            			Digest d = new MD5Digest();
            			d.update(seed, 0, 16);
            			d.doFinal(tmpbuf, i *16 + 1);
            			System.arraycopy(tmpbuf,i * tmpsg + 1, seed, 0, 16);
            		}
            		q = new BigInteger(tmpbuf).nextProbablePrime();
            	}else{
            		q = new BigInteger(qbitlength, param.getCertainty(), param.getRandom());
            	}
            }
            while (!e.gcd(q.subtract(ONE)).equals(ONE)|| p.equals(q));
            
            n = p.multiply(q);
            
            if (n.bitLength() == param.getStrength())
            {
                break;
            }
            System.out.println("n:"+new String(Hex.encode(n.toByteArray())));
            p = p.max(q);
        }
        while (true);

        BigInteger      phi = p.subtract(ONE).multiply(q.subtract(ONE));
        BigInteger      d = e.modInverse(phi);
        BigInteger      dP = d.remainder(p.subtract(ONE));
        BigInteger      dQ = d.remainder(q.subtract(ONE));
        BigInteger      qInv = q.modInverse(p);

        return new AsymmetricCipherKeyPair(
            new RSAKeyParameters(false, n, e),
            new RSAPrivateCrtKeyParameters(n, e, d, p, q, dP, dQ, qInv));
    }
}
