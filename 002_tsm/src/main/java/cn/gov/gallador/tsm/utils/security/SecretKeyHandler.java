/*
 * Declares the HSM jobs the TSM calls, in two families: one names a key held in the HSM by an int
 * index, usually with a pamid and card counter for dispersion, and one (the K3 methods) passes the
 * key itself as a String. The three random and PIN methods declare no checked exception, and every
 * other method declares TSMSecretException.
 */
package cn.gov.gallador.tsm.utils.security;

import java.util.Map;

import cn.gov.gallador.tsm.exception.TSMSecretException;

import com.cfcc.yak.exception.common.YakCommonException;

/**
 * Card-key work done by the HSM: random numbers, key dispersion, MACs, card authentication, key
 * update and export, data encryption.
 */
public interface SecretKeyHandler {
	byte[] getRandomNum(byte[] randomNum);
	String getPIN();
	String genRandom0To9(int digit);
	/**
	 * The only method that also declares YakCommonException.
	 */
	byte[] disperKey(byte[] dispersion, String algorithm, int keyIndex) throws TSMSecretException, YakCommonException;
	String getSendMsgMAC(String sendMsg, int keyIndex, String pamid, String cardCount, String ICV) throws TSMSecretException;
	String cardExternalAuth(int keyIndex, String pamid, String cardCount, String hostRandom, String cardRandom, String cardCipher) throws TSMSecretException;
	/**
	 * Unlike updateK3KMCKey, it takes a source key index and a factory DEK dispersion instead of
	 * the DEK as a String.
	 */
	String updateKMCKey(int srcIndexKey, int dspIndexKey, String facDisperDEKID, String issuerDisperENCID, String issuerDisperDEKID, String issuerDisperMACID, String cardCount) throws TSMSecretException;
	byte[] getPublicKey(int keyIndex, String algorithm) throws TSMSecretException;
	String getK3SendMsgMAC(String macK3key, String sendMsg, String cardCount, String ICV) throws TSMSecretException;
	String cardK3ExternalAuth(String key, String cardCount, String hostRandom, String cardRandom, String cardCipher) throws TSMSecretException;
	String updateK3KMCKey(String dekK3, int dspIndexKey, String issuerDisperENCID, String issuerDisperDEKID, String issuerDisperMACID, String cardCount) throws TSMSecretException;
	String encEncryptData(int keyIndex, String pamid, String cardCount, String data) throws TSMSecretException;
	String dekEncryptData(int keyIndex, String pamid, String cardCount, String data) throws TSMSecretException;
	String dekK3EncryptData(String key, String cardCount, String data) throws TSMSecretException;
	String encK3EncryptData(String key, String cardCount, String data) throws TSMSecretException;
	String dekDecryptData(int keyIndex, String pamid, String cardCount, String cipherdata) throws TSMSecretException;
	String dekK3DecryptData(String key, String cardCount, String cipherdata) throws TSMSecretException;
	Map<String, String> exportKeyByDefenceKey(int keyIndex, String disper, byte[] publicKey, String algorithm) throws TSMSecretException;
	/**
	 * Takes one RSA key index; importKeyByDefenceKey below takes the same inputs plus a second
	 * index, keyIndex.
	 */
	String localizeKeyByDefenceKey(String keyCipher, char keyAlgFlag, String keyCV, int rsaKeyIndex, String algorithm) throws TSMSecretException;
	String importKeyByDefenceKey(String keyCipher, char keyAlgFlag, String keyCV, int rsaKeyIndex, int keyIndex, String algorithm) throws TSMSecretException;
	/**
	 * decryptData takes hex cipher text and returns a String, while encryptData works on byte
	 * arrays both ways.
	 */
	String decryptData(int index, byte[] disper, String cipherData) throws TSMSecretException;
	byte[] encryptData(int index, byte[] disper, byte[] data) throws TSMSecretException;
}
