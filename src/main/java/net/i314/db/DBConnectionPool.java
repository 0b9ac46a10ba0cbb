/*
 * Keeps a fixed-size set of JDBC connections to one database and hands them out to callers. create
 * opens initCount connections into the free list and starts a background thread. getConnection
 * takes a connection from that list or waits on the pool's monitor. freeConnection puts a
 * connection back, or parks it as bad when a failed use is confirmed by the check query. The bad
 * count tracks slots without a working connection, and every checkdbtime seconds the background
 * thread retests parked connections and tries to open replacements.
 */
package net.i314.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

import org.apache.commons.logging.Log;

/**
 * <p>Title: i314.net</p>
 *
 * <p>Description: 数据库连接池</p>
 */

public class DBConnectionPool implements Runnable{
  //定义定时器检查数据库连接的间隔时间最短不得低于1分钟（60秒）
  public static final int MIN_CHECKTIME = 60;
  //定义连接池的最大容量
  public static final int MAX_CONNECTIONNUM = 20;

  //存放空闲连接
  private LinkedList freeConnections = new LinkedList();
    // 存放异常连接，异常连接的数量记录在m_BadConnectionNum中
  private LinkedList badConnections = new LinkedList();
  /**
   * Counts slots without a usable connection: entries in badConnections plus opens that failed, so
   * it can exceed that list's size. It is read and changed under the badConnections lock, and
   * getConnection returns null once it reaches initCount.
   */
  private int m_BadConnectionNum = 0;
  //连接池的大小
  private int initCount ;
  //驱动程序
  private String driver;
  //产生一个新连接所需的URL
  private String url;
  //连接username
  private String user;
  //连接password
  private String password;
  //所连接的数据库名称
  private String dbName;
  //所连接的数据库服务器地址
  private String dbServer;
  //所连接的数据库服务器端口
  private int dbPort;
  //日志对象
  private Log logger ;
  //检查数据时需要执行的sql语句
  private String checksql;
  //检查数据的时间间隔，单位为秒
  private int checkdbtime;
  /**
   * Runs run(); it is null before create and after destroy, which keeps startMonitorThread from
   * starting a second thread.
   */
  private Thread thread = null;
  /**
   * Set by stopMonitorThread to end run's loop; the interrupt that follows cuts the sleep short so
   * the flag is seen at once.
   */
  private boolean exit = false;

  /**
   * Only stores the settings and loads the driver class; no connection is opened until create.
   * initdriver runs after dbName, dbServer and dbPort are set because it builds the URL from them.
   * An unknown driver name throws IllegalArgumentException, and a driver class absent from the
   * classpath throws ClassNotFoundException.
   */
  public DBConnectionPool(String drivername,String dbname,
  				String dbserver, int dbport, String user,
  				String password,int initCount ,
        String checkdbsql,int checkdbtime,Log logger)
        throws ClassNotFoundException,IllegalArgumentException {
    this.dbName = dbname.trim();
    this.dbServer = dbserver.trim();
    this.dbPort = dbport;
    this.user = user == null ? null : user.trim();
    this.password = password == null ? null : password.trim();
    this.initCount = initCount;
    this.logger = logger;
    this.checksql = checkdbsql;
    this.checkdbtime = checkdbtime;
    initdriver(drivername);
    Class.forName(this.driver);
  }

