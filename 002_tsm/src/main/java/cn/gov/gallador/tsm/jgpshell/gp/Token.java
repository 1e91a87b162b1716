/*
 * Post-processes card-management commands whose INS byte is 0xE6 or 0xE4. The token methods drop
 * the trailing empty token bytes, lower Lc, and then sign or MAC everything from P1 onward. They
 * append the result as a length-prefixed value for install or as a tag 0x9E TLV for delete, raise
 * Lc by the appended size, and put CLA and INS back in front. The parse methods read AID fields at
 * fixed offsets into a map keyed by "TYPE". The addParam methods skip the LV fields ahead of the
 * parameter block, merge new top-level TLVs into it through packParam and Param, and rebuild the
 * array and its Lc. All methods are static and assume single-byte Lc and length fields.
 */
package cn.gov.gallador.tsm.jgpshell.gp;

import cn.gov.gallador.tsm.utils.security.CryptographyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Token {
	
	/**
	 * 对安装命令加入SD tokne
	 * @param apdu 不含有token部分的安装命令
	 * @param tsmPrivateKey TSM私钥
	 * @param keyRule 密钥所属系统（可能值为：SM2,RSA,OTHER）
	 * @param signAlgotithm 签名算法（可能值为：SHA1withRSA,SHA256WithRSA,SM3WithSM2）
	 * @return 含有token部分的安装命令
	 */
	public static byte[] addInstallToken(byte[] apdu,byte[] tsmPrivateKey,String keyRule,String signAlgotithm) throws Exception{
		// The copy drops CLA and INS at the front and the last byte at the end. For example, a
		// 20-byte command gives 17 bytes, apdu[2..18], and apdu[4] (Lc) lands at index 2.
		byte[] tempApdu = new byte[apdu.length-3];
		System.arraycopy(apdu, 2, tempApdu, 0, tempApdu.length);
		tempApdu[2]--;//lc减一，减掉签名的后的lc，使得掉签名值：3-1
		
		// The signature covers P1, P2, the already-lowered Lc and the data, but not CLA or INS.
		byte[] token = CryptographyUtil.sign(tempApdu, tsmPrivateKey, keyRule, signAlgotithm);
		String lvToken = ApplicationOnCard.getLV(token);
		// lvToken is a hex string, so its byte count is length()/2. Lc is raised only after
		// signing, so the signed bytes carry the Lc without the token; for example, Lc 14 plus a
		// 65-byte LV gives 79.
		tempApdu[2] += lvToken.length()/2;//lc++
		
		byte[] cmd = new byte[2+tempApdu.length+(lvToken.length()/2)];
		System.arraycopy(apdu, 0, cmd, 0, 2);
		System.arraycopy(tempApdu, 0, cmd, 2, tempApdu.length);
		System.arraycopy(Utils.bytesFromHexStringNoBlank(lvToken), 0, cmd, tempApdu.length+2, lvToken.length()/2);
		
		return cmd;
	}
	
	/**
	 * 对安装命令加入SD tokne
	 * @param apdu 不含有token部分的安装命令
	 * @param tokenKey token秘钥
	 * @return 含有token部分的安装命令
	 */
	public static byte[] addInstallToken_DES(byte[] apdu,byte[] tokenKey) throws Exception{
		// len counts the bytes from P1 up to but not including the last command byte.
		int len = apdu.length-3;
		// This rounds up to the next multiple of 8 strictly above len, so there is always room for
		// the 0x80 marker. For example, len 17 gives 24 and len 16 gives 24 as well.
		byte[] tempApdu = new byte[(len)/8*8+8];
		System.arraycopy(apdu, 2, tempApdu, 0, len);
		tempApdu[2]--;//lc减一，减掉签名的后的lc，使得掉签名值：3-1
		tempApdu[len] = (byte)0x80;//增加padding
		
		// The MAC is computed over the whole padded buffer, including the 0x80 and the zero bytes
		// that follow it.
		byte[] token = CryptographyUtil.singleDesPlus3DES(tokenKey, tempApdu, new byte[8]);
		String lvToken = ApplicationOnCard.getLV(token);
		tempApdu[2] += lvToken.length()/2;//lc++
		
		// Only the first len bytes of tempApdu are copied, so the padding never reaches the output
		// command.
		byte[] cmd = new byte[2+len+(lvToken.length()/2)];
		System.arraycopy(apdu, 0, cmd, 0, 2);
		System.arraycopy(tempApdu, 0, cmd, 2, len);
		System.arraycopy(Utils.bytesFromHexStringNoBlank(lvToken), 0, cmd, len+2, lvToken.length()/2);
		
		return cmd;
	}
	
	/**
	 * 对删除命令加入SD tokne
	 * @param apdu 不含有token部分的删除命令
	 * @param tsmPrivateKey TSM私钥
	 * @param keyRule 密钥所属系统（可能值为：SM2,RSA,OTHER）
	 * @param signAlgotithm 签名算法（可能值为：SHA1withRSA,SHA256WithRSA,SM3WithSM2）
	 * @return 含有token部分的删除命令
	 */
	public static byte[] addDeleteToken(byte[] apdu,byte[] tsmPrivateKey,String keyRule,String signAlgotithm) throws Exception{
		byte[] tempApdu = null;
		// A command ending in 9E 00 carries an empty token TLV; those two bytes are dropped and Lc
		// is lowered by 2 so the signed bytes match the shortened data.
		if(apdu[apdu.length-1] == 0x00 && apdu[apdu.length-2] == (byte)0x9e){//去掉le
			tempApdu = new byte[apdu.length-4];//减掉le的后的lc，使得掉签名值：3-2
			System.arraycopy(apdu, 2, tempApdu, 0, tempApdu.length);
			tempApdu[2] -= 2;
		}else{
			// Without a trailing 9E 00, everything after CLA and INS is signed unchanged.
			tempApdu = new byte[apdu.length-2];
			System.arraycopy(apdu, 2, tempApdu, 0, tempApdu.length);
		}
		
		byte[] token = CryptographyUtil.sign(tempApdu, tsmPrivateKey, keyRule, signAlgotithm);
		byte[] tlvToken = ApplicationOnCard.generateTLV((byte)0x9e, token);
		// A 128-byte token gives a 130-byte TLV whose length byte is 0x80. It is rewritten as 9E
		// 81 80 followed by the token, 131 bytes, because temp[1] (0x80) is copied to index 2
		// after the inserted 0x81.
		if(tlvToken.length == 130 && ((tlvToken[1]&0xff) == 0x80)){
			byte[] temp = tlvToken;
			tlvToken = new byte[tlvToken.length+1];
			tlvToken[0] = temp[0];
			tlvToken[1] = (byte)0x81;
			System.arraycopy(temp, 1, tlvToken, 2, temp.length-1);
		}
		// Lc grows by the whole TLV, counting the tag and length bytes as well as the token.
		tempApdu[2] += tlvToken.length;
		
		byte[] cmd = new byte[2+tempApdu.length+tlvToken.length];
		System.arraycopy(apdu, 0, cmd, 0, 2);
		System.arraycopy(tempApdu, 0, cmd, 2, tempApdu.length);
		System.arraycopy(tlvToken, 0, cmd, tempApdu.length+2, tlvToken.length);
		
		return cmd;
	}
	
	/**
	 * 对删除命令加入SD tokne
	 * @param apdu 不含有token部分的删除命令
	 * @param tokenKey token秘钥
	 * @return 含有token部分的删除命令
	 */
	public static byte[] addDeleteToken_DES(byte[] apdu,byte[] tokenKey) throws Exception{
		byte[] tempApdu = null;
		int len = 0;
		if(apdu[apdu.length-1] == 0x00 && apdu[apdu.length-2] == (byte)0x9e){//去掉le
			len = apdu.length-4;
			tempApdu = new byte[(len)/8*8+8];
			System.arraycopy(apdu, 2, tempApdu, 0, len);
			tempApdu[2] -= 2;
		}else{
			len = apdu.length-2;
			tempApdu = new byte[(len)/8*8+8];
			System.arraycopy(apdu, 2, tempApdu, 0, len);
		}
		// len is always inside the buffer because the buffer is rounded up past it; bytes after
		// the 0x80 stay zero.
		tempApdu[len] = (byte)0x80;//增加padding
		
		byte[] token = CryptographyUtil.singleDesPlus3DES(tokenKey, tempApdu, new byte[8]);
		byte[] tlvToken = ApplicationOnCard.generateTLV((byte)0x9e, token);
		if(tlvToken.length == 130 && ((tlvToken[1]&0xff) == 0x80)){
			byte[] temp = tlvToken;
			tlvToken = new byte[tlvToken.length+1];
			tlvToken[0] = temp[0];
			tlvToken[1] = (byte)0x81;
			System.arraycopy(temp, 1, tlvToken, 2, temp.length-1);
		}
		tempApdu[2] += tlvToken.length;
		
		byte[] cmd = new byte[2+len+tlvToken.length];
		System.arraycopy(apdu, 0, cmd, 0, 2);
		System.arraycopy(tempApdu, 0, cmd, 2, len);
		System.arraycopy(tlvToken, 0, cmd, len+2, tlvToken.length);
		
		return cmd;
	}
	
	/**
	 * 解析字安装命令，确定安装类型
	 * @param apdu 安装命令
	 * @return 
	 */
	public static Map<String,Object> parseInstallCmd(byte[] apdu){
		Map<String,Object> result = new HashMap<String, Object>();
		// An INS of 0xE6 with P1 0x02 is reported as "CAP". The load file AID is read as the LV at
		// index 5, and the security domain AID as the LV that follows it.
		if(apdu[1] == (byte)0xe6 && apdu[2] == (byte)0x02){
			//提取PAID
			byte[] loadFileAid = new byte[(apdu[5]&0xff)];
			System.arraycopy(apdu, 6, loadFileAid, 0, loadFileAid.length);
			//确定SD
			byte[] sdAid = new byte[apdu[6+apdu[5]&0xff]];
			System.arraycopy(apdu, (7+loadFileAid.length), sdAid, 0, sdAid.length);
			
			result.put("TYPE", "CAP");
			result.put("PAID", loadFileAid);
			result.put("SDAID", sdAid);
		}else if(apdu[1] == (byte)0xe6 && apdu[2] == (byte)0x0c){
			//提取PAID
			byte[] loadFileAid = new byte[(apdu[5]&0xff)];
			System.arraycopy(apdu, 6, loadFileAid, 0, loadFileAid.length);
			//提取instance AID
			byte[] tempIns = new byte[apdu[7+(apdu[5]&0xff)+apdu[6+apdu[5]&0xff]]];
			System.arraycopy(apdu,8+(apdu[5]&0xff)+apdu[6+apdu[5]&0xff],tempIns,0,tempIns.length);
			
			result.put("TYPE", "INSTANCE");
			result.put("PAID", loadFileAid);
			result.put("INSTANCEAID", tempIns);
		}else{
			// Any other INS/P1 pair returns only "TYPE" = "ERROR", with no AID entries.
			result.put("TYPE", "ERROR");
		}
		
		return result;
	}
	
	/**
	 * 解析删除命令，确定删除的aid
	 * @param apdu 删除命令
	 * @return 
	 */
	public static Map<String,Object> parseDeleteCmd(byte[] apdu){
		Map<String,Object> result = new HashMap<String, Object>();
		// The type is chosen by the top bit of P2: set gives DELETEALL, clear gives
		// DELETEINSTANCE. In both cases the AID length is read at index 6, skipping index 5, and
		// the AID bytes from index 7.
		if(apdu[1] == (byte)0xe4 && (apdu[3]&0x80) == 0x80 ){
			//提取aid
			byte[] aid = new byte[apdu[6]];
			System.arraycopy(apdu, 7, aid, 0, aid.length);
			
			result.put("TYPE", "DELETEALL");
			result.put("AID", aid);
		}else if(apdu[1] == (byte)0xe4 && (apdu[3]&0x80) == (byte)0x00 ){
			//提取aid
			byte[] aid = new byte[apdu[6]];
			System.arraycopy(apdu, 7, aid, 0, aid.length);
			
			result.put("TYPE", "DELETEINSTANCE");
			result.put("AID", aid);
		}else{
			result.put("TYPE", "ERROR");
		}
		
		return result;
	}
	
	/**
	 * 向加载命令中插入参数
	 * @param apdu 不含参数的加载命令
	 * @param param 参数
	 * @return 含有参数的加载命令
	 */
	public static byte[] addParamForLoad(byte[] apdu,byte[] param) throws Exception{
		if(apdu[1] != (byte)0xe6){
			throw new Exception("apdu format error...");
		}
		
		int pos = 0;
		int len = 0;
		
		//定位参数部分
		pos = 4;
		len = apdu[pos]&0xff;
		// Lc must account for every byte after the header, optionally followed by one trailing Le
		// byte.
		if(len+5 != apdu.length && len+5 != apdu.length-1){
			throw new Exception("apdu lc error...");
		}
		
		// Each pos++ steps onto an LV length byte, and adding that length leaves pos on the
		// field's last byte. For example, lengths 8, 8 and 0 take pos from 5 to 13, 14, 22, 23 and
		// 23, so the parameter length is at 24 and the parameters start at 25.
		pos ++;
		pos +=apdu[pos]&0xff;// 跳过 paid

		pos ++;
		pos +=apdu[pos]&0xff;// 跳过 sdaid
		
		pos ++;
		pos +=apdu[pos]&0xff;// 跳过 hash
		
		len = apdu[pos+1]&0xff;
		byte[] loadParam = new byte[len];
		System.arraycopy(apdu, pos+2, loadParam, 0, len);
		
		// The merged block can be longer than the original, so the array is rebuilt rather than
		// patched in place.
		loadParam = packParam(loadParam,param);
		
		byte[] tempApdu = new byte[apdu.length+loadParam.length-len];
		// Bytes up to and including pos are kept; the parameter length byte at pos+1 is written
		// afterwards, once the merged size is known.
		System.arraycopy(apdu, 0, tempApdu, 0, pos+1);
		System.arraycopy(loadParam, 0, tempApdu, pos+2, loadParam.length);
		// Whatever followed the old parameter block, such as a trailing Le, is moved to just after
		// the merged block.
		System.arraycopy(apdu, pos+len+2, tempApdu, pos+2+loadParam.length, (apdu.length-pos-len-2));
		
		tempApdu[pos+1] = (byte)loadParam.length;
		// Lc grows by exactly the size difference; for example, old parameters of 4 bytes merged
		// to 10 raise Lc by 6.
		tempApdu[4] = (byte)((apdu[4]&0xff)+tempApdu.length-apdu.length);
		
		return tempApdu;
	}
	
	/**
	 * 向安装命令中插入参数
	 * @param apdu 不含参数的安装命令
	 * @param param 参数
	 * @return 含有参数的安装命令
	 */
	public static byte[] addParamForInstall(byte[] apdu,byte[] param) throws Exception{
		if(apdu[1] != (byte)0xe6){
			throw new Exception("apdu format error...");
		}
		
		int pos = 0;
		int len = 0;
		
		//定位参数部分
		pos = 4;
		len = apdu[pos]&0xff;
		if(len+5 != apdu.length && len+5 != apdu.length-1){
			throw new Exception("apdu lc error...");
		}
		
		pos ++;
		pos +=apdu[pos]&0xff;// 跳过 paid

		pos ++;
		pos +=apdu[pos]&0xff;// 跳过 package aid
		
		pos ++;
		// Same walk as addParamForLoad but over four LV fields before the parameter length byte.
		pos +=apdu[pos]&0xff;// 跳过 aid
		
		pos ++;
		pos +=apdu[pos]&0xff;// 跳过 aep list
		
		len = apdu[pos+1]&0xff;
		byte[] loadParam = new byte[len];
		System.arraycopy(apdu, pos+2, loadParam, 0, len);
		
		loadParam = packParam(loadParam,param);
		
		byte[] tempApdu = new byte[apdu.length+loadParam.length-len];
		System.arraycopy(apdu, 0, tempApdu, 0, pos+1);
		System.arraycopy(loadParam, 0, tempApdu, pos+2, loadParam.length);
		System.arraycopy(apdu, pos+len+2, tempApdu, pos+2+loadParam.length, (apdu.length-pos-len-2));
		
		tempApdu[pos+1] = (byte)loadParam.length;
		tempApdu[4] = (byte)((apdu[4]&0xff)+tempApdu.length-apdu.length);
		
		return tempApdu;
	}
	
	/**
	 * 向extradition命令中插入参数
	 * @param apdu 不含参数的extradition命令
	 * @param param 参数
	 * @return 含有参数的安装命令
	 */
	public static byte[] addParamForExtradition(byte[] apdu,byte[] param) throws Exception{
		// The parameter block is assumed to sit after the same four LV fields as in install.
		return addParamForInstall(apdu,param);
	}
	
	/**
	 * 向删除命令中插入参数
	 * @param apdu 不含参数的删除命令
	 * @param param 参数
	 * @return 含有参数的删除命令
	 */
	public static byte[] addParamForDelete(byte[] apdu,byte[] param) throws Exception{
		if(apdu[1] != (byte)0xe4){
			throw new Exception("apdu format error...");
		}
		
		int pos = 0;
		int len = 0;
		
		pos = 4;
		len = apdu[pos]&0xff;
		if(len+5 != apdu.length && len+5 != apdu.length-1){
			throw new Exception("apdu lc error...");
		}
		
		// pos lands on the AID length at index 6, skipping the byte at index 5; after the next
		// add, pos is on the AID's last byte.
		pos += 2;
		pos +=apdu[pos]&0xff;// 跳过 aid

		pos ++;
		len = 0;
		byte[] deleteParam = new byte[0];
		// A B6 block right after the AID is optional. When present, deleteParam holds its tag,
		// length and value, so the merged block replaces it whole.
		if(pos < apdu.length && apdu[pos] == (byte)0xb6){			
			len = apdu[pos+1]&0xff;
			deleteParam = new byte[len+2];
			System.arraycopy(apdu, pos, deleteParam, 0, deleteParam.length);
		}
		
		deleteParam = packParam(deleteParam,param);
		// tagLen is the count of the B6 tag and length bytes that must be skipped in the original;
		// no separate length byte is written because packParam output already carries tag and
		// length.
		int tagLen = len>0?2:0;
		byte[] tempApdu = new byte[apdu.length+deleteParam.length-len-tagLen];
		System.arraycopy(apdu, 0, tempApdu, 0, pos);
		System.arraycopy(deleteParam, 0, tempApdu, pos, deleteParam.length);
		System.arraycopy(apdu, pos+len+tagLen, tempApdu, pos+deleteParam.length, (apdu.length-pos-len-tagLen));
		
		tempApdu[4] = (byte)((apdu[4]&0xff)+tempApdu.length-apdu.length);
		
		return tempApdu;
	}
	
	/********************************************************  私有方法  ************************************************/

	/**
	 * 将参数pack到apdu中
	 * @param apduParam apdu中原有的参数
	 * @param tokenParam 待加入的参数
	 * @return
	 * @throws Exception
	 */
	private static byte[] packParam(byte[] apduParam,byte[] tokenParam) throws Exception{
		// Both byte arrays are split into top-level TLVs (one-byte tag, one-byte length); an empty
		// array yields no entries.
		List<Param> apduParamList = new ArrayList<Token.Param>();
		parseParam(apduParamList,apduParam,0);
		
		List<Param> tokenParamList = new ArrayList<Token.Param>();
		parseParam(tokenParamList,tokenParam,0);
		
		List<Param> tempDelete = new ArrayList<Token.Param>();
		//tag相同的数据进行pack
		for(Param apduItem : apduParamList){
			for(Param tokenItem : tokenParamList){
				// A new item whose tag matches an existing one has its value appended inside that
				// existing TLV. For example, C9 02 01 02 merged with C9 01 03 EF 02 AA BB gives C9
				// 03 01 02 03 EF 02 AA BB.
				if(apduItem.topTag == tokenItem.topTag){
					apduItem.pack(tokenItem);
					tempDelete.add(tokenItem);
				}
			}
		}
		//删除pack的参数
		for(Param deleted : tempDelete){
			tokenParamList.remove(deleted);
		}
		//没有pack的参数插入到list中
		for(Param leftItem : tokenParamList){
			apduParamList.add(leftItem);
		}
		
		//list中的参数装配成byte数组
		int len = 0;
		for(Param item : apduParamList){
			len += item.topData.length;
		}
		byte[] packParam = new byte[len];
		len = 0;
		for(Param item : apduParamList){
			System.arraycopy(item.topData, 0, packParam, len, item.topData.length);
			len += item.topData.length;
		}
		
		return packParam;
	}
	
	/**
	 * 解析参数
	 * @param paramList
	 * @param param
	 * @param pos
	 */
	private static void parseParam(List<Param> paramList,byte[] param,int pos){
		// Parsing stops when fewer than two bytes remain from pos, so a lone trailing byte is
		// ignored.
		if(param.length <= (pos+1)){
			return;
		}else{
			Param p = new Param();
			p.topTag = param[pos++];
			p.topLen = param[pos++];
			// topData keeps the tag and length bytes along with the value; a length running past
			// the array end makes arraycopy throw.
			byte[] temp = new byte[(p.topLen&0xff)+2];
			System.arraycopy(param,pos-2,temp,0,temp.length);
			p.topData = temp;
			
			paramList.add(p);
			
			pos += p.topLen&0xff;
			parseParam(paramList,param,pos);
		}
	}
	
	/*********************************************  私有class  **********************************************/
	
	private static class Param{
		/**
		 * One top-level TLV: topTag and topLen are its first two bytes, and topData is the full
		 * encoding including them.
		 */
		byte topTag;
		byte topLen;
		byte[] topData;
		
		public void pack(Param other) throws Exception{
			if(other.topTag != this.topTag){
				throw new Exception("topTag different...");
			}
			// Only the other TLV's value bytes are added, starting at index 2, so its tag and
			// length are not repeated.
			byte[] temp = new byte[topData.length+other.topLen];
			System.arraycopy(topData, 0, temp, 0, topData.length);
			System.arraycopy(other.topData, 2, temp, topData.length, other.topData.length-2);
			
			// The length byte is recomputed as the combined value length; topLen is not updated.
			temp[1] = (byte)(temp.length-2);
			
			topData = temp;
		}
	}
}
