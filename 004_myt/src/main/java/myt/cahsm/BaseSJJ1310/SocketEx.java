/*
 * Holds a TCP socket to one host and port and reconnects it on a timer: the constructor parses
 * string settings and connects through reset, and smell reconnects once expireTime minutes have
 * passed since prvtime.
 */
package myt.cahsm.BaseSJJ1310;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import myt.ObjectPool.Recyclable;

public class SocketEx implements Recyclable{
	
	public boolean resetFlg = false;
	  public SocketEx(String ip, String port,String exp,String socketTimeout) throws Exception {          
              this.ip =ip;
              this.port = Integer.parseInt(port);              
              expireTime = Integer.parseInt(exp);
        	  this.socketTimeOut = Integer.parseInt(socketTimeout);
              // Expiry outside 0 to 100 minutes becomes 10, e.g. "150" gives 10.
              if (expireTime > 100 || expireTime <0) expireTime = 10;
              reset();
	  }
	
	public int reset() {
		try {
			try {
				if (hsmSocket != null && !hsmSocket.isClosed())
					hsmSocket.close();
			} catch (Exception ex) {
			}
			hsmSocket = new Socket();
			// Seconds bound both connecting and every read; 5 gives 5000 ms.
			hsmSocket.connect(new InetSocketAddress(ip, port),
					socketTimeOut * 1000);
			hsmSocket.setSoTimeout(socketTimeOut * 1000);
			return 0;
		} catch (Exception ex) {
			try {
				hsmSocket.close();
			} catch (Exception er) {
				er.printStackTrace();
			}
			return 1;
		}
	}

	public void recycle() 
    {
      System.out.println("SocketEx recycle ...");
    }

	public void smell() throws Exception{
		long ct = System.currentTimeMillis();
		// prvtime starts at 0, so with expiry set the first call reconnects; 0 disables it.
		if (expireTime >0 && ct - prvtime >  expireTime * 60* 1000) {
			System.out.println("定时重新连接HSM[" + ip + ":" + port + "]"
					+ new Date().toLocaleString());
			if(reset() ==0)
				prvtime = ct;						
		}
	}
	
	public Socket hsmSocket;
	public String ip;
	public int port;
	public long prvtime;
	public int expireTime;
        public int socketTimeOut;
}
