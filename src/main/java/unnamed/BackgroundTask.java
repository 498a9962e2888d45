package unnamed;

// Abstract task base class.
//
public abstract class BackgroundTask
{

	/**
	 * Indicates whether the task has been cancelled.
	 */
	protected boolean cancelled;


    /**
     * Runs the task.
     */
	public abstract boolean execute();


    /**
     * Aborts the task: closes whatever it holds open. Does nothing by default.
     */
	protected void close() { }


    /**
     * Gets the task's timeout.
     */
    public abstract long getTimeout();

    /**
     * Cancels the task.
     */
    public void cancel() { this.cancelled = true; }


}
