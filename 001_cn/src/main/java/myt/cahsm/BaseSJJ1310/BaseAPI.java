/*
 * Sends framed commands to one or more hardware security modules over TCP and turns their replies
 * into status maps. Construction reads a properties set and builds one HSMTable per configured
 * host. Each host uses either a socket pool or a new connection per call, and a timer may be
 * started that clears failure marks. Command builders such as the SH, S0 and S3 methods assemble
 * an ASCII command and call BaseCmd, which picks the HSM order and a connection. BaseCmd then
 * calls BaseComm, which writes the length-prefixed frame and checks the reply's head and response
 * code. An HSMTable status of 3 or more marks an HSM as failed; BaseCmd and the timer task both
 * reset it.
 */
package myt.cahsm.BaseSJJ1310;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import myt.ObjectPool.DefaultObjectFactory;
import myt.ObjectPool.ObjectFactory;
import myt.ObjectPool.Poolable;

import org.apache.commons.logging.Log;

public class BaseAPI {
	
    /**
     * Shared by all instances: HSMInit locks on it, copies its numeric value into each
     * HSMTable.localUid, then replaces it with the next number, so the first instance gets 1 and
     * the second 2.
     */
    private static String HSM_USER_ID="1";
    /**
     * Value BaseComm returns for a failure that is neither one of its framing checks nor a failed
     * reset.
     */
    private static final int BASE_COMM_ERROR_CODE=-1869611008;
    /**
     * Returned by BaseComm when resetting the connection after an error fails; BaseCmd reacts by
     * marking that HSM failed (status 3) and moving to the next one.
     */
    private static final int COMM_CONN_ERROR=-1869611007;

    /**
     * Key type codes: the symmetric types sit in the 0x10 range and the asymmetric ones in the
     * 0x20 range, each next to its base value.
     */
    private static final byte BASE_SYMM_KEY_TYPE = 0x10;
    public static final byte DES_TYPE = 0x11;
    public static final byte DES3_TYPE = 0x12;
    public static final byte SSF33_TYPE = 0x13;
    
    private static final byte BASE_UNSYMM_KEY_TYPE=0x20;
    
    public static final byte RSA_PAIR_TYPE = 0x21;
    public static final byte RSA_PRI_TYPE = 0x22;
    public static final byte RSA_PUB_TYPE = 0x23;

    /**
     * Read from the DEGUB property; only when it is 0 does HSMInit create a connection pool for
     * each HSM.
     */
    private int DEBUG_NUM = 0;
    public int COMM_TIMEOUT = 6000;
    
    private Timer timer;
    
    private boolean initFlg=false;
	
    public Log log;
	 
	
	/**
	 * HSMTable entries, one per configured host, read and updated by ReconnectTask; BaseCmd also
	 * locks on this list when a command must reach every HSM.
	 */
	public ArrayList hsmTable=new ArrayList();
	private Map keyHandleTable=new Hashtable();
   
	/**
	 * Loads the file at inifile as a Properties set, so a missing file makes the FileInputStream
	 * throw before any HSM is set up.
	 */
	public BaseAPI(Object log,String inifile) throws Exception {
		Properties p=new Properties();
		p.load(new FileInputStream(inifile));
		
	    this.HSMInit(log,p);
	}
	/**
	 * Same setup, from a Properties set that is already loaded.
	 */
	public BaseAPI(Object log,Properties p) throws Exception {
	    this.HSMInit(log,p);
	}
	
	static  String digits = "0123456789";
	/**
	 * True when every character is one of the ten decimal digits; an empty string passes because
	 * the loop never runs. Example: "8018" is true, "80a" false.
	 */
	private static boolean isMathString(String inputStr)
	{
		for (int i = 0; i < inputStr.length(); i++)
		{
			char ch = inputStr.charAt(i);

			if (digits.indexOf(ch + "") < 0)
			{
				return false;
			}
		}

		return true;
	}
    
	/**
	 * Takes at most the first two bytes of a command, its command code, for log messages; a
	 * negative len gives an empty string.
	 */
	private static String cmdCode(byte[] b, int off, int len)
	{
		return new String(b, off, Math.max(0, Math.min(len, 2)));
	}

	/**
	 * Cuts a message to its first four characters, so the logs carry only the leading command and
	 * result codes and not the rest of the message.
	 */
	private static String msgCode(String s)
	{
		return s.length() > 4 ? s.substring(0, 4) : s;
	}
    
