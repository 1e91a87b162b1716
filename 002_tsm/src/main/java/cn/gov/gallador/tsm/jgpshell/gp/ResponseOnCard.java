/*
 * parseSEApplicationList reads records of length, AID, state byte and privilege byte, turning each
 * into an ApplicationInfo through getType and getStatus; on any exception it reparses the whole
 * input with parseSEApplicationList_LoadFile, which expects a list of module AIDs after each
 * record and skips it. getSEStatus reports the status of the first record. parseTLV separately
 * strips one tag and its length field and returns the value bytes.
 */
package cn.gov.gallador.tsm.jgpshell.gp;

import java.util.ArrayList;
import java.util.List;

///本类主要用于解析卡片返回的结果，主要包括应用列表解析和TLV解析
public class ResponseOnCard {

	//-----------------------------嵌入式系统应用相关解析-----------------------
	//针对卡操作系统的结果进行接返回指令进行解析
	public static ApplicationInfo.Status getSEStatus(byte[] data) {
		// Empty data yields an empty list, so get(0) then throws IndexOutOfBoundsException.
		List<ApplicationInfo> appList = parseSEApplicationList(data);
		return appList.get(0).getStatus();
	}

	//解释卡内应用的状态信息 特是这里有一个特别的处理方式，在正常情况下需要将  Load File 的模块信息要去掉
	public static List<ApplicationInfo> parseSEApplicationList(byte[] data) {
		List<ApplicationInfo> appList = null;
		try {
			appList = new ArrayList<ApplicationInfo>();
			int pos = 0;
			while (pos < data.length) {
				// Example record 05, five AID bytes, 07, 00: state 0x07 and privilege 0x00 give
				// type APP and status OK.
				int len = data[pos] & 0xff;
				// An overlong length ends parsing and returns the records so far; the bound does
				// not count the state and privilege bytes, so reading them past the end throws and
				// reaches the fallback below.
				if (pos + len > data.length) {
					return appList;
				}
				if (len < 5) {
					throw new Exception("aid length is error...");
				}
				byte[] aid = new byte[len];
				pos++;
				System.arraycopy(data, pos, aid, 0, aid.length);
				pos += aid.length;
				ApplicationInfo app = new ApplicationInfo();
				app.setAid(Utils.toHexStringNoBlank(aid));
				byte state =data[pos];
				pos++;
				byte privilege =data[pos];
				pos++;
				app.setType(getType(privilege, state));
				app.setStatus(getStatus(privilege, state));
				app.setSta(String.valueOf(state&0xff));
				appList.add(app);
			}
		}catch(Exception e){
			//如果提示报错，就用另外一种方式解析
			appList  = parseSEApplicationList_LoadFile(data);
		}
		return appList;
	}
	//解释卡内应用的状态信息 这里是特别用来解析Load File的应用信息的（LoadFile 增加了相应模块的aid解析）
	public static List<ApplicationInfo> parseSEApplicationList_LoadFile(
			byte[] data) {
		List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
		int pos = 0;
		while (pos < data.length) {
			int len = data[pos] & 0xff;
			if (pos + len > data.length) {
				break;
			}
			byte[] aid = new byte[len];
			pos++;
			System.arraycopy(data, pos, aid, 0, aid.length);
			pos += aid.length;
			ApplicationInfo app = new ApplicationInfo();
			app.setAid(Utils.toHexStringNoBlank(aid));
			byte state =data[pos];
			pos++;
			byte privilege =data[pos];
			pos++;
			app.setType(getType(privilege, state));
			app.setStatus(getStatus(privilege, state));
			app.setSta(String.valueOf(state&0xff));
			//这里跳过load file对应的模块aid信息
			len = data[pos] & 0xff;
			pos++;
			for(int i=0;i<len;i++){
				pos =pos + (data[pos] & 0xff)+1;
			}
			appList.add(app);
		}
		return appList;
	}

//-----------------------------TLV解析应用部分---------------------------
	//TLV解析，取出返回结果中的值部分
	public static byte[] parseTLV(byte[] response) throws Exception {
		// Only tag.length is used, so this assumes a one-byte tag; the array's contents never
		// matter.
		return parseTLV(new byte[1], response);
	}
	//tag是方便GP解析 30---81---84
	public static byte[] parseTLV(byte[] tag, byte[] response) throws Exception {
		// The byte after the tag: 0x81 and 0x82 announce one or two length bytes, anything else is
		// itself the length. E.g. [tag, 03, a, b, c] has flag 3 = 5-1-1, so len is 3.
		int flag = response[tag.length] & 0xff;
		int len = 0;
		switch (flag) {
		case 0x81:
			if (flag == response.length - tag.length - 1) {
				if ((response[2] & 0xff) == 0x80) {
					len = response[2] & 0xff;
				} else {
					len = flag;
				}
			} else {
				len = response[tag.length + 1] & 0xff;
				if (len == response.length - tag.length - 2) {
				} else {
					throw new Exception("APDU response 格式错误");
				}
			}
			break;
		case 0x82:
			if (flag == response.length - tag.length - 1) {
				len = flag;
			} else {
				byte[] len_b = new byte[2];
				System.arraycopy(response, tag.length + 1, len_b, 0, 2);
				// Two-byte big-endian length; for 01 00 the value is 256 and the response must be
				// 1+3+256 = 260 bytes.
				len = (len_b[0] & 0xff) * 256 + (len_b[1] & 0xff);
				if (len == response.length - tag.length - 3) {
				} else {
					throw new Exception("APDU response 格式错误");
				}
			}
			break;
		default:
			if (flag == response.length - tag.length - 1) {
				len = flag;
			} else {
				throw new Exception("APDU response 格式错误");
			}
		}
		byte[] data = new byte[len];
		// The value is taken from the end of the response, so the tag and length bytes are never
		// copied.
		System.arraycopy(response, response.length - len, data, 0, data.length);
		return data;
	}

