/*
 * TimerTask that opens a fixed URL on its WebPage when the timer fires, passing null and false,
 * and does nothing for a null URL.
 */
package unnamed;

import java.util.TimerTask;

public class DelayedLoadTask extends TimerTask
{
    private WebPage owner;
    private String url;

    public DelayedLoadTask(WebPage owner, String url)
    {
        this.owner = owner;
        this.url = url;
    }

    public synchronized void run()
    {
        if (url != null)
            owner.open(url, null, false);
    }
}
