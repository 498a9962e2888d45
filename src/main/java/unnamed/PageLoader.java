/*
 * Loads a page, or only its pictures, over HTTP into the WebPage it is bound to, and reports
 * progress through the page's status text and display mode. execute drives a load: openConnection
 * connects, sends headers, cookies and any POST body, and reads the response code. On that basis
 * it returns a content stream, flags non-text content for InstallPrompt, follows a 3xx redirect by
 * calling itself, or records the error code. readPage then parses text into the page or stores an
 * image, and downloadPictures fetches each picture the page lists. The cancelled flag is checked
 * after most steps, each check preceded by Thread.yield, so a call to cancel stops the load at the
 * next check.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

import net.fensator.gorilla.Main;

/**
 * Retrieves documents from the Web.
 */

public class PageLoader extends HttpFetcher {
    /**
     * Number of page downloads since application start.
     */
    private static int loadCount;

    /**
     * Fixed at construction. The constructor also registers this loader on the page, and
     * setLoadState relies on that registration before it changes the page's display mode.
     */
    private final WebPage page;

    /**
     * When true, execute skips the page request and only downloads the pictures the page already
     * lists.
     */
    private boolean picturesOnly;

    /**
     * Set by openConnection on an HTTP 200 response: 0 means content to read, 1 a descriptor type,
     * and 2 any other non-text, non-image type. execute resets it to 0 after handling 1 or 2.
     */
    private byte resultCode;
    /**
     * Content type of the last 200 response. execute reads it before the next request is sent, so
     * the value carries over from one load to the next.
     */
    private String contentType;
    /**
     * Target address. openConnection replaces it with each redirect's resolved address, and
     * readPage(InputStream, String, boolean) sets it to null when done, so setRequest must set it
     * again before the next execute.
     */
    private String url;
    private String method;
    private String postData;

    /**
     * Returned by getTimeout. addTimeBudget adds timeStep for each picture, so a page with 10
     * pictures raises it from 80000 to 130000.
     */
    private long timeBudget = 80000;
    private long timeStep = 5000;
    /**
     * Decides how rewriteProxyUrl treats an address. redirectLocation sets it to false once an
     * xtrans_location header is found, and nothing in this class sets it back.
     */
    private boolean followRedirects = true;
    /**
     * Server response message, used by reportHttpError for codes that have no text of their own.
     */
    private String errorMessage = "";
    /**
     * Response code other than 200 and outside 300 to 399, or -1 after an IOException. execute
     * reports it when no stream came back and then clears it.
     */
    private int lastErrorCode;
    /**
     * Redirects followed in a row. It is reset by a 200 response and on reaching 6, at which point
     * the chain is dropped.
     */
    private int redirectCount;

    /**
     * Unwrapped addresses of the redirects followed. On a 200 text response the top entry, the
     * last redirect, is passed to the page through setLanguage, and the stack is then cleared.
     */
    private Stack redirectUrls = new Stack();
    /**
     * Creates a PageLoader. This also associates the loader with the page.
     *  @param page web page to load into.
     */
    public PageLoader(WebPage page) {
        this.page = page;
        // Registering this loader lets setLoadState tell whether it is still the page's current
        // loader.
        page.setLoader(this);
    }


