package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class AccountSync extends HttpFetcher {

	// 0 = sync bookmarks, 1 = login, 2 = register
	private int mode;

	private Dialog dialog = new Dialog();

	// login and register fields
	private String username;
	private String password;

	private String regUsername;
	private String regPassword;
	private String regRepassword;
	private String regFullName;
	private String regEmail;
	private String regMobile;

	private String cookie = "";
	private String method = Config.methodPost;

	private MarkupParser bookmarks = new MarkupParser();

	private static AccountSync instance;

	public static AccountSync getInstance() {
		// Created on first call; every later call returns the same object, along with its mode,
		// method and cookie state.
		if (instance == null)
			instance = new AccountSync();
		return instance;
	}

	private AccountSync() {
	}

	public long getTimeout() {
		return 200000;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	// setting credentials for the login operation
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	// builds the http body of the login request
	public String buildLoginBody() {
		StringBuffer result;

		result = new StringBuffer();
		// Only the first parameter gets no leading '&'. For example,
		// "j_username=u&j_password=p&rememberMe=on".
		result.append(formatParam("j_username", username, true));
		result.append(formatParam("j_password", password, false));
		result.append(formatParam("rememberMe", "on", false));

		String loginBody = result.toString().trim();
		result = null;
		return loginBody;
	}

	/**
	 * Writes the given string as the form-encoded body of the HTTP request.
	 */
	public boolean writeBody(String body) {
		boolean written = false;

		// Returns false when there is no connection, or when an output stream has already been
		// opened on it.
		if ((connection == null) || (output != null))
			return written;

		byte[] bytes = body.getBytes();
		Thread.yield();
		if (cancelled) {
			close();
			return false;
		}
		try {
			// The headers have to be set before openOutputStream, because after that the request
			// has started. Content-Length counts bytes in the platform default encoding; for
			// example, "a=b" gives 3.
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			int length = bytes.length;
			connection.setRequestProperty("Content-Length", Integer
					.toString(length));
			Thread.yield();
			// Aborting here leaves the connection open; only the earlier check closes it.
			if (cancelled)
				return false;
			output = connection.openOutputStream();
			Thread.yield();
			output.write(bytes, 0, bytes.length);
			written = true;
		} catch (IOException e) {
		} finally {
			// The stream is closed even after a failed write, but the output field stays set.
			IoUtil.close(output);
		}
		return written;
	}

	/**
	 * Runs the request for the current mode; returns false for an unknown
	 * mode.
	 */
	public boolean execute() {
		// The mode decides both the URL and the body that sendRequest builds.
		switch (mode) {
		case 0:
			handleSyncResponse(AppState.getSyncBookmarkUrl());
			break;
		case 1:
			handleLoginResponse(AppState.getLoginBookmarkUrl());
			break;
		case 2:
			handleRegisterResponse(AppState.getRegisterBookmarkUrl());
			break;
		default:
			return false;
		}
		return true;
	}

	private void onSessionEnd() {
		NetBookmarkController.getInstance().updateSoftKeys();
	}

	protected String rewriteProxyUrl(String url) {
		return url;
	} // nothing to do here

	/**
	 * Connects to the url, sends the request for the current mode and returns
	 * the response code, or -1 on failure.
	 */
	private int sendRequest(String url) {

		String postBody = "";
		// Stays -1 when the connection cannot be made or getResponseCode throws; every exception
		// here is swallowed.
		int responseCode = -1;

		try {
			boolean viaGateway = AppState.networkMode == 1;
			// When both flags are set, a connection is opened and closed once before the real one.
			// autoSave is then cleared, so this happens only on the first request.
			if (AppState.autoSave && AppState.jsEnabled) {
				connect(url, viaGateway, true);
				if (connection == null) {
					close();

					Thread.yield();
					return -1;
				}
				connection.setRequestMethod(Config.methodGet);
				close();
				AppState.autoSave = false;
			}
			connect(url, viaGateway, true);
			// Add cookie header to request if we have a cookie.
			switch (mode) {
			case 0:
				byte[] cookieBytes = RecordManager.getInstance().readEntry(
						"Gorilla.BookmarkCookie");
				// An entry of one byte or less is ignored, and the cookie from the last login, or
				// "", is sent instead.
				if (cookieBytes != null && cookieBytes.length > 1) {
					// The stored entry has the form "username;cookie" (see saveBookmarkCookie), so
					// only the part after the first ';' is sent. With no ';', indexOf gives -1 and
					// the whole entry is kept.
					cookie = new String(cookieBytes, "UTF-8");
					if (cookie != null) { // remove login name
						int nSEMI = cookie.indexOf(';');
						cookie = cookie.substring(nSEMI + 1);
					}
				}
				connection.setRequestProperty("Cookie", cookie);
				break;
			case 1:
			case 2:
				// Login and register requests carry the cookie only when they are GETs, which
				// after a redirect they always are.
				if (method.equals(Config.methodGet))
					connection.setRequestProperty("Cookie", cookie);
				break;
			}
			if (connection != null) {
				if (method.equals(Config.methodPost)) {
					switch (mode) {
					case 0:
						postBody = formatParam("Data", encodeBookmarks(), true);
						break;
					case 1:
						postBody = buildLoginBody();
						break;
					case 2:
						postBody = buildRegisterBody();
						break;
					}
					// If the body cannot be written, the connection is closed. The response code
					// is then still requested, and any failure leaves -1.
					connection.setRequestMethod("POST");
					if (!writeBody(postBody))
						close();
					postBody = null;
				} else {
					// HTTP Get - to GET is simple in this case
					connection.setRequestMethod("GET");
				}
				// Get response code
				try {
					responseCode = connection.getResponseCode();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return responseCode;
	}

	// Sends the bookmarks to the server and reads back the synchronized ones.
	private void handleSyncResponse(String url) {
		int responseCode = -1;

		try {
			responseCode = sendRequest(url);
			if (connection == null)
				return;

			// 200 - all OK!
			if (responseCode == 200) {
				String headerClientStatus;

				// The body is parsed into bookmarks before the ClientStatus header is checked, so
				// bookmarks are read even when the status reports failure.
				openInput();
				byte[] body = null;
				body = readBytes();
				if (body != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(
							body);
					bookmarks.parse(bais);
					bookmarks.readAll();
					// Reset the recent bookmarks if necessary
					try {
						NetBookmarkController.getInstance()
								.clearRecentBookmarks();
					} catch (Exception e) {
						// Just in case the recent screen hasn't been loaded.
					}
				}

				headerClientStatus = getHeaderValue("ClientStatus");
				if (headerClientStatus == null
						|| headerClientStatus.length() == 0) {
					showMessage("Bookmark synchronization failed! ! ");
					return;
				}

				// Only "1" means success; every other value shows an error message.
				if (headerClientStatus.equals("1")) {
					NetBookmarkController.getInstance().showSyncPrompt();
				} else if (headerClientStatus.equals("20")) {
					showMessage("The failure of certification, please re-visit! ! ");
				} else if (headerClientStatus.equals("30")) {
					showMessage("Bookmark synchronization failed! ! ");
				} else {
					showMessage("Bookmark synchronization failed! ! ");
				}
			} // handle any redirects, ie: 302 and 303
			else if ((responseCode >= 300) && (responseCode < 400)) {
				String newUrl = getRedirectLocation().trim();
				if (newUrl != null) {
					newUrl = UrlUtil.resolveUrl(url, newUrl); // resolve the
					// redirect
					Thread.yield();
					close();
					System.gc();
					// The redirected request is a GET so the body is not posted again. The method
					// stays GET for every later request until setMethod is called again.
					setMethod(Config.methodGet);
					handleSyncResponse(newUrl);
					return;
				} else {
					NetBookmarkController.getInstance().setBusy(true);
					onSessionEnd();
					close();
				}
			} else {
				showMessage("Bookmark synchronization error! ! ");
				close();
				return;
			}
		} catch (Exception e) {
		} finally {
			// This runs on every exit, including the early returns and after each recursive
			// redirect call, so each level clears busy and closes its connection.
			NetBookmarkController.getInstance().setBusy(true);
			onSessionEnd();
			close();
		}
	}

	/**
	 * Writes the bookmarks as XML and returns them as a string.
	 */
	private String encodeBookmarks() {
		String data = "";
		// With no connection the bookmarks are not written, and an empty string is posted.
		if (connection == null)
			return data;

		OutputStreamWriter xmlWriter = null;
		ByteArrayOutputStream output = null;
		try {
			// write the bookmarks to the stream as XML
			output = new ByteArrayOutputStream();
			xmlWriter = new OutputStreamWriter(output, "UTF-8");
			BookmarkManager.getInstance().writeXml(xmlWriter);
			xmlWriter.flush();
			byte[] byteData = output.toByteArray();
			if (byteData != null)
				data = new String(byteData, "UTF-8");
			else
				data = "";
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			IoUtil.close(xmlWriter);
			IoUtil.close(output);
		}
		return data;
	}

	// Sends the registration request and reports the server's status to the
	// user.
	private void handleRegisterResponse(String url) {
		int responseCode = -1;
		String headerClientStatus;

		try {
			responseCode = sendRequest(url);
			if (connection == null)
				return;

			// 200 - all OK!
			if (responseCode == 200) {
				headerClientStatus = getHeaderValue("ClientStatus");
				if (headerClientStatus == null
						|| headerClientStatus.length() == 0) {
					showMessage("Registration failed! ! ");
					return;
				}

				// On success the connection is closed and the login form is shown; every other
				// code only shows a message.
				if (headerClientStatus.equals("1")) {
					showMessage("Registration success! ! ");
					finishRegistration();

				} else if (headerClientStatus.equals("20")) {
					showMessage("Registration failed! ! ");

				} else if (headerClientStatus.equals("10")) {
					showMessage("User name contains illegal characters, and can contain only numbers, letters and underlined! ! ");

				} else if (headerClientStatus.equals("11")) {
					showMessage("The user name already exists! ! ");

				} else if (headerClientStatus.equals("14")) {
					showMessage("E-mail address is not correct! !");

				} else if (headerClientStatus.equals("12")) {
					showMessage("Password length of less than six! ! ");

				} else if (headerClientStatus.equals("13")) {
					showMessage("You did not enter the same password! ! ");

				} else if (headerClientStatus.equals("15")) {
					showMessage("Nickname can not be empty! ! ");

				} else {
					showMessage("Registration failed! ! ");
				}
			} // handle any redirects, ie: 302 and 303
			else if ((responseCode >= 300) && (responseCode < 400)) {
				loadSessionCookie();
				String newUrl = getRedirectLocation().trim(); // get the
				// new URL
				if (newUrl != null) {
					newUrl = UrlUtil.resolveUrl(url, newUrl);
					Thread.yield();
					close();
					System.gc();
					setMethod(Config.methodGet);
					handleRegisterResponse(newUrl);
					return;
				} else {
					NetBookmarkController.getInstance().setBusy(true);
					onSessionEnd();
					close();
				}
			} else {
				showMessage("Registration failed! ! ");
				close();
				return;
			}
		} catch (Exception e) {
		} finally {
			NetBookmarkController.getInstance().setBusy(true);
			onSessionEnd();
			close();
		}
	}

	// Closes the connection and returns to the login form.
	private void finishRegistration() {
		if (connection != null) {
			close();
			// The field is cleared so that the finally block's close() has nothing left to close.
			connection = null;
		}
		NetBookmarkController.getInstance().showLoginForm();
	}

	// setting registration fields
	public void setRegistrationFields(String username, String password,
			String repassword, String fullname, String email, String mobile) {

		this.regUsername = username;
		this.regPassword = password;
		this.regRepassword = repassword;
		this.regFullName = fullname;
		this.regEmail = email;
		this.regMobile = mobile;
	}

	// builds the http body of the registration request
	private String buildRegisterBody() {
		StringBuffer result;
		result = new StringBuffer();
		result.append(formatParam("username", regUsername, true));
		result.append(formatParam("password", regPassword, false));
		result.append(formatParam("repassword", regRepassword, false));
		result.append(formatParam("fullName", regFullName, false));
		result.append(formatParam("email", regEmail, false));
		result.append(formatParam("mobile", regMobile, false));
		String registerBody = result.toString().trim();
		result = null;
		return registerBody;
	}

	// Sends the login request with the username and password and handles the
	// server's response.
	private void handleLoginResponse(String url) {
		int responseCode = -1;
		String headerClientStatus;

		try {
			responseCode = sendRequest(url);
			if (connection == null)
				return;

			// 200 - all OK!
			if (responseCode == 200) {
				headerClientStatus = getHeaderValue("ClientStatus");
				// A missing ClientStatus shows no message. The finally block still runs.
				if (headerClientStatus == null
						|| headerClientStatus.length() == 0) {
					return;
				}

				if (headerClientStatus.equals("1")) {
					// Login success - Go to bookmarks and save cookie.
					loadSessionCookie();
					// loadSessionCookie must run first, because the cookie field is what gets
					// saved and stored here.
					saveBookmarkCookie();
					CookieJar.getInstance().storeCookie(
							AppState.getUserInfoUrl(), cookie);
					showMessage("Login successful! ! ");
					NetBookmarkController.getInstance().initSoftKeys();
				} else if (headerClientStatus.equals("20")) {
					showMessage("Log in failed! !");

				} else if (headerClientStatus.equals("10")) {
					showMessage("User name contains illegal characters, and can contain only numbers, letters and underlined! ! ");
				} else {
					showMessage("Log in failed! !");
				}
			} // handle any redirects, ie: 302 and 303
			else if ((responseCode >= 300) && (responseCode < 400)) {
				loadSessionCookie();
				String newUrl = getRedirectLocation().trim(); // get the
				// new URL
				if (newUrl != null) {
					newUrl = UrlUtil.resolveUrl(url, newUrl);
					Thread.yield();
					close();
					System.gc();
					setMethod(Config.methodGet);
					handleLoginResponse(newUrl);
					return;
				} else {
					NetBookmarkController.getInstance().setBusy(true);
					onSessionEnd();
					close();
				}
			} else {
				showMessage("Log in failed! !");
				close();
				return;
			}
		} catch (Exception e) {
		} finally {
			NetBookmarkController.getInstance().setBusy(true);
			onSessionEnd();
			close();
		}
	}

	// Gets the session cookie from the login response.
	private void loadSessionCookie() {
		// Try to get "rememberMe" cookie mapping.
		try {
			// The sources are tried in order: the "rememberme" header, then the Set-Cookie header,
			// then a jsessionid in the redirect location.
			cookie = getHeaderValue("rememberme");
		} catch (IOException ex) {
		}

		// Otherwise, retrieve session cookie.
		if (cookie == null || cookie.length() == 0) {
			cookie = readSetCookieHeader();
		}

		// Finally, try to scrape a session id from location header.
		if (cookie == null || cookie.length() == 0) {
			String redirectUrl = getRedirectLocation();
			if (redirectUrl == null || redirectUrl.indexOf("jsessionid") == -1) {
				return;
			}
			int nJESID = redirectUrl.indexOf("jsessionid");
			// Keeps the text from "jsessionid" up to the first '?', if any. For example,
			// "/a;jsessionid=x1?b=2" gives "jsessionid=x1".
			cookie = redirectUrl.substring(nJESID).trim();
			int nQ = cookie.indexOf('?');
			if (nQ != -1) {
				cookie = cookie.substring(0, nQ);
			}
		}
	}

	// Gets and trims the session cookie from the login response.
	private String readSetCookieHeader() {
		String header = "";
		try {
			header = this.getHeaderValue("Set-Cookie");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (header == null) {
			return null;
		}
		// Only the name=value pair before the first ';', if any, is kept. For example,
		// "JSESSIONID=x1; Path=/" gives "JSESSIONID=x1".
		int end = header.indexOf(';');
		return end == -1 ? header : header.substring(0, end);
	}

	// Stores the username and the cookie, separated by ';', in the record
	// store.
	private void saveBookmarkCookie() {
		StringBuffer buffer = new StringBuffer();
		// Written as "username;cookie". sendRequest removes everything up to the first ';' when it
		// reads the entry back.
		buffer.append(username);
		buffer.append(';');
		buffer.append(cookie);
		String temp = buffer.toString();
		buffer = null;
		byte[] cookieBytes = temp.getBytes();
		RecordManager.getInstance().writeEntry("Gorilla.BookmarkCookie",
				cookieBytes);
	}

	// Shows info or error messages returned to the user.
	private void showMessage(String message) {
		dialog.setCommandText("OK");
		dialog.setCommandLabel("Cancel ");
		dialog.setText(message);
		dialog.setTimeout(4000);
		dialog.show();
	}

	// Format a parameter name/value for using in HTTP query.
	// isFirst : is the first parameter in the query ?
	private String formatParam(String paramName, String paramValue,
			boolean isFirst) {

		// Returns null only when both name and value are null or empty. An empty value alone gives
		// "name=".
		if ((paramName == null || paramName.length() == 0)
				&& (paramValue == null || paramValue.length() == 0)) {
			return null;
		}
		String result = "";
		try {
			String encParamName = "";
			if (paramName != null && paramName.length() != 0)
				encParamName = UrlEncoder.encode(paramName, "UTF-8");

			String encParamValue = "";
			if (paramValue != null && paramValue.length() != 0)
				encParamValue = UrlEncoder.encode(paramValue, "UTF-8");

			StringBuffer buffer = new StringBuffer();
			// For example, ("rememberMe", "on", false) gives "&rememberMe=on". Both parts are
			// UTF-8 URL-encoded first.
			if (!isFirst)
				buffer.append('&');
			buffer.append(encParamName);
			buffer.append('=');
			buffer.append(encParamValue);

			result = buffer.toString();
			buffer = null;
		} catch (Exception e) {
			return result;
		}
		return result;
	}

}
