/*
 * Hands accepted sockets to a pool of worker threads through one static FIFO queue.
 * requestToHandler appends a {socket, service, server} triple and wakes the workers. In each
 * worker's run loop, the worker waits until the queue is non-empty and takes the oldest entry. It
 * registers the socket with its Server, serves it through the Service, and finally unregisters the
 * socket, which also closes it. The queue and the checkOut counter are static, so every handler of
 * every listener shares them.
 */
package myt.BaseSvr;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

/*
 *
 * 工人类,分派对每一个客户机里面的资源一个工人,并处理
 * 它请求的服务等等
 */


public class ConnectionHandler implements Runnable {
	private Socket socket ;
	private static String stopService="";
	private static List pools = new LinkedList();
	private PrintWriter log = new PrintWriter(System.err, true);
	private static int checkOut = 0;
	private int maxConn;
	private Server server;
	private static boolean stop_flag = false;

	public ConnectionHandler(Server server) {
		this.server = server;
	}

	public void run(){
		while(true)
		{
		Object[] request;
		synchronized(pools){
        		// The emptiness check sits in a loop because notifyAll wakes every waiting worker,
        		// and only one of them gets the entry.
        		while(pools.isEmpty()){
           		 try{
              		 	pools.wait();
          			  }catch(InterruptedException e){
                		log.println(e.getMessage());
          			  }
   		  }
            	  request = (Object[])pools.remove(0);
            	  socket = (Socket)request[0];
            	  server = (Server)request[2];
		  server.addConnections(socket);
             	  // checkOut counts sessions taken off the queue that have not yet finished. It is
             	  // lowered in handleConnection's finally block.
             	  checkOut++;
		}
  		synchronized(this){
        		handleConnection(socket, (Service)request[1]);
  		}
		}
	}
	/*
	*
	* 当我们有一个连接入网站,把这个 socket connection 放入池中,
	* 并 wake up 等待的工人,这里用了一个池的策略.
	*
	*
	* @param socket  The socket connection to process
	* @return boolean   池未满则返回true，如果池已满我们拒绝它
    */

	public static boolean requestToHandler(Socket socket, Service service, Server server) {
		// Once 300 or more requests are queued, the request is refused. The Listener then answers
		// "Server is busy" and closes the socket.
		if(pools.size() >= 300)
		{
			System.out.println("服务器对更多的请求不作排队处理了,而是设置障碍,而后返回");
			return false;
		}
		synchronized(pools)
		{
        	// Adding at index size() appends to the tail. Together with remove(0) in run, this
        	// gives first-in, first-out order.
        	pools.add(pools.size(), new Object[] {socket, service, server});
        	pools.notifyAll();
		}
        return true;        
    }

    public static int getCurrentConnections()
	{
		return checkOut;
	}

	public void handleConnection(Socket socket, Service s)
	{
		try
		{
			System.out.println(Thread.currentThread().getName() +"工兵开始工作...");
			socket.getInputStream();
			socket.getOutputStream();
			s.serve(socket);
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			// removeConnections closes the socket as well, so a Service need not close it itself,
			// even when serve throws.
			server.removeConnections(socket);
			checkOut--;
			System.out.println(Thread.currentThread().getName()+"工兵结束会话...");
		}
	}

}
