/*
 * Tests the KCBP ConnectionFactory pool and HeartBeatThread by watching which middleware handles
 * are open. factory builds a one-node factory "A" from KcbpBexTest.node, and nextHandle probes the
 * handle counter so a test can predict the handles initFactory opens. Pool tests block a
 * FutureTask on a second thread at the pool maximum, then release or remove a connection to
 * unblock it. Heartbeat tests register a check program that counts down a latch, then interrupt
 * and join the thread.
 */
package com.garbefen.esb.plugins.kcbp;

import static com.garbefen.esb.plugins.kcbp.KcbpBexTest.isOpen;
import static com.garbefen.esb.plugins.kcbp.KcbpBexTest.map;
import static com.garbefen.esb.plugins.kcbp.KcbpBexTest.node;
import static com.garbefen.esb.plugins.kcbp.KcbpBexTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.szkingdom.kcbpcli.KCBPClient;
import com.szkingdom.kcbpcli.KCBPInt;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/**
 * The KCBP pools and heartbeat over the stand-in middleware.
 */
public class ConnectionPoolTest {
	/** The number the middleware gives the next handle, found by opening one and closing it. */
	private static int nextHandle() {
		KCBPInt pHandle = new KCBPInt();
		new KCBPClient().KCBPCLI_Init(pHandle);
		new KCBPClient().KCBPCLI_Exit(pHandle.x);
		// Relies on each Init handing out the previous handle plus one: if the probe gets 5, the
		// next Init gives 6.
		return pHandle.x + 1;
	}

	private static ConnectionFactory factory(boolean pool, int max, int min) {
		ConnectionFactory factory = new ConnectionFactory();
		// The reconnect value is 1 and the node is the only one, so nothing here depends on
		// switching nodes.
		factory.setKcbpNode(map("A", node(pool, max, min, 1)));
		factory.setDefaultNode("A");
		return factory;
	}

	@Test(timeout = 10000)
	public void poolOpensItsMinimumWaitsAtItsMaximumReusesAndRemoves() throws Exception {
		final ConnectionFactory factory = factory(true, 2, 2);
		int first = nextHandle();
		factory.initFactory();
		// initFactory opens minpoolsize connections before any caller asks. With first = 6, the
		// pool takes 6 and 7, so the second probe opens 8 and returns 9 = first + 3.
		assertEquals(first + 3, nextHandle());
		Connection firstConn = factory.getConnection(null);
		Connection secondConn = factory.getConnection(null);
		// Summing the handles checks both pooled handles without depending on which one is handed
		// out first: 6 + 7 = 2 * 6 + 1.
		assertEquals(2 * first + 1, firstConn.getHandle() + secondConn.getHandle());
		assertTrue(isOpen(firstConn.getHandle()) && isOpen(secondConn.getHandle()));

		FutureTask<Connection> third = new FutureTask<Connection>(() -> factory.getConnection("A"));
		new Thread(third).start();
		try {
			// Both connections are out and maxpoolsize is 2, so this get must time out rather than
			// open a third handle.
			third.get(200, TimeUnit.MILLISECONDS);
			throw new AssertionError("a third connection past the maximum");
		} catch (TimeoutException e) {
			factory.releaseConnection(firstConn);
		}
		// Releasing hands the same open connection to the blocked caller instead of opening
		// another.
		assertEquals(firstConn.getHandle(), third.get().getHandle());

		// Removing closes the handle and frees its slot, so the next getConnection opens a new one
		// rather than waiting.
		factory.removeConnection(secondConn);
		assertFalse(isOpen(secondConn.getHandle()));
		Connection thirdConn = factory.getConnection("A");
		assertTrue(isOpen(thirdConn.getHandle()));
		assertNotEquals(secondConn.getHandle(), thirdConn.getHandle());

		factory.releaseConnection(thirdConn);
		// thirdConn was released first, so it sits in the pool when destroyFactory closes the
		// pooled handles.
		factory.destroyFactory();
		assertFalse(isOpen(thirdConn.getHandle()));
	}