   ObjectFactory objectFactory=null;
   /**
    * Runs once per instance: it returns without effect if already initialized, or if log is null
    * or not a commons-logging Log, which leaves log unset. The "ciphers" HSM count must be above 0
    * and the "rcctime" reconnect period in seconds must be 0 or more, or it throws.
    */
   private  void HSMInit(Object log,Properties p) throws Exception {
		synchronized (HSM_USER_ID) {
	    	if (this.initFlg)
	    		return;
	    	
	    	if (log != null) {
		    	if (!(log instanceof Log))
		    		return;
	    	} else
	    		return;
    	 
	    	this.log = (Log)log;
	  	
    	    Map hsmInfo=new Hashtable();
		    int i;
		  	int count=Integer.parseInt(p.getProperty("ciphers"));
            int RccTime=Integer.parseInt(p.getProperty("rcctime"));
            DEBUG_NUM=Integer.parseInt(p.getProperty("DEGUB"));
		    String[] tmp;
		    
            if(count>0&&RccTime>=0){
            	// Reads the indexed keys host0, port0 and so on, and stops early at the first
            	// missing host; port, card, socketliveexpire, sockettimeout and head must be all
            	// digits or the call throws.
            	for(i=0;i!=count;i++){
               	 tmp=new String[7];
               	   
               	 tmp[0]=p.getProperty("host"+i);
              	 if (tmp[0] == null)
              	   break;

              	 tmp[1]=p.getProperty("port"+i);
                tmp[2]=p.getProperty("card"+i);
                tmp[3]=p.getProperty("socketliveexpire"+i);
                tmp[4]=p.getProperty("sockettimeout"+i);
                tmp[5]=p.getProperty("head"+i);
                tmp[6]=p.getProperty("SDLJ"+i);
                
                if(!isMathString(tmp[1])||!isMathString(tmp[2])||!isMathString(tmp[3])||!isMathString(tmp[4])||!isMathString(tmp[5])){
              		this.log.error("");
              		throw new Exception("参数错误....");
              	}
                System.out.println("配置文件内－－加密机参数["+tmp[0]+":"+tmp[1]+"]，连接数["+tmp[2]+"],通讯超时["+tmp[4]+"],消息头["+tmp[5]+"]个字节,采用["+(Boolean.parseBoolean(tmp[6])?"短":"常")+"]连接");
                // Keyed by host, so a host listed twice keeps only its later settings.
                hsmInfo.put(tmp[0],tmp);
              }
              
              if (hsmInfo.isEmpty())
            	  throw new Exception("HSM config file is error");
 
              // Hashtable value order is not the config order, so hsmTable may list the HSMs in
              // any order.
              Object [] x=hsmInfo.values().toArray();
  		     for(i=0;i<x.length;i++){
  		    	 tmp=(String [])x[i];
            	 
  		    	 
   	              try {
   	            	Class[] ptype=new Class[4];
                    Object[] pvalue =new Object[4];
                    ptype[0]=String.class;
                    ptype[1]=String.class;
                    ptype[2]=String.class;
                    ptype[3]=String.class;
                    
                   
                    HSMTable ht=new HSMTable();
                    
                    // A host under 7 characters is replaced by a fixed default host. A port,
                    // connection count, socket timeout or live-expire value of 0 or less becomes
                    // 8018, 2, 5 or 10. min and max are equal, so each pool has a fixed size.
                    ht.ip=tmp[0].length()<7?"192.168.1.100":tmp[0];
                    ht.port=Integer.parseInt(tmp[1])<=0?8018:Integer.parseInt(tmp[1]);
                    ht.min=Integer.parseInt(tmp[2])<=0?2:Integer.parseInt(tmp[2]);
                    ht.max=ht.min;
                    ht.SocketTimeout=Integer.parseInt(tmp[4])<=0?5:Integer.parseInt(tmp[4]);
                    ht.RccTime=RccTime;
                    ht.socketliveexpire=Integer.parseInt(tmp[3])<=0?10:Integer.parseInt(tmp[3]);
                    ht.SDLJ=Boolean.parseBoolean(tmp[6]);
                    
              		// Constructor arguments for each SocketEx the pool creates, all strings, in
              		// this order: ip, port, live-expire, socket timeout.
              		pvalue[0]=ht.ip;
              		pvalue[1]=ht.port+"";
              		pvalue[2]=ht.socketliveexpire+"";
              		pvalue[3]=ht.SocketTimeout+"";
              		
                    // A head of N bytes is N random lowercase hex characters made once here;
                    // BaseComm puts it in front of every request and demands the same bytes at the
                    // start of each reply.
                    int ssla=Integer.parseInt(tmp[5]);
                    
                    if (ssla>0)
                    	ht.head=GenRandomStr(ssla,'H').getBytes();
                    else ht.head=new byte[0];


                    	if (DEBUG_NUM == 0 ) 
                    	 {
                    		int rc=0;
                    		
               	    		if (rc != 0) 
                  	    	  {
                  			        this.log.error("连接"+ht.ip+":"+ht.port+"失败...");
              	    		        ht.poolhd=null;
              	    		        ht.status=3; 
              	    		    }else
            	    	    	  {
            	    	    		// The factory builds SocketEx objects by reflection through
            	    	    		// the four-string constructor. Each HSM keeps its own pool in
            	    	    		// poolhd, while the pool and objectFactory fields end up
            	    	    		// holding the last one built.
            	    	    		ObjectFactory of=new DefaultObjectFactory(Class.forName("myt.cahsm.BaseSJJ1310.SocketEx"),ptype,pvalue);
            	 	                this.objectFactory=of;
            	 	                this.pool=new SPool(of,ht.min,ht.max);  	    	    		
                  	                ht.poolhd=this.pool;
                  	                ht.status=0;
            	    	    	  }
            	     		 }
               	     // Every HSM of this instance gets the same localUid, taken from the shared
               	     // counter before it is bumped.
               	     ht.localUid=(byte)(Integer.parseInt(this.HSM_USER_ID));
                     this.hsmTable.add(ht);
   	              } catch(Exception e){
   	            	throw new Exception("初始化错误..."+e.getMessage());
   	              }
  			  
  		     }
	    		
  		     // The instance is marked initialized and HSM_USER_ID is bumped only after every HSM
  		     // entry was built; any failure above throws before this point.
  		     this.initFlg=true;
  		     int rc = Integer.parseInt(this.HSM_USER_ID);
  	         rc++;
  	         this.HSM_USER_ID = rc+"";
  	         this.log.info("初始化成功...");
  	         
  	       // With rcctime 0 no timer starts, so failed HSMs recover only through BaseCmd's own
  	       // check. Example: rcctime 30 runs the task 5 s after start, then every 30 s.
  	       if (RccTime >0 ) {
  	    	   this.timer = new Timer();
  	           this.timer.schedule(new  ReconnectTask(this), 5000L, RccTime * 1000);
            }
  		     
  		     
            }else throw new Exception("ciphers or rcctime error ...");
		}
	}
    // Periodically puts HSMs marked as failed back into service
    private class ReconnectTask extends TimerTask {
        BaseAPI owner;
 	   public ReconnectTask(BaseAPI a) {
 		 owner =a;
 	    }
 	    /**
 	     * Runs on the Timer thread. An HSM is restored only once more than 5000 ms have passed
 	     * since its failure time lst, so a host that just failed is not retried at once.
 	     */
 	    public void run() {
 	    	for(int i=0;i<owner.hsmTable.size();i++)
           	 {
           		 HSMTable ht=(HSMTable)owner.hsmTable.get(i);
           		if((ht.status>=3)&&(System.currentTimeMillis()-ht.lst>5000))
           		 {
           			ht.status=0;
           		 }
           	 }
 	    }
    }
    
    private  void HSMTableInit(){
    }
    
    private SPool pool;
    
