/*
 * Tests TcpConnection and TcpServer over loopback with EchoServer and LineCoder. client builds a
 * connection that records each decoded line and each exception in two Recorders. assertEchoes
 * connects, sends two lines and expects their echoes in order. The tests check that the server can
 * be stopped and started again on the same port, and that a socket refused by onAccept reaches the
 * peer once as end of stream. They also check that connect fails with no listener and keeps to the
 * timeout it is given.
 */
package net.i314.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import net.i314.Recorder;
import net.i314.example.EchoServer;
import net.i314.example.LineCoder;

import org.junit.Test;

public class TcpTest {
  private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

  private static TcpConnection client(int port, final Recorder reads, final Recorder errors) {
    return new TcpConnection(LOOPBACK, port, new LineCoder()) {
      public void onRead(Object obj) {
        reads.add(obj);
      }

      public void onException(Exception e) {
        errors.add(e);
      }
    };
  }

  private static void assertEchoes(int port) throws Exception {
    Recorder reads = new Recorder();
    TcpConnection client = client(port, reads, new Recorder());
    client.connect();
    client.send("a");
    client.send("b");
    // Both lines travel on one connection, so their echoes are expected in send order.
    assertEquals(Arrays.asList(new Object[] {"echo a", "echo b"}), reads.await(2));
    client.close();
  }

  @Test(timeout = 20000)
  public void linesAreAnsweredAndTheServerStartsAgainOnTheSamePort() throws Exception {
    int port = EchoServer.freePort();
    EchoServer server = new EchoServer(port);
    server.start();
    try {
      assertEchoes(port);
      server.stop();
      // start after stop must bind the same port again.
      server.start();
      assertEchoes(port);
    } finally {
      server.stop();
    }
  }

  @Test(timeout = 20000)
  public void rejectedSocketIsClosedAndThePeerSeesItOnce() throws Exception {
    int port = EchoServer.freePort();
    EchoServer server = new EchoServer(port) {
      public boolean onAccept(Socket socket, StreamCoder coder) {
        // Every socket is refused; the test expects the server to close it, which the client reads
        // as end of stream.
        return false;
      }
    };
    server.start();
    try {
      Recorder errors = new Recorder();
      TcpConnection client = client(port, new Recorder(), errors);
      client.connect();
      // LineCoder turns the closed stream into an EOFException, which reaches onException.
      assertTrue(errors.await(1).get(0) instanceof EOFException);
      // The pause gives room for a second report; exactly one is expected.
      Thread.sleep(300);
      assertEquals(1, errors.all().size());
      try {
        // Once the end of stream has been seen, the test expects send to throw.
        client.send("late");
        fail("send after the peer closed");
      } catch (IOException expected) {
      }
      client.close();
    } finally {
      server.stop();
    }
  }

  @Test(timeout = 20000)
  public void connectFailsWithNoListenerAndTimesOutWithTheTimeoutItIsGiven() throws Exception {
    try {
      // freePort released its port at once, so nothing listens there and connect throws.
      client(EchoServer.freePort(), new Recorder(), new Recorder()).connect();
      fail("connected to a port nobody listens on");
    } catch (IOException expected) {
    }

    // a listener that never accepts, its queue filled, so a further connect hangs
    ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    List fillers = Arrays.asList(new Socket[] {
        new Socket(LOOPBACK, full.getLocalPort()), new Socket(LOOPBACK, full.getLocalPort())});
    long start = System.currentTimeMillis();
    try {
      client(full.getLocalPort(), new Recorder(), new Recorder()).connect(500);
      fail("connect(500) did not time out");
    } catch (SocketTimeoutException expected) {
      // Finishing well under 5 s shows that the 500 ms passed to connect was used.
      assertTrue(System.currentTimeMillis() - start < 5000);
    } finally {
      for (int i = 0; i < fillers.size(); i++)
        ((Socket) fillers.get(i)).close();
      full.close();
    }
  }
}
