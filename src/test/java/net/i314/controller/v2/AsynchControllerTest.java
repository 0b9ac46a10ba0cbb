/*
 * Exercises AsynchController through Recorder handlers: each test registers handlers, posts
 * requests, calls create and waits on the recorders for what the handlers received before calling
 * destroy. The tests expect handlers to run on threads whose names start with the controller's
 * name. A request goes to the handler for its exact class, else to the default handler, and is
 * dropped when neither exists. Head posts jump the queue, and a removed handler or a destroyed
 * controller leaves nothing queued.
 */
package net.i314.controller.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import net.i314.Recorder;

import org.junit.Test;

public class AsynchControllerTest {
  @Test
  public void handlersRunOnWorkerThreads() throws Exception {
    AsynchController controller = new AsynchController("worker", 2);
    final Recorder threads = new Recorder();
    controller.addHandler(String.class, new Handler() {
      public void process(Object request) {
        threads.add(Thread.currentThread().getName());
      }
    });
    controller.create();
    controller.postRequest("a");
    // await(1) gives up after five seconds, and then get(0) throws rather than failing the assert.
    assertTrue(((String) threads.await(1).get(0)).startsWith("worker"));
    controller.destroy();
  }

  @Test
  public void routesToExactClassElseDefaultElseDrops() throws Exception {
    AsynchController controller = new AsynchController();
    Recorder strings = new Recorder();
    Recorder numbers = new Recorder();
    Recorder fallback = new Recorder();
    controller.addHandler(String.class, strings);
    controller.addHandler(Number.class, numbers);
    controller.postRequest(Integer.valueOf(1));
    // Before create and with no default handler, an Integer with only a Number handler registered
    // is not queued, so the size stays 0.
    assertEquals(0, controller.getMessageQueueSize());

    controller.addDefaultHandler(fallback);
    controller.create();
    controller.postRequest("a");
    controller.postRequest(Integer.valueOf(2));
    assertEquals(Collections.singletonList("a"), strings.await(1));
    assertEquals(Collections.singletonList(Integer.valueOf(2)), fallback.await(1));
    // Number's handler saw neither Integer, so matching is by exact class and not by superclass.
    assertEquals(0, numbers.all().size());
    controller.destroy();
  }

  @Test
  public void postRequestToHeadGoesBeforeQueuedMessages() throws Exception {
    AsynchController controller = new AsynchController(1);
    Recorder recorder = new Recorder();
    controller.addHandler(String.class, recorder);
    controller.postRequest("a");
    controller.postRequest("b");
    // Before create nothing is taken off the queue, so c, posted at the head, comes out first: c,
    // a, b.
    controller.postRequestToHead("c");
    controller.create();
    assertEquals(Arrays.asList(new Object[] {"c", "a", "b"}), recorder.await(3));
    controller.destroy();
  }

  @Test
  public void removedHandlerAndDestroyedControllerTakeNoMessages() {
    AsynchController controller = new AsynchController();
    Recorder recorder = new Recorder();
    controller.addHandler(String.class, recorder);
    assertSame(recorder, controller.removeHandler(String.class));
    controller.postRequest("a");
    // Once removeHandler has returned the recorder, a String has no handler and is dropped instead
    // of queued.
    assertEquals(0, controller.getMessageQueueSize());

    controller.addHandler(String.class, recorder);
    controller.create();
    controller.destroy();
    controller.postRequest("b");
    controller.postRequestToHead("c");
    // After destroy both post forms are dropped.
    assertEquals(0, controller.getMessageQueueSize());
  }
}
