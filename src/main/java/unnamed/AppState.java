/*
 * Holds the browser's settings and storage setup as static state that the rest of the program
 * reads directly. initStorage opens or creates the record stores, then loads bookmarks and the
 * stored client id. loadConfiguration restores the settings record, checks the stored client
 * version against the JAD, and builds the user agent, server URLs and the connection and memory
 * limits from JAD properties. serializeSettings and readSettings share one binary layout, so they
 * must change together in the same order. buildClientInfo has to run before getDeviceInfo is first
 * used, because the device info is built from the canvas it creates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import net.fensator.gorilla.Main;

public class AppState {

    /**
     * Not written to the settings record, unlike totalBytesRead.
     */
    public static long sessionBytesRead;

    /**
     * Created on first use by getDeviceInfo and reused afterwards.
     */
    private static PlatformInfo deviceInfo;

    private static PaintStyle browserConfig;
    /**
     * Null until buildClientInfo runs; getDeviceInfo dereferences it the first time it builds the
     * device info.
     */
    private static ScreenManager canvasHolder;
    public static boolean autoLoadImages = true;
    public static boolean useProxy;
    public static boolean fullscreen;
    /**
     * Default 3; the settings record and then the NOC property can replace it, and NOC wins
     * because loadConfiguration reads it after the record.
     */
    public static int maxConnections = 3;
    /**
     * Default 512000; an MMSIZE property that parses and is below 1024000 replaces it.
     */
    public static long maxMemorySize = 512000;

    public static String configCode =
            "0000000000000000005700000001270000000000";
    public static String clientInfo;
    public static boolean upToDate = true;
    public static boolean versionChanged;
    public static boolean loaded;
    public static boolean firstRun;

    /**
     * Stored twice in the settings record, once as a byte and once as an int.
     */
    private static int mode;
    public static String renderMode = "Automatic";
    public static String storedClientId;

    public static int networkMode = 1;

    public static int zoom;
    public static boolean usePageGateway = true;

    public static int proxyPort = 80;
    public static boolean jsEnabled = true;
    public static boolean cssEnabled = true;

    public static boolean bookmarksSync;

    /**
     * Opaque byte kept only so that it round-trips through the settings record.
     */
    private static byte flags;
    public static int feedItemCount;
    public static int feedPageCount;

    /**
     * Persisted as a long in the settings record; pageBytesRead is not persisted.
     */
    public static long totalBytesRead;
    public static long pageBytesRead;

    public static String userAgent = "";

    private static String serverUrl;
    // The WAP gateway as host:port; the WAPGATEWAY property replaces the operator's address.
    private static String wapGateway;
    private static String registerUrl;
    private static String repositoryUrl;
    private static String updateUrl;
    private static String updateChannelUrl;
    private static String syncBookmarkUrl;
    private static String registerBookmarkUrl;
    private static String loginBookmarkUrl;
    private static String userInfoUrl;
    private static String findPasswordUrl;
    private static String hotCollectionUrl;
    private static String hotSortUrl;

    public static boolean pending;
    public static boolean autoSave = true;
    public static String currentVersion = ""; //current client version
    public static int retryCount;

    private AppState() {
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Going through this setter also switches the colour table, while readSettings assigns mode
     * directly and does not.
     */
    public static void setMode(int mode) {
        AppState.mode = mode;
        ColorTable.selectColorTable(mode);
    }

    /**
     * A missing or empty record leaves every setting at its current value.
     */
    private static void loadSettings(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        readSettings(data);
    }

    /**
     * These five false values fill the reserved slots that readSettings skips after fullscreen, so
     * the count must stay the same on both sides.
     */
    private static void writeReserved(DataOutputStream dos) throws IOException {

        dos.writeBoolean(false);
        dos.writeBoolean(false);
        dos.writeBoolean(false);
        dos.writeBoolean(false);
        dos.writeBoolean(false);
    }

    /**
     * Reads fields in exactly the order serializeSettings writes them. An IOException stops the
     * read part-way: fields already read keep their new values and later ones keep their old ones.
     * DataInputStream.read returns -1 at end of stream instead of throwing, so the byte-sized
     * fields can become -1 on a short record.
     */
    private static void readSettings(byte[] data) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            mode = dis.read(); //mode
            renderMode = dis.readUTF(); //rendering mode
            networkMode = dis.read(); //network mode
            zoom = dis.read(); //zoom
            proxyPort = dis.readShort(); //proxy port
            // The stored port is still read so that the stream stays aligned, but proxyPort is
            // then set back to 80.
            proxyPort = 80;
            usePageGateway = dis.readBoolean(); //route pages through the page gateway
            jsEnabled = dis.readBoolean(); //javascript enabled
            cssEnabled = dis.readBoolean(); //use cascading style sheets?
            flags = dis.readByte(); //runtime flags
            totalBytesRead = dis.readLong(); //bytes read in all sessions

            fullscreen = dis.readBoolean(); //use fullscreen mode?

            //skip reserved bytes
            dis.readBoolean();
            dis.readBoolean();
            dis.readBoolean();
            dis.readBoolean();
            dis.readBoolean();

            autoLoadImages = dis.readBoolean(); //automatically load images?
            useProxy = dis.readBoolean(); //use proxy?

            PaintStyle.enabled = dis.readBoolean();
            PaintStyle.highlighted = dis.readBoolean();

            PaintStyle.cellGapX = dis.read(); //gap spacing
            Clipboard.maxSize = dis.read(); //max clipboard size


            maxConnections = dis.read(); //simultaneous connections
            bookmarksSync = dis.readBoolean(); //auto bookmark synchronization

            PaintStyle.dirty = dis.readBoolean();

            // The int copy of mode is read last, so it replaces the byte read at the start and
            // keeps values above 255.
            mode = dis.readInt();
            // Trailing string written as "NULL" by serializeSettings; it is read only to finish
            // the record.
            dis.readUTF();
        } catch (IOException ioe) {
        } finally {
            IoUtil.close(dis);
            dis = null;
            IoUtil.close(bais);
            bais = null;
        }
    }

    /**
     * Returns null if any write fails, and loadSettings treats that like an empty record.
     */
    public static byte[] serializeSettings() {
        byte[] data = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // write keeps only the low 8 bits, so a mode of 300 is stored here as 44; the full
            // value survives through writeInt further down.
            dos.write(mode); //mode
            if (renderMode != null) {
                dos.writeUTF(renderMode);
            } else {
                dos.writeUTF("Automatic");
            }
            // networkMode, zoom, cellGapX, Clipboard.maxSize and maxConnections must stay within
            // 0..255 to survive a round trip.
            dos.write(networkMode); //network mode
            dos.write(zoom); //zoom
            dos.writeShort(proxyPort); //proxy port
            dos.writeBoolean(usePageGateway); //route pages through the page gateway
            dos.writeBoolean(jsEnabled); //javascript enabled
            dos.writeBoolean(cssEnabled); //use cascading style sheets?
            dos.writeByte(flags);
            dos.writeLong(totalBytesRead); //bytes read in all sessions

            dos.writeBoolean(fullscreen); //use fullscreen mode?

            writeReserved(dos);

            dos.writeBoolean(autoLoadImages); //automatically load images?
            dos.writeBoolean(useProxy); //use proxy?

            dos.writeBoolean(PaintStyle.enabled);
            dos.writeBoolean(PaintStyle.highlighted);

            dos.write(PaintStyle.cellGapX);
            dos.write(Clipboard.maxSize);

            dos.write(maxConnections);
            dos.writeBoolean(bookmarksSync);
            dos.writeBoolean(PaintStyle.dirty);

            dos.writeInt(mode);
            dos.writeUTF("NULL");

            data = baos.toByteArray();
        } catch (Exception e) {
        } finally {
            IoUtil.close(dos);
            dos = null;
            IoUtil.close(baos);
            baos = null;
        }

        return data;
    }

    /**
     * The settings entry must exist, because its data is used without a null check on the entry
     * itself.
     */
    private static void loadSettingsRecord() {
        StoredBlob record;
        byte[] data;

        record = RecordManager.getInstance().getEntry("Gorilla.Settings");
        data = record.getData();
        loadSettings(data);
    }

    //true if both versions are identical or their leading version numbers are equal
    public static boolean versionMatches(String pattern, String match) {
        int ix, match_ix;
        String sub, msub;
        String pre, mpre;
        int a, b;

        pre = pattern;
        mpre = match;

        // Each pass compares the number before the first dot of both strings and, when they are
        // equal, narrows pre and mpre to that number, so the next pass finds no dot and compares
        // whole numbers. Example: "1.2.3" against "1.2.4" gives 1 and 1, then "1" and "1", and
        // returns true. "1.2" against "2.0" returns false at once. "1" against "1.0" returns false
        // because only one side has a dot. A part that is not a number makes Integer.parseInt
        // throw NumberFormatException.
        for (;;) {

            if (pre == null || mpre == null) {
                break;
            }

            //they are identical
            if (pattern.equals(match)) {
                return true;
            }

            //get the next major version number
            ix = pre.indexOf('.');
            match_ix = mpre.indexOf('.');

            sub = null;
            msub = null;
            if (ix != -1) {
                sub = pre.substring(0, ix);
            }

            if (match_ix != -1) {
                msub = mpre.substring(0, match_ix);
            }

            a = -1;
            if (sub != null) {
                a = Integer.parseInt(sub);
            }

            b = -1;
            if (msub != null) {
                b = Integer.parseInt(msub);
            }

            if (a == -1 || b == -1) {
                if (a != -1 || b != -1) {
                    return false;
                }

                //they are equal
                a = Integer.parseInt(pre);
                b = Integer.parseInt(mpre);
                return (a == b);
            }

            if (a != b) {
                return false;
            }

            //compare the leading numbers alone
            pre = sub;
            mpre = msub;

            //drop references early
            sub = null;
            msub = null;
        }

        return false;
    }

    /**
     * Returns 1 when version1 is higher, -1 when it is lower and 0 when they are equal, comparing
     * the dot-separated parts as integers from left to right.
     */
    public static int compareVersions(String version1, String version2) {
        int count, count2, min, max;
        boolean firstHasMore;
        int first, second;
        String[] split1, split2;

        if (version1.equals(version2)) {
            return 0;
        }

        split1 = splitVersion(version1);
        split2 = splitVersion(version2);

        min = Math.min(split1.length, split2.length);
        max = Math.max(split1.length, split2.length);

        // True when version1 has no more parts than version2, so the extra parts examined below
        // then come from split2.
        firstHasMore = (min == split1.length);

        for (count = 0; count < min; count++) {
            first = Integer.valueOf(split1[count]).intValue();
            second = Integer.valueOf(split2[count]).intValue();

            if (first > second) {
                return 1;
            } else if (first < second) {
                return -1;
            }
        }

        //the longer version wins if any of its remaining parts is positive
        for (count2 = min; count2 < max; count2++) {
            // Example: "1.2" against "1.2.0" finds only a zero extra part and returns 0, while
            // "1.2" against "1.2.1" returns -1.
            count = Integer.valueOf(firstHasMore ? split2[count2] : split1[count2]).intValue();
            if (count <= 0) {
                continue;
            }

            return firstHasMore ? -1 : 1;
        }

        return 0;
    }

    /**
     * Splits on dots, so "3.4.1" becomes "3", "4", "1"; a trailing dot adds no empty part, and an
     * empty string gives an empty array.
     */
    private static String[] splitVersion(String path) {
        Vector vector = new Vector();
        String current = path;

        while (current != null) {
            int index = current.indexOf('.');
            if (index == -1) {
                break;
            }

            vector.addElement(current.substring(0, index));
            current = current.substring(index + 1);
        }

        //the part after the last dot
        if (current != null && current.length() > 0) {
            vector.addElement(current);
        }

        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Gets the version number from the MIDlet JAD.
     *
     * @return	the version string
     */
    public static String getMidletVersion() {
        // Null when the descriptor and manifest lack the attribute, as MIDlet.getAppProperty
        // returns for any missing key.
        return Main.getInstance().getAppProperty("MIDlet-Version");
    }

    public static String getClientId() {
        return Main.getInstance().getAppProperty("Client_ID");

    }

    //
    //load up the rms store
    //
    public static void initStorage() {
        RecordManager rman;

        rman = RecordManager.getInstance();

        rman.registerAll();

        //if none exist, attempt to create
        if (rman.getStore("Gorilla") == null) {

            // When no Gorilla store exists, RecordLoader gets the first chance to supply one; only
            // if the store is still missing is this a first run, in which case the store is
            // created and each entry is touched through getEntry.
            RecordLoader.loadRecords();

            if (rman.getStore("Gorilla") == null) {

                AppState.firstRun = true;

                //open (and create) the stores
                if (rman.getOrCreateStore("Gorilla") != null) {
                    //init all of the records
                    rman.getEntry("Gorilla.Settings");
                    rman.getEntry("Gorilla.Update");

                    rman.getEntry("Gorilla.Bookmark");
                    rman.getEntry("Gorilla.BookmarkCookie");
                    rman.getEntry("Gorilla.Clipboard");
                    rman.getEntry("Gorilla.Cookies");

                    rman.getEntry("Gorilla.CurrentVersion");
                    rman.getEntry("Gorilla.History");
                    rman.getEntry("Gorilla.OldSearch");
                    rman.getEntry("Gorilla.Playlist");
                    rman.getEntry("Gorilla.Download");
                }
            }
        }

        // Runs on every start, whether the store is new or not, before loadAll.
        rman.getEntry("Gorilla.Bookmark").setKind(6);
        rman.loadAll();

        //---------------------------------------------------------------------------
        //bookmarks
        //---------------------------------------------------------------------------        

        BookmarkManager man;
        byte[] data;
        ByteArrayInputStream bais;

        man = BookmarkManager.getInstance();
        data = rman.readEntry("Gorilla.Bookmark");
        bais = null;

        // A bookmark record of one byte or less counts as empty and gets the defaults; a read
        // error is ignored and adds no defaults.
        if (data != null && data.length > 1) {
            bais = new ByteArrayInputStream(data);

            try {
                man.readFrom(bais);
            } catch (IOException e) {
            }

        } else {

            //add defaults to bookmark manager
            man.addDefaults();
        }

        data = null;
        bais = null;

        //---------------------------------------------------------------------------
        //stored client id
        //---------------------------------------------------------------------------        

        ByteArrayInputStream bais2;

        bais2 = null;
        DataInputStream dis = null;

        try {
            // The update record starts with the client id as a UTF string.
            byte[] data2 = rman.readEntry("Gorilla.Update");

            // storedClientId is left unchanged when the update record holds one byte or less.
            if (data2 != null && data2.length > 1) {
                bais2 = new ByteArrayInputStream(data2);
                dis = new DataInputStream(bais2);
                storedClientId = dis.readUTF();
            }
        } catch (IOException ioe) {

        } finally {
            IoUtil.close(dis);
            dis = null;
            IoUtil.close(bais2);
            bais2 = null;
        }
        data = null;
    }

    public static void buildClientInfo() {
        StringBuffer sb;
        String vendor;
        Runtime runtime;
        int w, h;
        long memory;
        PlatformInfo info;

        // Created first, because getDeviceInfo needs its host canvas the first time it builds the
        // device info.
        canvasHolder = new ScreenManager(new ScreenCanvas());
        info = getDeviceInfo();

        w = info.getCanvasWidth();
        h = info.getCanvasHeight();
        vendor = info.getPlatformName();
        runtime = Runtime.getRuntime();
        memory = runtime.freeMemory();

        sb = new StringBuffer("Gorilla3.4:");
        sb.append(w);
        sb.append('.');
        sb.append(h);
        sb.append(':');
        // Shifting right by 10 gives kilobytes: a 240x320 canvas with 2097152 bytes free yields
        // "Gorilla3.4:240.320:2048:" followed by the platform name.
        sb.append(memory >> 10);
        sb.append(':');
        sb.append(vendor);

        clientInfo = sb.toString();
        sb = null;
    }

    public static boolean loadConfiguration() {
        // Zoom stays 0 unless a settings record restores it.
        zoom = 0;

        // Settings are loaded before checkVersion and before the JAD properties, so the NOC and
        // MMSIZE values override the restored limits.
        loadSettingsRecord();

        checkVersion();

        SearchScreen.loadHistory(RecordManager.getInstance().readEntry("Gorilla.OldSearch"));


        String sysinfo = null;
        String profiles, configuration;
        StringBuffer sb;

        sysinfo = getDeviceInfo().getPlatformName();

        // Produces, for example, "<platform> Profile/MIDP-2.0  Configuration/CLDC-1.0" (with two
        // spaces) when neither system property is set.
        sb = new StringBuffer(sysinfo);
        sb.append(" Profile/");
        profiles = System.getProperty("microedition.profiles");

        if (profiles == null) {
            profiles = "MIDP-2.0";
        }

        sb.append(profiles);

        configuration = System.getProperty("microedition.configuration");
        if (configuration == null) {
            configuration = "CLDC-1.0";
        }

        sb.append("  Configuration/");
        sb.append(configuration);

        userAgent = sb.toString();
        sb.delete(0, sb.length());
        sb.setLength(0);
        sb = null;

        Main main = Main.getInstance();

        loadServerUrls(main);

        //load up the number of connections
        String num_conn = null;
        int conn;

        try {
            num_conn = main.getAppProperty("NOC");
        } catch (Exception e) {
            num_conn = null;
        }

        if (num_conn != null) {
            conn = -1;
            try {
                conn = Integer.parseInt(num_conn);
            } catch (NumberFormatException e) {
            }
            // "5" sets 5, "150" is ignored, and text that does not parse leaves conn at -1, so the
            // current value stays.
            if (conn != -1 && conn < 100) {
                maxConnections = conn;
            }
        }

        //
        //set the maximum working memory size
        //
        String memory_size = num_conn;
        long memory;

        try {
            memory_size = main.getAppProperty("MMSIZE");
        } catch (Exception e) {
        }

        if (memory_size != null) {

            memory = -1;
            try {
                memory = Integer.parseInt(memory_size);
            } catch (NumberFormatException e) {
            }
            // For example, "1000000" is accepted and "2048000" is ignored.
            if (memory != -1 && memory < 1024000) {
                maxMemorySize = memory;
            }
        }

        return true;
    }

    /**
     * An exception stops the assignments at that point, and every URL still null afterwards gets a
     * default. wapGateway gets none here; getWapGateway supplies its own fallback.
     */
    private static void loadServerUrls(Main main) {
        try {
            wapGateway = main.getAppProperty("WAPGATEWAY");
            serverUrl = main.getAppProperty("xServer");
            registerUrl = main.getAppProperty("REG");
            repositoryUrl = main.getAppProperty("REP");
            updateUrl = main.getAppProperty("UPDATE");
            updateChannelUrl = main.getAppProperty("UPDATECHANNEL");
            syncBookmarkUrl = main.getAppProperty("SYNCBOOKMARK");
            registerBookmarkUrl = main.getAppProperty("REGBOOKMARK");
            loginBookmarkUrl = main.getAppProperty("LOGBOOKMARK");
            userInfoUrl = main.getAppProperty("USERINFO");
            findPasswordUrl = main.getAppProperty("FINDPASS");
            hotCollectionUrl = main.getAppProperty("HOTCOLLECTION");
            hotSortUrl = main.getAppProperty("HOTSORT");
        } catch (Exception e) {
        }

        if (serverUrl == null) {
            serverUrl = "http://gw.browser.example:81/httpecd_css";
        }

        if (registerUrl == null) {
            registerUrl = "http://reg.browser.example:8080/portal/reg.do";
        }

        if (repositoryUrl == null) {
            repositoryUrl = "http://rep.browser.example/images/logo0.gif";
        }

        if (updateUrl == null) {
            updateUrl = "http://reg.browser.example:8080/portal/update.do";
        }

        if (updateChannelUrl == null) {
            updateChannelUrl = "http://reg.browser.example:8080/portal/updatechannel.do";
        }

        if (syncBookmarkUrl == null) {
            syncBookmarkUrl = "http://bookmark.browser.example/secure/gorillabookmark.do?method=synchronize";
        }

        if (registerBookmarkUrl == null) {
            registerBookmarkUrl = "http://bookmark.browser.example/wmlSaveRegister.do";
        }

        if (loginBookmarkUrl == null) {
            loginBookmarkUrl = "http://bookmark.browser.example/j_security_check_wml";
        }

        if (userInfoUrl == null) {
            userInfoUrl = "http://bookmark.browser.example/secure/wmlUpdate.do";
        }

        if (findPasswordUrl == null) {
            findPasswordUrl = "http://bookmark.browser.example/getpasswordwml.jsp";
        }

        if (hotCollectionUrl == null) {
            hotCollectionUrl = "http://bookmark.browser.example/userbookmarklist.do";
        }

        if (hotSortUrl == null) {
            hotSortUrl = "http://bookmark.browser.example/userbookmarktaglist.do";
        }
    }

    private static void checkVersion() {
        byte[] versionRecord;
        String current, version;

        versionRecord = RecordManager.getInstance().readEntry("Gorilla.CurrentVersion");

        //set the current client version
        loadVersionRecord(versionRecord);
        versionRecord = null;

        //client version hasn't been set yet
        current = AppState.currentVersion;
        if (current == null) {
            return;
        }

        //get the current version from the JAD for comparison
        version = AppState.getMidletVersion();
        versionRecord = null;

        if (version != null && version.length() != 0) {

            // versionChanged is true when the JAD and stored versions share leading numbers. On a
            // mismatch, the JAD version is saved with upToDate false; for example, no stored
            // record gives "0.0", and a JAD "1.0" then saves ("1.0", false).
            versionChanged = versionMatches(version, current);
            if (!versionChanged) {
                AppState.currentVersion = version;
                upToDate = false;
                saveVersionRecord(AppState.currentVersion, upToDate);
            }
        }

        version = null;
    }

    //load the current version and the up to date status 
    private static void loadVersionRecord(byte[] data) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        // A missing record, or one holding a single byte, means no version has been saved: the
        // result is "0.0" and up to date. An IOException on a longer record leaves the previous
        // values in place.
        if (data == null || data.length == 1) {
            currentVersion = "0.0";
            upToDate = true;
            return;
        }

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            //load the current version and up to date status
            currentVersion = dis.readUTF();
            upToDate = dis.readBoolean();
        } catch (IOException ioe) {
        } finally {
            IoUtil.close(dis);
            dis = null;
            IoUtil.close(bais);
            bais = null;
        }
    }

    /**
     * Writes the UTF version followed by the boolean, the same layout loadVersionRecord reads
     * back.
     */
    public static void saveVersionRecord(String version, boolean uptodate) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;

        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        try {
            dos.writeUTF(version);
            dos.writeBoolean(uptodate);
            data = baos.toByteArray();

            RecordManager.getInstance().writeEntry("Gorilla.CurrentVersion", data);
        } catch (IOException ioe) {
        } finally {
            try {
                baos.close();
                data = null;
                baos = null;
                dos.close();
                dos = null;
            } catch (IOException e) {
            }
        }
    }

    public static PlatformInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new PlatformInfo(Main.display, (Canvas) canvasHolder.getHost());
        }

        return deviceInfo;
    }

    /**
     * Built on first use as a ComponentPainter and shared by every caller.
     */
    public static PaintStyle getBrowserConfig() {
        if (browserConfig == null) {
            browserConfig = new ComponentPainter();
        }

        return browserConfig;
    }

    public static ScreenManager getCanvasHolder() {
        return canvasHolder;
    }

    //
    //retrieve current channel data from rms
    //
    public static synchronized Vector readChannels() {
        RecordStore store = null;
        RecordEnumeration re;
        // The result alternates Integer record ids and their byte arrays; a store that cannot be
        // opened, or any read error, returns null instead.
        Vector v = new Vector();
        int size;

        Integer index;
        byte[] data;

        try {
            store = RecordStore.openRecordStore("Channels", false);
            size = store.getNumRecords();
            re = store.enumerateRecords(null, null, false);

            // Example: records 3 and 5 give [3, data3, 5, data5].
            for (int i = 0; i < size; i++) {
                index = new Integer(re.nextRecordId());
                data = store.getRecord(index.intValue());
                v.addElement(index);
                v.addElement(data);
            }
        } catch (Exception e) {
            v = null;
        } finally {
            IoUtil.close(store);
            store = null;
        }

        return v;
    }

    //
    //save current channel data to rms
    //
    public static synchronized void writeChannels(Vector v) {
        RecordStore store = null;
        byte[] data;
        int last;
        int index;
        byte[] what;
        CachedResource resource;

        try {
            if (v != null) {
                store = RecordStore.openRecordStore("Channels", true);

                // v holds pairs of a byte[] whose first byte selects the action and the
                // CachedResource it applies to. The loop also advances i inside its body, so each
                // pass consumes one pair, and an odd trailing element is ignored.
                last = v.size() - 1;

                for (int i = 0; i < last; i++) {

                    try {
                        what = (byte[]) v.elementAt(i);
                        i++;
                        resource = (CachedResource) v.elementAt(i);

                        data = resource.toBytes();
                        index = resource.getIndex();

                        // A resource with no bytes skips its pair entirely, including a delete.
                        if (data == null || data.length <= 0) {
                            continue;
                        }

                        // 0 overwrites the record at the resource index, 1 deletes it, and 2 adds
                        // a new record and stores the new id back on the resource. A failure in
                        // one pair is swallowed, and the next pair still runs.
                        switch (what[0]) {
                            case 0x00:
                                if (data != null && index > -1) {
                                    store.setRecord(index, data, 0, data.length);
                                }
                                break;

                            case 0x01:
                                if (index > -1) {
                                    store.deleteRecord(index);
                                }
                                break;

                            case 0x02:
                                if (data != null) {
                                    index = store.addRecord(data, 0, data.length);
                                    resource.setIndex(index);
                                }
                                break;

                        }
                    } catch (Exception e) {
                    }
                }

            }
        } catch (Exception e) {
        }


        if (v != null) {
            // The caller's vector is emptied once it has been written.
            v.removeAllElements();
            v = null;
        }

        IoUtil.close(store);
        store = null;
    }

    public static String getWapGateway() {
        if (wapGateway == null) {
            // The fallback uses proxyPort as it stands at the time of the call.
            return "10.0.0.172:" + proxyPort;
        }
        return wapGateway;
    }

    /**
     * These URL getters return null until loadConfiguration has run loadServerUrls; after that,
     * each returns either its JAD property or its default.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getUpdateChannelUrl() {
        return updateChannelUrl;
    }

    public static String getRegisterUrl() {
        return registerUrl;
    }

    public static String getRepositoryUrl() {
        return repositoryUrl;
    }

    public static String getUpdateUrl() {
        return updateUrl;
    }

    public static String getSyncBookmarkUrl() {
        return syncBookmarkUrl;
    }

    public static String getRegisterBookmarkUrl() {
        return registerBookmarkUrl;
    }

    public static String getLoginBookmarkUrl() {
        return loginBookmarkUrl;
    }

    public static String getUserInfoUrl() {
        return userInfoUrl;
    }

    public static String getFindPasswordUrl() {
        return findPasswordUrl;
    }

    public static String getHotCollectionUrl() {
        return hotCollectionUrl;
    }

    public static String getHotSortUrl() {
        return hotSortUrl;
    }
}
