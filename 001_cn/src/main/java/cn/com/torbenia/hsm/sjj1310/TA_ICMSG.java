/*
 * Keeps private copies of a random value, a command header and a key header, made at construction.
 * The getters return those same copies, so writing into a returned array changes what later reads
 * see.
 */
package cn.com.torbenia.hsm.sjj1310;

public class TA_ICMSG {
	private byte[] random;
	private byte[] cmdHeader;
	private byte[] keyHeader;
	
	/**
	 * A null argument throws NullPointerException.
	 */
	public TA_ICMSG(byte[] random,byte[] cmdHeader,byte[] keyHeader){
		this.random = new byte[random.length];
		this.cmdHeader = new byte[cmdHeader.length];
		this.keyHeader = new byte[keyHeader.length];
		System.arraycopy(random, 0, this.random, 0, random.length);
		System.arraycopy(cmdHeader, 0, this.cmdHeader, 0, cmdHeader.length);
		System.arraycopy(keyHeader, 0, this.keyHeader, 0, keyHeader.length);
	}

	public byte[] getRandom() {
		return random;
	}

	public byte[] getCmdHeader() {
		return cmdHeader;
	}

	public byte[] getKeyHeader() {
		return keyHeader;
	}
}