    /**
     * Picks the usable HSM (status below 3) with the smallest lasttime; the large starting tm lets
     * any real timestamp win. With a KeyHandle it searches that handle's HandTable list under the
     * handle's lock and returns the entry itself. Without one it scans hsmTable and wraps the pick
     * in a new HandTable. Returns null when no HSM is usable.
     */
    private HandTable getFreeHSM(KeyHandle kh){
       	 long tm=2999999999999l;
       	 int x=-1;
       	if(kh!=null){
       		synchronized(kh){
	       		ArrayList al=kh.handTable;
	       		HandTable ht=null;
	 
	       		for(int i=0;i<al.size();i++){
	       			ht=(HandTable)al.get(i);
		       		if((ht!=null)&&(ht.HSMIDX!=null)){
		       			HSMTable htb=ht.HSMIDX;
		            	   if((htb!=null)&&(htb.status<3)&&(htb.lasttime<tm)){
		            		   x=i;
		            		   tm=htb.lasttime;
		            	   }
		       		}
	       		}
	       		if(x!=-1) return (HandTable)al.get(x); 
	       		else return null; 
       		}
    	}else{
    		ArrayList al=this.hsmTable;
    		for(int i=0;i<al.size();i++){
    			HSMTable  htb=(HSMTable)al.get(i);
    			if((htb!=null)&&(htb.status<3)&&(htb.lasttime<tm)){
         		   x=i;
         		   tm=htb.lasttime;
         	   }
    		}
    		
    		if(x!=-1) {
    			HandTable htbb=new HandTable();
    			htbb.HSMIDX=(HSMTable)al.get(x);
    			return htbb;
    		}
    		else return null;
    	}
    }

 
    
    /**
     * Writes x as decimal digits left-padded with '0' to the buffer's length, e.g. 42 into 4 bytes
     * gives "0042"; if the number has more digits than the buffer, nothing is written.
     */
    private static void int2handle(int x,byte []hd) {
        String c=""+x;
   	 while(c.length()<hd.length) c="0"+c;
        if (hd == null || hd.length < c.length())
            return;
        else
       	  System.arraycopy(c.getBytes(), 0, hd, 0, c.length());
    }
    /**
     * Reverses int2handle: the text must be at least 4 characters and start with '0', else 0 is
     * returned; leading zeros are stripped and the rest parsed, so "0042" gives 42.
     */
    private static int handle2int(byte []hd) {
        String c=new String(hd);
        if (c == null || c.length() < 4)
            return 0;
        if (!c.startsWith("0"))
            return 0;

        while (c.charAt(0) == '0')
            c = c.substring(1);
        return Integer.parseInt(c);
    }
    /**
     * Turns length hex characters into length/2 bytes written from outOff and returns that count.
     * Letters must be lowercase, since anything below 'a' is handled as a digit. Example: "3f"
     * gives 0x3F; an odd trailing character is ignored.
     */
    private static int decode(byte[] in, int inOff, int length, byte[] out, int outOff)
    {
        byte left, right;
        int halfLength = length / 2;

        for (int i=0; i<halfLength; i++)
        {
            left = in[inOff + i * 2];
            right = in[inOff + i * 2 + 1];
   
            if (left < 'a')
            {
                out[outOff] = (byte)((left - '0') << 4);
            }
            else
            {
                out[outOff] = (byte)((left - 'a' + 10) << 4);
            }
            if (right < 'a')
            {
                out[outOff] += (byte)(right - '0');
            }
            else
            {
                out[outOff] += (byte)(right - 'a' + 10);
            }
            outOff++;
        }
        return halfLength;
    }
    /**
     * Reverses l bytes in place from offset by swapping pairs from both ends, e.g. 01 02 03
     * becomes 03 02 01.
     */
    private static void bufrollback(byte[] buf, int offset, int l) {
    	for(int i=0;i<l/2;i++)
    	{
    		byte c= buf[i+offset];
    		buf[i+offset]=buf[l-i-1+offset];
    		buf[l-i-1+offset]=c;
    	}
    }
    /**
     * Reads l bytes from offset as a signed big-endian number and keeps its low 32 bits: 01 00
     * gives 256, a single FF gives -1. Throws when buf is null or l exceeds its length.
     */
    private static int buf2int(byte[] buf, int offset, int l) throws Exception {
    	if (buf != null && l<=buf.length) {
    		byte xx[]=new byte[l];
        	System.arraycopy(buf, offset, xx, 0,l);
        	BigInteger b = new BigInteger(xx);
        	return b.intValue();
        	
    	}
    	throw new Exception("buf2int error");
    }

