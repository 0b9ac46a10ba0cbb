package net.i314.example;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.i314.net.StreamCoder;
import net.i314.net.TcpConnection;
import net.i314.net.TcpServer;

/**
 * A caller's TcpServer on the loopback address: each accepted socket becomes a TcpConnection that
 * answers every line with "echo " and the line. stop also closes the accepted connections.
 */
public class EchoServer extends TcpServer {
  private final List accepted = new ArrayList();

  public EchoServer(int port) {
    super(port, new LineCoder(), null);
  }

  protected ServerSocket createServerSocket(int port) throws IOException {
    // Bound to loopback only, with a backlog of 50.
    return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public boolean onAccept(Socket socket, StreamCoder coder) {
    try {
      TcpConnection connection = new TcpConnection(socket, coder) {
        public void onRead(Object obj) {
          try {
            send("echo " + obj);
          } catch (IOException e) {
            // the peer has gone; stop closes this connection
          }
        }

        public void onException(Exception e) {
        }
      };
      // onAccept and stop lock the same monitor, since both touch accepted.
      synchronized (this) {
        accepted.add(connection);
      }
      return true;
    } catch (IOException e) {
      // Returning false rejects the socket; TcpTest shows the peer then sees the stream closed.
      return false;
    }
  }

  public void stop() {
    // The list is cleared after closing, so a later start begins with none.
    super.stop();
    synchronized (this) {
      for (int i = 0; i < accepted.size(); i++) {
        try {
          ((TcpConnection) accepted.get(i)).close();
        } catch (IOException e) {
        }
      }
      accepted.clear();
    }
  }

  /** A port that nobody listens on at the moment of the call. */
  public static int freePort() throws IOException {
    // Port 0 lets the system choose. The probe is closed before returning, so the port may be
    // taken again before the caller binds it.
    ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    int port = probe.getLocalPort();
    probe.close();
    return port;
  }
}
