/*
 * Turns a command value into clearing history, the page cache or cookies, each followed by a
 * confirmation dialog.
 */
package unnamed;

import net.fensator.gorilla.Main;

public class CleanupListener implements ValueListener{
	public void onValuePair(String paramName, String paramValue){
	}
	
	public void onValue(String value){
		Main mf=Main.getInstance();
		// Values are matched exactly and case-sensitively; any other value, and every name/value
		// pair, does nothing.
		if (("cleanHistory".equals(value))) {
			HistoryStore.clearAll();
			mf.showDialog(null, "History has been cleared to visit",
					null, 2000);
		} else if ("cleanCache".equals(value)) {
			PageCache.clearKeepingApps();
			mf.showDialog(null, "Cache cleared ",
					null, 2000);
		} else if ("cleanCookie".equals(value)) {
			CookieJar.getInstance().clearCookies();
			mf.showDialog(null, "Cookie Cleared",
					null, 2000);
		}
	}
	
}