    /**
     * Incremented on each BaseCmd and XXTets call; its parity sets the order in which HSMs are
     * tried.
     */
    int hsmTurn=0;


 
    /**
     * Returns 0 or an error code from BaseComm, and each reply is appended to r. With
     * needSynchronized false it acts as failover: it moves on after a failure and stops at the
     * first HSM that answers 0. With true it sends the command to every usable HSM in turn under
     * the hsmTable lock and stops at the first failure that is not a connection error. It returns
     * -1 when no HSM is tried.
     */
    public int BaseCmd(boolean needSynchronized,byte[] cmd, int off, int len, byte[] bkhd, ArrayList<byte[]> r) {
      int rc=-1;
      int sl=this.hsmTurn++;
      // Alternate the order in which the HSMs are tried on each call
      HSMTable [] hts=new HSMTable[this.hsmTable.size()];
      // Even turns fill the array backwards: with HSMs [A, B], turn 0 tries B then A and turn 1
      // tries A then B.
      for(int i=0;i<this.hsmTable.size();i++){
      	if ((sl%2)==0)
      		hts[this.hsmTable.size()-i-1]=(HSMTable)this.hsmTable.get(i);
      	else
      		hts[i]=(HSMTable)this.hsmTable.get(i);
      }
    
      for(int i=0;i<hts.length;i++){
    	 HSMTable ht = hts[i];
    	 int errc = 0;
    	 if (ht.status<3)
   	   {
   		        Poolable pb=null;
           	    try{ 
           	    	// Short connections open a new SocketEx for this call; otherwise a pooled one
           	    	// is borrowed, and a failed borrow leaves pb null.
           	    	if(ht.SDLJ){
           	    		pb = new SocketEx(ht.ip+"",ht.port+"",ht.socketliveexpire+"",ht.SocketTimeout+"");
           	    	}else
           	    	  pb=ht.poolhd.get();
           	    } catch(Exception e){
           	    }
           	     if (pb!=null)
           	    {
           	    	// A short connection gets up to two attempts with a reset between them; a
           	    	// pooled connection gets exactly one.
           	    	while (errc < 2) {
	           	    	if(needSynchronized){
	    	            	 synchronized(this.hsmTable) {
		    	          		rc=BaseComm(ht,cmd,off,len, (SocketEx)pb,bkhd,r);
	    	            	 }
	    	            }else{
	    	            	rc=BaseComm(ht,cmd,off,len, (SocketEx)pb,bkhd,r);
	    	           	}
	
	           	    	
	           	    	if(ht.SDLJ && rc!=0){
		           	 		this.log.error("************短连接重新连接*************"+String.format("%04x", rc));
	           	    		errc++;
	           	    		((SocketEx)pb).reset();
	           	    		continue;
	           	    	}
			           	     	    	
	           	    	else if(!ht.SDLJ || rc==0 ){
	           	    		 break;
	           	    	}
           	   
           	    	}
           	    	
           	    
           	    	// A connection error marks this HSM failed and stamps lst, the time that both
           	    	// the check below and ReconnectTask measure from; the connection is closed or
           	    	// returned, and the next HSM is tried.
           	    	if (rc==COMM_CONN_ERROR){
           	    		ht.status=3;
                        this.log.error("Connect to hsm["+ht.ip+":"+ht.port+"] error,please check now ...");
                        ht.lst=System.currentTimeMillis();
                        if(ht.SDLJ){
    						try{ 
    							 ((SocketEx) pb).hsmSocket.close();
    							 pb=null;
    							} catch (Exception e1) {
    						}
    					}else {
    						ht.poolhd.put(pb);
    					}
           	    		continue;
           	    	}
           	    	 
           	    	// Short connections are closed after each use; pooled ones go back to the
           	    	// pool.
           	    	if(ht.SDLJ){
    					try{ 
    						 ((SocketEx) pb).hsmSocket.close();
    						 pb = null;
    						} catch (Exception e1) {
    					}
    				} else {
    					// A failed connection is reset before it goes back, so no other thread has it.
    					if(rc!=0) ((SocketEx)pb).reset();
						ht.poolhd.put(pb);
					}
           	 	  // A failure with needSynchronized ends the call, and a failure without it tries
           	 	  // the next HSM. A success without it ends the call, and a success with it goes
           	 	  // on to the next HSM.
           	 	  if(rc!=0){
           	 		  this.log.error("the hsm["+ht.ip+":"+ht.port +"]["+String.format("%04X", rc)+"].opt is not 000");
                     	
                    	    if (needSynchronized) return rc;
                    	    else continue;

   	               }
           	    	else
           	    	{
           	    		if(!needSynchronized) return rc;
           	    		else continue;
           	    	}
           	   }
           	 else {
           		 this.log.error("Not enough connect pool ...");
           	 }
        
   	   }else{
   		   // A failed HSM returns to status 0 once more than socketliveexpire*600 ms have passed
   		   // since lst (10 gives 6000 ms), but it is not used in this call. Until then the call
   		   // sleeps one second and moves on.
   		   long sysj=System.currentTimeMillis()-ht.lst;
   		   if(sysj>ht.socketliveexpire*600){
   			  this.log.error("HSM["+ht.ip+":"+ht.port +"] is  not connected ...."+sysj);
   			   ht.status=0;
   		   }else  {
   		           try{
   		          	 Thread.sleep(1000); 
   			       }catch(Exception e2){
   			       }
   		   }

   	   }
    }
    

    return rc;
  }
  /**
   * Sends one request on the given connection and reads one reply. It returns 0 and adds the
   * reply, without head, to r, or returns a code showing which check failed. bkhd is the two-byte
   * response code the reply must carry right after the head.
   */
  private int BaseComm(HSMTable ht,byte[] cmd, int off, int len, SocketEx pb, byte[] bkhd, ArrayList<byte[]> r) {
     	byte[] nc;

        int cmdl = 0;

        int ret = BASE_COMM_ERROR_CODE;
  	      int rc = 0;
   if (bkhd == null || bkhd.length < 2) {
	       ret=131074;
           this.log.error("SJJ1310 Comm bkhd error ... ["+ cmdCode(cmd,off,len) +"]");
           return ret;
           }

  try { 
  	if(pb!=null){

        cmdl = ht.head.length + len;
        // The two length bytes are capped at 10240 bytes of head plus command.
        if (cmdl < 0 || cmdl > 10240) {
  	          ret=131080;
                  throw new Exception("发送命令长度异常" +ret);
           }
        // Frame: 2-byte big-endian length, message head, command
        nc = new byte[cmdl + 2] ;
        // Example: a 4-byte head and a 16-byte command give cmdl 20, sent as 0x00 0x14.
        nc[0] = (byte) (cmdl / 256);
        nc[1] = (byte) (cmdl % 256);
        System.arraycopy( ht.head, 0, nc, 2, ht.head.length);
        System.arraycopy(cmd, off, nc, 2 + ht.head.length, len);
        Socket s = pb.hsmSocket;

        // Linger on with timeout 0 makes a close drop unsent data and reset the connection instead
        // of waiting.
        s.setSoLinger(true, 0);
          s.getOutputStream().write(nc);

          nc=new byte[2000];
          InputStream inp=s.getInputStream();
          // A first read of at most 2000 bytes; the rest of a longer reply is read below.
          rc=inp.read(nc);	

          if(rc<2){
      	      ret=131075;
              throw new Exception("SJJ1310 Comm Read Head error ... ["+ cmdCode(cmd,off,len) +"]"+rc);
          }
          int yjjs=rc;
          // Declared reply length, big-endian, masked so bytes above 0x7F do not turn negative; it
          // must lie between 4 and 10240.
          rc=(nc[0]&0xFF) * 256 +(nc[1]&0xFF);	
          if(rc>10240||rc<4){
        	  ret=131076;
              throw new Exception("SJJ1310 Comm Read BackLen error ... [pb="+pb.hashCode()+"]["+ cmdCode(cmd,off,len) +"]["+nc[0]+"],["+nc[1]+"]");
          }
          
          // yjjs counts the bytes already read, including the 2 length bytes. More bytes than
          // declared is an error. Fewer are followed by reads until the whole remainder is in.
          if((rc+2)==yjjs){
        	  byte [] xx=new byte[rc];
        	  System.arraycopy(nc, 2, xx, 0,rc);
        	  nc=xx;
          } else {
        	    if((rc+2)<yjjs) {
      	      ret=131077;
            throw new Exception("SJJ1310 Comm Read Body error2 ... [pb="+pb.hashCode()+"]["+ cmdCode(cmd,off,len) +"]["+nc.length+"]"+rc);
        	    }
        	  // The body was not read completely, read the rest
        	  byte [] xx=new byte[rc];
        	  System.arraycopy(nc, 2, xx, 0,yjjs-2);
        	  // Example: a declared length of 3000 and a first read of 2000 copy 1998 body bytes
        	  // above, and readNBytes blocks here for the other 1002 or until the stream ends.
        	  rc=inp.readNBytes(xx,yjjs-2,xx.length-(yjjs-2));
        	  if (rc+(yjjs-2)!=xx.length){
      	        ret=131077;
                throw new Exception("SJJ1310 Comm Read Body error1 ... [pb="+pb.hashCode()+"]["+ cmdCode(cmd,off,len) +"]["+nc.length+"]"+rc);
        	  }
        	  
        	  nc=xx;
          }
          // The reply must start with the exact head that was sent, then the two bytes of bkhd;
          // only then is everything after the head, response code included, handed back.
          for(int j=0;j<ht.head.length;j++)
          if(nc[j]!=ht.head[j]){
    	      ret=131078;
              throw new Exception("SJJ1310 Comm Response Head error ... [" +cmdCode(cmd,off,len) +"]["+nc.length+"]");
           }
          if((nc[ht.head.length]==bkhd[0])&&(nc[ht.head.length+1]==bkhd[1])){
        	  rc=nc.length-ht.head.length;
        	  byte [] ooo=new byte[rc];
        	  System.arraycopy(nc, ht.head.length, ooo,0,rc);
                  nc=null;
        	  r.add(ooo);
          } else {
    	             ret=131079;
                     throw new Exception("SJJ1310 Comm Response Data error ... [" +cmdCode(cmd,off,len) +"]["+cmdCode(nc,ht.head.length,nc.length-ht.head.length)+"]");
          }
          return 0;
          
  	} 
      else{
    	  ret=131073;
          throw new Exception("connect pool is empty ... "+ret);
      }
  } catch (Exception e) {
 		   // After any failure the connection is reset; a nonzero result from reset changes the
 		   // return value to COMM_CONN_ERROR, which BaseCmd treats as the HSM being unreachable.
 		   if(pb!=null){
                int tb=pb.reset();
                if(tb!=0) ret=COMM_CONN_ERROR;
             
 		   }
 		   this.log.error(e.getMessage()+" HSM ["+ht.ip+"]");

	     return ret;
 	   }

  }
    
