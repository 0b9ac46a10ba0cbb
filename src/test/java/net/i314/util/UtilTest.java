/*
 * Tests MessageQueue ordering and its empty timeout, and SingleTimer firing through a subclass
 * whose process records each param.
 */
package net.i314.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.i314.Recorder;

import org.junit.Test;

public class UtilTest {
  @Test
  public void messageQueueIsFifoWithHeadPostsFirstAndTimesOutEmpty() {
    MessageQueue queue = new MessageQueue();
    queue.postMessage("a");
    queue.postMessage("b");
    queue.postMessageAtHead("c");
    // c went to the head, so it leaves first; a and b follow in posting order.
    assertEquals("c", queue.waitForNormalMessage(100));
    assertEquals("a", queue.waitForNormalMessage(100));
    assertEquals("b", queue.waitForNormalMessage(100));
    long start = System.currentTimeMillis();
    // An empty queue gives null after about the timeout; 150 leaves slack under the 200 asked for.
    assertNull(queue.waitForNormalMessage(200));
    assertTrue(System.currentTimeMillis() - start >= 150);
  }

  private static SingleTimer timer(final Recorder recorder) {
    return new SingleTimer("test", null) {
      public void process(Object param) {
        recorder.add(param);
      }
    };
  }

  @Test
  public void singleTimerRunsTimesWithItsParam() throws Exception {
    Recorder recorder = new Recorder();
    SingleTimer timer = timer(recorder);
    timer.setTimer(20, 3, "p");
    // join returning with the thread dead shows that the timer thread ends by itself after its
    // three firings.
    timer.join(3000);
    assertFalse(timer.isAlive());
    assertEquals(Arrays.asList(new Object[] {"p", "p", "p"}), recorder.all());
  }

  @Test
  public void killTimerEndsAnInfiniteTimer() throws Exception {
    Recorder recorder = new Recorder();
    SingleTimer timer = timer(recorder);
    // This setTimer form has no count, so the timer keeps firing until killTimer.
    timer.setTimer(20, "q");
    assertTrue(recorder.await(4).size() >= 4);
    // killTimer makes the thread end, and join waits up to 3 s for that.
    timer.killTimer();
    timer.join(3000);
    assertFalse(timer.isAlive());
  }
}
