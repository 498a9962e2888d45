/*
 * Pauses about 200 ms, ends splash loading and, on a first run, queues a ServerPingTask; an
 * interrupted sleep is ignored.
 */
package unnamed;

public class StartupTask implements Runnable {
    public void run() {
        try {
            Thread.yield();
            Thread.sleep(200);
        } catch (Exception e) {
        }

        SplashCanvas.getInstance().finishLoading();

        if (AppState.firstRun) {
            final TaskQueue queue = TaskQueue.getInstance();

            Thread.yield();
            queue.enqueue(new ServerPingTask());
        }
    }
}
