/*
 * Joins an input stream and an output stream to two threads. A receiver repeatedly decodes objects
 * with the StreamCoder and passes each to onRead, and a sender drains a queue filled by send,
 * encoding and flushing each object. Subclasses supply onRead and onException. The first failure
 * from either thread is reported once through onException, and an IOException also stops the other
 * thread. close marks the stream finished, so later failures go unreported, and signals both
 * threads to stop.
 */
package net.i314.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * <p>Title: i314.net</p>
 *
 * <p>Description: 把一个InputStream和一个OutputStream组合在一起，使用StreamCoder
 * 来解码，把InputStream流转换为数据包的流，并采用回调onRead的方式返回结果；
 * 同时，外部使用者可以采用send方法发送数据。这两件事情可以独立运行，互不
 * 干扰。</p>
 *
 * 内部线程按照sender和receiver独立的线程方式启动，并且在外部进行调用
 * close的时候会自动退出，不再需要判断连接状态。
 */
public abstract class SynchStream{
	/**
	 * Tells onException which thread failed, so that it can stop the other one.
	 */
	public static final int RECEIVER_TYPE = 0; //接收线程出现异常
	public static final int SENDER_TYPE = 1; //发送线程出现异常

	private StreamCoder coder;
	private Sender sender;
	private Receiver receiver;
	/**
	 * Set by the first reported failure or by close; while it is true, further failures are
	 * dropped.
	 */
	private boolean alreadyException = false;

	//只设置解码器，线程由start方法启动
	public SynchStream(StreamCoder coder){
		this.coder = coder;
	}

	//使用已有的输入输出流，立即启动发送和接收线程
	public SynchStream(InputStream in,OutputStream out,StreamCoder coder,String name){
		this(coder);
		this.sender = new Sender(name+"Sender",this,out);
		this.receiver = new Receiver(name+"Receiver",this,in);
		// Threads start inside this constructor, so onRead can run before a subclass constructor
		// has finished.
		this.sender.start();
		this.receiver.start();
	}

	/**
   * start，用于启动发送和接收线程
   */
  protected synchronized void start(InputStream in,OutputStream out,String name){
  	// Allowed only while no threads exist: before the first start, or after close has cleared
  	// both.
  	if(this.sender != null || this.receiver != null)
    	throw new RuntimeException(this.toString()+"线程已经创建，不能再调用start");
  	this.sender = new Sender(name+"Sender",this,out);
		this.receiver = new Receiver(name+"Receiver",this,in);
		this.sender.start();
		this.receiver.start();
  }

	/**
	 * close
	 * 关闭Sender和Receiver线程
	 */
	public synchronized void close()throws IOException{
		// Set first so that the interrupt below, which makes a waiting sender report
		// InterruptedException, is not passed on to onException.
		this.alreadyException = true;
		if(sender != null){
			this.sender.close();
			this.sender.interrupt();
			sender = null;
		}
		if(receiver != null){
			this.receiver.close();
			this.receiver.interrupt();
			receiver = null;
		}
	}

	/**
	 * onException
	 *
	 * @param owner int
	 * @param e Exception
	 */
	private synchronized void onException(int owner,Exception e){
		if(this.alreadyException) return;
		this.onException(e);
		this.alreadyException = true;
		// Only I/O failures stop the peer thread; the failing thread leaves its own loop after
		// reporting.
		if (e instanceof IOException){
			if(owner == SynchStream.RECEIVER_TYPE){
				if(sender != null){
					this.sender.close();
					this.sender.interrupt();
					sender = null;
				}
			}else if(receiver != null){
				this.receiver.close();
				this.receiver.interrupt();
				receiver = null;
			}
		}
  }

	/**
	 * send
	 *
	 * @param obj Object
	 */
	public void send(Object obj)throws IOException{
		// This only queues the object; encoding and write errors arrive later through onException,
		// not from this call.
		if(this.sender != null){
			sender.send(obj);
		}else{
			throw new IOException(this.toString()+"内部状态不正确，没有可用的sender");
		}
	}

	public StreamCoder getCoder() {
		return coder;
	}

  public abstract void onRead(Object obj);
  public abstract void onException(Exception e);
  public String getProtocol(){
  	return coder.getProtocol();
  }

  /**
	 * <p>Title: i314.net</p>
	 *
	 * <p>Description: Receiver从输入流中获取输入数据，并按照解码器
	 * 的规定将输入转换成对象，并进行回调</p>
	 */
	private static class Receiver extends Thread{
		private InputStream in;
		private SynchStream parent;
		private volatile boolean exit = false;

		public Receiver(String name,SynchStream parent,InputStream in){
			super(name);
			this.parent = parent;
			this.in = in;
		}

		public void close(){
			exit = true;
		}

		public void run(){
			// exit is checked only between decode calls, so a decode blocked in a read keeps
			// waiting until the stream returns data or fails.
			while(!exit){
				try{
					// onRead gets whatever decode returns, null included.
					Object obj = this.parent.getCoder().decode(this.in);
					//回调onread
					this.parent.onRead(obj);
				}catch(IOException e){ //发生异常
					this.parent.onException(SynchStream.RECEIVER_TYPE,e);
					break;
				}
			}
		}
	}

	/**
	 * <p>Title: i314.net</p>
	 *
	 * <p>Description: 负责把对象按照Coder的规定发送给对方</p>
	 */
	private static class Sender extends Thread{
		private SynchStream parent;
		private OutputStream out;
		private boolean exit = false;
		/**
		 * Unbounded queue shared by send callers and the sender thread, guarded by its own lock.
		 */
		private LinkedList sendlist = new LinkedList();

		public Sender(String name,SynchStream parent, OutputStream out){
			super(name);
			this.parent = parent;
			this.out = out;
		}

		public void send(Object obj){
			synchronized(sendlist){
				this.sendlist.add(obj);
			}
			synchronized(this){
				//激活发送线程
				notify();
			}
		}

		public void close(){
			this.exit = true;
		}

		public void run(){
			while(true){
				if(this.exit) break;
				boolean isempty = false;
				Object obj = null;
				synchronized(sendlist){
					  isempty = sendlist.isEmpty();
					  if(!isempty){
					  	obj = sendlist.removeFirst();
					  	// isempty is read again after removal so the thread waits only once the
					  	// queue is drained; with three queued objects it sends all three before
					  	// waiting.
					  	isempty = sendlist.isEmpty();
					  }
				}
				if(obj != null){
					try{
						//发送数据
						this.parent.getCoder().encode(obj,out);
						out.flush();
					}catch (IOException e){
						this.parent.onException(SynchStream.SENDER_TYPE,e);
						break;
					}
				}

				if(isempty){
					try{
						//no data,so wait and sleep.
						synchronized(this){
							if(!this.exit){
								// The one-second limit means exit and the queue are read again at
								// least once a second, even without a notify from send.
								wait(1000);
							}
						}
					}catch (InterruptedException ex){
						// An interrupt from close is dropped because alreadyException is already
						// set, and the loop then sees exit; any other interrupt is reported and
						// the thread keeps running.
						this.parent.onException(SynchStream.SENDER_TYPE,ex);
					}
				}
			}
		}
	}
}
