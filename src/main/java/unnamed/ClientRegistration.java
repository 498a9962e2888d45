package unnamed;

import java.io.IOException;

/**
 * Posts the client id once per run and, on an HTTP 200 reply, records the current
 * version as up to date.
 */
public class ClientRegistration extends HttpFetcher {
    
    private final static String serverUrl = AppState.getUpdateUrl(); 

    /**
     * Always returns true, whatever the outcome of the post.
     */
    public boolean execute() {
        checkAndUpdate();
        
        return true;
    }

    public long getTimeout() {
        return 3000L; // 3 secs
    }

    protected String rewriteProxyUrl(String url) {
        return url; // no changes in url
    }
    
    private void checkAndUpdate() {
        close();
        
        Thread.yield();
        
        if (cancelled) {
            close();
            return;
        }
        
        if (postClientId()) {
            
            AppState.upToDate = true;
            
            AppState.saveVersionRecord(AppState.getMidletVersion(), 
                                              AppState.upToDate);
        }
    }
    
    private boolean postClientId() {
        boolean posted = false;
        
        final String clientID = AppState.getClientId();
        
        try {
            // The WAP gateway is used only when AppState.networkMode is 1.
            final boolean viaGateway = (AppState.networkMode == 1);
            
            connect(serverUrl, viaGateway, false);
            if (connection != null) { 
                
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Client_ID", clientID); // add header
                
                // Any status other than 200, or an IOException, leaves upToDate unchanged. The
                // connection is closed in every case.
                if (connection.getResponseCode() == 200) {
                    posted = true;
                }
            }
            
        }
        catch (IOException ex) {
            return posted;
        }
        finally {
            close();
        }
        
        return posted;
    }
}
