package unnamed;

/**
 * Ping that succeeds only if a response code arrives.
 */
public class ServerPingTask extends HttpFetcher {

	/**
	 * Checks for network connection to the server
	 */
	public ServerPingTask() {
		super();
	}
	
	public long getDelay(){
		return 5000L;
	}

	public boolean isReady() {
		// Cookies are off for this request and restored in finally, even on failure.
		boolean temp = BrowserSettings.cookiesEnabled;
		try {
			// fontSize stays 0 unless the request gets a response.
			BrowserSettings.fontSize = 0;
			BrowserSettings.cookiesEnabled = false;
			connect("http://server.example/", true, false);
			BrowserSettings.cookiesEnabled = temp;
			connection.setRequestProperty("Content-Type", "application/xml");
			if (BrowserSettings.clientInfo != null) {
				connection.setRequestProperty("GORILLA_PARA",
						BrowserSettings.clientInfo);
			}
			if (BrowserSettings.userAgent != null) {
				connection
						.setRequestProperty("User-Agent",
								BrowserSettings.userAgent);
			} else {
				connection.setRequestProperty("User-Agent", "Gorilla");
			}
			connection.setRequestProperty("Connection", "close");
			connection.getResponseCode();
			BrowserSettings.fontSize = 1;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			BrowserSettings.cookiesEnabled = temp;
			IoUtil.close(connection);
		}
	}
}
