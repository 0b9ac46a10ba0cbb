package net.i314;

import java.util.ArrayList;
import java.util.List;

import net.i314.controller.v2.Handler;
import net.i314.controller.v2.TimerHandler;

/**
 * Test helper: keeps what the callbacks hand it, in order, and waits for a number of them.
 */
public class Recorder implements Handler, TimerHandler {
  private final List got = new ArrayList();

  public synchronized void add(Object obj) {
    got.add(obj);
    notifyAll();
  }

  public void process(Object request) {
    add(request);
  }

  public void process(String timerID, Object param) {
    add(timerID + ":" + param);
  }

  /**
   * A copy, so the caller can read it while callbacks keep adding.
   */
  public synchronized List all() {
    return new ArrayList(got);
  }

  /** Waits up to 5 s for n entries, then returns what there is. */
  public synchronized List await(int n) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    long left;
    // The count is checked again after every wake, since notifyAll wakes on each add and wait may
    // return early; left stays above 0, because wait(0) would block with no limit.
    while (got.size() < n && (left = end - System.currentTimeMillis()) > 0)
      wait(left);
    return all();
  }
}
