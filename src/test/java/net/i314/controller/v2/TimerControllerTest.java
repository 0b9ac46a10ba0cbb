/*
 * Drives TimerController timers with Recorder handlers, which record each firing as the timer id,
 * a colon and the param. The tests check that a timer fires its count of times and then stops,
 * that a count of 0 is refused, that INFINITE runs until killTimer, that timers fire again after
 * destroy and create, and that posted requests reach their handlers while a timer runs.
 */
package net.i314.controller.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import net.i314.Recorder;

import org.junit.Test;

public class TimerControllerTest {
  @Test
  public void timerFiresItsTimesWithIdAndParamThenStops() throws Exception {
    TimerController controller = new TimerController();
    Recorder recorder = new Recorder();
    // setTimer returns the id that each firing carries, so three entries of "id:p" are expected.
    String id = controller.setTimer(50, 3, "p", recorder);
    String firing = id + ":p";
    assertEquals(Arrays.asList(new Object[] {firing, firing, firing}), recorder.await(3));
    // The pause leaves room for a fourth firing if the timer had not stopped.
    Thread.sleep(300);
    assertEquals(3, recorder.all().size());
    try {
      controller.setTimer(50, 0, "p", recorder);
      fail("times 0 was taken");
    } catch (IllegalArgumentException expected) {
    }
    controller.destroy();
  }

  @Test
  public void infiniteTimerRunsUntilKilled() throws Exception {
    TimerController controller = new TimerController();
    Recorder recorder = new Recorder();
    String id = controller.setTimer(30, TimerController.INFINITE, null, recorder);
    assertTrue(recorder.await(4).size() >= 4);
    controller.killTimer(id);
    // The first pause lets a firing already under way finish; the count taken after it must then
    // hold through the second pause.
    Thread.sleep(200);
    int fired = recorder.all().size();
    Thread.sleep(300);
    assertEquals(fired, recorder.all().size());
    controller.destroy();
  }

  @Test
  public void timersRunAgainAfterDestroyAndCreate() throws Exception {
    TimerController controller = new TimerController();
    controller.destroy();
    controller.create();
    Recorder recorder = new Recorder();
    controller.setTimer(20, 1, "again", recorder);
    assertEquals(1, recorder.await(1).size());
    controller.destroy();
  }

  @Test
  public void postedMessagesAreDispatchedBesideTimers() throws Exception {
    TimerController controller = new TimerController();
    Recorder timed = new Recorder();
    Recorder posted = new Recorder();
    controller.addHandler(String.class, posted);
    controller.setTimer(20, TimerController.INFINITE, null, timed);
    controller.postRequest("m");
    assertEquals(Collections.singletonList("m"), posted.await(1));
    assertTrue(timed.await(2).size() >= 2);
    controller.destroy();
  }
}