  /**
   * Clamps the size, so 25 becomes 20 and 0 becomes 1. With 5 slots of which 2 fail to open, the
   * pool starts with 3 free connections and a bad count of 2, which the monitor later tries to
   * fill. Calling create again adds more connections but starts no second thread.
   */
  public synchronized void create(){
    //首先检查一下连接的数量，不得小于1个，也不能大于预设的最大值。
    if(initCount > DBConnectionPool.MAX_CONNECTIONNUM)
      initCount = DBConnectionPool.MAX_CONNECTIONNUM;
    if(initCount < 1)
      initCount = 1;
    Connection connection = null;
    for(int i = 1;i<=initCount;i++){
    	connection = newConnection();
      if( null != connection){
        freeConnection(connection,true);
      }else{
      	synchronized(badConnections){
      		m_BadConnectionNum++;
      	}
      }
    }
    // A checkdbtime of 30 is raised to 60, so run sleeps 60 * 1000 ms between passes.
    if(this.checkdbtime < DBConnectionPool.MIN_CHECKTIME)
    	this.checkdbtime = DBConnectionPool.MIN_CHECKTIME;
    //创建数据库连接检查线程
    startMonitorThread();
  }

/**
 * destroy
 *
 */
  public synchronized void destroy(){
    // stopMonitorThread only signals the thread and does not wait for it to end.
    stopMonitorThread();
    deleteAllConnections();
  }

/**
 * getFreeConnectionNum
 * 返回当前空闲连接数量
 * @return int
 */
  public int getFreeConnectionNum(){
    // Read without the freeConnections lock, so the value is only a snapshot.
    return freeConnections.size();
  }
/**
 * getConnection
 *
 */
  public Connection getConnection(){
  	// This loops until a connection is handed out, or until every slot counts as bad or the
  	// waiting thread is interrupted, in which case it returns null.
  	while(true){
	    Connection connection = null;
	    synchronized(freeConnections){
		    if(freeConnections.size() >0){
		      // Taking from the front while freeConnection appends at the end makes the list a
		      // FIFO queue.
		      connection = (Connection)freeConnections.removeFirst();
		    }
	    }
	    if(null != connection){
	    	try{
	    		// A closed connection is dropped and replaced by a new one; the bad count is not
	    		// changed on this path.
	    		if(connection.isClosed()){
	    			deleteConnection(connection);
	    			Connection newconnection = newConnection();
	    			//新连接创建失败时仍返回原连接
	    			if(newconnection == null)
	    				return connection;
	    			return newconnection;
	    		}
	    		return connection;
	    	}catch (SQLException e1){
	    	  // If isClosed itself fails, the connection is closed and its slot counted as bad, so
	    	  // that the monitor thread replaces it, and the next free one is tried.
	    	  deleteConnection(connection);
	    	  synchronized(badConnections){
	    	    m_BadConnectionNum++;
	    	  }
	    	  synchronized(this){
	    	    notifyAll();
	    	  }
	    	  continue;
	    	}
	    }else{
	    	//如果没有空闲连接且异常连接数已达到连接池大小，则返回null，否则等待连接释放
	    	synchronized (badConnections){
	    		// Every slot is bad, for example initCount 5 with a bad count of 5, so there is
	    		// nothing to wait for.
	    		if(m_BadConnectionNum>=this.initCount){
	    			return null;
	    		}
	    	}
	    	try{
	    		synchronized(this){
	    			// This wait has no timeout. It wakes only through notify in freeConnection,
	    			// which is called on the pool object; both counts are read again under that
	    			// lock, so a release just before the wait is not missed.
	    			if(freeConnections.size() == 0 && m_BadConnectionNum < this.initCount)
	    				this.wait();
	    		}
	    	}catch (InterruptedException ex){
	    		// Restores the interrupt flag so the caller can still see it after getting null.
	    		Thread.currentThread().interrupt();
	    		return null;
	    	}
	    }
    }
  }

/**
 * initdriver
 * 判断驱动程序，根据驱动程序拼成url地址。
 * @param drivername String
 */
  private void initdriver(String drivername){
  	// Each supported name, matched ignoring case, picks one driver class and a URL pattern built
  	// from the stored server, port and database name; this first form uses only the database name.
  	if(drivername.equalsIgnoreCase("odbc")){
  		this.driver = "sun.jdbc.odbc.JdbcOdbcDriver";
  		this.url = "jdbc:odbc:"+this.dbName;
  	}else if(drivername.equalsIgnoreCase("oracle")){
  		this.driver = "oracle.jdbc.driver.OracleDriver";
  		this.url = "jdbc:oracle:thin:@"+this.dbServer+":"+
  		           this.dbPort+":"+this.dbName;
  	}else if(drivername.equalsIgnoreCase("mssql")){
      this.driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
      this.url = "jdbc:microsoft:sqlserver://"+this.dbServer+":"+this.dbPort
                  +";DatabaseName="+this.dbName+";SelectMethod=cursor";
    }else if(drivername.equalsIgnoreCase("mssql_jtds")){
      this.driver = "net.sourceforge.jtds.jdbc.Driver";
      this.url = "jdbc:jtds:sqlserver://"+this.dbServer+":"+this.dbPort+"/"+this.dbName;
    }else if(drivername.equalsIgnoreCase("mssql_ddtek")){
      this.driver = "com.ddtek.jdbc.sqlserver.SQLServerDriver";
      this.url = "jdbc:datadirect:sqlserver://"+this.dbServer+":"+this.dbPort
      							+";DatabaseName="+this.dbName;
  	}else{
  		throw new IllegalArgumentException("数据库配置参数错误，不支持["+drivername+"]");
  	}
  }

  /**
   * 启动数据库连接检查线程
   */
  private void startMonitorThread(){
  	// Keeps a second create call from starting another monitor thread.
  	if(this.thread != null) return;
    this.exit = false;
  	this.thread = new Thread(this,"DBConnectionPoolThread");
  	this.thread.start();
  }

/**
 * stopMonitorThread
 */
  private void stopMonitorThread(){
  	if(null == this.thread) return;
  	this.exit = true;
  	// Wakes run from its sleep; the thread is not joined, so it may still finish a check pass
  	// after this returns.
  	this.thread.interrupt();
  	this.thread = null;
  }

