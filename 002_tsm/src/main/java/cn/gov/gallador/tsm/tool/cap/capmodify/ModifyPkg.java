/*
 * Prompts for a CAP file path and a new 32-character AID, unpacks the archive into a temporary
 * folder beside it, and gives the package the new AID and each applet a derived one. It then zips
 * the folder into a new CAP next to the original. ZipUtil unpacks, CapFile lists and rewrites AIDs
 * in the component files, and ZipUtil packs again; all of these share the folder that holds
 * Header.cap.
 */
package cn.gov.gallador.tsm.tool.cap.capmodify;

import cn.gov.gallador.tsm.tool.cap.component.CapFile;
import cn.gov.gallador.tsm.tool.cap.component.ZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class ModifyPkg {

	public static void main(String[] args) throws IOException {
		
		String cappath = readString("Please input  cap filepath :");
		String capaid = readString("Please input  new cap aid :");
		
		// Only the length and the 0000 ending are checked, and a rejected AID stops the run before
		// anything is unpacked.
		if( (capaid.length() != 32)||(!capaid.endsWith("0000") )){
			System.out.println("应用包AID错误，格式应为：32位 HEX 字符串，并且最后4位必须为0000");
			return;			
		}
		
		// Backslashes become slashes so the later cuts at the last "/" work on Windows-style
		// paths.
		cappath = cappath.replaceAll("\\\\", "/");
		
		File capfile = new File(cappath);
		String basepath = capfile.getParent();
		basepath = basepath.replaceAll("\\\\", "/");
		String upzippath = basepath + "/tmp" + System.currentTimeMillis() + "/";
		String detailfile = null;
		
		//**************************解压*********************************
		List list = ZipUtil.unZipFiles(cappath, upzippath);
		if (list.size() > 0) {
			int j = 0;
			for (j = 0; j < list.size(); j++) {
				// Takes the first entry whose path contains Header.cap after its first character;
				// that entry's folder holds every component file.
				if (list.get(j).toString().indexOf("Header.cap") > 0) {
					break;
				}
			}
			detailfile = (String) list.get(j);
			detailfile = detailfile.replaceAll("\\\\", "/");
			// For example, /d/tmp1/p/q/Header.cap becomes /d/tmp1/p/q.
			detailfile = detailfile.substring(0,detailfile.lastIndexOf("/"));
			System.out.println("解压后文件路径" + detailfile);
		} else {
			throw new IOException("没有解压的文件");
		}
		//*****************************************************************
		
		String[] aids = CapFile.ListAID(detailfile);
		
		// aids was read before this call, so index 0 is the old package AID and the applet AIDs
		// from index 1 on are untouched by it.
		CapFile.ModifyPkgAID(detailfile, capaid);
		
		//第一个包aid用新的aid
		if(aids.length>1)
		{
			System.out.println("开始修改");
	        //第2个开始，递增
			for(int i=1; i<aids.length; i++)
			{
				// Applet i gets the first 30 characters plus i in two hex digits, so applet 2 ends in "02".
				CapFile.ModifyAppAID(detailfile, aids[i], capaid.substring(0, 30)+String.format("%02X", i));
			}
		}
		System.out.println("修改完成");
		// ListAID prints each AID it reads, so this echoes the rewritten values.
		aids = CapFile.ListAID(detailfile);
		
		String newcapfile = cappath.substring(0, cappath.lastIndexOf("."))+"_"+capaid+".cap";
		System.out.println("new cap 文件"+newcapfile);
		//**************************************压缩*******************************
		upzippath = detailfile.substring(0, detailfile.indexOf("/",upzippath.length()));
		ZipUtil.ZipFiles(new File(newcapfile), null, new File(upzippath));
		
	}

	private static String readString(String prompt) throws IOException {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		System.out.print(prompt);
		line = br.readLine();
		return line;
	}
}
