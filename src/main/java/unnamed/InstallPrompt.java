/*
 * Asks the user to confirm handing a stored URL to the platform; setUrl must run before
 * confirmInstall, which records the confirm state and shows one reused Dialog with this object as
 * its listener. When the dialog reports a command, the action "openmenu" passes the URL to
 * platformRequest, and any other action returns to the screen pushed just before. In every case
 * the state then goes back to 0.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import net.fensator.gorilla.Main;

public class InstallPrompt
  implements Listener
{
  private int pendingAction;
  /**
   * Field initializers run in order from pendingAction 0, so STATE_IDLE is 0 and STATE_CONFIRM is
   * 1, and pendingAction stays at 2 until showDialog sets it.
   */
  private int STATE_IDLE = pendingAction++;

  private int STATE_CONFIRM = pendingAction++;
  private String url;
  Dialog dialog;
  private static InstallPrompt instance;

  public static InstallPrompt getInstance() {
    if (instance == null) {
      instance = new InstallPrompt();
    }
    return instance;
  }

  private InstallPrompt()
  {
  }

  public void setUrl(String url) {
    this.url = url;
  }

  
  public void confirmInstall() {
    showDialog(STATE_CONFIRM, "Are you sure you want to install this file?", "Installation tips ", "Installation");
  }

  public void showLocalNotice()
  {
    Main.getInstance().showDialog("Message", "Local calls will be the browser to download this file", null, 2000);
  }

  
  public void onEvent(CommandEvent event)
  {
    if (AppState.getCanvasHolder().getTopScreen() instanceof Dialog) {
      ScreenStack.push(Main.display.getCurrent());
      String action = event.getAction();
      if (pendingAction == STATE_CONFIRM)
      {
        if (action.equals("openmenu")) {
          try {
            Main.getInstance().platformRequest(url);
          }
          catch (ConnectionNotFoundException e) {
          }
        }
        else {
          Main.display.setCurrent(ScreenStack.pop());
        }

      }

    }

    pendingAction = 0;
  }

  private void showDialog(int state, String text, String title, String commandText) {
    pendingAction = state;
    if (dialog == null) {
      dialog = new Dialog(title, text, null);
    } else {
      dialog.setTitle(title);
      dialog.setText(text);
    }
    dialog.setCommandText(commandText);
    dialog.setCommandLabel("Cancel ");
    dialog.setListener(this);
    dialog.setTimeout(-1);
    dialog.show();
  }
}
