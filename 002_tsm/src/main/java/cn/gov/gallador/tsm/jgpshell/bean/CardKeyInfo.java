/*
 * Mutable holder for card key material and the session, key index and diversification values that
 * go with it. It has no logic: each setter stores the value as given and each getter returns it,
 * so byte arrays are shared by reference with whoever set or reads them. Unset fields stay null,
 * or 0 for the two int indexes.
 */
package cn.gov.gallador.tsm.jgpshell.bean;

public class CardKeyInfo {
	
	/**
	 * The three choices stored in calcFlag; nothing in this class reads them or acts on the chosen
	 * value.
	 */
	public enum CalcFlag {
		KEY,HSM,ENCRYPTKEY
	}
	
	//Key Dek ICV
	private byte[] icv;
	//交互密钥
	//IC卡加密密钥
	private byte[] currentEncKey;
	//IC卡重算密钥
	private byte[] currentMacKey;
	//IC卡解密密钥（敏感信息解密密钥）
	private byte[] currentDekKey;
	/**
	 * Null until setCalcFlag is called, so readers must handle an unset flag.
	 */
	private CalcFlag calcFlag;
	//Session Couter
	private String sessionCounter;
	//Session Key Version
	private String sessionKeyVersion;
	//当前密钥索引（密钥编号）
	private int currentKeyIndex;
	//新密钥索引（新增密钥时用到）
	private int newKeyIndex;
	//当前密钥多样化因子
	private String currentKeyDiv;
	//新密钥多样化因子（新增密钥时候用到）
	private String newKeyDiv;
	//初始密钥多样化因子
	private String orgDiv;
	//新密钥多样化因子（新增密钥时候用到）
	private String newKeyOrgDiv;
	
	public byte[] getIcv() {
		return icv;
	}
	public void setIcv(byte[] icv) {
		this.icv = icv;
	}
	public byte[] getCurrentEncKey() {
		return currentEncKey;
	}
	/**
	 * Keeps the caller's array, not a copy, so later writes to that array change the key seen
	 * through getCurrentEncKey; the other byte[] setters behave the same way.
	 */
	public void setCurrentEncKey(byte[] currentEncKey) {
		this.currentEncKey = currentEncKey;
	}
	public byte[] getCurrentMacKey() {
		return currentMacKey;
	}
	public void setCurrentMacKey(byte[] currentMacKey) {
		this.currentMacKey = currentMacKey;
	}
	public byte[] getCurrentDekKey() {
		return currentDekKey;
	}
	public void setCurrentDekKey(byte[] currentDekKey) {
		this.currentDekKey = currentDekKey;
	}
	public CalcFlag getCalcFlag() {
		return calcFlag;
	}
	public void setCalcFlag(CalcFlag calcFlag) {
		this.calcFlag = calcFlag;
	}
	public String getSessionCounter() {
		return sessionCounter;
	}
	public void setSessionCounter(String sessionCounter) {
		this.sessionCounter = sessionCounter;
	}
	public String getSessionKeyVersion() {
		return sessionKeyVersion;
	}
	public void setSessionKeyVersion(String sessionKeyVersion) {
		this.sessionKeyVersion = sessionKeyVersion;
	}
	public int getCurrentKeyIndex() {
		return currentKeyIndex;
	}
	/**
	 * An index never set reads as 0, which cannot be told apart from a real index of 0.
	 */
	public void setCurrentKeyIndex(int currentKeyIndex) {
		this.currentKeyIndex = currentKeyIndex;
	}
	public int getNewKeyIndex() {
		return newKeyIndex;
	}
	public void setNewKeyIndex(int newKeyIndex) {
		this.newKeyIndex = newKeyIndex;
	}
	public String getCurrentKeyDiv() {
		return currentKeyDiv;
	}
	public void setCurrentKeyDiv(String currentKeyDiv) {
		this.currentKeyDiv = currentKeyDiv;
	}
	public String getNewKeyDiv() {
		return newKeyDiv;
	}
	public void setNewKeyDiv(String newKeyDiv) {
		this.newKeyDiv = newKeyDiv;
	}
	public String getOrgDiv() {
		return orgDiv;
	}
	public void setOrgDiv(String orgDiv) {
		this.orgDiv = orgDiv;
	}
	public String getNewKeyOrgDiv() {
		return newKeyOrgDiv;
	}
	public void setNewKeyOrgDiv(String newKeyOrgDiv) {
		this.newKeyOrgDiv = newKeyOrgDiv;
	}
}
