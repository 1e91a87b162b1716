package cn.com.torbenia.hsm.crypto;

/**
 * 所有算法参数的接口,密钥,iv等子类的接口
 * 
 */
public interface CipherParameters {
	// Marker interface for cipher parameters.
}