    /**
     * Sends the NC command to every usable HSM and expects ND back; the reply is discarded and the
     * result is always an empty string.
     */
    public String GetHSMInfo() {
        String cmd = "NC";
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        BaseCmd(true, cmd.getBytes(), 0, 2, "ND".getBytes(), r);
        return "";
    }

 /**
  * Lookup from algorithm names and single-letter tags to single-letter key tags, filled once when
  * the class loads.
  */
 public static final Hashtable<String, String> TagKey = new Hashtable<String, String>();
    private static final String hexStr = "0123456789ABCDEF";
    static{
        TagKey.put("Z", "");
        TagKey.put("X", "X");
        TagKey.put("U", "U");
        TagKey.put("Y", "Y");
        TagKey.put("T", "T");
        TagKey.put("P", "P");
        TagKey.put("R", "R");
        TagKey.put("L", "L");
        TagKey.put("DES", "Z");
        TagKey.put("DESede", "X");
        TagKey.put("DESede", "U");
        TagKey.put("DESede", "Y");
        TagKey.put("DESede", "T");
        TagKey.put("SM1", "P");
        TagKey.put("SM4", "R");
        TagKey.put("AES", "L");
    }
    /**
     * Builds a string of exactly l random lowercase hex characters by joining UUIDs with their
     * dashes removed and cutting off the excess; l of 0 gives an empty string.
     */
    private static String GenRandomStr(int l,char mode) {
    	 String s="";
    	 while(s.length()!=l){
    		 String r=UUID.randomUUID().toString();
    		 r=r.toLowerCase().replaceAll("-", "");
    		 s=s+r;
    		 if(s.length()>l){
    			 s=s.substring(0, l);
    			 break;
    		 }
    	 }
    	return s;
    }
    /**
     * 32 random lowercase hex characters, the length of one UUID without its dashes.
     */
    private static String GenGUID() {
    	return GenRandomStr(32,'H');
    }
    /**
     * Builds an SH command, sends it and parses the SI reply into a map. Only alg 0 or 1 is
     * accepted (status 98 otherwise). Status starts as 99 and stays so when communication fails or
     * the reply cannot be parsed.
     */
    public  Map<String,String> BhmyJmDcmyTY_SH(int alg,SJJ1310LKKey bhmy,String[] fsyz,
    		int hhmyms,String hhmyyz,SJJ1310LKKey dcmy,String [] dcmyfsyz,String myt1) {
    	Map<String,String> ret=new Hashtable<String,String>();
    	ret.put("status","99:通讯错误");
    	if (alg !=0 && alg !=1 )
    	{
    		ret.put("status","98:算法参数错误");
    		return ret;
    	}
    	
	   String cmd="SH";	  
	   cmd=cmd+(alg==0?"00":"01");
	   // A key given by index is sent as K plus four digits, e.g. index 12 as K0012; otherwise its
	   // type, flag and key text are sent inline.
	   if(bhmy.inx>0)
		 cmd=cmd+"K"+String.format("%04d", bhmy.inx);
	   else
	   cmd=cmd+bhmy.KeyType+bhmy.KeyFlg+bhmy.keys;
	   
	   // The count is written as two digits, and each entry must be exactly 32 characters; other
	   // entries are logged and left out.
	   cmd=cmd+String.format("%02d", fsyz.length);
	   if(fsyz!=null && fsyz.length>0)
	   for(int i=0;i<fsyz.length;i++)
	   if(fsyz[i]!=null && fsyz[i].length()==32)
		   cmd=cmd+fsyz[i];
	   else 
		this.log.error("BhmyJmDcmyTY_SH fsyz error ["+fsyz[i]+"]");
	   
	   cmd=cmd+String.format("%02d",hhmyms);
	   cmd=cmd+hhmyyz;
	   
	   if(dcmy.inx>0)
	   cmd=cmd+"K"+String.format("%04d", dcmy.inx);
	   else
	   cmd=cmd+dcmy.KeyType+dcmy.KeyFlg+dcmy.keys;
	   if(dcmyfsyz!=null && dcmyfsyz.length>0){
	       
		   cmd=cmd+String.format("%02d", dcmyfsyz.length);
		   for(int i=0;i<dcmyfsyz.length;i++)
			   if(dcmyfsyz[i]!=null && dcmyfsyz[i].length()==32)
				   cmd=cmd+dcmyfsyz[i];
		   else 
			this.log.error("BhmyJmDcmyTY_SH dcmyfsyz error ["+dcmyfsyz[i]+"]");
	   }
	   // myt1 is prefixed with half its byte length as two hex digits, e.g. 32 hex characters give
	   // 10.
	   cmd=cmd+String.format("%02x",myt1.getBytes().length/2)+myt1;
	 
	   byte[] cmdb = cmd.getBytes();
       ArrayList<byte[]> r = new ArrayList<byte[]>();
       byte[] outb;
       this.log.info("发送给加密机命令："+msgCode(cmd));
       int rc = BaseCmd(false, cmdb, 0, cmdb.length , "SI".getBytes(), r);
       if (rc == 0) {
    	   if(r.size()!=0 && r.get(0).length>=2){    	
	        outb = r.get(0);
	        cmd=new String(outb);
	   	    this.log.info("从加密机获得的响应："+msgCode(cmd));
	        // The first two characters are the SI response code; the next two are the HSM's result
	        // code, which chooses the status below.
	        cmd=cmd.substring(2);
	        String s=cmd.length()>=2?cmd.substring(0,2):"-";
	        if(!isMathString(s)) return ret;
	        switch (Integer.parseInt(s)) {
	        case 0:
	    		cmd=cmd.substring(2);   
		        if(cmd.length()<20) return ret;
		        try{
	    		s=cmd.substring(0,4);
	    		// The success body is four hex length characters, then twice that many characters
	    		// of mwk, then 16 characters of jyz. Example: length 0010 gives 32 characters of
	    		// mwk and a body of 52.
	    		if (Integer.parseInt(s, 16)*2+4+16 != cmd.length()) return ret;
	    		
	    		cmd=cmd.substring(4);
	    		int os=Integer.parseInt(s, 16)*2;
	    		ret.put("mwk",cmd.substring(0,os));
	    		ret.put("jyz",cmd.substring(os));
		        }catch(Exception ss){
		          return ret;
		        }
	    		ret.put("status", "00:成功");
		        return ret;
		    case 1:
		    	ret.put("status", "01:计算（校验）失败");
		    	cmd=cmd.substring(2);
	    		ret.put("R-MAC", cmd);
	    		return ret;
		    case 3:
		    	ret.put("status", "03:非法的加密算法模式");
		    	return ret;
		    case 4: 
		    	ret.put("status", "04:非法的密钥类型");
		    	return ret;
		    case 9:
		    	ret.put("status", "09:非法的密钥导出个数");
		    	return ret;
		    case 10:
		    	ret.put("status", "10:密钥不符合奇校验");
		    	return ret;
		    case 15:
		    	ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
		    	return ret;
		    case 21:
		        ret.put("status", "21:非法的密钥索引");
		        return ret;			    	
		    case 26:
		    	ret.put("status", "26:非法的密钥标识(或不支持的算法)");
		    	return ret;
		    case 32:
		    	ret.put("status", "32:非法的ICV使用模式");
		    	return ret;
		    case 34:
		    	ret.put("status", "34:非法的MAC算法模式");
		    	return ret;
		    case 36:
		    	ret.put("status", "36:非法的分散级数");
		    	return ret;
		    case 39:
		    	ret.put("status", "39:非法的数据填充方式");
		    	return ret;
		    case 41:
		    	ret.put("status", "41:无主密钥或加密卡运算单元错误");
		    	return ret;
		    case 45:
		    	ret.put("status", "45:密钥不存在");
		    	return ret;
		    case 80:
		    	ret.put("status", "80:非法的数据长度");
		       return ret;
		    default:
		       return ret;
	        }
    	 }else
    	   return ret;
       }
      return ret;
    }
    /**
     * Builds an S0 command, sends it and parses the S1 reply; only alg 3 or 1 is accepted. Fields
     * go in this order: algorithm, two-digit macOff, key, fsyz entries, hhmyms, hhmyyz, two-digit
     * pad, data length plus data, then iv.
     */
    public  Map<String,String> TysjMAC_S0(int alg,int macOff,SJJ1310LKKey ymy,String[] fsyz,
    		int hhmyms,String hhmyyz,int pad,String srsj,String iv) {
    	Map<String,String> ret=new Hashtable<String,String>();
    	ret.put("status","99:通讯错误");
    	if (alg !=3 && alg !=1)
    	{
    		ret.put("status","98:算法参数错误");
    		return ret;
    	}
    	
	   String cmd="S0";
	   cmd=cmd+(alg==3?"03":"01");
	   cmd=cmd+String.format("%02d", macOff);
	   if(ymy.inx>0)
		 cmd=cmd+"K"+String.format("%04d", ymy.inx);
	   else
	   cmd=cmd+ymy.KeyType+ymy.KeyFlg+ymy.keys;
	   
	   cmd=cmd+String.format("%02d", fsyz.length);
	   if(fsyz!=null && fsyz.length>0)
	   for(int i=0;i<fsyz.length;i++)
	   if(fsyz[i]!=null && fsyz[i].length()==32)
		   cmd=cmd+fsyz[i];
	   else 
		this.log.error("BhmyJmDcmyTY_SH fsyz error ["+fsyz[i]+"]");
	   
	   cmd=cmd+String.format("%02d",hhmyms);
	   cmd=cmd+hhmyyz;

	   cmd=cmd+String.format("%02d",pad);
	   
	   // The length is the character count of srsj in four hex digits, e.g. 16 characters give
	   // 0010; null or empty data sends 0000 and no data.
	   if(srsj!=null&&srsj.length()>0)
	     cmd=cmd+String.format("%04x",srsj.length())+srsj;
	   else
	     cmd=cmd+String.format("%04x",0);
		   
	   cmd=cmd+iv;
	   byte[] cmdb = cmd.getBytes();
       ArrayList<byte[]> r = new ArrayList<byte[]>();
       byte[] outb = null;

       this.log.info("发送给加密机命令："+msgCode(cmd));
       int rc = BaseCmd(false, cmdb, 0, cmdb.length, "S1".getBytes(), r);
       
       if (rc == 0) {
    	   if(r.size()!=0 && r.get(0).length>=2){
    	    if (r.size() > 0)
	        {
	        outb = r.get(0);
	        r.remove(0);
	        }
	        cmd = new String(outb);
		    this.log.info("从加密机获得的响应："+msgCode(cmd));
	        cmd=cmd.substring(2);
	        String s=cmd.length()>=2?cmd.substring(0,2):"-";
	        if(!isMathString(s)) return ret;
	        switch (Integer.parseInt(s)) {
	        case 0:
	    		cmd=cmd.substring(2);   
			    // On success everything after the result code is returned as mwk, but only when it
			    // is longer than four characters; otherwise status stays 99.
			    if(cmd.length()>4){
			        try{
			            ret.put("mwk",cmd);
			        }catch(Exception ss){
			            return ret;
			        }
			        ret.put("status", "00:成功");
			    }
			    return ret;
		    case 1:
			    ret.put("status", "01:计算（校验）失败");
	    		cmd=cmd.substring(2);
			    ret.put("R-MAC", cmd);
			    return ret;
		    case 3:
		    	ret.put("status", "03:非法的加密算法模式");
			    return ret;
		    case 4: 
		    	ret.put("status", "04:非法的密钥类型");
		    	return ret;
		    case 9:
		    	ret.put("status", "09:非法的密钥导出个数");
		    	return ret;
		    case 10:
			    ret.put("status", "10:密钥不符合奇校验");
			    return ret;
		    case 15:
		    	ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
			    return ret;
		    case 21:
			    ret.put("status", "21:非法的密钥索引");
			    return ret;			    	
		    case 26:
			    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
			    return ret;
		    case 32:
			    ret.put("status", "32:非法的ICV使用模式");
			    return ret;
		    case 34:
			    ret.put("status", "34:非法的MAC算法模式");
			    return ret;
		    case 36:
			    ret.put("status", "36:非法的分散级数");
			    return ret;
		    case 39:
			    ret.put("status", "39:非法的数据填充方式");
			    return ret;
		    case 41:
			    ret.put("status", "41:无主密钥或加密卡运算单元错误");
			    return ret;
		    case 45:
			    ret.put("status", "45:密钥不存在");
			    return ret;
		    case 80:
			    ret.put("status", "80:非法的数据长度");
			    return ret;
		    default:
			    return ret;
	        }
	    	   
        }
      }
      return ret;
    }
    
