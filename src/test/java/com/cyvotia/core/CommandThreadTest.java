package com.cyvotia.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The task queues: CommandThread (the input and load threads) and BackgroundRunner. */
public class CommandThreadTest {

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
	}

	/** As GamePadControl runs: ACTIVATE starts the ticks, each tick takes its task off the queue, STOP ends the thread. */
	@Test
	public void runLoopTicksWhileActiveAndStopsOnStop() throws Exception {
		final List<Integer> seen = new ArrayList<Integer>();
		CommandThread thread = new CommandThread() {
			public void sleepOneTick() {
				Task t = dequeue();
				if (t != null)
					seen.add(t.kind);
			}
		};
		thread.intervalMs = 1;
		Thread t = new Thread(thread);
		t.start();
		thread.enqueue(new Task(Task.KIND_ACTIVATE));
		waitFor(() -> seen.size() > 0);
		thread.enqueue(new Task(Task.KIND_SLOT_25));
		waitFor(() -> seen.size() > 1);
		assertEquals(Integer.valueOf(Task.KIND_SLOT_25), seen.get(1));
		thread.enqueue(new Task(Task.KIND_STOP));
		t.join(2000);
		assertFalse(t.isAlive());
		assertFalse(thread.isRunning());
	}

	/** Tasks leave in the order they came, peek leaves the head in place. */
	@Test
	public void queueIsFirstInFirstOut() {
		CommandThread q = new CommandThread();
		assertNull(q.dequeue());
		Task a = new Task(Task.KIND_LOAD), b = new Task(Task.KIND_REMOVE);
		q.enqueue(a);
		q.enqueue(b);
		assertSame(a, q.peek());
		assertSame(a, q.dequeue());
		assertSame(b, q.dequeue());
		assertNull(q.peek());
	}

	/** As MainControl2 loads: one runner per load task hands it to its listener and then ends; a throwing listener marks its task failed. */
	@Test
	public void backgroundRunnerHandsItsTaskToItsListener() throws Exception {
		final List<Task> done = new ArrayList<Task>();
		Listener ok = new Listener() {
			public void onTask(Task task) {
				done.add(task);
			}
		};
		Listener failing = new Listener() {
			public void onTask(Task task) {
				throw new IllegalStateException("load failed");
			}
		};
		Task load = new Task(Task.KIND_LOAD), bad = new Task(Task.KIND_LOAD);
		load.listener = ok;
		bad.listener = failing;
		BackgroundRunner runner = new BackgroundRunner();
		assertTrue(runner.isAlive());
		runner.enqueue(load);
		new BackgroundRunner().enqueue(bad);
		waitFor(() -> load.getCount() > 0 && bad.getCount() > 0 && !runner.isAlive());
		assertFalse(runner.isAlive());
		assertEquals(1, done.size());
		assertEquals(Task.FLAG_SECOND, load.state);
		assertEquals(0, load.priority);
		assertEquals(Task.PRIORITY_FAILED, bad.priority);
		assertEquals(Task.FLAG_SECOND, bad.state);
	}
}
