package unnamed;

// Monitors free memory and triggers garbage collection.
//
public class MemoryWatchdog implements Runnable
{

    // State flag indicating whether the thread will continue
    // running.
    private volatile boolean running;


    // Last time the garbage collector was run on the periodic
    // schedule.
    private long lastGcTime;

    // The amount of free memory measured on the last pass.
    private long freeBytes = 0;

    // Singleton instance
    private static MemoryWatchdog instance;

    /**
     * Yields access to the singleton instance.
     */
    public static MemoryWatchdog getInstance()
    {
        return MemoryWatchdog.instance;
    }


    static
    {
        // Created when the class loads, so getInstance never returns null.
        MemoryWatchdog.instance = new MemoryWatchdog();
    }


    /**
     * Creates a new instance.
     */
    private MemoryWatchdog()
    {
        // With lastGcTime at 0, the first pass of run() always collects.
        this.lastGcTime = 0;
        // Only this private constructor sets running to true, so after stop() the single instance
        // cannot run again; run() would exit at once.
        this.running = true;
    }


    /**
     * Indicates that the thread should stop. This isn't instantaneous;
     * the loop exits on its next pass.
     */
    public void stop()
    {
        // Returns at once; it doesn't wait for the loop to end.
        this.running = false;
        // Invite other threads to run before we continue
        Thread.yield();
    }


    /**
     * Entry point into the thread. Forces garbage collection every three
     * minutes and whenever free memory is low.
     */
    public void run()
    {
        // 60 * 3 * 1000 = 180000 ms, which is three minutes.
        long cycleTick = 60 * 3 * (1000);
        long time;

        Runtime runtime = Runtime.getRuntime();

        // Loop until stopped
        while (this.running)
        {
            // Get the current time
            time = System.currentTimeMillis();
            
            // Cycle duration has been reached?
            if ((time - this.lastGcTime) > cycleTick)
            {
                System.gc();

                // Record the gc time
                this.lastGcTime = time;
            }

            // Calculate the current free memory
            freeBytes = runtime.freeMemory();

            // If there's only 768k of memory left then run the
            // garbage collector
            if (freeBytes <= 768 * (1000))
                System.gc();
            
            // Wait 50 seconds before the next pass
            time = 50000;

            // Sleep
            try
            {
                // stop() can take up to 50 seconds to take effect. An interrupt cuts the sleep
                // short, and the flag is then checked again.
                Thread.sleep(time);
            }
            catch (InterruptedException ie)
            {
            }
        }
    }

}
