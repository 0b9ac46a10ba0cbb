/*
 * Listens on a TCP port on its own thread and passes each accepted socket, with one shared
 * StreamCoder, to the subclass's onAccept. If onAccept returns false, the socket is closed. start
 * creates the listening socket and the thread. stop sets the exit flag and connects to its own
 * port on the loopback address to unblock accept. It then waits up to one second for the thread
 * and closes the listening socket, after which start may be called again.
 */
package net.i314.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;

/**
 * <p>Title: i314.net</p>
 *
 * <p>Description: 基于Socket接口的服务器端实现。用于监听一个本地端口，当有客户端连接到本地端口
 * 的时候调用onAccept进行处理</p>
 *
 */
public abstract class TcpServer implements Runnable{
  private int port;
  private StreamCoder coder;
  protected Log logger;
  private ServerSocket serverSocket = null;
  private Thread thread = null;
  /**
   * Volatile because stop writes it on the caller's thread while run reads it in the accept loop.
   */
  private volatile boolean exit = false;
  private String name;

  /**
   * 服务器端启动的时候，必须传入一个协议解析器和一个端口，在TcpServer启动后
   * 会监听该端口来接受客户的连接，并把Socket和解码器传递给onAccept
   * 方法，由使用者确认是否接受该连接。
   * @param port int
   * @param coder StreamCoder
   * @param logger Log
   */
  public TcpServer(int port,StreamCoder coder, Log logger){
    this.port = port;
    this.coder = coder;
    this.logger = logger;
    this.name = "TcpServer["+port+":"+coder.getProtocol()+"]";
  }

  /**
   *
   * @param port int
   * @param coder StreamCoder
   * @param logger Log
   * @param autoStart boolean 为true的时候自动启动TcpServer。请注意，如果自动启动的时候
   * 发生异常，会抛出此异常。
   * @throws IOException 当autoStart 为true的时候，有可能发生。
   */
  public TcpServer(int port,StreamCoder coder, Log logger,boolean autoStart)throws IOException{
    this.port = port;
    this.coder = coder;
    this.logger = logger;
    this.name = "TcpServer["+port+":"+coder.getProtocol()+"]";
    // With autoStart true, a bind failure from start makes this constructor throw that
    // IOException.
    if(autoStart){
      start();
    }
  }

  /**
   * start
   * @throws IOException
   */
  public synchronized void start()throws IOException{
    //首先判断之前是否已经启动了一个监听线程，然后，建立服务器端口，最后，启动监听线程。
    if(null != thread){
      throw new RuntimeException(this.name+"已经启动，不能再调用start方法");
    }
    try{
      // The socket is created before the thread, so a bind failure reaches the caller and no
      // thread is started.
      serverSocket = createServerSocket(port);
    }catch (IOException e){
      if(this.logger != null)
        this.logger.info(this.name+"的start方法，创建服务器端侦听端口，发生异常："+e.getMessage());
      throw e;
    }
    // Reset so that a server stopped earlier can be started again.
    exit = false;
    thread = new Thread(this, this.name);
    thread.start();
  }

  /**
   * createServerSocket，创建侦听端口。缺省侦听本机所有地址，子类可覆盖以绑定指定地址（例如只侦听回环地址）。
   * @param port int
   * @return ServerSocket
   * @throws IOException
   */
  protected ServerSocket createServerSocket(int port)throws IOException{
    return new ServerSocket(port);
  }

  /**
   * stop
   */
  public synchronized void stop(){
    //首先检查线程是否已经被停止了，然后，设定停止标志，最后，停掉该线程
    if(null == thread){
      return;
    }

    exit = true;
    Socket socket = null;
    try{
      //连接本地端口使accept返回，让侦听线程检查退出标志
      socket = new Socket("127.0.0.1",port);
      // The connection to its own port wakes accept; run then sees exit, closes that socket and
      // returns, and join waits up to 1000 ms for that.
      thread.join(1000);
    }catch (Exception e){
      if(this.logger != null)
        this.logger.info(this.name+"的stop方法发生异常："+e.getMessage());
    }
    if (socket != null) {
      try {
        socket.close();
      }catch (IOException e) {
        if(this.logger != null)
          this.logger.info(this.name+"的stop方法发生异常："+e.getMessage());
      }
    }
    // Cleared even if join timed out, so start can run again.
    thread = null;
    if(serverSocket != null){
      try{
        // Closing the listening socket makes a still-blocked accept throw; run logs that, finds no
        // socket and then sees exit.
        serverSocket.close();
      }catch (IOException e){
        if(this.logger != null)
          this.logger.info(this.name+"的stop方法，关闭服务器端端口时发生异常："+e.getMessage());
      }
    }
  }

  /**
   * onAccept，当有新的客户端连接上来的时候，onAccept会被调用，如果返回true就继续进行处理，
   * 否则直接关闭该新建的socket。
   * @param socket Socket
   * @param coder StreamCoder 解码器
   * @return boolean 返回true继续处理，false就返回错误
   */
  public abstract boolean onAccept(Socket socket,StreamCoder coder);

  /**
   *  侦听客户端的连接，一旦连接上来，就调用onAccept进行处理
   */
  public void run(){
    Socket socket = null;
    while(!exit){
      socket = null;
      try{
        // accept errors, including the one caused by stop closing the listening socket, are logged
        // and the loop checks exit again.
        socket = serverSocket.accept();
      }catch (IOException e){
        if(this.logger != null)
          this.logger.info(this.name+"侦听线程发生异常："+e.getMessage());
      }
      if (socket == null) {
        continue;
      }
      // This is the wake-up connection from stop, or a client that arrived after it; it is closed
      // without reaching onAccept.
      if(exit){
        try{
          socket.close();
        }catch (IOException e){
          if(this.logger != null)
            this.logger.info(this.name+"侦听线程关闭socket时发生异常："+e.getMessage());
        }
        break;
      }
      try{
       // On true the socket stays open and the server keeps no reference to it; onAccept takes it
       // over.
       if(!onAccept(socket,this.coder)){//返回错误，直接关闭
         socket.close();
         if(this.logger != null)
           this.logger.info(this.name+"侦听线程端口：["+this.port+"]调用onAccept["+
                 socket.getRemoteSocketAddress().toString()+":"+socket.getPort()+"]时返回错误，关闭socket");
       }
      }catch(IOException e){
        // onAccept declares no checked exception, so this catch covers only socket.close in the
        // rejection branch.
        if(this.logger != null)
          this.logger.info(this.name+"侦听线程创建TcpInterface["+
                socket.getRemoteSocketAddress().toString()+":"+socket.getPort()+"]时发生异常："+e.getMessage());
      }
    }
  }

  public String toString(){
  	return this.name;
  }
}