    /**
     * Builds an S3 command with the same field layout as S0 but without macOff, and expects S4
     * back; only alg 0 or 1 is accepted.
     */
    public  Map<String,String> Tysjjm_S3(int alg,SJJ1310LKKey jmmy,String[] fsyz,int hhmyms,String hhmyyz,int pad,String srsj,String iv) {
    	Map<String,String> ret=new Hashtable<String,String>();
    	ret.put("status","99:通讯错误");
    	if (alg !=0 && alg !=1)
    	{
    		ret.put("status","98:算法参数错误");
    		return ret;
    	}
    	
	   String cmd="S3";	  
	   cmd=cmd+(alg==0?"00":"01");

	   if(jmmy.inx>0)
		 cmd=cmd+"K"+String.format("%04d", jmmy.inx);
	   else
	   cmd=cmd+jmmy.KeyType+jmmy.KeyFlg+jmmy.keys;
	   
	   cmd=cmd+String.format("%02d", fsyz.length);
	   if(fsyz!=null && fsyz.length>0)
	   for(int i=0;i<fsyz.length;i++)
	   if(fsyz[i]!=null && fsyz[i].length()==32)
		   cmd=cmd+fsyz[i];
	   else 
		this.log.error("BhmyJmDcmyTY_SH fsyz error ["+fsyz[i]+"]");
	   
	   cmd=cmd+String.format("%02d",hhmyms);
	   cmd=cmd+hhmyyz;

	   cmd=cmd+String.format("%02d",pad);
	   
	   if(srsj!=null&&srsj.length()>0)
	     cmd=cmd+String.format("%04x",srsj.length())+srsj;
	   else
	     cmd=cmd+String.format("%04x",0);
		   
	   cmd=cmd+iv;
	   byte[] cmdb = cmd.getBytes();
       ArrayList<byte[]> r = new ArrayList<byte[]>();
       byte[] outb = null;

       this.log.info("发送给加密机命令："+msgCode(cmd));
       int rc = BaseCmd(false, cmdb, 0, cmdb.length, "S4".getBytes(), r);
       
       if (rc == 0) {
    	   if(r.size()!=0 && r.get(0).length>=2){
    	    if (r.size() > 0)
	        {
	        outb = r.get(0);
	        r.remove(0);
	        }
	        cmd = new String(outb);
		    this.log.info("从加密机获得的响应："+msgCode(cmd));
	        cmd=cmd.substring(2);
	        String s=cmd.length()>=2?cmd.substring(0,2):"-";
	        if(!isMathString(s)) return ret;
	        switch (Integer.parseInt(s)) {
	        case 0:
	    		cmd=cmd.substring(2);   
		     	   if(cmd.length()<4) return ret;
		        try{
	        		s=cmd.substring(0,4);
	    	    	// After S4, the result code and four length characters, the body must be
	    	    	// exactly L raw bytes, where L is the hex length. Those bytes, from offset 8
	    	    	// of the reply, are returned as lowercase hex. Example: L of 0010 needs a
	    	    	// 24-byte reply and yields 32 hex characters.
	    	    	if (Integer.parseInt(s, 16)+4 != (outb.length-2-2)) return ret;
	    	    	String sssx="";
	    	    	byte [] sss=new byte[Integer.parseInt(s, 16)*2];
	    	    	for(int ii=0;ii<Integer.parseInt(s, 16);ii++)
	    	    	{
	    	    		sssx=sssx+String.format("%02x", outb[ii+8]);
	    	    		
	    	    	}
	    	    	ret.put("mwk",sssx);
		        }catch(Exception ss){
		          return ret;
		        }
	    			
	    		ret.put("status", "00:成功");
		        return ret;
		    case 1:
		    	ret.put("status", "01:计算（校验）失败");
	    		cmd=cmd.substring(2);
	    		ret.put("R-MAC", cmd);
	    		return ret;
		    case 3:
		    	ret.put("status", "03:非法的加密算法模式");
		    	return ret;
		    case 4: 
		    	ret.put("status", "04:非法的密钥类型");
		    	return ret;
		    case 9:
		    	ret.put("status", "09:非法的密钥导出个数");
		    	return ret;
		    case 10:
		    	ret.put("status", "10:密钥不符合奇校验");
		    	return ret;
		    case 15:
		    	ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
		    	return ret;
		    case 21:
		        ret.put("status", "21:非法的密钥索引");
		        return ret;			    	
		    case 26:
		    	ret.put("status", "26:非法的密钥标识(或不支持的算法)");
		    	return ret;
		    case 32:
		    	ret.put("status", "32:非法的ICV使用模式");
		    	return ret;
		    case 34:
		    	ret.put("status", "34:非法的MAC算法模式");
		    	return ret;
		    case 36:
		    	ret.put("status", "36:非法的分散级数");
		    	return ret;
		    case 39:
		    	ret.put("status", "39:非法的数据填充方式");
		    	return ret;
		    case 41:
		    	ret.put("status", "41:无主密钥或加密卡运算单元错误");
		    	return ret;
		    case 45:
		    	ret.put("status", "45:密钥不存在");
		    	return ret;
		    case 80:
		    	ret.put("status", "80:非法的数据长度");
		       return ret;
		    default:
		       return ret;
	        }
    	 }else
    	   return ret;
       }
      return ret;
    }
	
