package myt.cahsm.BaseSJJ1310;

import java.util.ArrayList;

/**
 *  密钥存储格式定义
 *
 */
 public class KeyHandle {
	/**
	 *  密钥类型
	 */
	public byte type ;
	/**
	 *  公钥模长度，
	 */
	public int len ;
	/**
	 *  模数or密钥
	 */
	public Object key ;
	/**
	 *  公钥 模数起始位置
	 */
	public int modual;
	/**
	 *  索引
	 */
	public int keyId ;
	/**
	 *  条记录对应了一条传统系统的句柄
	 */
	public ArrayList handTable = new  ArrayList();
}
