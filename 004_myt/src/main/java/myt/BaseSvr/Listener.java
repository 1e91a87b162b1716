package myt.BaseSvr;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

/*
 *
 * 执行监听网路连接的一个端口(端口必须os-level分离)
 */

public class Listener extends Thread{
	private ServerSocket listener;
	private int port;
    String serviceName;
	Set connections;
    private Service runService;
    private boolean stop_flag = false;
	int maxConn;
    private PrintWriter log = new PrintWriter(System.err, true);
    private ThreadGroup group;
	private int currentConnections=0;
    Server server;
	Socket client = null;

	/*
	 *
	 * 得到一个服务和给出的端口并开始监听新的连接或是消耗以关闭本身通讯
	 * 监听者开始监听一个端口使用一个ServerSocket对象的实例
	 *
     * @param            service  真正实际执行的需要与之建立连接的服务模型
	 *
	 */

	public Listener(Server server,int port,Service service,int maxConn,boolean blocking)throws IOException{
		this.server = server;
		this.port = port;
		this.serviceName = service.getClass().getName();
		this.maxConn = maxConn;
        this.group = server.threadGroup;
        this.connections = server.connections;

             // Create the ServerSocket
       listener = new ServerSocket(this.port);//can throw an IOException

            // For non-blocking mode, set a timeout on accept().
            // Set to 600 seconds.
        if(!blocking) listener.setSoTimeout(10 * 60 * 1000);
		runService = service;
        if(!stop_flag) {

    		// Starts maxConn worker threads in the server's thread group. Names join the service
    		// class name, port and index, e.g. class Foo, port 8000, index 2 gives "Foo80002".
    		for(int i=0; i < this.maxConn; i++)
    		{
    			ConnectionHandler currentThread = new ConnectionHandler(server);
    			Thread connection = new Thread(group, currentThread, this.serviceName+this.port+i);
    			connection.start();
    		}			
		}
		else
			throw new IllegalArgumentException("系统并发连接限制已经超过最大值!！");
	}

	//
	// Constructor for a non-blocking Server.
	//
	public Listener(Server server,int port,Service service,int maxConn) throws IOException {
			this(server,port, service, maxConn, false);
	}


     // Ask this listener to stop
	public void pleaseStop() {
            // Closing the ServerSocket makes a blocked accept throw, and the interrupt wakes the
            // thread, so the run loop sees the flag.
            stop_flag = true;
            try {
                listener.close();
            }
            catch (Exception ignore) {;}
            this.interrupt();

	}

	public void run(){

		// Accept timeouts and other errors just restart the loop. Only stop_flag ends it.
		while(!stop_flag) {
			try{
				client = listener.accept();//构成阻塞
				this.addConnection(client, runService);
			} catch(Exception e)
			{
     			continue;
			}
		}				
			// Only the most recently accepted client is closed here.
			try{
				if(client != null)
					client.close();
			}catch(java.io.IOException ioe){}

	}
/*
	*
	* 加一个 socket connection 到这个应用,
	* 把它 handed off 到 connection handler,
	* 如果 handler 拒绝，回复 "Server is busy" 并关闭连接.
	*
	*
	* @param   socket   The socket connection
    */

	private synchronized void addConnection(Socket s,Service service) {
		// When the queue is full, it drains the bytes already sent, without waiting for more,
		// replies "Server is busy" and closes.
		if(!ConnectionHandler.requestToHandler(s,service,server)) {
			try{
				System.out.println(s.getInputStream().available());
				byte r[] = new byte[s.getInputStream().available()];
				s.getInputStream().read(r);
				s.getOutputStream().write("Server is busy".getBytes());
				s.close();
			}catch(IOException e){}

		}

	}
}
