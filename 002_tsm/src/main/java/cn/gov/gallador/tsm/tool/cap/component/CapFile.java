/*
 * Reads the Header, Applet and Directory component files from an unpacked CAP folder, parses them,
 * and changes AIDs. Each changed component is written back, along with the Directory's size table
 * so it matches the new component length. Each method reads a whole file into a buffer sized by
 * available(). The Header is always parsed first because it supplies the version that the other
 * components need for parsing, and its flags say whether an Applet component exists. Any exception
 * is printed and the method returns normally, so callers get no failure signal.
 */
package cn.gov.gallador.tsm.tool.cap.component;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CapFile {

	/**
	 * Returns hex strings with the package AID first and any applet AIDs after it in table order.
	 * On an error it returns whatever was collected before the error, which may be an empty array.
	 */
	public static String[] ListAID(String filepath)
	{
		ArrayList<String> aids = new ArrayList<String>();
		try{
			File headerfile = new File(filepath+"/"+"Header.cap");
	        InputStream iheaderfile = new FileInputStream(headerfile);
	        byte[] headerbuf = new byte[iheaderfile.available()];
	        iheaderfile.read(headerbuf);
	        iheaderfile.close();
	        Header_Component header = new Header_Component();
	        header.fromBytes(headerbuf, 0);
	        aids.add(Util.bytesToString(header.package_info.AID));
	        System.out.println("pkg aid: "+Util.bytesToString(header.package_info.AID));
	        // Flag bit 0x04 marks a package that has an Applet component; without it only the
	        // package AID is listed.
	        if( (header.flags & 0x04) != 0) {
	        	//module aid
		        File appletfile = new File(filepath+"/"+"Applet.cap");
		        InputStream iappletfile = new FileInputStream(appletfile);
		        byte[] appletbuf = new byte[iappletfile.available()];
		        iappletfile.read(appletbuf);
		        iappletfile.close();
		        Applet_Component applet = new Applet_Component(header.version());
		        applet.fromBytes(appletbuf,0);
		        for(int i=0;i<applet.applets.length;i++)
		        {
		        	aids.add(Util.bytesToString(applet.applets[i].AID));
		        	System.out.println("applet aid: "+Util.bytesToString(applet.applets[i].AID));
		        }
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		return aids.toArray(new String[0]);
	}
	
	/**
	 * Both AIDs are hex strings. The applet table is changed and rewritten first, so that
	 * applet.size already holds the new length when it is copied into the Directory.
	 */
	public static void ModifyAppAID(String filepath, String oldAID, String newAID)
	{
		try{
			File headerfile = new File(filepath+"/"+"Header.cap");
	        InputStream iheaderfile = new FileInputStream(headerfile);
	        byte[] headerbuf = new byte[iheaderfile.available()];
	        iheaderfile.read(headerbuf);
	        iheaderfile.close();
	        Header_Component header = new Header_Component();
	        header.fromBytes(headerbuf, 0);	
	        
	        // A package without the 0x04 flag has no applet table, so the method stops before
	        // opening Applet.cap.
	        if( (header.flags & 0x04) == 0) {
	        	//lib
	        	throw new Exception("library pkg has no moudle AID");        	
	        }	         
	        	//模块AID
		        File appletfile = new File(filepath+"/"+"Applet.cap");
		        InputStream iappletfile = new FileInputStream(appletfile);
		        byte[] appletbuf = new byte[iappletfile.available()];
		        iappletfile.read(appletbuf);
		        iappletfile.close();
		        Applet_Component applet = new Applet_Component(header.version());
		        applet.fromBytes(appletbuf,0);
		        
		        // If no applet has the old AID, the method stops here and neither file is written.
		        if(!applet.changeAID(Util.stringToBytes(oldAID),Util.stringToBytes(newAID)))
		        {
		        	throw new Exception("AID not found");
		        }
		        
		        byte[] buf = new byte[applet.available()];
		        int len = applet.toBytes(buf, 0);
		        // Deleted only once the changed form is ready, then written again from it.
		        appletfile.delete();
		        OutputStream oappletfile = new FileOutputStream(appletfile);
		        oappletfile.write(buf,0,len);
		        oappletfile.close();
		        
		        //dir
		        File directoryfile = new File(filepath+"/"+"Directory.cap");
			    InputStream idirectoryfile = new FileInputStream(directoryfile);
			    byte[] directorybuf = new byte[idirectoryfile.available()];
			    idirectoryfile.read(directorybuf);
			    idirectoryfile.close();
			    Directory_Component dirc = new Directory_Component(header.version());
			    dirc.fromBytes(directorybuf,0);
			    
			    // The Applet tag is 3, so this sets slot 2 of the size table to the applet body
			    // size.
			    dirc.changeComponentSize(Base_Component.COMPONENT_Applet, applet.size);			    
			    
			    buf = new byte[dirc.available()];
			    len = dirc.toBytes(buf,0);
			    directoryfile.delete();
			    OutputStream odirectoryfile = new FileOutputStream(directoryfile);
			    odirectoryfile.write(buf,0,len);
			    odirectoryfile.close();		  		    
		
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Sets the package AID and adjusts the header size by the length difference. It then writes
	 * Header.cap and copies the new header size into slot 0 of the Directory size table.
	 */
	public static void ModifyPkgAID(String filepath, String newAID)
	{
		try{
			File headerfile = new File(filepath+"/"+"Header.cap");
	        InputStream iheaderfile = new FileInputStream(headerfile);
	        byte[] headerbuf = new byte[iheaderfile.available()];
	        iheaderfile.read(headerbuf);
	        iheaderfile.close();
	        Header_Component header = new Header_Component();
	        header.fromBytes(headerbuf, 0);
	        	        
	        header.changeAID(Util.stringToBytes(newAID));
	        
	        byte[] buf = new byte[header.available()];
	        int len = header.toBytes(buf, 0);
	        headerfile.delete();
	        OutputStream oheaderfile = new FileOutputStream(headerfile);
	        oheaderfile.write(buf,0,len);
	        oheaderfile.close();
	
	        //dir
	        File directoryfile = new File(filepath+"/"+"Directory.cap");
		    InputStream idirectoryfile = new FileInputStream(directoryfile);
		    byte[] directorybuf = new byte[idirectoryfile.available()];
		    idirectoryfile.read(directorybuf);
		    idirectoryfile.close();
		    Directory_Component dirc = new Directory_Component(header.version());
		    dirc.fromBytes(directorybuf,0);
		    
		    dirc.changeComponentSize(Base_Component.COMPONENT_Header, header.size);
		    
		    buf = new byte[dirc.available()];
		    len = dirc.toBytes(buf,0);
		    directoryfile.delete();
		    OutputStream odirectoryfile = new FileOutputStream(directoryfile);
		    odirectoryfile.write(buf,0,len);
		    odirectoryfile.close();		    
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
}