    private static void test(){
    	byte[] bytes = new byte[2];
    	    bytes[0]=(byte)0x94;
    	    bytes[1]=(byte)0x94;
    	    int cc=(bytes[0]&0xFF)*256;
    	    cc=cc+bytes[0];

    }
   
    /**
     * Timing check on the first HSM in alternating order that gives a pooled connection. It sends
     * one fixed command 10000 times on that connection expecting A9, then returns the connection.
     * It prints the delay before the loop and the rate in commands per second, e.g. 5000 ms gives
     * 2000.0.
     */
    public void XXTets() {
        int rc = -1;
        int sl=this.hsmTurn++;
        byte[] cmd="A8000K2000K2000X".getBytes();
        byte[] bkhd="A9".getBytes();
        System.out.println(new Date());
        long startTime=System.currentTimeMillis();
        
        HSMTable [] hts=new HSMTable[this.hsmTable.size()];
        for(int i=0;i<this.hsmTable.size();i++){
        	if ((sl%2)==0)
        		hts[this.hsmTable.size()-i-1]=(HSMTable)this.hsmTable.get(i);
        	else
        		hts[i]=(HSMTable)this.hsmTable.get(i);
        }
      
          for(int i=0;i<hts.length;i++){
        	 HSMTable ht = hts[i];
        	 int errc = 0;
        	 if (ht.status<3)
       	   {
       		        Poolable pb=null;
       	    	  pb=ht.poolhd.get();
       	     if (pb!=null)
       	    {
       	    	long loopStart=System.currentTimeMillis();
       	           	    try{
       	    	    int ii=0;
       	    	    while(ii++<10000){
       	    	 ArrayList r = new ArrayList<byte[]>();
       	            this.BaseComm(ht,cmd,0,16,(SocketEx)pb,bkhd,r);
       	    	}
       	        } catch(Exception ss){
       	        	ss.printStackTrace();
       	        }
       	    	    long loopEnd=System.currentTimeMillis();
       	        	ht.poolhd.put(pb);
       	        	System.out.println("时间差["+(loopStart-startTime)+"]["+(float)(10000l*1000l/(loopEnd-loopStart))+"]");
             	    System.out.println(new Date());
      	           return ;
        }
        
   }
     
      }
    }
    