    public void setRequest(String address, String method, String postData) {
        String pageInfo = page.getKeywords();
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            if (address.length() > 0 && address.charAt(0)=='/') {
                address = pageInfo + address;
            } else {
                String pageUrl = page.getTitle();
                if (pageUrl != null) {
                    address = UrlUtil.getBaseUrl(pageUrl) + address;
                }
            }
        }
        this.url = address;
        if (method == null || method.trim().length() == 0) {
            method = Config.methodGet;
        }
        if (postData != null && postData.length() > 0) {
            method = Config.methodPost;
        }
        this.method = method;
        this.postData = postData;
    }
    public void setPicturesOnly(boolean picturesOnly) {
        this.picturesOnly = picturesOnly;
    }

    /**
     * Runs one load and returns whether a content stream was obtained; with picturesOnly it only
     * downloads pictures and returns false. Result 1 from openConnection asks InstallPrompt to
     * confirm an install. Result 2 shows a notice and hands the URL to the platform through
     * platformRequest. Both results return false and reset resultCode to 0.
     */
    public boolean execute() {
        boolean isText = true;
        if (contentType != null && "image/*".equals(contentType)) {
            isText = false;
        }
        InputStream in = null;
        if (!picturesOnly) {
            // State 1 puts the page into loading mode. The install paths and the normal end of the
            // load set it back to 0.
            setLoadState(1);
            in = openConnection(url, method, postData, isText);
            if (resultCode == 1) {
                InstallPrompt.getInstance().setUrl(url);
                InstallPrompt.getInstance().confirmInstall();
                resultCode = 0;
                setLoadState(0);
                close();
                IoUtil.close(in);
                return false;
            } else if (resultCode == 2) {
                InstallPrompt.getInstance().showLocalNotice();
                try {
                    Main.getInstance().platformRequest(url);
                } catch (ConnectionNotFoundException ignored) {
                }
                setLoadState(0);
                resultCode = 0;
                close();
                IoUtil.close(in);
                return false;
            }
            Thread.yield();

            if (cancelled) {
                close();
                IoUtil.close(in);
                return false;
            }
            if (in != null) {
                // Cleared before parsing, so the display title read back afterwards is only one
                // the parse itself set.
                page.setDisplayTitle("");
                readPage(in,  contentType, isText);
                String displayTitle = page.getDisplayTitle();
                if (displayTitle == null) {
                    displayTitle = url;
                }
                else if (displayTitle.trim().length()==0) {
                    displayTitle=url;
                }
                page.setDisplayTitle(displayTitle);
                Thread.yield();
            } else if (lastErrorCode != 0) {
                try {
                    reportHttpError(lastErrorCode);
                    lastErrorCode = 0;
                    errorMessage = "";
                } catch (Exception ignored) {
                }
            }
        } else {
            downloadPictures(page);
        }
        // A page that has a base URL keeps its loading state. The base URL itself is cleared after
        // every load.
        if (page.getBaseUrl() == null) {
            setLoadState(0);
        }
        page.setBaseUrl((String)null);
        // True when a stream was opened, even if parsing afterwards failed or was cancelled.
        return in != null;
    }
    /**
     * Stops the load through the base class, cancels a scheduled auto-reload, sets the page back
     * to state 0 and requests garbage collection.
     */
    public void cancel() {
        super.cancel();
        // Cancels a pending auto-reload so it cannot fire after cancelling.
        if (page.getTimer() != null) {
            page.getTimer().cancel();
        }
        Thread.yield();
        setLoadState(0);
        System.gc();
    }

    /**
     * Returns the current time budget, which addTimeBudget raises by one step for each picture.
     */
    public long getTimeout() {
        return timeBudget;
    }
    /**
     * While followRedirects is true the base class rewrites the address. After an xtrans_location
     * redirect the address is unwrapped instead.
     */
    protected String rewriteProxyUrl(String url) {
        if (followRedirects) {
            return super.rewriteProxyUrl(url);
        }
        return unwrapProxyUrl(url);
    }

    /**
     * Finds the target of a 302 response. It reads the xtrans_location header from the connection
     * first, then through getHeaderValue. If neither gives a value, or reading throws, it falls
     * back to the base class's getRedirectLocation. Finding xtrans_location turns followRedirects
     * off. Returns null when there is no connection or the load was cancelled.
     */
    protected String redirectLocation() {
        String location = null;
        if (connection != null) {
            try {
                location = connection.getHeaderField("xtrans_location");
                Thread.yield();

                if (cancelled) {
                    close();
                    return null;
                }
                if (location == null) {
                    location = getHeaderValue("xtrans_location");
                }

                if (location != null) {
                    location = location.trim();
                    followRedirects = false;
                }

            } catch (Throwable t) {
                location = null;
            }
            if (location == null) {
                location = super.getRedirectLocation();
            }
        }
        return location;
    }
    /**
     * Parses a text response into the page, then sets the title, back history and visit record,
     * fetches pictures, runs the periodic tasks and may schedule an auto-reload. The loop body
     * normally runs once. It only repeats while the page refuses changePauseState(0), and it exits
     * if the load is cancelled meanwhile. Any exception ends the load without a message, and
     * finally closes the connection and stream.
     */
    private void readPage(InputStream in) {
        if (in != null) {
            try {
				// The language field holds the last redirect address stored by openConnection. It
				// becomes the page title; without it the request url is used.
				String title = page.getLanguage();
				while (true) {
					// Wait until the page can be changed, unless loading is cancelled
					if (!page.changePauseState((byte) 0)) {
						Thread.yield();
						if (!cancelled) {
							continue;
						}
						showClosed();
						cancel();
						break;
					}
					if (title == null) {
						page.setTitle(url);
					} else {
						page.setTitle(title);
					}
					BrowserController.getInstance().updateBackMode(
							page, page.getTitle());
					page.setStatusText("Document Analysis ");
					Thread.yield();
					if (cancelled) {
						showClosed();
					}
					// page.load consumes the stream; the finally block closes it afterwards.
					page.load(in);
					page.setFocusable(true);
					page.changePauseState((byte) 1);
					// Queues a DownloadTask with the byte count from AppState.pageBytesRead and
					// the current loadCount.
					showStats(AppState.pageBytesRead);
					Gauge g = BrowserController.getInstance()
							.getCurrentTab().getProgressGauge();
					if (g != null) {
						g.setValue(0);
					}
					// Only a page without a base URL is recorded as visited, under the redirect
					// address when there was one.
					if (page.getBaseUrl() == null) {
						if (title != null) {
							page.recordVisit(title);
						} else {
							page.recordVisit(url);
						}
					} else {
						page.setStatusText("Loading the page");
					}
					Thread.yield();
					page.initTitle();
					// Pictures listed by the parsed page are fetched right away, on this call,
					// before the periodic tasks run.
					downloadPictures(page);

					// Cleared so that the next load does not reuse this redirect address as its
					// title.
					page.setLanguage(null);

					// loadCount is static and never reset, so each check below can fire at most
					// once per run: channel report at 1, channelUpdate command at 2, client id at
					// 4, registration at 5 and update check at 6.
					loadCount++;
					// Update the list of available channels after
					// a number of page loads.
					if (loadCount == 1) {
						if (AppState.autoLoadImages) {
							ChannelReporter channelReporter = new ChannelReporter(true);
							TaskQueue.getInstance().enqueue(channelReporter);
						}
					}
					if (loadCount == 2) {
						if (AppState.retryCount != 0) {
							BrowserMenuHandler.getInstance().handleCommand(
									"channelUpdate");
						}
					}
					if (loadCount == 4) {
						if (ClientIdTask.isFirstRun()) {
							requestClientId();
						}
					}
					if (loadCount == 5) {
						if (AppState.upToDate == false) {
							String clientId = AppState.getClientId();
							if (clientId != null && clientId.endsWith("update")) {
								registerClient();
							}
						}
					}
					if (loadCount == 6) {
						if (UpdateChecker.isUpdateExpired(604800000L)) {
							showUpdate();
						}
					}
					page.getActive().repaint();
					Thread.yield();
					// A full-screen page gets its auto-reload scheduled; scheduleReload also
					// clears the full-screen flag.
					if (page.isFullScreen()) {
						scheduleReload();
					}
					break;
				}
            } catch (Exception t) {
            } finally {
                close();
                IoUtil.close(in);
            }
        }
    }

    /**
     * Fetches the data for each listed picture whose NamedImage has no data yet. A URL starting
     * with '#' is read from the application's resources; any other URL is fetched with a GET
     * request. A failed read disables that image. A Throwable, including one from charAt on an
     * empty URL, only triggers System.gc before the next picture. The time budget grows by one
     * step per picture before the loop starts, and cancel stops the loop.
     */
    private void downloadPictures(WebPage targetPage) {
        String[] imageUrls = targetPage.getImageUrls();
        InputStream in = null;
        if (imageUrls != null) {
            targetPage.setFocusable(true);
            setLoadState(1);
        	targetPage.setStatusText("Download Photo ");
        	NamedImage handler;
            String url;
            int count = imageUrls.length;
            addTimeBudget(count);
            for (int i = 0; i < count; i++) {
                url = imageUrls[i];
                handler = targetPage.getImage(url);
                try {
                    if(handler != null) {
                    	Thread.yield();
                    	if (cancelled) {
                    		close();
                    		break;
                    	}
                    	// Closes any connection left over from the previous picture or from the
                    	// page before a new one is opened.
                    	close();
                    	if(handler.getData() == null) {
                            // A leading '#' marks a bundled resource, so "#a.png" is read from the
                            // jar root as "/a.png".
                            if (url.charAt(0) != '#') {
                                in = openConnection(url, Config.methodGet, null, false);
                                byte[] imageData = readBytes(in);
                                if (imageData != null) {
                            		handler.setData(imageData);
                                    imageData = null;
                                } else {
                                    handler.setEnabled(false);
                                }
                            } else {
                                String resName = url.substring(1);
                                in = Runtime.getRuntime().getClass().getResourceAsStream(resName.startsWith("/") ? resName : "/" + resName);
                                byte[] imageData = readBytes(in);
                                if (imageData != null) {
                                    handler.setData(imageData);
                                } else {
                                    handler.setEnabled(false);
                                }
                            }
                            Thread.yield();
                            if (cancelled) {
                                close();
                                break;
                            }
                    		// The count starts at 1, so the third of five pictures shows "Picture
                    		// 3/5".
                    		String msg = "Picture " + (i+1) + '/' + count;
                    		targetPage.setStatusText(msg);
                            Thread.yield();
                    	}
                    	// Every picture that has a handler marks the page dirty, whether or not it
                    	// was downloaded.
                    	targetPage.markDirty();
                    }
                } catch (Throwable t) {
                    System.gc();
                } finally {
                    close();
                    IoUtil.close(in);
                }
            }
            close();
            targetPage.markDirty();
            targetPage.repaint();
        }
    }

    /**
     * Performs one request and returns the response body stream, or null. A 200 response stores
     * cookies and the content type. For non-text types other than images it stops with resultCode
     * 1 or 2. A 3xx response resolves its target against url, pushes the unwrapped form onto
     * redirectUrls and recurses with a GET request and no body. Other codes set lastErrorCode and
     * errorMessage, and an IOException sets lastErrorCode to -1. finally clears userInfoPending on
     * every call, recursive ones included.
     */
    private InputStream openConnection(String url, String method, String postData, boolean isText) {
    	
    	InputStream in = null;
    	String urlCopy;
        String headerValue;
        long startTime;
        long duration;
        boolean isPost = postData != null && postData.length()>0;
        if (isText) {
            page.setStatusText("Network Connection ");
        }
        close();
        try {
            boolean viaGateway = AppState.networkMode == 1;
        	// With autoSave and jsEnabled both on, a first connection is made and closed, and
        	// autoSave is switched off, so later calls skip this step until autoSave is set again.
        	if (AppState.autoSave && AppState.jsEnabled) {
        		connect(url, viaGateway, isPost);
        		if (connection == null) {
        			showClosed();
        			return null;
        		}
        		connection.setRequestMethod(Config.methodGet);
        		close();
        		AppState.autoSave = false;
        	}
        	startTime = System.currentTimeMillis();
            connect(url, viaGateway, isPost);
            duration = System.currentTimeMillis() - startTime;
            headerValue = null;
            
            if (connection == null) {
                close();
                return null;
            }
            
            Thread.yield();
            if (cancelled) {
                close();
                return null;
            }
            if (isText) {
                page.setStatusText("Send requests");
            }
            connection.setRequestMethod(method);
            try {
                // If setting the headers throws, the request ends with null.
                setRequestHeaders(connection);
            } catch (Throwable t) {
                return null;
            }
            // With cssEnabled, cookies are sent for the user-info URL while userInfoPending is
            // set, and for the request url otherwise.
            if (AppState.cssEnabled) {
                if (NetBookmarkController.userInfoPending) {
                    sendCookies(AppState.getUserInfoUrl());
                } else {
                    sendCookies(url);
                }
            }
            Thread.yield();
            if (cancelled) {
                showClosed();
                return null;
            }
            if (Config.methodPost.equals(method)) {
                if (postData != null && postData.length() > 0) {
                    // A failed body write closes the connection and ends the request with null.
                    if (!writeBody(postData)) {
                        close();
                        return null;
                    }
                }
            }
            Thread.yield();
            if (cancelled) {
                showClosed();
                return null;
            }
            if (isText) {
                page.setStatusText("Waiting for the response");
            }
            startTime = System.currentTimeMillis();
            // This local resultCode hides the field. It stays -1 if getResponseCode throws, and
            // then falls into the error branch, which records -1 as lastErrorCode.
            int resultCode = -1;
            try {
                resultCode = connection.getResponseCode();
                duration = System.currentTimeMillis() - startTime;
            } catch (Throwable t) {
            }
            Thread.yield();
            if (cancelled) {
                showClosed();
                return null;
            }
            if (resultCode == HttpConnection.HTTP_OK) {
                storeCookies(url);
                if (isText) {
                    page.setStatusText("Read");
                }
                contentType = readContentType(connection);
                this.resultCode = 0;
                if (contentType != null) {
                    String[] segments = parseContentType(contentType);
                    String mime = null;
                    if (segments != null) {
                        mime = segments[0];
                    }
                    // For non-text types, images are read as data. Descriptor types (resultCode 1)
                    // and anything else (resultCode 2) return null for execute to handle.
                    if (mime != null && !isTextType(mime)) {
                        if (contentType.startsWith("image/")) {
                        } else if (MimeTypes.descriptorTypes.contains(contentType)) {
                            this.resultCode = 1;
                            return null;
                        } else {
                            InstallPrompt.getInstance().setUrl(url);
                            this.resultCode = 2;
                            return null;
                        }
                    }
                }
                if (connection != null) {
                    // The body is opened only for text, image or missing types, since the other
                    // types returned earlier.
                    openInput();
                }
                if (connection != null) {
                    in = getContentStream();
                }
                Thread.yield();
                // A successful response ends the redirect chain, so the count starts over.
                redirectCount = 0;
                if (!redirectUrls.isEmpty()) {
                    if (page != null && in != null && isText) {
                    	// The top of the stack is the most recent redirect; readPage later uses it
                    	// as the page title.
                    	headerValue = (String) redirectUrls.pop();
                    	page.setLanguage(headerValue);
                    }
                    redirectUrls.removeAllElements();
                }
            } else if (resultCode >= HttpConnection.HTTP_MULT_CHOICE && resultCode < 400) {
                if (resultCode != HttpConnection.HTTP_MOVED_TEMP) {
                    headerValue = getRedirectLocation();

                } else {
                    headerValue = redirectLocation();
                }
                if (headerValue == null && connection != null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                    if (resultCode != HttpConnection.HTTP_MOVED_TEMP) {
                        headerValue = getRedirectLocation();
                    } else {
                        headerValue = redirectLocation();
                    }
                }
                redirectCount++;
                // The sixth redirect in a row drops its target and resets the count, so the whole
                // chain ends with null.
                if (redirectCount == 6) {
                    headerValue = null;
                    redirectCount = 0;
                }
                if (headerValue == null) {
                    close();
                    return null;
                }
                headerValue = headerValue.trim();
                urlCopy = url;
                // The target is resolved against the current url, and the field is replaced before
                // recursing, so it ends up holding the final address.
                url = UrlUtil.resolveUrl(url, headerValue);
                // Cookies are saved for the address that sent the redirect.
                storeCookies(urlCopy);
                Thread.yield();
                if (cancelled) {
                    close();
                    return null;
                }
                if (in != null) {
                    IoUtil.close(in);
                }
                close();
                System.gc();
                headerValue = unwrapProxyUrl(url);
                // The recursive call returns the stream of the final response, or null.
                redirectUrls.push(headerValue);
                in = openConnection(url, Config.methodGet, null, isText);
            } else {
                // An error code ends the redirect chain, so the stored addresses are dropped.
                redirectUrls.removeAllElements();
                try {
                    if (connection != null) {
                        lastErrorCode = resultCode;
                        errorMessage = connection.getResponseMessage();
                    }
                } catch (Exception ignored) {
                }
                close();
            }

        } catch (IOException e) {
            lastErrorCode = -1;
            close();
        } finally {
            NetBookmarkController.userInfoPending = false;
        }
        return in;
    }

    /**
     * Returns the connection's content type, or null when there is no connection or reading fails.
     * If the load was cancelled, it returns the string "Close" instead.
     */
    private String readContentType(HttpConnection con) {
        String type = null;
        if (con != null) {
            try {
                type = con.getType();
                Thread.yield();
                if (cancelled) {
                    type = "Close";
                }
            } catch (Exception ignored) {
                type = null;
            }
        }
        return type;
    }

    /**
     * Routes a response stream by its type. A text request with a text mime type is parsed into
     * the page. A non-text request with an image mime type is stored as the page's image for url.
     * Without a content type the mime defaults to text/vnd.wap.wml. The url field is set to null
     * at the end.
     */
    private void readPage(InputStream in, String contentType, boolean isText) {
        String[] typeComponents;
        String mime;
        if (in != null) {
            mime = "text/vnd.wap.wml";
            if (contentType != null) {
                typeComponents = parseContentType(contentType);
                mime = typeComponents[0];
                typeComponents = null;
            }
            if (page != null) {
                if (isText) {
                    if (isTextType(mime)) {
                        readPage(in);
                    }
                } else {
                    if (mime.indexOf("image/") != -1) {
                        byte[] data = readBytes(in);
                        if (data != null) {
                            storeImage(data);
                        }
                    }
                }
            }
        }
        typeComponents = null;
        url = null;
        mime = null;
    }

    /**
     * Reads the whole stream into memory and returns the bytes. Returns null for null input, after
     * an IOException, or when cancelled during the read. A stream that was passed in is closed in
     * finally.
     */
    private byte[] readBytes(InputStream in) {
        byte[] data = null;
        if (in != null) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            boolean closed = false;
            try {
                int count = 256;
                byte[] buf = new byte[count];
                // count is both the requested length and the number of bytes read, so a read that
                // returns 100 bytes limits later reads to 100.
                while ((count = in.read(buf, 0, count)) != -1) {
                    bs.write(buf, 0, count);
                    Thread.yield();
                    if (cancelled) {
                        close();
                        closed = true;
                        break;
                    }
                }
                buf = null;
                if (!closed) {
                    data = bs.toByteArray();
                }
            } catch (IOException ignored) {
            } finally {
                IoUtil.close(in);
                in = null;
                IoUtil.close(bs);
                bs = null;
            }
        }
        return data;
    }

    private void registerClient() {
    	TaskQueue tq = TaskQueue.getInstance();
    	ClientRegistration cr = new ClientRegistration();
    	tq.enqueue(cr);
    }
    private void addTimeBudget(int count) {
        timeBudget += count * timeStep;
    }
    /**
     * Sets the downloaded bytes as the data of the page's NamedImage for url and repaints the
     * page. Nothing happens if the page has no image for url, and a Throwable from setData only
     * triggers System.gc.
     */
    private void storeImage(byte[] imageData) {
        NamedImage handler = page.getImage(url);
        if (handler != null) {
            try {
                handler.setData(imageData);
                page.markDirty();
                page.repaint();
                imageData = null;
            } catch (Throwable t) {
                System.gc();
            }
        }
    }
    private void requestClientId() {
        TaskQueue taskQueue = TaskQueue.getInstance();
        ClientIdTask clientIdTask = new ClientIdTask();
        taskQueue.enqueue(clientIdTask);
    }
    private void showUpdate() {
        TaskQueue taskQueue = TaskQueue.getInstance();
        UpdateChecker updateChecker = new UpdateChecker(false);
        taskQueue.enqueue(updateChecker);
    }
    /**
     * Queues a DownloadTask with the url, the given byte count and the current loadCount as its
     * session.
     */
    private void showStats(long bytesRead) {
        TaskQueue taskQueue = TaskQueue.getInstance();
        DownloadTask load = new DownloadTask();
        load.setUrl(url);
        load.setSize(bytesRead);
        load.setSession(loadCount);
        taskQueue.enqueue(load);
    }

    /**
     * Maps an HTTP status code to a short message, clears the page and shows the error. Codes
     * without their own text, including -1 from a failed connection, use the server's
     * errorMessage.
     */
    private void reportHttpError(int code) {
    	String msg;
    	switch (code) {
    	case HttpConnection.HTTP_BAD_REQUEST:
    		msg = "Error request.";
    		break;
    	case HttpConnection.HTTP_UNAUTHORIZED:
    		msg = "Unauthorized. ";
    		break;
    	case HttpConnection.HTTP_PAYMENT_REQUIRED:
    		msg = "Asked to pay. ";
    		break;
    	case HttpConnection.HTTP_FORBIDDEN:
    		msg = "Prohibited.";
    		break;
    	case HttpConnection.HTTP_NOT_FOUND:
    		msg = "Not found. ";
    		break;
    	case HttpConnection.HTTP_BAD_METHOD:
    		msg = "Does not allow. .";
    		break;
    	case HttpConnection.HTTP_NOT_ACCEPTABLE:
    		msg = "Not been adopted.";
    		break;
    	case HttpConnection.HTTP_PROXY_AUTH:
    		msg = "Deputy authorization request. ";
    		break;
    	case HttpConnection.HTTP_CLIENT_TIMEOUT:
    		msg = "Requests for overtime.";
    		break;
    	case HttpConnection.HTTP_CONFLICT:
    		msg = "Conflict.";
    		break;
    	case HttpConnection.HTTP_GONE:
    		msg = "Out-of-date. ";
    		break;
    	case HttpConnection.HTTP_LENGTH_REQUIRED:
    		msg = "The length of the requirements.";
    		break;
    	case HttpConnection.HTTP_PRECON_FAILED:
    		msg = "The premise does not hold. ";
    		break;
    	case HttpConnection.HTTP_ENTITY_TOO_LARGE:
    		msg = "Examples of requests for too much. ";
    		break;
    	case HttpConnection.HTTP_REQ_TOO_LONG:
    		msg = "URI request too. ";
    		break;
    	case HttpConnection.HTTP_UNSUPPORTED_TYPE:
    		msg = "Does not support the type of media.";
    		break;
    	case HttpConnection.HTTP_UNSUPPORTED_RANGE:
    		msg = "Can not meet the scope of the request. ";
    		break;
    	case HttpConnection.HTTP_EXPECT_FAILED:
    		msg = "The failure of expectations. ";
    		break;
    	case HttpConnection.HTTP_INTERNAL_ERROR:
    		msg = "Internal Server Error. ";
    		break;
    	case HttpConnection.HTTP_NOT_IMPLEMENTED:
    		msg = "Not in use.";
    		break;
    	case HttpConnection.HTTP_BAD_GATEWAY:
    		msg = "Gateway error. ";
    		break;
    	case HttpConnection.HTTP_UNAVAILABLE:
    		msg = "The service is not available. ";
    		break;
    	case HttpConnection.HTTP_GATEWAY_TIMEOUT:
    		msg = "Gateway overtime.";
    		break;
    	case HttpConnection.HTTP_VERSION:
    		msg = "Not to support the version of HTTP.";
    		break;
    	default:
    		msg = errorMessage;
    		break;
    	}
    	
        page.clearContent();
        showError(code, msg);
    }
    /**
     * Replaces the page content with one text block of the form "HTTP <code> <message> URL:<url>".
     * The page is titled and recorded as, for example, "#err:HTTP404". The content is swapped
     * between pause states 0 and 1, and the back history is updated with "http".
     */
    private void showError(int code, String message) {
        if (page != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("HTTP ");
            sb.append(code);
            sb.append(' ');
            sb.append(message);
            sb.append(" URL:");
            sb.append(url);
            page.setTitle("#err:HTTP" + code);
			page.recordVisit("#err:HTTP" + code);
            page.changePauseState((byte) 0);
            page.removeAll();
            WrappedText text = new WrappedText();
            text.setText2(sb.toString());
            page.add(text);
            page.changePauseState((byte) 1);
            page.setFocusable(true);
            page.setDisplayMode(0);
            message = null;
            page.getActive().repaint();
            BrowserController.getInstance().updateBackMode(page, "http");
        }
    }

    private void showClosed() {
        close();
        page.setStatusText("Connection closed ");
        Thread.yield();
    }

    /**
     * Schedules a one-shot DelayedLoadTask for the page's timer URL unless the load was cancelled.
     * The full-screen flag is cleared either way.
     */
    private void scheduleReload() {
    	Timer timer = null;
        page.setFullScreen(false);

        if (!cancelled) {

            // Fires after getTimerDelay() × 100 ms, so a delay of 30 gives 3 s.
            timer = new Timer();
            try {
                // Reload after the page's delay
                timer.schedule(new DelayedLoadTask(page, page.getTimerUrl()), page.getTimerDelay() * 100);
            } catch (Exception ignored) {
                timer.cancel();
                timer = null;
            } finally {
            	// Timer URL and delay are cleared even on failure so the same reload is not
            	// scheduled twice. The timer is kept, null on failure, so cancel can stop it.
            	page.setTimerUrl(null);
            	page.setTimerDelay(0);
            	page.setTimer(timer);
            }
        }
    }

    /**
     * Only the loader currently registered on the page may change its display mode, so a loader
     * replaced by a newer one cannot reset the newer load's state.
     */
    private void setLoadState(int state) {
        PageLoader loader = page.getLoader();
        if (loader != null && loader.equals(this)) {
        	page.setDisplayMode(state);
        }
    }

}
