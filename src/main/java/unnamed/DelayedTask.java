/*
 * Timer task that cancels itself on its first run and then hides its owner dialog.
 */
package unnamed;

import java.util.TimerTask;

public class DelayedTask extends TimerTask
{

    private Dialog owner;

    public DelayedTask(Dialog owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        cancel();
        owner.hide();
    }
}
