// GorillaStub: a stand-in for the browser maker's servers, written from the client's code
// (wire formats: the code and gaps/data-services.md section G). One process plays all of them:
// the WAP gateway (any request with X-Online-Host), the page gateway (/httpecd_css), client
// registration (/reg), the version report and update check (/update), the channel update
// (/channel), page-view stats (/rep), account and bookmark sync (/bm/register, /bm/login,
// /bm/sync) and the user pages (/bm/userinfo, /bm/findpass, /bm/hot, /bm/hotsort).
// Every answer is worked out from its own in-memory state; /admin/state dumps that state, and
// /admin/update?version=v&jad=url sets the newer MIDlet the update check offers (no version: none).
//
// Run: java [-Dchannels=dir] [-DforwardHosts=127.0.0.1,localhost] stubs/GorillaStub.java <port> [newVersion jadUrl]
// It listens on 127.0.0.1 only, and contacts no host but those a request asks it to forward to
// (with -DforwardHosts, only those listed; others get 502 without being contacted, listed as "refused" in /admin/state).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;

public class GorillaStub {
    static final String WML_TYPE = "text/vnd.wap.wml; charset=utf-8";
    static final Set<String> HOP_HEADERS = Set.of("host", "connection", "content-length", "transfer-encoding",
            "keep-alive", "proxy-connection", "proxy-authorization", "te", "upgrade", "expect", "x-online-host", "date");
    static final byte[] ONE_PIXEL_GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    static final Pattern CATEGORY_PATTERN = Pattern.compile("<cat\\s+id=\"(.*?)\"\\s+name=\"(.*?)\"\\s*/>", Pattern.DOTALL);
    static final Pattern BOOKMARK_PATTERN = Pattern.compile("<b\\s+s=\"([^\"]*)\"\\s*>(.*?)</b>", Pattern.DOTALL);
    static final Pattern USER_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+");
    static final Pattern EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    static final class Channel {
        final int id;
        final String version;
        final byte[] record;
        boolean deleted;

        Channel(int id, String version, byte[] record) {
            this.id = id;
            this.version = version;
            this.record = record;
        }
    }

    record Bookmark(String url, String categoryIds, String name, String time, String level) {
    }

    static final class Account {
        final String userName;
        String password, fullName, email, mobile;
        final Map<String, String> categories = new LinkedHashMap<>();
        final Map<String, Bookmark> bookmarks = new LinkedHashMap<>();

        Account(String userName) {
            this.userName = userName;
        }
    }

    // State. Every method that touches it is synchronized on the stub.
    String newVersion, jadUrl;
    final Set<String> forwardHosts;
    final SecureRandom random = new SecureRandom();
    int clientCounter;
    final Map<String, String> clientIds = new LinkedHashMap<>();            // id given -> Client_ID it was asked with
    final Map<String, Integer> versionReports = new TreeMap<>();             // Client_ID -> POST count
    final Map<String, Integer> pageViews = new TreeMap<>();                  // url -> REP count
    final Map<String, Integer> forwards = new TreeMap<>();                   // "route target" -> count
    final Map<String, String> lastPageView = new TreeMap<>();                // url -> size and T of its last report
    final Map<Integer, Channel> channels = new TreeMap<>();
    final Map<Integer, String> bundledVersions = new TreeMap<>();            // what every client has from its jar
    final Map<String, Map<Integer, String>> channelDeliveries = new TreeMap<>(); // Client_ID -> id -> version sent
    final Map<String, List<String>> historyReports = new TreeMap<>();
    final Map<String, Account> accounts = new TreeMap<>();
    final Map<String, String> sessions = new HashMap<>();                    // JSESSIONID -> user name
    final List<String> refusedForwards = new ArrayList<>();                  // targets outside forwardHosts, not contacted

    GorillaStub(String newVersion, String jadUrl, Set<String> forwardHosts) {
        this.newVersion = newVersion;
        this.jadUrl = jadUrl;
        this.forwardHosts = forwardHosts;
    }

