/*
 * Public string constants with no behaviour of their own: names for transport kinds (socket, http,
 * ssl, udp, telnet, ftp), PKCS#11 provider class and keystore names, fragments of an HTTP POST
 * request, a system property key and an integer length.
 */
package cn.com.torbenia.util.socket;

/**
 * HTTPHEAD ends in CRLF, but SERVICETYPE and CONTENTLENGTH end in ": ", so each needs its value
 * and a CRLF appended to make a header line.
 */
public class SocketConstant {
    /**
     * socket通讯
     */
	public static final String SOCKET = "socket";
    /**
     * http通讯
     */
	public static final String HTTP = "http";
    /**
     * https通讯
     */
	public static final String SSL = "ssl";
    /**
     * UDP方式通讯
     */
	public static final String UDP = "udp";
    /**
     * telnet方式通讯
     */
	public static final String TELNET = "telnet";
    /**
     * ftp方式通讯
     */
	public static final String FTP = "ftp";
    /**
     * 实现类
     */
	public static final String JSOFT_LIB = "soft";
    public static final String JSJY05B_LIB = "jsjy";
    /*
     * IBM Provider名称
     */
	public static final String IBMPROVIDER = "IBMPKCS11Impl";

    /**
     * 加密方式名称
     */
	public static final String PKCS11 = "PKCS11";

    /**
     * 密钥管理工具密钥库
     */
	public static final String PKCS11IBM = "PKCS11IMPLKS";

    /**
     * ibm key provider
     */
    public static final String IBMPKCS11 = "com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl";

    /**
     * sun key provider
     */
	public static final String SUNPKCS11 = "sun.security.pkcs11.SunPKCS11";

    /**
     * 用于建立http时的标头
     */
	public static final String HTTPHEAD = "POST / HTTP/1.1\r\n";
    /**
     * 用于建立http时下一内容
     */
	public static final String SERVICETYPE = "Service-Type: ";
    /**
     * 用于建立http时内容长度
     */
	public static final String CONTENTLENGTH = "Content-Length: ";

    /**
     * 通用SUN_provider名字
     */
    public static final String SUNPROVIDER ="SunPKCS11-SJYPROVIDER";

    /**
     * Key for System.getProperty, which returns the running JVM's version string.
     */
    public static final String VMVERSION = "java.vm.version";

    public static final int READLENGTH=4;

}
