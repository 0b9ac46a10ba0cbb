/*
 * Runs a SynchStream over a TCP socket. Either an already connected socket is wrapped and its
 * threads start during construction, or a host and port are kept and connect opens the socket,
 * with an optional timeout in milliseconds, before starting the threads. close stops the threads
 * and then closes the socket.
 */
package net.i314.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <p>Title: i314.net</p>
 *
 * <p>Description: 基于Socket接口的客户端实现。除使用已建立socket的构造函数外，需调用connect方法进行连接</p>
 *
 */
public abstract class TcpConnection extends SynchStream{
	private  Socket socket = null;
  private String server;
  private int port;
  //连接超时时间,单位为毫秒
  private int timeout;

	public TcpConnection(Socket newsocket, StreamCoder coder)throws IOException{
    //构造函数，使用已经建立连接的socket，并启动收发线程。
    super(newsocket.getInputStream(),newsocket.getOutputStream(),coder,newsocket.toString());
    this.socket = newsocket;
    // Host and port come from the remote end of the given socket.
    this.server = socket.getInetAddress().getHostAddress();
    this.port = socket.getPort();
  }

  public TcpConnection(String server, int port, StreamCoder coder){
    //构造函数，不会主动发起连接，请调用connect方法
    super(coder);
    this.server = server;
    this.port = port;
  }

  public TcpConnection(String hostname,int port,StreamCoder coder,int timeout){
  	//构造函数，用于客户端tcp，不会主动发起连接，请调用connect方法
  	super(coder);
    this.server = hostname;
    this.port = port;
    this.timeout = timeout;
  }

  public void connect()throws UnknownHostException, IOException{
    // A timeout of 0, which the first two non-socket constructors leave, uses the plain Socket
    // constructor with no timeout of its own.
    if(this.timeout > 0){
    	socket = new Socket();
    	InetSocketAddress endpoint = new InetSocketAddress(this.server,this.port);
    	this.socket.connect(endpoint, timeout);
    }else
      socket = new Socket(server, port);
    // start throws while threads exist, so connect again only after close.
    start(socket.getInputStream(),socket.getOutputStream(),socket.toString());
  }

  public void connect(int timeouttemp)throws UnknownHostException, IOException{
    // A positive timeouttemp becomes the timeout of this connect; otherwise the instance's own
    // timeout applies.
    if(timeouttemp > 0){
      // The value is stored, so later plain connect calls use it too.
      this.timeout = timeouttemp;
    }
    connect();
  }

  public Socket getSocket(){
    return socket;
  }

  public synchronized void close()throws IOException{
    // Closing the socket after the threads are signalled ends a receiver blocked in a read.
    super.close();
    if(socket != null ){
      socket.close();
      socket = null;
    }
  }

  public String toString(){
    return "TcpClient["+server+":"+port+",Protocol:"+getProtocol()+"]";
  }
}