    public static void main(String[] arguments) throws IOException {
        if (arguments.length != 1 && arguments.length != 3) {
            System.err.println("usage: java stubs/GorillaStub.java <port> [newVersion jadUrl]");
            System.exit(2);
        }
        String hostList = System.getProperty("forwardHosts", "").trim();
        Set<String> forwardHosts = hostList.isEmpty() ? null : Set.of(hostList.toLowerCase().split("\\s*,\\s*"));
        GorillaStub stub = new GorillaStub(arguments.length == 3 ? arguments[1] : null,
                arguments.length == 3 ? arguments[2] : null, forwardHosts);
        stub.loadChannelFile(Path.of("src/main/resources/config/homepage.dat"), true);
        stub.loadChannelFile(Path.of("src/main/resources/config/mygorilla.dat"), true);
        String channelFolder = System.getProperty("channels");
        if (channelFolder != null) {
            try (Stream<Path> files = Files.list(Path.of(channelFolder))) {
                for (Path file : files.filter(path -> path.toString().endsWith(".dat")).sorted().toList()) {
                    stub.loadChannelFile(file, false);
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(arguments[0])), 16);
        server.createContext("/", stub::handle);
        // Threads on demand: a request forwarded to this stub itself (gateway -> page gateway -> service)
        // holds a thread while waiting for the next one, so a fixed pool can starve.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("GorillaStub listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " with " + stub.channels.size() + " channel(s)");
    }

    // ---- dispatch ----

    void handle(HttpExchange exchange) {
        String route = "?";
        int status = 500;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
            if (onlineHost != null && !onlineHost.isBlank()) {
                route = "wap-gateway";
                String query = exchange.getRequestURI().getRawQuery();
                String target = "http://" + onlineHost.trim() + path + (query == null ? "" : "?" + query);
                recordForward(route, target);
                status = forward(exchange, target, false);
            } else if (path.startsWith("/httpecd_css")) {
                route = "page-gateway";
                String target = pageGatewayTarget(exchange.getRequestURI().getRawSchemeSpecificPart());
                recordForward(route, target);
                status = forward(exchange, target, true);
            } else {
                route = path;
                status = handleService(exchange, path);
            }
        } catch (Exception exception) {
            status = 500;
            try {
                sendText(exchange, 500, "stub error: " + exception);
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
            String clientStatus = exchange.getResponseHeaders().getFirst("ClientStatus");
            System.out.println(LocalTime.now().withNano(0) + " " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + " -> " + status + " (" + route + ")"
                    + (clientStatus == null ? "" : " ClientStatus " + clientStatus));
        }
    }

    int handleService(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> form = readForm(exchange, body);
        String clientId = headerOr(exchange, "Client_ID", "Unknown_ID");
        switch (path) {
            case "/reg":
                exchange.getResponseHeaders().set("Client_ID", giveClientId(clientId));
                return sendText(exchange, 200, "");
            case "/update":
                if (method.equals("POST")) {
                    recordVersionReport(clientId);
                    return sendText(exchange, 200, "");
                }
                return answerUpdateCheck(exchange, form.get("version"));
            case "/channel":
                recordHistory(clientId, form.get("history"));
                byte[] updates = channelUpdates(clientId, form.get("have"));
                return send(exchange, 200, "application/octet-stream", updates);
            case "/rep":
                recordPageView(form.getOrDefault("url", ""), form.get("size"), form.get("T"));
                return send(exchange, 200, "image/gif", ONE_PIXEL_GIF);
            case "/bm/register":
                return sendStatus(exchange, register(form));
            case "/bm/login":
                return login(exchange, form);
            case "/bm/sync":
                return synchronize(exchange, form.get("Data"));
            case "/bm/userinfo":
                return sendWml(exchange, userInfoPage(exchange, form, method.equals("POST")));
            case "/bm/findpass":
                return sendWml(exchange, findPasswordPage(form, pageUrl(exchange, "/bm/findpass")));
            case "/bm/hot":
                return sendWml(exchange, hotCollectionPage());
            case "/bm/hotsort":
                return sendWml(exchange, hotSortPage());
            case "/admin/channel":
                return administerChannel(exchange, method, form, body);
            case "/admin/update":
                return sendText(exchange, 200, setUpdate(form.get("version"), form.get("jad")));
            case "/admin/state":
                return sendText(exchange, 200, dumpState());
            default:
                return sendText(exchange, 404, "no route " + path);
        }
    }

    // ---- gateways ----

    // "/httpecd_css" + "host[:port]/path?query" -> "http://host[:port]/path?query"
    static String pageGatewayTarget(String rawPathAndQuery) {
        String rest = rawPathAndQuery.substring("/httpecd_css".length());
        if (rest.regionMatches(true, 0, "http://", 0, 7)) {
            rest = rest.substring(7);
        }
        return "http://" + rest;
    }

    int forward(HttpExchange exchange, String target, boolean absoluteLocation) throws IOException {
        URL url;
        try {
            url = new URI(target).toURL();
        } catch (Exception exception) {
            return sendText(exchange, 400, "bad target " + target);
        }
        if (forwardHosts != null && !forwardHosts.contains(url.getHost().toLowerCase())) {
            recordRefused(target);
            return sendText(exchange, 502, "not forwarding to " + url.getHost());
        }
        byte[] requestBody = exchange.getRequestBody().readAllBytes();
        HttpURLConnection connection;
        int status;
        try {
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(exchange.getRequestMethod());
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (!HOP_HEADERS.contains(name.toLowerCase())) {
                    connection.setRequestProperty(name, String.join(", ", values));
                }
            });
            if (requestBody.length > 0) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(requestBody);
            }
            status = connection.getResponseCode();
            if (status < 100) {
                throw new IOException("no valid HTTP status line");
            }
        } catch (IOException exception) {
            return sendText(exchange, 502, "cannot reach " + url.getAuthority() + ": " + exception);
        }
        InputStream stream = status >= 400 ? connection.getErrorStream() : safeInputStream(connection);
        byte[] body = stream == null ? new byte[0] : stream.readAllBytes();
        // Header by header in wire order (getHeaderFields reverses repeated ones such as Set-Cookie).
        for (int index = 0; connection.getHeaderField(index) != null; index++) {
            String name = connection.getHeaderFieldKey(index), value = connection.getHeaderField(index);
            if (name != null && !HOP_HEADERS.contains(name.toLowerCase())) {
                boolean relocate = absoluteLocation && name.equalsIgnoreCase("Location");
                exchange.getResponseHeaders().add(name, relocate ? resolveLocation(target, value) : value);
            }
        }
        connection.disconnect();
        return send(exchange, status, null, body);
    }

    static InputStream safeInputStream(HttpURLConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException exception) {
            return connection.getErrorStream();
        }
    }

    // The client resolves a relative Location against the wrapped URL, so the page gateway makes it absolute.
    static String resolveLocation(String target, String location) {
        try {
            return new URI(target).resolve(location.trim()).toString();
        } catch (Exception exception) {
            return location;
        }
    }

    // ---- registration, update, stats ----

    synchronized String giveClientId(String askedWith) {
        String id = "ID" + (++clientCounter);
        clientIds.put(id, askedWith);
        return id;
    }

    synchronized void recordVersionReport(String clientId) {
        versionReports.merge(clientId, 1, Integer::sum);
    }

    synchronized String setUpdate(String version, String jad) {
        newVersion = version == null || version.isBlank() ? null : version.trim();
        jadUrl = newVersion == null ? null : jad;
        return "update: " + (newVersion == null ? "none" : newVersion + " at " + jadUrl);
    }

    int answerUpdateCheck(HttpExchange exchange, String version) throws IOException {
        if (version == null || version.isBlank()) {
            return sendText(exchange, 400, "missing version");
        }
        String offered, offeredJad;
        synchronized (this) {
            offered = newVersion;
            offeredJad = jadUrl;
        }
        if (offered != null && compareVersions(offered, version.trim()) > 0) {
            return sendText(exchange, 200, offeredJad);
        }
        return send(exchange, 204, null, new byte[0]);
    }

    // Dotted numeric compare; missing parts count as 0, non-digits are ignored.
    static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\."), secondParts = second.split("\\.");
        for (int index = 0; index < Math.max(firstParts.length, secondParts.length); index++) {
            int difference = Long.compare(versionPart(firstParts, index), versionPart(secondParts, index));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    static long versionPart(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
    }

    synchronized void recordForward(String route, String target) {
        forwards.merge(route + " " + target, 1, Integer::sum);
    }

    synchronized void recordPageView(String url, String size, String count) {
        pageViews.merge(url, 1, Integer::sum);
        lastPageView.put(url, "size " + size + ", T " + count);
    }

    // ---- channels ----

    // A record as CachedResource.readFields reads it: int id, UTF version, int width, int imageLength,
    // image bytes, UTF altText, boolean cacheable, int dataLength, data bytes. Trailing bytes are dropped.
    static Channel parseChannelRecord(byte[] data) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        int id = input.readInt();
        String version = input.readUTF();
        input.readInt();
        skipExactly(input, input.readInt());
        input.readUTF();
        input.readBoolean();
        skipExactly(input, input.readInt());
        return new Channel(id, version, Arrays.copyOf(data, data.length - input.available()));
    }

    static void skipExactly(DataInputStream input, int length) throws IOException {
        if (length < 0) {
            throw new IOException("negative length " + length);
        }
        input.skipNBytes(length);
    }

    void loadChannelFile(Path file, boolean bundled) throws IOException {
        if (!Files.isRegularFile(file)) {
            return;
        }
        Channel channel = parseChannelRecord(Files.readAllBytes(file));
        storeChannel(channel);
        if (bundled) {
            bundledVersions.put(channel.id, channel.version);
        }
    }

    synchronized void storeChannel(Channel channel) {
        channels.put(channel.id, channel);
    }

    synchronized void recordHistory(String clientId, String history) {
        if (history != null) {
            List<String> lines = historyReports.computeIfAbsent(clientId, key -> new ArrayList<>());
            Arrays.stream(history.split("\n")).filter(line -> !line.isBlank()).forEach(lines::add);
        }
    }

    // The reply in ChannelCache.readPages' format: u8 count, then per entry u8 op and a full record.
    // What a client holds (id -> version) comes from "have=id:version,..." when sent, else from what this
    // stub has sent it, starting from pages 1 and 2 of its jar. Op 2 goes only to clients without the id
    // (a repeated add duplicates the tab), op 0 only when the held version is newer (an update of an id the
    // client lacks throws there), op 1 only to clients holding the id.
    synchronized byte[] channelUpdates(String clientId, String have) throws IOException {
        Map<Integer, String> held = have != null ? parseHave(have)
                : channelDeliveries.computeIfAbsent(clientId, key -> bundledChannels());
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int count = 0;
        for (Channel channel : channels.values()) {
            String clientVersion = held.get(channel.id);
            int operation;
            if (channel.deleted) {
                if (clientVersion == null) {
                    continue;
                }
                operation = 1;
                held.remove(channel.id);
            } else if (clientVersion == null) {
                operation = 2;
                held.put(channel.id, channel.version);
            } else if (compareVersions(channel.version, clientVersion) > 0) {
                operation = 0;
                held.put(channel.id, channel.version);
            } else {
                continue;
            }
            entries.write(operation);
            entries.write(channel.record);
            if (++count == 255) {
                break;
            }
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(count);
        entries.writeTo(answer);
        return answer.toByteArray();
    }

    // Every client starts with pages 1 and 2 from its jar ("0" when the stub has no copy of one).
    Map<Integer, String> bundledChannels() {
        Map<Integer, String> held = new TreeMap<>(bundledVersions);
        held.putIfAbsent(1, "0");
        held.putIfAbsent(2, "0");
        return held;
    }

    static Map<Integer, String> parseHave(String have) {
        Map<Integer, String> held = new TreeMap<>();
        for (String item : have.split(",")) {
            String[] parts = item.trim().split(":", 2);
            try {
                held.put(Integer.parseInt(parts[0].trim()), parts.length > 1 ? parts[1].trim() : "0");
            } catch (NumberFormatException ignored) {
            }
        }
        return held;
    }

    int administerChannel(HttpExchange exchange, String method, Map<String, String> form, byte[] body) throws IOException {
        if (method.equals("POST")) {
            Channel channel;
            try {
                channel = parseChannelRecord(body);
            } catch (IOException exception) {
                return sendText(exchange, 400, "bad record: " + exception);
            }
            storeChannel(channel);
            return sendText(exchange, 200, "stored channel " + channel.id + " version " + channel.version);
        }
        if (method.equals("DELETE") && form.containsKey("client")) {
            synchronized (this) {
                channelDeliveries.remove(form.get("client"));
            }
            return sendText(exchange, 200, "forgot client " + form.get("client"));
        }
        if (method.equals("DELETE") && form.containsKey("id")) {
            return markDeleted(form.get("id").trim()) ? sendText(exchange, 200, "deleted channel " + form.get("id"))
                    : sendText(exchange, 404, "no channel " + form.get("id"));
        }
        return sendText(exchange, 400, "POST a record, or DELETE ?id=N or ?client=ID");
    }

    synchronized boolean markDeleted(String id) {
        Channel channel = id.matches("-?\\d+") ? channels.get(Integer.parseInt(id)) : null;
        if (channel != null) {
            channel.deleted = true;
        }
        return channel != null;
    }

    // ---- accounts and bookmarks ----

    synchronized String register(Map<String, String> form) {
        String userName = form.get("username");
        if (userName == null) {
            return "20";
        }
        String password = form.getOrDefault("password", "");
        if (!USER_NAME_PATTERN.matcher(userName).matches()) {
            return "10";
        }
        if (accounts.containsKey(userName)) {
            return "11";
        }
        if (password.length() < 6) {
            return "12";
        }
        if (!password.equals(form.getOrDefault("repassword", ""))) {
            return "13";
        }
        String email = form.getOrDefault("email", "").trim();
        if (malformedEmail(email)) {
            return "14";
        }
        if (form.getOrDefault("fullName", "").isBlank()) {
            return "15";
        }
        Account account = new Account(userName);
        account.password = password;
        account.fullName = form.get("fullName").trim();
        account.email = email;
        account.mobile = form.getOrDefault("mobile", "").trim();
        accounts.put(userName, account);
        return "1";
    }

    /** An e-mail is optional: only one that is typed and malformed is refused. */
    static boolean malformedEmail(String email) {
        return !email.isEmpty() && !EMAIL_PATTERN.matcher(email).matches();
    }

    int login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String userName = form.getOrDefault("j_username", "");
        String sessionId = null;
        synchronized (this) {
            Account account = accounts.get(userName);
            if (account != null && account.password.equals(form.get("j_password"))) {
                sessionId = String.format("%016X", random.nextLong());
                sessions.put(sessionId, userName);
            }
        }
        if (sessionId == null) {
            return sendStatus(exchange, USER_NAME_PATTERN.matcher(userName).matches() ? "20" : "10");
        }
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
        return sendStatus(exchange, "1");
    }

    synchronized Account sessionAccount(HttpExchange exchange) {
        String cookies = headerOr(exchange, "Cookie", "");
        for (String cookie : cookies.split("[;,]")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equalsIgnoreCase("JSESSIONID") && sessions.containsKey(pair[1].trim())) {
                return accounts.get(sessions.get(pair[1].trim()));
            }
        }
        return null;
    }

    int synchronize(HttpExchange exchange, String data) throws IOException {
        Account account = sessionAccount(exchange);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        if (account == null) {
            exchange.getResponseHeaders().set("ClientStatus", "20");
            return send(exchange, 200, null, "<bs></bs>".getBytes(StandardCharsets.UTF_8));
        }
        String merged;
        synchronized (this) {
            applyChanges(account, data == null ? "" : data);
            merged = bookmarkXml(account);
        }
        exchange.getResponseHeaders().set("ClientStatus", "1");
        return send(exchange, 200, null, merged.getBytes(StandardCharsets.UTF_8));
    }

    // Tolerant parse of BookmarkManager.writeXml (names arrive unescaped): categories merge by id,
    // bookmarks by URL with s="A" add, "M" replace, "D" remove (any other state also replaces).
    static void applyChanges(Account account, String xml) {
        Matcher categoryMatcher = CATEGORY_PATTERN.matcher(xml);
        while (categoryMatcher.find()) {
            account.categories.put(categoryMatcher.group(1), categoryMatcher.group(2));
        }
        Matcher bookmarkMatcher = BOOKMARK_PATTERN.matcher(xml);
        while (bookmarkMatcher.find()) {
            String state = bookmarkMatcher.group(1), body = bookmarkMatcher.group(2);
            String url = elementText(body, "u").trim();
            if (url.startsWith("<![CDATA[") && url.endsWith("]]>")) {
                url = url.substring(9, url.length() - 3).trim();
            }
            if (url.isEmpty()) {
                continue;
            }
            if (state.equals("D")) {
                account.bookmarks.remove(url);
                continue;
            }
            String time = elementText(body, "t").replaceAll("\\D", "");
            String level = elementText(body, "s").trim();
            account.bookmarks.put(url, new Bookmark(url, elementText(body, "c").trim(), elementText(body, "n"),
                    time.isEmpty() ? Long.toString(System.currentTimeMillis()) : time,
                    level.matches("-?\\d+") ? level : "0"));
        }
    }

    static String elementText(String body, String tag) {
        int start = body.indexOf("<" + tag + ">");
        int end = start < 0 ? -1 : body.indexOf("</" + tag + ">", start);
        return end < 0 ? "" : body.substring(start + tag.length() + 2, end);
    }

    // The complete set, without whitespace between tags: the client's FeedParser takes any text inside
    // <b> as the value of the last open tag, and skips empty elements (so <c> and <n> are never empty).
    static String bookmarkXml(Account account) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bs>");
        account.categories.forEach((id, name) -> xml.append("<cat id=\"").append(escape(id))
                .append("\" name=\"").append(escape(name)).append("\"/>"));
        for (Bookmark bookmark : account.bookmarks.values()) {
            xml.append("<b s=\"\"><u><![CDATA[").append(bookmark.url().replace("]]>", "]]]]><![CDATA[>"))
                    .append("]]></u><c>").append(bookmark.categoryIds().isEmpty() ? "0" : escape(bookmark.categoryIds()))
                    .append("</c><n>").append(escape(bookmark.name().isBlank() ? bookmark.url() : bookmark.name()))
                    .append("</n><t>").append(bookmark.time()).append("</t><s>").append(bookmark.level())
                    .append("</s></b>");
        }
        return xml.append("</bs>").toString();
    }

    // ---- user pages (WML) ----

    String userInfoPage(HttpExchange exchange, Map<String, String> form, boolean update) {
        Account account = sessionAccount(exchange);
        if (account == null) {
            return wmlCard("User info", "You are not logged in. Please log in to your bookmark account first.");
        }
        String notice = "";
        synchronized (this) {
            if (update) {
                String fullName = form.getOrDefault("fullName", "").trim(), email = form.getOrDefault("email", "").trim();
                if (fullName.isEmpty()) {
                    notice = "Nickname can not be empty.";
                } else if (malformedEmail(email)) {
                    notice = "E-mail address is not correct.";
                } else {
                    account.fullName = fullName;
                    account.email = email;
                    account.mobile = form.getOrDefault("mobile", "").trim();
                    notice = "Your data has been saved.";
                }
            }
            String action = pageUrl(exchange, "/bm/userinfo");
            return wmlCard("User info", (notice.isEmpty() ? "" : escapeWml(notice) + "<br/>")
                    + "User name: " + escapeWml(account.userName) + "<br/>"
                    + "Full name: <input type=\"text\" name=\"fullName\" value=\"" + escapeWml(account.fullName) + "\"/><br/>"
                    + "E-mail: <input type=\"text\" name=\"email\" value=\"" + escapeWml(account.email) + "\"/><br/>"
                    + "Mobile: <input type=\"text\" name=\"mobile\" value=\"" + escapeWml(account.mobile) + "\"/><br/>"
                    + "<anchor>Save<go href=\"" + escapeWml(action) + "\" method=\"post\">"
                    + "<postfield name=\"fullName\" value=\"$(fullName)\"/>"
                    + "<postfield name=\"email\" value=\"$(email)\"/>"
                    + "<postfield name=\"mobile\" value=\"$(mobile)\"/></go></anchor>");
        }
    }

    synchronized String findPasswordPage(Map<String, String> form, String action) {
        String userName = form.get("username"), email = form.get("email");
        if (userName == null || email == null) {
            return wmlCard("Find password", "User name: <input name=\"username\"/><br/>"
                    + "E-mail: <input name=\"email\"/><br/>"
                    + "<anchor>Send<go href=\"" + escapeWml(action) + "\" method=\"post\">"
                    + "<postfield name=\"username\" value=\"$(username)\"/>"
                    + "<postfield name=\"email\" value=\"$(email)\"/></go></anchor>");
        }
        Account account = accounts.get(userName.trim());
        if (account != null && account.email.equalsIgnoreCase(email.trim())) {
            return wmlCard("Find password", "A password reminder was sent to " + escapeWml(account.email) + ".");
        }
        return wmlCard("Find password", "There is no account with that user name and e-mail.");
    }

    synchronized String hotCollectionPage() {
        Map<String, Integer> counts = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        for (Account account : accounts.values()) {
            for (Bookmark bookmark : account.bookmarks.values()) {
                counts.merge(bookmark.url(), 1, Integer::sum);
                names.putIfAbsent(bookmark.url(), bookmark.name().isBlank() ? bookmark.url() : bookmark.name());
            }
        }
        String list = topEntries(counts).stream().map(entry -> "<a href=\"" + escapeWml(entry.getKey()) + "\">"
                + escapeWml(names.get(entry.getKey())) + "</a> (" + entry.getValue() + ")<br/>").collect(Collectors.joining());
        return wmlCard("Hot collection", list.isEmpty() ? "No bookmarks yet." : list);
    }

    synchronized String hotSortPage() {
        Map<String, Integer> counts = new HashMap<>();
        for (Account account : accounts.values()) {
            account.categories.forEach((id, name) -> {
                if (!id.equals("0")) {
                    counts.merge(name, 1, Integer::sum);
                }
            });
        }
        String list = topEntries(counts).stream().map(entry -> escapeWml(entry.getKey()) + " (" + entry.getValue() + ")<br/>")
                .collect(Collectors.joining());
        return wmlCard("Hot categories", list.isEmpty() ? "No categories yet." : list);
    }

    static List<Map.Entry<String, Integer>> topEntries(Map<String, Integer> counts) {
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(20).toList();
    }

    static String wmlCard(String title, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wml><card id=\"main\" title=\"" + escapeWml(title)
                + "\"><p>" + content + "</p></card></wml>";
    }

    // ---- state dump ----

    synchronized void recordRefused(String target) {
        refusedForwards.add(target);
    }

    synchronized String dumpState() {
        StringBuilder dump = new StringBuilder();
        dump.append("update: ").append(newVersion == null ? "none" : newVersion + " at " + jadUrl).append('\n');
        clientIds.forEach((id, askedWith) -> dump.append("client id ").append(id).append(" (asked with ").append(askedWith).append(")\n"));
        versionReports.forEach((id, count) -> dump.append("version report ").append(id).append(" = ").append(count).append('\n'));
        forwards.forEach((request, count) -> dump.append("forward ").append(request).append(" = ").append(count).append('\n'));
        pageViews.forEach((url, count) -> dump.append("page view ").append(url).append(" = ").append(count)
                .append(" (last ").append(lastPageView.get(url)).append(")\n"));
        channels.values().forEach(channel -> dump.append("channel ").append(channel.id).append(" version ")
                .append(channel.version).append(", ").append(channel.record.length).append(" bytes")
                .append(channel.deleted ? ", deleted" : "").append('\n'));
        channelDeliveries.forEach((id, held) -> dump.append("channels held by ").append(id).append(": ").append(held).append('\n'));
        historyReports.forEach((id, lines) -> lines.forEach(line -> dump.append("history ").append(id).append(": ").append(line).append('\n')));
        refusedForwards.forEach(target -> dump.append("refused ").append(target).append('\n'));
        for (Account account : accounts.values()) {
            dump.append("account ").append(account.userName).append(" fullName=").append(account.fullName)
                    .append(" email=").append(account.email).append(" mobile=").append(account.mobile)
                    .append(" sessions=").append(sessions.values().stream().filter(account.userName::equals).count()).append('\n');
            account.categories.forEach((id, name) -> dump.append("  category ").append(id).append(' ').append(name).append('\n'));
            account.bookmarks.values().forEach(bookmark -> dump.append("  bookmark ").append(bookmark.url())
                    .append(" | ").append(bookmark.name()).append(" | c=").append(bookmark.categoryIds())
                    .append(" | t=").append(bookmark.time()).append(" | s=").append(bookmark.level()).append('\n'));
        }
        return dump.toString();
    }

    // ---- helpers ----

    // Query parameters, then form body parameters (the first value of a name wins).
    static Map<String, String> readForm(HttpExchange exchange, byte[] body) {
        Map<String, String> form = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        String contentType = headerOr(exchange, "Content-Type", "");
        if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), form);
        }
        return form;
    }

    static void parseForm(String encoded, Map<String, String> form) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                form.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    // An absolute URL of this stub as the client addressed it (through a gateway, Host is this stub).
    static String pageUrl(HttpExchange exchange, String path) {
        return "http://" + headerOr(exchange, "Host", "127.0.0.1") + path;
    }

    static String headerOr(HttpExchange exchange, String name, String fallback) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // WML also reads "$" as the start of a variable.
    static String escapeWml(String text) {
        return escape(text).replace("$", "$$");
    }

    static int sendStatus(HttpExchange exchange, String clientStatus) throws IOException {
        exchange.getResponseHeaders().set("ClientStatus", clientStatus);
        return sendText(exchange, 200, "");
    }

    static int sendText(HttpExchange exchange, int status, String text) throws IOException {
        return send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static int sendWml(HttpExchange exchange, String page) throws IOException {
        return send(exchange, 200, WML_TYPE, page.getBytes(StandardCharsets.UTF_8));
    }

    // A null contentType keeps whatever Content-Type was already set. 204 and 304 never carry a body.
    static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = status == 204 || status == 304 || exchange.getRequestMethod().equals("HEAD") || body.length == 0;
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            exchange.getResponseBody().write(body);
        }
        return status;
    }
}
