/*
 * Declares a public class with no fields, no explicit constructor and no methods.
 */
package cn.com.torbenia.hsm.crypto.RSA;

public class TA_RSACipher {
}
