/*
 * Provides incremental MD5, SHA-1 and SM3 digests, plus the SM2 signing pre-hash built on SM3. MD5
 * and SHA-1 wrap JDK MessageDigest objects that their Init methods create. SM3 is computed in Java
 * over a HASHContext holding the chaining state, the round constants, a two-word bit counter and a
 * 64-byte partial-block buffer. Each algorithm needs Init, then any number of Update calls, then
 * Final. SM3_Update buffers bytes and runs SM3Transform on each full 64-byte block, and SM3_Final
 * pads, appends the bit count and writes the 32-byte result.
 */
package cn.com.torbenia.hsm.crypto.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HASH {
	/**
	 * MD5
	 */
	private MessageDigest md5;
	/**
	 * Each call creates a new MD5 digest and discards any unfinished one; Update or Final before
	 * the first Init finds md5 null.
	 */
	public void MD5_Init(){
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		md5.reset();
	}
	public void MD5_Update(byte[] data){
		md5.update(data);
	}
	/**
	 * MessageDigest.digest resets the object, so the same instance can hash a new message without
	 * another Init; SHA1_Final behaves the same way.
	 */
	public byte[] MD5_Final(){
		byte[] digest = md5.digest();
		return digest;
	}
	/**
	 * Feeds data as a last update and then finishes, the same as Update followed by Final().
	 */
	public byte[] MD5_Final(byte[] data){
		byte[] digest = md5.digest(data);
		return digest;
	}
	/*
	 * SHA1
	 */
	private MessageDigest sha1;
	public void SHA1_Init(){
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
		}
		sha1.reset();
	}
	public void SHA1_Update(byte[] data){
		sha1.update(data);
	}
	public byte[] SHA1_Final(){
		return sha1.digest();
	}
	public byte[] SHA1_Final(byte[] data){
		return sha1.digest(data);
	}
	
	/**
	 * SM3
	 */
	private HASHContext context;
	/**
	 * Starts a new SM3 computation by replacing the whole context, so earlier buffered input and
	 * counts are dropped. T words 0 to 15 get one constant and words 16 to 63 another, matching
	 * the split at j 16 in Bool_FF and Bool_GG.
	 */
	public void SM3_Init(){
		int i,j;
		context = new HASHContext();
		int[] count = context.getCount();
		count[0] = 0;
		count[1] = 0;
		/* Load magic initialization constants.*/
		context.getStateIV()[0] = 0x7380166f;
		context.getStateIV()[1] = 0x4914b2b9;
		context.getStateIV()[2] = 0x172442d7;
		context.getStateIV()[3] = 0xda8a0600;
		context.getStateIV()[4] = 0xa96f30bc;
		context.getStateIV()[5] = 0x163138aa;
		context.getStateIV()[6] = 0xe38dee4d;
		context.getStateIV()[7] = 0xb0fb0e4e;
		for (j=0;j<=15;j++){
			context.getT()[j] = 0x79cc4519;
		}
		for (i=16;i<=63;i++){
			context.getT()[i] = 0x7a879d8a;
		}
	}
	/**
	 * Returns SM3(Z || Message), where Z is SM3 over the 16-bit bit length of UserId, UserId,
	 * curve a, b, Gx, Gy and the 64-byte public key. It returns null when the key is not exactly
	 * 64 bytes or UserId is null, and Message must be non-null.
	 */
	public byte[] Hash_SM2Sign( byte []UserId, byte[]SM2PublicKey, byte []Message)
	{
		/*
		 * SM2
		 */
		byte sm2_p[] = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
				(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};//SM2椭圆曲线公钥密码算法推荐曲线参数

		byte sm2_a[] = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
				(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xfc};//SM2椭圆曲线公钥密码算法推荐曲线参数

		byte sm2_b[] = {(byte)0x28,(byte)0xe9,(byte)0xfa,(byte)0x9e,(byte)0x9d,(byte)0x9f,(byte)0x5e,(byte)0x34,(byte)0x4d,(byte)0x5a,(byte)0x9e,(byte)0x4b,(byte)0xcf,(byte)0x65,(byte)0x09,(byte)0xa7,(byte)0xf3,(byte)0x97,(byte)0x89,(byte)0xf5,
				(byte)0x15,(byte)0xab,(byte)0x8f,(byte)0x92,(byte)0xdd,(byte)0xbc,(byte)0xbd,(byte)0x41,(byte)0x4d,(byte)0x94,(byte)0x0e,(byte)0x93};//SM2椭圆曲线公钥密码算法推荐曲线参数

		byte sm2_n[] = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0x72,(byte)0x03,(byte)0xdf,(byte)0x6b,
				(byte)0x21,(byte)0xc6,(byte)0x05,(byte)0x2b,(byte)0x53,(byte)0xbb,(byte)0xf4,(byte)0x09,(byte)0x39,(byte)0xd5,(byte)0x41,(byte)0x23};//SM2椭圆曲线公钥密码算法推荐曲线参数

		byte Gx[] = {(byte)0x32,(byte)0xc4,(byte)0xae,(byte)0x2c,(byte)0x1f,(byte)0x19,(byte)0x81,(byte)0x19,(byte)0x5f,(byte)0x99,(byte)0x04,(byte)0x46,(byte)0x6a,(byte)0x39,(byte)0xc9,(byte)0x94,(byte)0x8f,(byte)0xe3,(byte)0x0b,(byte)0xbf,
				(byte)0xf2,(byte)0x66,(byte)0x0b,(byte)0xe1,(byte)0x71,(byte)0x5a,(byte)0x45,(byte)0x89,(byte)0x33,(byte)0x4c,(byte)0x74,(byte)0xc7};//SM2椭圆曲线公钥密码算法推荐曲线参数	
		byte Gy[] = {(byte)0xbc,(byte)0x37,(byte)0x36,(byte)0xa2,(byte)0xf4,(byte)0xf6,(byte)0x77,(byte)0x9c,(byte)0x59,(byte)0xbd,(byte)0xce,(byte)0xe3,(byte)0x6b,(byte)0x69,(byte)0x21,(byte)0x53,(byte)0xd0,(byte)0xa9,(byte)0x87,(byte)0x7c,
				(byte)0xc6,(byte)0x2a,(byte)0x47,(byte)0x40,(byte)0x02,(byte)0xdf,(byte)0x32,(byte)0xe5,(byte)0x21,(byte)0x39,(byte)0xf0,(byte)0xa0};//SM2椭圆曲线公钥密码算法推荐曲线参数	
		int g_paramlen = 32;  //曲线参数的字节长度，为32字节
		int len = 0;
		int index = 0;
		if((SM2PublicKey.length == (g_paramlen<<1)) && (UserId != null))
		{
			// Only the low 16 bits of the bit length are written. Example: a 16-byte id gives 128
			// bits, stored as 0x00 then 0x80.
			len = UserId.length * 8;
			// The buffer holds two length bytes, the id, then six 32-byte fields: a, b, Gx, Gy and
			// the key's two halves. A 16-byte id gives 2 + 16 + 192 = 210 bytes.
			int length = 2+UserId.length+6*g_paramlen;
			byte[] input = new byte[length];
			input[index++] = (byte)((len >> 8)&0xff);
			input[index++] = (byte)((len )&0xff); //输入数据的比特长度，为两个八位的十六进制数

			System.arraycopy(UserId,0,input,index, UserId.length);
			index += UserId.length;
			System.arraycopy(sm2_a, 0, input,index, sm2_a.length);
			index += sm2_a.length;
			System.arraycopy(sm2_b,0,input,index, sm2_b.length);
			index += sm2_b.length;
			System.arraycopy(Gx,0,input,index,Gx.length);
			index += Gx.length;
			System.arraycopy(Gy, 0, input,index, Gy.length);
			index += Gy.length;
			System.arraycopy(SM2PublicKey,0,input,index,SM2PublicKey.length);
			
			HASH hs_Z = new HASH();
			hs_Z.SM3_Init();
			hs_Z.SM3_Update(input);
			byte[] sm2_z = hs_Z.SM3_Final();
			// A second object is needed because SM3_Final clears the context. The 32-byte Z is
			// hashed in front of the message.
			HASH hs_M = new HASH();
			hs_M.SM3_Init();
			hs_M.SM3_Update(sm2_z);
			hs_M.SM3_Update(Message);
			return hs_M.SM3_Final();
		}
		return null;
	}
	/**
	 * Requires SM3_Init first. count holds the total bits, with the low word in count[0] and the
	 * high word in count[1]. The number of buffered bytes is derived from it as (count[0] / 8) mod
	 * 64.
	 */
	public void SM3_Update(byte[] data){
		int i;	
		int inputLen = data.length;
		/* Compute number of bytes mod 64 */
		int index = (context.getCount()[0] >> 3) & 0x3F;
		/* Update number of bits */
		int tmplen = inputLen << 3;
		int[] count = context.getCount();
		count[0] += tmplen;
		// An unsigned sum smaller than the addend means the low word wrapped, so one is carried
		// into the high word.
		if (Integer.compareUnsigned(count[0], tmplen) < 0){
			count[1]++;
		}
		// Adds the bits of inputLen * 8 that were shifted past 32 bits in tmplen.
		count[1] += (inputLen >> 29);
		int partLen = 64 - index;
		/* Transform as many times as possible. */
		byte[] buffer = context.getBuffer();
		// Example: with 10 bytes buffered and 100 arriving, partLen is 54, so the buffer is topped
		// up and compressed. The loop finds no further full block, because 54 + 63 is not below
		// 100, and the last 46 bytes go to the start of the buffer.
		if (inputLen >= partLen) {
			System.arraycopy(data, 0, buffer, index, partLen);		
			SM3Transform(context.getStateIV(), context.getT(),context.getBuffer());
			byte[] datatemp = new byte[64];
			for (i = partLen; i + 63 < inputLen; i += 64){
				System.arraycopy(data, i, datatemp, 0, 64);
				SM3Transform(context.getStateIV(), context.getT(),datatemp);
			}
			datatemp = null;
	    	index = 0;
		}
		else{
			// Input too short to complete the block is appended after the bytes already buffered.
			i = 0;
		}
		System.arraycopy(data, i, buffer, index, inputLen-i);
	}
	
	/**
	 * The bit count is encoded before padding because the padding and length updates increase the
	 * count.
	 */
	public byte[] SM3_Final(){		
		byte[] bits = new byte[8];
		int padLen = 0;
		Encode(bits, context.getCount());
		int index = (context.getCount()[0] >> 3) & 0x3f;
		// Pads to 56 mod 64 so the 8-byte length ends a block. Example: index 60 gives padLen 60,
		// so 60 + 60 + 8 = 128 bytes, or two blocks; index 0 gives 56 and one block.
		padLen = (index < 56) ? (56 - index) : (120 - index);
		byte[] PADDING = new byte[padLen];
		// The remaining padding bytes are already zero from array creation.
		PADDING[0] = (byte)0x80;
		SM3_Update(PADDING);
		SM3_Update(bits);
		byte[] result=new byte[32];
		EncodeFinal(result,context.getStateIV());
		// The context is dropped, so another SM3 hash on this object needs SM3_Init first.
		context = null;
		return result;
	}
	private byte[] SM3Pretreatment1(byte []UserID, byte []SM2PublicKey){
		byte ecc_p[] = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
				(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
		byte ecc_a[] = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
				(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xfc};
		byte ecc_b[] = {(byte)0x28,(byte)0xe9,(byte)0xfa,(byte)0x9e,(byte)0x9d,(byte)0x9f,(byte)0x5e,(byte)0x34,(byte)0x4d,(byte)0x5a,(byte)0x9e,(byte)0x4b,(byte)0xcf,(byte)0x65,(byte)0x09,(byte)0xa7,(byte)0xf3,(byte)0x97,(byte)0x89,(byte)0xf5,
				(byte)0x15,(byte)0xab,(byte)0x8f,(byte)0x92,(byte)0xdd,(byte)0xbc,(byte)0xbd,(byte)0x41,(byte)0x4d,(byte)0x94,(byte)0x0e,(byte)0x93};
		byte ecc_n[] = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xfe,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0x72,(byte)0x03,(byte)0xdf,(byte)0x6b,
				(byte)0x21,(byte)0xc6,(byte)0x05,(byte)0x2b,(byte)0x53,(byte)0xbb,(byte)0xf4,(byte)0x09,(byte)0x39,(byte)0xd5,(byte)0x41,(byte)0x23};
		byte Gx[] = {(byte)0x32,(byte)0xc4,(byte)0xae,(byte)0x2c,(byte)0x1f,(byte)0x19,(byte)0x81,(byte)0x19,(byte)0x5f,(byte)0x99,(byte)0x04,(byte)0x46,(byte)0x6a,(byte)0x39,(byte)0xc9,(byte)0x94,(byte)0x8f,(byte)0xe3,(byte)0x0b,(byte)0xbf,
				(byte)0xf2,(byte)0x66,(byte)0x0b,(byte)0xe1,(byte)0x71,(byte)0x5a,(byte)0x45,(byte)0x89,(byte)0x33,(byte)0x4c,(byte)0x74,(byte)0xc7};
		byte Gy[] = {(byte)0xbc,(byte)0x37,(byte)0x36,(byte)0xa2,(byte)0xf4,(byte)0xf6,(byte)0x77,(byte)0x9c,(byte)0x59,(byte)0xbd,(byte)0xce,(byte)0xe3,(byte)0x6b,(byte)0x69,(byte)0x21,(byte)0x53,(byte)0xd0,(byte)0xa9,(byte)0x87,(byte)0x7c,
				(byte)0xc6,(byte)0x2a,(byte)0x47,(byte)0x40,(byte)0x02,(byte)0xdf,(byte)0x32,(byte)0xe5,(byte)0x21,(byte)0x39,(byte)0xf0,(byte)0xa0};
		return null;
	}
	/**
	 * Compresses one 64-byte block into stateIV in place. The block becomes 16 big-endian words,
	 * is expanded to 68 W and 64 W' words, runs 64 rounds on eight working words, and the result
	 * is XORed back into the state.
	 */
	private void SM3Transform(int[] stateIV,int[] T,byte[] block){
		int ss1;
		int ss2;
		int tt1;
		int tt2;
		
		int[] w=new int[16];
		int[] w0=new int[68];
		int[] w1=new int[64];
		int a,b,c,d,e,f,g,h;
		int j,k;
		int n = 1;// message is converted to a multiple of 512-bit packet
		//装载压缩函数IV
		a = stateIV[0];
		b = stateIV[1];
		c = stateIV[2];
		d = stateIV[3];
		e = stateIV[4];
		f = stateIV[5];
		g = stateIV[6];
		h = stateIV[7];
		
		Decode(w,block);//把数据组64bytes转换16个word

		Extend(w0,w1,w);//消息扩展
		j=0;
		for (k=0; k<n; k++){//n=1
			 for (j=0; j<64; j++){//64轮迭代
				 // Java int shifts use only the low five bits of the count, so rotating T[j] by j
				 // acts as rotating by j mod 32. A rotation by 0 or 32 returns the value
				 // unchanged.
				 ss1 = (ROTATE_LEFT(a, 12) + e + ROTATE_LEFT( T[j],j));
				 ss1 = ROTATE_LEFT (ss1,7);
				 ss2 = ss1 ^ ROTATE_LEFT(a,12);
				 // tt1 takes W'[j] from w1, while tt2 takes W[j] from w0.
				 tt1 = Bool_FF (a,b,c,j)+d+ss2 + w1[j];
				 tt2 = Bool_GG(e,f,g,j) + h + ss1 + w0[j];
				 d = c;
				 c = ROTATE_LEFT(b,9);
				 b = a;
				 a = tt1;
				 h = g;
				 g = ROTATE_LEFT(f,19);
				 f = e;
				 e = Substi_P0(tt2);
			 }
			 
			// The new state is the round output XORed with the state as it was before this block.
			stateIV[0] = (a ^ stateIV[0]);
			stateIV[1] = (b ^ stateIV[1]);
			stateIV[2] = (c ^ stateIV[2]);
			stateIV[3] = (d ^ stateIV[3]);
			stateIV[4] = (e ^ stateIV[4]);
			stateIV[5] = (f ^ stateIV[5]);
			stateIV[6] = (g ^ stateIV[6]);
			stateIV[7] = (h ^ stateIV[7]);	
		
		}
		for(int i=0;i<w.length;i++){
			w[i]=0;
		}
	}
	/**
	 * Writes count[1] then count[0], each big-endian, giving the 8-byte bit length appended after
	 * padding.
	 */
	private void Encode(byte[] output, int[] input){
		int i = 1;//先写高位计数input[1]，再写input[0]，均为大端字节序
		int j = 0;
		for (; j < output.length; j += 4,i--){
			output[j+3] = (byte) (input[i] & 0xff);
			output[j+2] = (byte) ((input[i] >> 8) & 0xff);
			output[j+1] = (byte) ((input[i]>> 16) & 0xff);
			output[j] = (byte) ((input[i] >> 24) & 0xff);
		}		
	}
	/**
	 * Writes each state word big-endian, so 8 words fill the 32-byte result.
	 */
	private void EncodeFinal(byte[] output, int[] input){
		int len = output.length;
		int i = 0;
		for (int j = 0; j < len; j += 4)
		{
			output[j+3] = (byte) (input[i] & 0xff);
			output[j+2] = (byte) ((input[i] >> 8) & 0xff);
			output[j+1] = (byte) ((input[i] >> 16) & 0xff);
			output[j] = (byte) ((input[i++] >> 24) & 0xff);
		}
	}
	/**
	 * Copies the 16 input words, extends them to 68 words using output[i-16], [i-9], [i-3], [i-13]
	 * and [i-6], then forms 64 words as output1[i] = output[i] XOR output[i+4].
	 */
	private void Extend(int[] output,int[] output1,int[] input){
		int Ntemp, temp;
		int len = input.length ;
		int i;
		int j;
		for(j=0;j<len;j++){
			output[j]=input[j];
		}
		for(i=len;i<68;i++){
			 Ntemp=output[i-len]^output[i-9]^ROTATE_LEFT(output[i-3], 15);
			 Ntemp=Substi_P1(Ntemp);
			 temp=Ntemp^ROTATE_LEFT(output[i-13], 7);
			 output[i]=temp^output[i-6];
			
		}
		for(i=0;i<64;i++){
			output1[i]= (output[i]^output[i+4]);
		}
	}
	private int ROTATE_LEFT(int x,int n){
		int ret = (x << n)|(x >>> (32-n));
		return ret;
	}
	private int Substi_P0(int x){
		int ret = x ^ROTATE_LEFT(x, 9)^ROTATE_LEFT(x, 17);
		return ret;
	}
	private int Substi_P1(int x){
		int ret = x ^ROTATE_LEFT(x, 15)^ROTATE_LEFT(x, 23);
		return ret;
	}
	private int Bool_FF(int x,int y,int z,int j){
		int ret;
		if(j<16)
			ret = x^y^z;
		else
			ret = (x&y)|(x&z)|(y&z);
		return ret;
	}
	private int Bool_GG(int x,int y,int z,int j){
		int ret;
		if(j<16)
			ret = x^y^z;
		else
			ret = (x&y)|((0xffffffff^x)&z);
		return ret;
	}

	/**
	 * Packs each 4 bytes big-endian into one word, so a 64-byte block fills 16 words. Only the
	 * first byte is left unmasked, because << 24 shifts its sign bits out.
	 */
	private void Decode(int[] output,byte[] input){
		int i = 0;
		for(int j = 0;j<input.length;j+=4){
			output[i] = ((input[j] << 24) |((input[j+1] & 0xff) << 16)|
						((input[j+2] & 0xff) << 8)|(input[j+3] & 0xff));// Byte转int
			i++;
		}
	}

	
}
