/*
 * Registers listening services by port and keeps count of live connections. The constructor sets a
 * budget of worker threads. addService takes maxConn workers from that budget and builds a
 * Listener for the port, which starts that many ConnectionHandler threads. It then stores the
 * Listener by port and starts it. removeService stops the Listener and puts its share back into
 * the budget. Workers call addConnections and removeConnections to keep the socket set and counter
 * current, and displayStatus prints both. Every stateful method synchronizes on the Server.
 */
package myt.BaseSvr;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/*
 *
 * 一个类定义为 SuperClass 里面的公共字段，这样可以被其它继承
 * 这个控制连接最大可能使用的连接数。
 */


public class Server{
	/**
	 * Maps an Integer port to the Listener running on it.
	 */
	protected Map services;
	Set connections;
	int maxConnections;
	/**
	 * The part of the limit not yet reserved by a running service.
	 */
	int freeConn;
	ThreadGroup threadGroup;
	private int currentConn;
    private PrintWriter log = new PrintWriter(System.out, true);
	public boolean connected = false;
	public Properties proPort;
	public Properties proNum;

	public synchronized void setControlFlag()
	{
		connected = true;
	}

	public synchronized void removeControlFlag()
	{
		connected = false;
	}

	public void setProperty(Properties proPort,Properties proNum)
	{
		this.proPort = proPort;
		this.proNum = proNum;
	}
	/*
	 *
	 * 创建一个新的Server实例，我们有一个参数去限制并发连接
	 *
     * @param            limit  最大并发连接
	 *
	 */

	public Server(int limit){
		this.maxConnections = limit;
		freeConn = maxConnections;
		// The thread group is named "myt.BaseSvr.Server".
		this.threadGroup = new ThreadGroup(Server.class.getName());
		this.currentConn = 0;
		services = new HashMap();
		// The argument is only an initial capacity. The set itself can grow past maxConnections.
		connections = new HashSet(maxConnections);
	}




	/*
	 *
	 * 对每一个服务，服务器有一个监听者进程在一个参数port指定端口监听，
	 * 一个自己的服务接口自己实现，每个connection通过很多线程处理
	 *
     * @param            service  要启动的服务
	 * 					 port 监听的端口
	 * @throws <tt>IOException</tt> 如果监听不能初始化
	 */

	 public synchronized void addService(Service service, int port, int maxConn) throws IOException {
        String servicename = service.getClass().getName();
        Integer key = new Integer(port);
		// We don't allow two different listeners on the same port
        if (services.get(key) != null)
			throw new IllegalArgumentException("端口:"+port+"已经被占用!");
		// The reservation succeeds only if enough budget remains. With a limit of 25, two default
		// services leave 5. A third asking for 10 gets -1, is not started, and freeConn stays 5.
		if(getfreeConnections(maxConn) >=0) {
        	Listener listener = new Listener(this,port,service,maxConn); // Create listener
			// The Listener is stored only after its constructor has bound the port and started its
			// workers.
			services.put(key, listener); // Save it in the table
			log.println("启动"+servicename + "服务在" + port + "端口上");
			listener.start(); // Start listening
		} else {
			System.err.println("系统并发连接限制已经达到最大值!");
			System.err.println("服务"+servicename+" 启动失败!");
		} 
  
	}

	public synchronized void addService(Service service, int port) throws IOException {
		// Reserves 10 worker threads by default.
		addService(service,port,10);
	}


/*
	*
	* 删除一个服务，如果这个服务正运行在给出的端口上
	*
	*
	* @param port  指定端口
    */

	public synchronized boolean removeService(int port) {
        Integer key = new Integer(port);
        Listener listener = (Listener) services.get(key); // Look up service

		if (listener == null) {
            log.println("Service  isn't started on port " + port);
            return false;
        }

        services.remove(key);
        listener.pleaseStop(); // Stop the service

        // Returns the service's reservation so that a later addService can use it.
        freeConn += listener.maxConn;
        log.println("关闭 " + listener.serviceName + " 服务在 " + port + "端口上");
        return true;

	}

/*
	*
	* 显示当前系统状态
	*
	*
	* @param out  输出目标
    */

	public synchronized void displayStatus(PrintWriter out) {
        Iterator keys = services.keySet().iterator();
        while(keys.hasNext()) {
            Integer port = (Integer) keys.next();
			Listener listener = (Listener)services.get(port);
            out.println("服务" + listener.serviceName + "运行" + port + "\n");
        }
		out.println("连接限制为" + maxConnections);

		Iterator conns = connections.iterator();
		while(conns.hasNext()){
			Socket s = (Socket) conns.next();
			int sport = s.getLocalPort();
			// The socket's local port is the listening port of the Listener that accepted it, so
			// this finds its service entry.
			Listener listen = (Listener)services.get(new Integer(sport));
			String servicename = listen.serviceName;
			out.println("服务"+servicename+"响应请求在"+s.getInetAddress().getHostAddress()+ "的" + sport +"端口上"+"\n");
		}
		out.println("当前连接数为" + currentConn);
		out.println("当前系统空闲连接数为" + freeConn);

	}
/*
	*
	* 从空闲连接数中分配 maxConn 个连接;
	* return 剩余的空闲连接数, -1 if 空闲连接数不足
	*
	* @param maxConn  要分配的连接数
    */

	private synchronized int getfreeConnections(int maxConn){
		int num=-1;
		if(freeConn>=maxConn)
		{
			freeConn -= maxConn;
			num = freeConn;
		}

		return num;
	}

	public synchronized int getConnections()
	{
		return currentConn;	
	}


/*
	*
	* 工人通过下面的方法登记和注销所使用的 connections,
	* 并计数当前连接数.
	*
    */

	public synchronized int addConnections(Socket s) {
		connections.add(s);
        // Post-increment, so the caller gets the count as it was before this connection.
        return currentConn++;
    }


	public synchronized int removeConnections(Socket s) {
		connections.remove(s);
		try{
			// The socket is closed after it leaves the set. A failed close is only printed.
			s.close();
		}catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
        // Post-decrement, so the count returned is the one before removal.
        return currentConn--;
    }

/*
	*
	* Get 一个规定的连接数
	*
	*
	* @param connections  限制
    */

	public synchronized int getConnections(int connections) {
		 int num=0;
		 // Works like getfreeConnections. With freeConn at 5, asking for 3 leaves 2 and returns 2.
		 // Asking for 6 returns -1 and leaves 5 untouched.
		 if((num=freeConn-connections)>=0) {
			freeConn = num;
		 } else num = -1;
	 	 return num;
 	}


/*
	*
	* 返回当前空闲连接数
	*
    */

	private synchronized int getFreeConn() {
		return freeConn;
	}

}