	@Test(timeout = 10000)
	public void removingAConnectionWakesACallerWaitingAtTheMaximum() throws Exception {
		// minpoolsize 0 and no initFactory, so the first getConnection opens the only connection
		// lazily.
		final ConnectionFactory factory = factory(true, 1, 0);
		Connection first = factory.getConnection("A");
		FutureTask<Connection> waiter = new FutureTask<Connection>(() -> factory.getConnection("A"));
		new Thread(waiter).start();
		try {
			waiter.get(200, TimeUnit.MILLISECONDS);
			throw new AssertionError("a second connection past the maximum");
		} catch (TimeoutException e) {
			// A removed connection must wake a waiter too, not only a released one; otherwise the
			// waiter below would hang until the test timeout.
			factory.removeConnection(first);
		}
		assertTrue(isOpen(waiter.get(5, TimeUnit.SECONDS).getHandle()));
	}

	@Test(timeout = 10000)
	public void withoutPoolEachConnectionIsNewAndClosedOnRelease() throws Exception {
		// With usepool false, max and min have no effect: each get opens a handle and each release
		// closes it.
		ConnectionFactory factory = factory(false, 1, 1);
		factory.initFactory();
		Connection first = factory.getConnection("A");
		Connection second = factory.getConnection("A");
		assertNotEquals(first.getHandle(), second.getHandle());
		factory.releaseConnection(first);
		assertFalse(isOpen(first.getHandle()));
		assertTrue(isOpen(second.getHandle()));
	}

	@Test(timeout = 10000)
	public void heartBeatRemovesAConnectionWhoseCheckAnswers2054() throws Exception {
		ConnectionFactory factory = factory(true, 1, 1);
		factory.initFactory();
		Connection idle = factory.getConnection("A");
		// The idle connection goes back to the pool so the heartbeat can take it for its check.
		factory.releaseConnection(idle);
		final CountDownLatch checks = new CountDownLatch(2);
		// Every check answers 2054, the code for which the heartbeat is expected to remove the
		// checked connection.
		KCBPClient.register("K_HB", (in, out, msg) -> {
			checks.countDown();
			return 2054;
		});
		HeartBeatThread heartBeat = new HeartBeatThread();
		heartBeat.setFactory(factory);
		heartBeat.setPublicParam(map("A", props("g_funcid", "K_HB")));
		// A one-unit sleep keeps rounds close together so both checks happen well inside the
		// timeout.
		heartBeat.setSleepTime(1);
		heartBeat.startThread();
		// a second check in a pool of one needs the first connection's slot freed
		checks.await();
		heartBeat.interrupt();
		heartBeat.join(5000);
		assertFalse(isOpen(idle.getHandle()));
	}

	@Test(timeout = 10000)
	public void heartBeatGoesOnAfterAFailedRound() throws Exception {
		// An empty g_funcid makes the early rounds fail; the thread must still be alive after 200
		// ms.
		Properties publicParam = props("g_funcid", "");
		final CountDownLatch checks = new CountDownLatch(1);
		KCBPClient.register("K_HB_OK", (in, out, msg) -> {
			checks.countDown();
			return 0;
		});
		HeartBeatThread heartBeat = new HeartBeatThread();
		heartBeat.setFactory(factory(true, 1, 0));
		heartBeat.setPublicParam(map("A", publicParam));
		heartBeat.setSleepTime(1);
		heartBeat.startThread();
		heartBeat.join(200);
		assertTrue(heartBeat.isAlive());
		// The same Properties object that was handed to setPublicParam is changed here, and the
		// test then waits for a round that reaches K_HB_OK.
		publicParam.setProperty("g_funcid", "K_HB_OK");
		checks.await();
		heartBeat.interrupt();
		heartBeat.join(5000);
	}
}
