/*
 * Turns a CAP package into its raw component bytes and the identifiers read from them.
 * parseCapData(byte[], boolean) first peels off a signed trailer when asked, filling certID,
 * securityLevel and signature, then writes the rest to a temp file and hands it to
 * parseCapData(File). That method opens the zip, concatenates the known components into capData in
 * the fixed order held by order, and while reading fills paid from Header.cap and moduleaid from
 * Applet.cap. Finally hash becomes the hex SHA-1 of capData.
 */
package cn.gov.gallador.tsm.jgpshell.gp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Cap {

	/**
	 * Maps a component's file name to its position as a decimal string; components not listed here
	 * are left out of capData.
	 */
	private static final Map<String, String> order = new HashMap<String, String>();
	//Applet文件（储存模块数AID）
	private static final String APPLET="Applet.cap";
	//Header文件
	private static final String HEAD="Header.cap";
	static {
		order.put("Header.cap", "1");
		order.put("Directory.cap", "2");
		order.put("Import.cap", "3");
		order.put("Applet.cap", "4");
		order.put("Class.cap", "5");
		order.put("Method.cap", "6");
		order.put("StaticField.cap", "7");
		order.put("Export.cap", "8");
		order.put("ConstantPool.cap", "9");
		order.put("RefLocation.cap", "10");
		order.put("Descriptor.cap", "11");
	}

	//APP AID
	private String paid;
	//模块 AID
	private String[] moduleaid;
	//Cap文件
	private byte[] capData;
	//HASH
	private String hash;
	//签名证书ID
	private String certID;
	//签名数据
	private String signature;
	//安全级别
	private String securityLevel;

	public byte[] getCapData() {
		return capData;
	}

	public void setCapData(byte[] capData) {
		this.capData = capData;
	}

	public String getPaid() {
		return paid;
	}

	public void setPaid(String paid) {
		this.paid = paid;
	}
	
	public String[] getModuleaid() {
		return moduleaid;
	}

	public void setModuleaid(String[] moduleaid) {
		this.moduleaid = moduleaid;
	}
	
	//通用解析方法，根据isSigned解析Cap文件
	public void parseCapData(byte[] data,boolean isSigned) throws IOException, NoSuchAlgorithmException {
		byte[] fileData = null;
		//判断是否有签名，如果有签名需要去除签名信息（末尾279字节）
		if (isSigned) {
			// The trailer is 279 bytes: 20 of cert ID, 1 of security level, 2 of length, then a
			// 256-byte signature area, so 20+1+2+256 = 279 and each offset below counts back from
			// the end.
			if (data.length < 279) {
				throw new IOException("signed cap data is too short");
			}
			//取证书Id
			byte[] certid = new byte[20];
			System.arraycopy(data, data.length - 279, certid, 0, 20);
			certID = Utils.toHexStringNoBlank(certid);
			//取安全级别
			byte[] secuLevel = new byte[1];
			secuLevel[0] = data[data.length - 259];
			securityLevel = Utils.toHexStringNoBlank(secuLevel);
			//取签名长度
			byte[] signLen = new byte[2];
			System.arraycopy(data, data.length - 258, signLen, 0, 2);
			// Big-endian: bytes 0x01 0x00 give 1*256+0 = 256.
			int len = (signLen[0] & 0xff) * 256 + (signLen[1] & 0xff);
			if (len > 256) {
				throw new IOException("signature length is invalid");
			}
			//取签名
			byte[] sign = new byte[len];
			// The signature starts the 256-byte area; with len 128 the last 128 bytes of that area
			// are ignored.
			System.arraycopy(data, data.length - 256, sign, 0, len);
			signature = Utils.toHexStringNoBlank(sign);
			
			//去掉签名条件下的Cap文件
			fileData = new byte[data.length - 279];
			System.arraycopy(data, 0, fileData, 0, fileData.length);
		} else {
			fileData = data;
		}
		// ZipFile needs a file on disk, hence the temp-file round trip.
		File tempFile = File.createTempFile("tempcap", ".cap");
		FileOutputStream fos = new FileOutputStream(tempFile);
		fos.write(fileData);
		fos.flush();
		fos.close();
		parseCapData(tempFile);
		// The hash covers the reordered component bytes in capData, not the input data and not the
		// stripped trailer.
		hash = Utils.toHexStringNoBlank(Utils.SHA1(getCapData()));
		
		//删除文件
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}

	public void parseCapData(File file) throws ZipException, IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Map<String, ZipEntry> entryMap = new HashMap<String, ZipEntry>();
		ZipFile cap = new ZipFile(file);
		Enumeration<? extends ZipEntry> entries = cap.entries();
		// 获取jar包的所有文件，并封装到map筛选后获取到的文件集合里面
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			// Keeps only the base name, e.g. pkg/javacard/Header.cap becomes Header.cap.
			name = name.substring(name.lastIndexOf("/") + 1, name.length());
			// A component name seen twice overwrites the earlier entry in entryMap, so only the
			// last one is read.
			String key = order.get(name);
			if (key != null) {
				entryMap.put(key, entry);
			}
		}
		// 定义数组，存放文件的内容
		byte[] buf = new byte[10240];
		// 记录读取了多少
		int len = 0;
		// 按照定义好的文件顺序，先获取到文件对应的file
		for (int i = 0; i <= 12; i++) {
			// Keys are strings, so i+"" turns 4 into "4"; values of i with no mapping, 0 and 12,
			// find no entry and are skipped.
			ZipEntry entry = entryMap.get(i + "");
			
			if (entry != null) {
				InputStream in = cap.getInputStream(entry);
				while ((len = in.read(buf)) != -1) {
					os.write(buf, 0, len);
					//模块数aid
					if(entry.getName().indexOf(APPLET)!=-1){
						this.getModuleAid(buf);
					}
					//Header.cap文件，取paid
					else if(entry.getName().indexOf(HEAD)!=-1){
						this.getPaid(buf);
					}
				}
				in.close();
			}
		}
		cap.close();
		// 得到cap文件二进制流
		capData = os.toByteArray();
	}
	
	/*
	 * APP AID 取值Cap文件 - tag001-pkg-AID值
	 */
	private void getPaid(byte[] data){
		if (data.length < 13) {
			throw new IllegalArgumentException("header data is too short");
		}
		// The AID length byte sits at offset 12 with the AID right after it; e.g. data[12] = 5
		// copies bytes 13 to 17.
		int aidLen = data[12] & 0xff;
		if (13 + aidLen > data.length) {
			throw new IllegalArgumentException("package aid length is invalid");
		}
		byte[] aid = new byte[aidLen];
		System.arraycopy(data, 13, aid, 0, aid.length);
		this.paid = Utils.toHexStringNoBlank(aid);
	}
	
	/*
	 * 模块数AID 取值Cap文件 - tag004-applet -AID值
	 */
	private void getModuleAid(byte[] data) {
		// Layout read: a count at offset 3, then per entry a length byte, the AID bytes and 2
		// further bytes that are skipped. With count 1 and length 5 at offset 4, bytes 5 to 9 form
		// the AID and pos ends at 12.
		int pos = 3;
		if (pos >= data.length) {
			throw new IllegalArgumentException("applet data is too short");
		}
		// The array is sized before any entry is checked, so an exception midway leaves the later
		// slots null.
		this.moduleaid = new String[data[pos] & 0xff];
		pos = pos + 1;
		for (int i = 0; i < moduleaid.length; i++) {
			if (pos >= data.length) {
				throw new IllegalArgumentException("applet data is too short");
			}
			int aidLen = data[pos] & 0xff;
			if (pos + 1 + aidLen > data.length) {
				throw new IllegalArgumentException("applet aid length is invalid");
			}
			byte[] aid = new byte[aidLen];
			pos = pos + 1;
			System.arraycopy(data, pos, aid, 0, aid.length);
			pos = pos + aid.length + 2;
			moduleaid[i] = Utils.toHexStringNoBlank(aid);
		}
	}
	
}
