package myt.BaseSvr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/*
 *
 * Service 是一个很简单的接口,定义了serve()方法
 * 每一个Service 接受数据，发射数据
 * 通过与他们连接的sockets
 */


public interface Service {
	/**
	 * Stream-based entry point. ConnectionHandler calls only serve(Socket).
	 */
	void serve(InputStream piped_in,OutputStream piped_out) throws IOException;// Serve a connection

/*
	*
	* 工人们开始call它handle一个一个连接
	* 在这个接口里面处理了所有详细的IO
	*
	*
	* @param sock Socket connection 
    */
	public void serve(Socket sock) throws IOException; // Serve a connection

}
