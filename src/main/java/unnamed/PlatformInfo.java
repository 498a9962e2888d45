/*
 * Maps device key codes to the application's key values and names the handset platform. mapKey
 * asks the canvas for a key's name and game action and turns them into a value that may carry a
 * flag bit. It stores each result in keyCache, so a code is worked out once per instance.
 * getPlatformName reads the platform system property, refines it by probing for vendor classes and
 * properties, and keeps the answer in a static field shared by all instances.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public class PlatformInfo {

    /**
     * Null until the first getPlatformName call, which fills it once for the whole class.
     */
    private static String platformName = null;
    private final Display display;
    private final Canvas canvas;
    /**
     * Maps each raw key code to its mapped result, both held as Integer objects.
     */
    private Hashtable keyCache;

    public PlatformInfo(Display display, Canvas canvas) {
        this.display = display;
        this.canvas = canvas;
        this.keyCache = new Hashtable(1);
    }

    // Results with 0x80000000 set are numeric keys, with 0x40000000 set other keys.
    public int mapKey(int key) {
        // Hashtable keys must be objects, so the code is boxed; a code already cached returns at
        // once.
        Integer entry = new Integer(key);
        if (this.keyCache.containsKey(entry)) {
            return ((Integer) this.keyCache.get(entry)).intValue();
        }
        String keyName;
        int gameAction;
        int result = key;
        // These three codes are mapped before any name lookup; the fallback switch below gives
        // them the same results.
        switch (key) {
            case -8:
                result = 18;
                break;
            case -7:
                result = 15;
                break;
            case -6:
                result = 14;
                break;
            default:
                // Under MIDP, getKeyName throws IllegalArgumentException for a code the device
                // does not know; that case, like a null name, is treated as an empty name.
                try {
                    keyName = canvas.getKeyName(key);
                } catch (Exception ignore) {
                    keyName = null;
                }
                if (keyName == null) {
                    keyName = "";
                }
                String name = keyName.toLowerCase().trim();
                char[] chars;
                // An empty name has zero characters and so takes the multi-letter branch, where no
                // word matches and the raw code decides.
                if (name.length() == 0) {
                    chars = new char[0];
                } else {
                    chars = name.toCharArray();
                }
                switch (chars.length) {
                    case 1:
                        char firstKey = chars[0];
                        switch (firstKey) {
                            // Letter names o or p give 15 and q or w give 14, the same as codes -7
                            // and -6, with no flag bit.
                            case 'o':
                            case 'p':
                                result = 15;
                                break;
                            case 'q':
                            case 'w':
                                result = 14;
                                break;
                            default:
                                // Game actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT, RIGHT, DOWN
                                // and FIRE and replace the result; any other action leaves the raw
                                // code.
                                gameAction = canvas.getGameAction(key);
                                switch (gameAction) {
                                    case 1:
                                        result = 1;
                                        break;
                                    case 2:
                                        result = 2;
                                        break;
                                    case 5:
                                        result = 5;
                                        break;
                                    case 6:
                                        result = 6;
                                        break;
                                    case 8:
                                        result = 8;
                                        break;
                                }
                                // A digit name always gets 0x80000000. Any other name gets it only
                                // when the raw code lies in '0'..'9' (48 to 57), and otherwise
                                // gets 0x40000000. The numeric flag sets the sign bit, so numeric
                                // results are negative. E.g. code 35 named "#" with none of the
                                // listed actions gives 35 | 0x40000000 = 1073741859.
                                if (firstKey < '0' || firstKey > '9') {
                                    if (!(key < '0' || key > '9')) {
                                        result = result | 0x80000000;
                                        break;
                                    }
                                    result = result | 0x40000000;
                                    break;
                                }
                                result = result | 0x80000000;
                                break;
                        }
                        break;
                    default:
                        // These constants equal 0x40000000 combined with game action values 8, 6,
                        // 1, 2 and 5, so "up" gives the same value as a non-digit one-letter key
                        // with action UP. "pound" and "star" give 35 and 42, the character codes
                        // of '#' and '*', and "clear" gives 18 like code -8, all without a flag.
                        if ("enter".equals(name) || "select".equals(name)) {
                            result = 1073741832;
                        } else if ("pound".equals(name)) {
                            result = 35;
                        } else if ("down".equals(name)) {
                            result = 1073741830;
                        } else if ("up".equals(name)) {
                            result = 1073741825;
                        } else if ("left".equals(name)) {
                            result = 1073741826;
                        } else if ("right".equals(name)) {
                            result = 1073741829;
                        } else if ("star".equals(name)) {
                            result = 42;
                        } else if ("clear".equals(name)) {
                            result = 18;
                        } else {
                            // Any other name falls back on the raw code: fixed codes map without a
                            // flag, e.g. 10 gives 8 and 8 gives 18.
                            switch (key) {
                                case -50:
                                    result = 19;
                                    break;
                                case -22:
                                case -7:
                                    result = 15;
                                    break;
                                case -21:
                                case -6:
                                    result = 14;
                                    break;
                                case -8:
                                case 8:
                                    result = 18;
                                    break;
                                case 10:
                                    result = 8;
                                    break;
                                default:
                                    gameAction = canvas.getGameAction(key);
                                    switch (gameAction) {
                                        case 1:
                                            result = 1;
                                            break;
                                        case 2:
                                            result = 2;
                                            break;
                                        case 5:
                                            result = 5;
                                            break;
                                        case 6:
                                            result = 6;
                                            break;
                                        case 8:
                                            result = 8;
                                            break;
                                    }
                                    // Only the raw code picks the flag here, since the name is not
                                    // looked at.
                                    if (key < '0' || key > '9') {
                                        result = result | 0x40000000;
                                        break;

                                    }
                                    result = result | 0x80000000;
                                    break;
                            }

                        }
                        break;
                }
                break;
        }
        // Every computed result is cached, even one equal to the raw code.
        this.keyCache.put(entry, new Integer(result));
        return result;
    }

    /**
     * Both size getters return 0 when the instance has no canvas.
     */
    public int getCanvasHeight() {
        int result = 0;
        if (this.canvas != null) {
            result = this.canvas.getHeight();
        }
        return result;
    }

    public int getCanvasWidth() {
        if (this.canvas == null) {
            return 0;
        }
        return this.canvas.getWidth();
    }

    public String getPlatformName() {
        if (platformName == null) {
            // buffer is only used to join the vendor label and the product name.
            StringBuffer buffer = new StringBuffer();
            platformName = System.getProperty("microedition.platform");
            // A device that does not define the property is named "".
            if (platformName == null) {
                platformName = "";
            }
            String test = platformName;
            test = test.toLowerCase();
            // The tests run on a lower-cased copy, and the first match wins. When the name
            // contains "j2me", no later test runs, and the property value is kept unless the
            // vendor class probe succeeds.
            if (test.indexOf("j2me") > -1) {
                if (isMotorola()) {
                    // With the product property present, the name becomes the vendor label, a
                    // space and the product; without it, the label alone.
                    String pName = getSystemProperty("funlights.product");
                    if (pName != null) {
                        buffer.append("Motorola ");
                        buffer.append(pName);
                        platformName = buffer.toString();
                    } else {
                        platformName = "Motorola";
                    }
                }
            } else if (test.indexOf("sonyericsson") >= 0 || "symbian os".equals(test) || getSystemProperty("com.sonyericsson.IMEI") != null || getSystemProperty("com.sonyericsson.imei") != null) {
                platformName = "SonyEricsson";
            } else if (test.startsWith("rim ")) {
                // The lower-cased property value follows the label.
                platformName = "Black Berry " + test;
            } else if (test.indexOf("plam") > -1 && !test.startsWith("wince")) {
                platformName = "Plam OS";
            } else if (test.indexOf("sun") > -1 && test.indexOf("wtk") > -1) {
                platformName = "WTK Emulation";
            } else if (isClassAvailable("com.siemens.mp.lcdui.Image")) {
                platformName = "Siemens";
            } else if (isSamsung() && platformName.indexOf(' ') == -1) {
                platformName = "Samsung";
            }
            test = null;
            buffer = null;
        }
        return platformName;
    }

    /**
     * True when Class.forName loads the class; only ClassNotFoundException is caught.
     */
    private static boolean isClassAvailable(String classname) {
        try {
            Class.forName(classname);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True as soon as any one of the ten listed classes loads; false only when none does.
     */
    private static boolean isMotorola() {
        if (!isClassAvailable("com.motorola.phonebook.PhoneBookRecord")) {
            if (!isClassAvailable("com.motorola.Dialer")) {
                if (!isClassAvailable("com.motorola.phone.Dialer")) {
                    if (!isClassAvailable("com.motorola.graphics.j3d.Light")) {
                        if (!isClassAvailable("com.motorola.lwt.ComponentScreen")) {
                            if (!isClassAvailable("com.motorola.game.GameScreen")) {
                                if (!isClassAvailable("com.motorola.funlight.FunLight")) {
                                    if (!isClassAvailable("com.motorola.multimedia.Lighting")) {
                                        if (!isClassAvailable("com.motorola.io.ConnectorEvent")) {
                                            if (!isClassAvailable("com.motorola.extensions.ScalableJPGImage")) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Uses the same probe over five classes.
     */
    private static boolean isSamsung() {
        if (!isClassAvailable("com.samsung.util.AudioClip")) {
            if (!isClassAvailable("com.samsung.util.LCDLight")) {
                if (!isClassAvailable("com.samsung.util.SM")) {
                    if (!isClassAvailable("com.samsung.util.SMS")) {
                        if (!isClassAvailable("com.samsung.util.Vibration")) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Null for a null or empty name, and when getProperty throws, e.g. a SecurityException.
     */
    private static String getSystemProperty(String variableName) {
        String value;
        if (variableName == null || variableName.length() == 0) {
            value = null;
        } else {
            try {
                value = System.getProperty(variableName);
            } catch (Exception ignore) {
                value = null;
            }
        }
        variableName = null;
        return value;
    }
}
