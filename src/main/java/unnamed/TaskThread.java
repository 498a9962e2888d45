package unnamed;

/**
 * Worker that runs one submitted BackgroundTask at a time through execute, then waits for the next.
 */
public class TaskThread extends Thread {
    private boolean idle = true;
    private BackgroundTask task;
    private boolean stopped;
    private long startTime;
    private final Object lock = new Object();

    public TaskThread() {
        super();
        this.startTime = 0;
    }

    public boolean isIdle() {
        return this.idle;
    }

    /**
     * Replaces any task that has not started yet. notify wakes run.
     */
    public void submit(BackgroundTask t) {
        synchronized (this.lock) {
            this.idle = false;
            this.task = t;
            this.lock.notify();
        }
    }

    public void run() {
        while (true) {
            synchronized (this.lock) {
                // The task runs while the lock is held, so submit blocks until the task finishes.
                if (this.task != null) {
                    this.startTime = System.currentTimeMillis();
                    this.task.execute();
                    this.task = null;
                    this.idle = true;
                    this.startTime = 0;
                } else {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (this.stopped) {
                return;
            }
        }
    }

    public boolean isOverdue() {
        boolean overdue = false;
        // A startTime of 0 means nothing is running. Overdue means running longer than getTimeout
        // milliseconds; abs keeps a clock step backwards from giving a negative time.
        if (!this.idle && this.startTime != 0) {
            long passedTime = Math.abs(System.currentTimeMillis() - this.startTime);
            if (this.task != null) {
                try {
                    overdue = this.task.getTimeout() < passedTime;
                } catch (Throwable th) {
                }
            }
        }
        return overdue;
    }

    /**
     * cancel and abort synchronise on the thread object, not on lock, so they do not wait for a
     * running task.
     */
    public synchronized void cancel() {
        // run returns once the running task is done, so a replaced worker ends.
        this.stopped = true;
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
            this.idle = true;
            this.startTime = 0;
        }
    }

    public synchronized void abort() {
        if (this.task != null) {
            this.task.close();
        }
    }
}
