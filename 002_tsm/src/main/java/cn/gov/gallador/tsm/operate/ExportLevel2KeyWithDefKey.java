/*
 * Command-line tool that reads a Base64 public key from a file and converts it to hex, stripping a
 * leading X.509 header when one is present. It passes the raw key, a key index and an organization
 * code to SecretKeyUtil.exportKeyByDefenceKey as an RSA protection key. The returned cipher and
 * check value are written as "cipher|CV" to keyFile.txt in the input file's directory. Each
 * failure prints a message and returns from main without throwing.
 */
package cn.gov.gallador.tsm.operate;

import cn.gov.gallador.tsm.utils.security.key.SecretKeyUtil;

import com.cfcc.jaf.common.util.Base64Util;
import com.cfcc.jaf.common.util.StringUtil;
import com.cfcc.yak.util.common.ByteUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ExportLevel2KeyWithDefKey {
	
	public static void main(String[] args) {
		String firstArg = "?";
		
		// The assignment inside the condition runs only when an argument exists, so firstArg stays
		// "?" otherwise. Help flags print usage and exit before the argument-count check.
		if(
			args.length > 0 &&
			(
				(firstArg = args[0]).equals("-help") ||
				firstArg.equals("-?") ||
				firstArg.equals("-h")
			)
		) {
			System.out.println("");
			System.out.println("输入格式: 保护密钥文件绝对路径   密钥索引  机构号");
			
			return;
		}
		
		if(args.length < 3) {
			System.out.println("");
			System.out.println("格式输入错误，应该: 保护密钥文件绝对路径   密钥索引  机构号");
			
			return;
		}
		
		// 保护密钥文件绝对路径
		String defKeyFileName = args[0]; 
		
		// 密钥索引
		String keyIndex = args[1];
		
		// 机构号
		String orgCode = args[2];
		
		File defKeyFile = new File(defKeyFileName);
		
		// 获取密钥模、指数
		String pubKeyB64 = "";
		
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(defKeyFile));
			
			String lineString = null;
			
			while ((lineString = br.readLine()) != null) {
				// Blank lines are skipped and the rest are joined without separators, so a Base64
				// body wrapped over several lines becomes one string.
				if(!StringUtil.hasText(lineString)) continue;
				
				pubKeyB64 += lineString; 
			}
		} catch (FileNotFoundException e) {
			System.out.println("没有找到文件：" + defKeyFileName);
			
			return;
		} catch (IOException e) {
			System.out.println("读取文件失败：" + defKeyFileName);
			
			return;
		} finally {
			try {
				if(br != null) br.close();
			} catch (IOException e) {
				System.out.println("关闭文件流失败");
				
				return;
			}
		}
		
		// 转成16进制
		String publicKey = ByteUtil.byteArrayToHexString(Base64Util.decode(pubKeyB64));
		
		// 含X.509公钥头时，去掉头部的长度和算法标识
		if(publicKey.contains("06092A864886F70D010101050003")) {
			// The marker test only decides whether to strip. The offsets are counts of hex
			// characters, two per byte, and each "81" test picks a skip two characters shorter
			// than the other branch.
			publicKey = publicKey.substring(2);
			
			if(publicKey.startsWith("81")) {
				publicKey = publicKey.substring(36);
				
			} else {
				publicKey = publicKey.substring(38);
			}
			
			if(publicKey.startsWith("81")) {
				publicKey = publicKey.substring(6);
				
			} else {
				publicKey = publicKey.substring(8);
			}
		}
		
		// 密钥类型为RSA
		// 调用加密机公钥加密分散导出密钥
		Map<String, String> keyMap = new HashMap<String, String>();
		
		
		try {
			// Integer.valueOf throws NumberFormatException for a non-numeric index, and the
			// generic catch then reports it as an export failure.
			keyMap = SecretKeyUtil.exportKeyByDefenceKey(
				Integer.valueOf(keyIndex), 
				orgCode, 
				null,
				ByteUtil.hexStringToByteArray(publicKey),
				"RSA"
			);
			
		} catch (Exception e) {
			System.out.println("调用加密机公钥加密分散导出密钥失败");
			
			e.printStackTrace();
			
			return;
		}
		
		String keyCipher = keyMap.get("keyCipher");
		
		String keyCV = keyMap.get("keyCV");
		
		// Output always goes next to the key file, and FileWriter replaces any existing
		// keyFile.txt.
		String keyFileName = defKeyFile.getParent() + "/keyFile.txt";
		
		BufferedWriter bw = null;
		
		try {
			bw = new BufferedWriter(new FileWriter(new File(keyFileName)));
			
			bw.write(keyCipher + "|" + keyCV);
			
			System.out.println("密钥分散成功，密钥文件位置为：" + keyFileName);
		} catch (IOException e) {
			System.out.println("密钥写入文件失败！");
			
			return;
		} finally {
			try {
				if(bw != null) bw.close();
			} catch (IOException e) {
				System.out.println("关闭文件流失败");
				
				return;
			}
		}
	}

}
