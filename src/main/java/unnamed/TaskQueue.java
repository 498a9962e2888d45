/*
 * A singleton dispatcher thread that keeps pending BackgroundTasks in a Stack and hands them to
 * three TaskThread workers. enqueue pushes a task and notifies lock. Each pass of run then assigns
 * the oldest task to an idle worker, replaces at most one overdue worker, and sleeps 300 ms. The
 * constructor starts the workers and the dispatcher, so the first getInstance call begins the
 * loop.
 */
package unnamed;

import java.util.Stack;

public class TaskQueue extends Thread {

	private final Stack     tasks;
	private boolean         stopped;

	private final TaskThread[] workers;
	private final Object lock = new Object();

	// handle multithread requests through async queue
	public boolean enqueue(BackgroundTask task) {
		boolean result = false;

		if (task != null) {
			if (tasks.size() < 99) {
				tasks.push(task);
				result = true;
			}

			if (!tasks.empty()) {
				synchronized (lock) {
					lock.notify();
				}
			}
		}
		return result;
	}

	private BackgroundTask peekTask() {
		BackgroundTask task = null;
		if (!tasks.isEmpty()) {
			// Element 0 is the first task pushed, so tasks run oldest first.
			task = (BackgroundTask) tasks.elementAt(0);
		}
		return task;
	}

	private TaskThread findIdleWorker() {
		TaskThread worker = null;
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].isIdle()) {
				worker = workers[i];
				break;
			}
		}
		return worker;
	}

	private boolean allWorkersBusy() {
		boolean result = true;
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].isIdle() == false) {
				result = false;
				break;
			}
		}
		return result;
	}

	private void replaceStalledWorker() {
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].isOverdue()) {
				workers[i].abort();
				workers[i].cancel();
				workers[i] = null;
				workers[i] = new TaskThread();
				workers[i].start();
				// gc to real free memory
				System.gc();
				break;
			}
		}
	}

	public void run() {
		do {
			synchronized (lock) {
				BackgroundTask task = peekTask();
				if (task == null) {
					//
					// no tasks yet, sleep until new task appears
					//
					if (allWorkersBusy()) {
						try {
							lock.wait();
						}
						catch (InterruptedException ignored) { }
					}
				}
				else {
					//
					// find idle worker and execute
					//
					TaskThread worker = findIdleWorker();
					if (worker != null) {
						// The task is removed only once a worker accepts it; otherwise it waits
						// for the next pass.
						tasks.removeElement(task);
						worker.submit(task);
					}
				}
			}
			Thread.yield();
			replaceStalledWorker();
			try {
				Thread.sleep(300L);
			}
			catch (InterruptedException ex) { }
		} while (!stopped);
	}

	private static TaskQueue instance;

	public static TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
		}
		return instance;
	}

	private TaskQueue() {
		tasks = new Stack();

		workers = new TaskThread[3];
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new TaskThread();
			workers[i].start();
		}

		start();
	}

}