	//返回一个状态 
	private static ApplicationInfo.Status getStatus(byte privilege, byte status) {
		// Rules are tried top down and the first match wins; e.g. privilege 0x88 with state 0x80
		// hits TERMINATION before the LOCKED rule on the high nibble.
		if (privilege == 0 && status == 0x01) {
			return ApplicationInfo.Status.OK;
		}
		if (privilege == 0 && (status & 0x80) == 0x80) {
			return ApplicationInfo.Status.LOCKED;
		}
		if (privilege == 0) {
			return ApplicationInfo.Status.OK;
		}
		if ((privilege & 0x88) == 0x88 && (status & 0x80) == 0x80) {
			return ApplicationInfo.Status.TERMINATION;
		}
		if ((privilege & 0x88) == 0x88 && (status & 0xF0) != 0) {
			return ApplicationInfo.Status.LOCKED;
		}
		if ((privilege & 0x88) == 0x88 && (status & 0xF0) == 0) {
			return ApplicationInfo.Status.OK;
		}
		if ((privilege & 0x80) == 0x80 && (status & 0x80) == 0x80) {
			return ApplicationInfo.Status.LOCKED;
		}
		return ApplicationInfo.Status.OK;
	}
	//返回Type类型
	private static ApplicationInfo.Type getType(byte privilege, byte status) {
		// 0x88 must be tested before 0x80 because any privilege with both bits also has 0x80; e.g.
		// 0x88 gives SE, 0x80 SD, and 0x00 with state 0x01 LOADFILE.
		if ((privilege & 0x88) == 0x88) {
			return ApplicationInfo.Type.SE;
		}
		if ((privilege & 0x80) == 0x80) {
			return ApplicationInfo.Type.SD;
		} else if (privilege == (byte) 0 && status == (byte) 01) {
			return ApplicationInfo.Type.LOADFILE;
		} else {
			return ApplicationInfo.Type.APP;
		}
	}

}
