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
	
	public long getTimeout(){
		return 5000L;
	}

	public boolean execute() {
		// The page gateway is off for this request and restored in finally, even on failure.
		boolean usedPageGateway = AppState.usePageGateway;
		try {
			// networkMode stays 0 unless the request gets a response.
			AppState.networkMode = 0;
			AppState.usePageGateway = false;
			connect("http://server.example/", true, false);
			AppState.usePageGateway = usedPageGateway;
			connection.setRequestProperty("Content-Type", "application/xml");
			if (AppState.clientInfo != null) {
				connection.setRequestProperty("GORILLA_PARA",
						AppState.clientInfo);
			}
			if (AppState.userAgent != null) {
				connection
						.setRequestProperty("User-Agent",
								AppState.userAgent);
			} else {
				connection.setRequestProperty("User-Agent", "Gorilla");
			}
			connection.setRequestProperty("Connection", "close");
			connection.getResponseCode();
			AppState.networkMode = 1;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			AppState.usePageGateway = usedPageGateway;
			IoUtil.close(connection);
		}
	}
}
