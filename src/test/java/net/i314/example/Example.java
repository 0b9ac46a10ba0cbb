/*
 * Runs the library end to end in one process: an EchoServer on a free loopback port, a client
 * whose read callback hands each answer to an AsynchController, a TimerController timer and one
 * parameterised query through a DBConnectionPool. main waits on a latch for up to ten seconds and
 * then closes the client and stops the server, the timers and the printer.
 */
package net.i314.example;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.i314.controller.v2.AsynchController;
import net.i314.controller.v2.Handler;
import net.i314.controller.v2.TimerController;
import net.i314.controller.v2.TimerHandler;
import net.i314.db.DBConnectionPool;
import net.i314.net.TcpConnection;

/**
 * The library as a caller uses it: an echo server and a client over loopback, the answers handled
 * by an AsynchController, a TimerController timer, and one query through a DBConnectionPool on the
 * "odbc" driver (the stand-in in stubs/). It ends by itself.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    int port = EchoServer.freePort();

    // Six is the three echoed answers plus the timer's three firings.
    final CountDownLatch done = new CountDownLatch(6);
    final AsynchController printer = new AsynchController("printer");
    printer.addHandler(String.class, new Handler() {
      public void process(Object request) {
        System.out.println("answer: " + request);
        done.countDown();
      }
    });
    printer.create();

    EchoServer server = new EchoServer(port);
    server.start();

    TcpConnection client = new TcpConnection(InetAddress.getLoopbackAddress().getHostAddress(), port, new LineCoder(), 2000) {
      public void onRead(Object obj) {
        // Each answer goes to printer, whose String handler prints it and counts the latch down.
        printer.postRequest(obj);
      }

      public void onException(Exception e) {
      }
    };
    client.connect();
    client.send("hello");
    client.send("world");
    client.send("bye");

    TimerController timers = new TimerController();
    timers.setTimer(200, 3, "tick", new TimerHandler() {
      public void process(String timerID, Object param) {
        System.out.println("timer " + timerID + " fired: " + param);
        done.countDown();
      }
    });

    // A separate database name from the tests', with user sa and an empty password.
    DBConnectionPool pool = new DBConnectionPool("odbc", "example", "", 0, "sa", "", 1, "select 1", 60, null);
    pool.create();
    Connection con = pool.getConnection();
    PreparedStatement stmt = con.prepareStatement("select upper(?)");
    stmt.setString(1, "from the pool");
    ResultSet rs = stmt.executeQuery();
    rs.next();
    System.out.println("query: " + rs.getString(1));
    stmt.close();
    // Freed as good before destroy, which closes the pool's connections.
    pool.freeConnection(con, true);
    pool.destroy();

    // On a timeout main only says so and still shuts everything down, so the program ends either
    // way.
    if (!done.await(10, TimeUnit.SECONDS))
      System.out.println("not all answers and firings came in time");
    client.close();
    server.stop();
    timers.destroy();
    printer.destroy();
  }
}