    /**
     * Turns pairs of hex digits, in either case, into bytes, e.g. "0A1f" gives 0x0A 0x1F; the
     * string must have an even length.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
     
    
    /**
     * Sends two fixed binary commands, the second only after the first gets an EP reply. Any
     * failure prints an error line and stops, and the TW reply to the second is not examined.
     */
    public void testRSA(){
    	byte[] cmd1 = hexStringToByteArray("454F303130818702818100AF025B128DABB78A478A3B5D83BFA61B61B27E675213F61E1E1AC5B16DB0E3F04CE9864742166A88B39C21556119B44B3FD78EB19D47207B43A5196502ACED64FC9B7B683154CD6CF508258C03F83FA45FBF83CD55F4BB075A1684EB825BC6F5A1083C4FAA424551B6DC53FD2CE14CCDA5D91D6433885C12CCE367776006407D02010312345678");
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        this.log.info("发送给加密机命令："+cmd1);
        int rc = BaseCmd(false, cmd1, 0, cmd1.length , "EP".getBytes(), r);

    	if (rc == 0) {
    	   if(r.size()!=0 && r.get(0).length>=2){ 
    		   byte[] cmd2 = hexStringToByteArray("545630313030305835374443383742334535393136463739433743444135353943414342414242363030393930818702818100AF025B128DABB78A478A3B5D83BFA61B61B27E675213F61E1E1AC5B16DB0E3F04CE9864742166A88B39C21556119B44B3FD78EB19D47207B43A5196502ACED64FC9B7B683154CD6CF508258C03F83FA45FBF83CD55F4BB075A1684EB825BC6F5A1083C4FAA424551B6DC53FD2CE14CCDA5D91D6433885C12CCE367776006407D020103123456783B69702417");
	   	    this.log.info("发送给加密机命令："+cmd2);
	        r = new ArrayList<byte[]>();
	        rc = BaseCmd(false, cmd2, 0, cmd2.length , "TW".getBytes(), r);
	    	if (rc == 0) {
	    	   if(r.size()!=0 && r.get(0).length>=2){
	    		   
	    	   }else {
	    		   System.out.println("----------------------.RSA Error ----------------------.");
	    		   return;
	    	   }
	    	}else {
   		     System.out.println("----------------------.RSA Error ----------------------.");
   		     return;
	    	}
    	   }else {
		     System.out.println("----------------------.RSA Error ----------------------.");
		     return;
    	   }
    	}else {
		     System.out.println("----------------------.RSA Error ----------------------.");
		     return;
    	}
    }
    
    /**
     * Writes each byte as two uppercase hex digits, high nibble first, e.g. 0x0A 0xFF gives
     * "0AFF"; null gives null.
     */
    public static String byteToHexString(byte[] b) {
        if (b == null) return null;

        StringBuffer sb = new StringBuffer(b.length * 2);

        for (int i = 0; i < b.length; i++) {
            sb.append(hexStr.charAt((b[i] & 0xF0) >> 4));
            sb.append(hexStr.charAt((b[i] & 0x0F) >> 0));
        }

        return sb.toString();
    }

}
