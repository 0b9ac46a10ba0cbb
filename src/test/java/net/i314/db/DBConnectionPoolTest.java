/*
 * Tests DBConnectionPool on the "odbc" driver name. The pool helper builds a pool with user sa,
 * the given password and initCount connections, and then calls create. Each test follows the free
 * count as connections are taken, freed as good or bad, closed or replaced, and ends with destroy.
 */
package net.i314.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.Test;

/**
 * Runs on the "odbc" driver, the stand-in in stubs/ that hands on to an H2 in-memory database.
 */
public class DBConnectionPoolTest {
  private static DBConnectionPool pool(String password, int initCount) throws Exception {
    DBConnectionPool pool = new DBConnectionPool("odbc", "pooltest", "", 0, "sa", password,
        initCount, "select 1", 60, null);
    pool.create();
    return pool;
  }

  @Test
  public void handsOutWorkingConnectionsTakesThemBackAndClosesThemOnDestroy() throws Exception {
    DBConnectionPool pool = pool("pw", 3);
    assertEquals(3, pool.getFreeConnectionNum());
    Connection con = pool.getConnection();
    assertEquals(2, pool.getFreeConnectionNum());
    assertTrue(con.prepareStatement("select 1").executeQuery().next());
    // Freeing with true puts the connection back among the free ones, so the count returns to 3.
    pool.freeConnection(con, true);
    assertEquals(3, pool.getFreeConnectionNum());
    pool.destroy();
    // destroy closes the connections it holds, so the test's own reference reads as closed.
    assertTrue(con.isClosed());
  }

  @Test
  public void closedFreeConnectionIsReplaced() throws Exception {
    DBConnectionPool pool = pool("pw", 1);
    Connection con = pool.getConnection();
    con.close();
    // It is freed as good although it is closed; the next getConnection must hand out a new, open
    // connection instead.
    pool.freeConnection(con, true);
    Connection replaced = pool.getConnection();
    assertNotSame(con, replaced);
    assertFalse(replaced.isClosed());
    pool.destroy();
  }

  @Test(timeout = 120000)
  public void brokenConnectionIsSetAsideAndTheMonitorReplacesIt() throws Exception {
    DBConnectionPool pool = pool("pw", 2);
    Connection con = pool.getConnection();
    con.close();
    // false marks it bad: it is not counted as free, leaving one free until a replacement appears.
    pool.freeConnection(con, false);
    assertEquals(1, pool.getFreeConnectionNum());
    // the monitor runs every MIN_CHECKTIME seconds at the shortest
    while (pool.getFreeConnectionNum() < 2)
      Thread.sleep(500);
    assertFalse(pool.getConnection().isClosed());
    pool.destroy();
  }

  @Test(timeout = 10000)
  public void waiterGetsNullOnceEverySlotIsBad() throws Exception {
    final DBConnectionPool pool = pool("pw", 1);
    final Connection con = pool.getConnection();
    // It starts as con, so a null afterwards proves that the waiter's call returned null.
    final Connection[] got = {con};
    Thread waiter = new Thread() {
      public void run() {
        // The only connection is out, so this call blocks until one is freed.
        got[0] = pool.getConnection();
      }
    };
    waiter.start();
    // Gives the waiter time to block inside getConnection before the only slot goes bad.
    Thread.sleep(300);
    con.close();
    // Freeing the only connection as bad leaves no usable slot, and the blocked waiter is expected
    // to get null.
    pool.freeConnection(con, false);
    waiter.join();
    assertNull(got[0]);
    pool.destroy();
  }

  @Test
  public void nullUserAndPasswordConnectWithoutCredentials() throws Exception {
    // Null user and password must still fill the one slot.
    DBConnectionPool pool = new DBConnectionPool("odbc", "nouser", "", 0, null, null, 1, "select 1", 60, null);
    pool.create();
    assertEquals(1, pool.getFreeConnectionNum());
    pool.destroy();
  }

  @Test
  public void unknownDriverThrowsAndNoConnectionGivesNull() throws Exception {
    try {
      // The constructor itself throws for an unknown driver name, before any create.
      new DBConnectionPool("nosuch", "pooltest", "", 0, "sa", "pw", 1, "select 1", 60, null);
      fail("an unknown driver name was taken");
    } catch (IllegalArgumentException expected) {
    }
    // The good pool is made first, so pooltest exists with password pw before the wrong pool tries
    // to connect.
    DBConnectionPool good = pool("pw", 1);
    DBConnectionPool wrong = pool("wrong", 2);
    // Failed connects leave nothing free, and getConnection returns null rather than blocking.
    assertEquals(0, wrong.getFreeConnectionNum());
    assertNull(wrong.getConnection());
    wrong.destroy();
    good.destroy();
  }
}