  /**
   * deleteAllConnection
   * 关闭所有空闲连接。并不关闭正在使用的连接。
   */
  private void deleteAllConnections(){
    synchronized(freeConnections){
      ListIterator it = freeConnections.listIterator();
      while(it.hasNext()){
        Connection con = (Connection)it.next();
        // Close failures are ignored so the remaining connections are still closed and the list is
        // cleared.
        try{
          con. close();
        }catch (SQLException e){
        }
      }
      freeConnections.clear();
    }
  }

/**
 * 关闭一个连接
 * @param connection Connection
 */
private void deleteConnection(Connection connection){
	if(null == connection) return;
	try{
    // Failures are only logged; the caller treats the connection as gone either way.
    connection. close();
    if(this.logger != null)
    	this.logger.info("关闭数据库连接，["+this.url+"]");
	}catch (SQLException e){
		if(this.logger != null)
    	this.logger.info("deleteConnection发生异常"+e.getMessage());
	}
}

/**
 * newConnection
 * 创建一个新的数据库连接
 * @return Connection
 */
  private Connection newConnection(){
    Connection con = null;
    try{
      // A null user selects the URL-only overload, so no credentials are passed.
      if(user == null){
        con = DriverManager. getConnection(url);
      }else{
        con = DriverManager. getConnection(url, user , password);
      }
      if(this.logger != null)
      	this.logger.info("创建数据库连接成功，["+this.url+"]");
      return con;
    }catch (SQLException e){
    	if(this.logger != null)
      	this.logger.info("创建数据库连接失败，["+this.url+"]，错误原因："+e.getMessage());
    	// Failure yields null instead of an exception; create and checkResetConnection count that
    	// slot as bad or retry it.
    	return null;
    }
  }

/**
 * isDbBreak
 * 检查数据库连接是否正常
 * @param connection Connection
 * @return boolean
 */
  private boolean isDbBreak(Connection connection){
  	// With no check query configured, every connection counts as healthy, so freeConnection never
  	// parks one as bad.
  	if(null == this.checksql || this.checksql.trim().length() == 0)
  		return false;
  	PreparedStatement stmt = null;
  	boolean broken = false;
  	try{
  	  stmt = connection.prepareStatement(this.checksql);
  	  stmt.execute();
  	}catch (SQLException ex){
  		// Any error from preparing or running the query, or from closing the statement, marks the
  		// connection broken; no result is read.
  		broken = true;
  	}finally{
  		try{
  			if(stmt != null)
  				stmt.close();
  		}catch (SQLException ex){
  			broken = true;
  		}
  	}
  	return broken;
  }

/**
 * checkResetConnection
 * 每个一段时间检查异常的数据库连接是否能够重新连接
 */
  private void checkResetConnection(){
    Connection badconnection = null;
    //首先检查badConnection里头是否有数据
    while(badConnections.size() >0){
      synchronized (this.badConnections){
      	badconnection = (Connection)badConnections.removeFirst();
      }
      if(isDbBreak(badconnection)){
      	deleteConnection(badconnection);
      }else{
      	synchronized(badConnections){
    			m_BadConnectionNum--;
      	}
      	freeConnection(badconnection,true);
      }
    }
    //检查m_BadConnectionNum，为每个异常连接尝试创建新连接并放入空闲连接池
    int inowbadnum = 0;
    synchronized(this.badConnections){
    	// The count is copied first, so the loop makes that many attempts. For example, a count of
    	// 3 with the database reachable again yields three new free connections and a count of 0;
    	// failed attempts stay counted for the next pass.
    	inowbadnum = m_BadConnectionNum;
    }
    if(inowbadnum > 0 && this.logger != null)
    	this.logger.info("现在的异常连接数为:"+inowbadnum);
    for(int i=0;i<inowbadnum;i++){
    	badconnection = newConnection();
      if(badconnection != null){
      	freeConnection(badconnection,true);
      	synchronized(badConnections){
    			m_BadConnectionNum--;
      	}
      }
    }
  }

/**
 * freeConnection
 * 释放一个数据库连接
 * @param con Connection
 * @param isOK boolean
 */
  public void freeConnection(Connection con,boolean isOK){
    if(con != null ){
    	// With isOK true the connection goes straight back to the free list, skipping the check
    	// query; only a release after an error pays for that round trip.
    	if(!isOK && isDbBreak(con)){
    		//如果不是正常释放（发生过异常）并且为异常连接，则
    		//放入异常池。
    		synchronized(badConnections){
	    		m_BadConnectionNum++;
	    		badConnections.add(con);
    		}
    		synchronized(this){
    			// Waiters in getConnection check the bad count again, and get null once every slot
    			// is bad.
    			notifyAll();
    		}
    	}else{
	      synchronized(freeConnections){
	        freeConnections.add(con);
	      }
	      synchronized(this){
	      	// notify wakes a single waiter in getConnection, matching the one connection added.
	      	notify();
	      }
    	}
    }
  }

  /**
   * 定时检查数据库连接是否有效
   */
  public void run(){
  	while(!this.exit){
    	try{
      	Thread.sleep(checkdbtime*1000);
      }catch (InterruptedException e){
      	// An interrupt while exit is still false just ends the sleep early, and a check pass runs
      	// at once.
      	if(exit) {
      		break;
      	}
      }
      if(this.logger != null)
      	this.logger.info("DbConnectionPool检查数据库连接");
      checkResetConnection();
    }
    if(this.logger != null)
    	this.logger.info("DbConnectionPool监视线程退出");
  }
}
