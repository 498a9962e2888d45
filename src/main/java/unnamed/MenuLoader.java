/*
 * Builds a Folder tree from a UTF-8 text menu description read one line at a time. A "menu " line
 * opens a nested Folder, "end menu" closes it, a "menuitem " line adds a MenuItem, and blank or
 * '#' lines are skipped; text and command come from quoted attribute values. A Stack holds the
 * open folders with the current one on top, and load finally numbers each folder's children by
 * position.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Stack;

// Loads menus from a UTF-8 text description.
// utilities:
//  load
//  parseInto
//  parseMnemonic, parseText, parseCommand, readLine
//  numberItems


public final class MenuLoader {
    // Ctor.
    private MenuLoader() {
    }

    /**
     * A null stream yields null rather than an empty root; otherwise the root has the title "" and
     * gets the listener, as does every parsed entry.
     */
    public static Folder load(InputStream inputStream, Listener listener)
                       throws IOException {
        Folder root = null;

        if (inputStream != null) {
            root = new Folder("");

            parseInto(root, inputStream, listener);
            numberItems(root);
        }

        return root;
    }

    private static void parseInto(Folder root, InputStream inputStream,
                                  Listener listener) throws IOException {

        final Stack stack = new Stack();

        // Initialize stack.
        stack.push(root);

        Folder current = root;

        root.setListener(listener);

        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

        for (;;) {
            String line = readLine(reader);
            String text = null;
            String command = null;

            if (line == null) {
                break;
            }

            line = line.trim();

            if ((line.length() <= 0) ||
                    (line.charAt(0) == '#')) {
                line = null;
                continue;
            }
            else if (line.startsWith("menu ")) {
                text = parseText(line);

                // A menu line without a quoted text value pushes nothing, yet its "end menu" still
                // pops, so its children go to the enclosing folder and that pop closes the
                // enclosing folder.
                if (text != null) {
                    command = parseCommand(line);

                    final Folder f = new Folder(text);

                    f.setCommand(command);
                    f.setListener(listener);
                    current.add(f);
                    current = f;
                    stack.push(current);
                }
            }
            else if ("end menu".equals(line)) {
                // After "menu A" the stack is [root, A]; "end menu" pops A and peeks root. Popping
                // root leaves the stack empty with current still root, and the next "end menu"
                // ends parsing.
                if (stack.isEmpty()) {
                    break;
                }

                current = (Folder) stack.pop();

                if (!stack.isEmpty()) {
                    current = (Folder) stack.peek();
                }
            }
            else if (line.startsWith("menuitem ")) {
                text = parseText(line);

                if (text != null) {
                    command = parseCommand(line);

                    final MenuItem item = new MenuItem(text);

                    item.setCommand(command);
                    item.setListener(listener);

                    // A positive mneric value sets the index, but load then runs numberItems,
                    // which sets each child's index from its position, so this value is replaced.
                    int mneric = parseMnemonic(line);

                    if (mneric > 0) {
                        item.setIndex(mneric);
                    }

                    current.add(item);
                }
            }

            line = null;
        }

        reader.close();
        reader = null;
        stack.removeAllElements();
    }

    /**
     * Reads the first quoted value after "mneric="; a missing key, a missing quote or a
     * non-numeric value gives 0, which the caller ignores.
     */
    private static int parseMnemonic(final String line) {
        int rc = 0;
        final int mnericStart = line.indexOf("mneric=");

        if (mnericStart != -1) {
            final int textStartPos = line.indexOf('"',
                    mnericStart + "text=".length());

            if (textStartPos != -1) {
                final int textEndPos = line.indexOf('"', textStartPos + 1);

                if (textEndPos != -1) {
                    final String numericText = line.substring(textStartPos + 1,
                            textEndPos);
                    try {
                        rc = Integer.parseInt(numericText);
                    } catch (NumberFormatException e) {
                        rc = 0;
                        // Ignore.
                    }
                }
            }
        }

        return rc;
    }

    /**
     * Returns the text between the first two quotes after "text=", or null if either quote is
     * missing; an empty pair gives "" and still creates the entry.
     */
    private static String parseText(String line) {
        String rc = null;

        final int textStartPos = line.indexOf("text=");

        if (textStartPos != -1) {
            final int textStartQuotePos = line.indexOf('"',
                    textStartPos + "text=".length());

            if (textStartQuotePos != -1) {
                final int textEndPos = line.indexOf('"', textStartQuotePos + 1);

                if (textEndPos != -1) {
                    rc = line.substring(textStartQuotePos + 1, textEndPos);
                }
            }
        }

        return rc;
    }

    /**
     * Scans like parseText, but an empty value becomes null so that MenuItem.fireAction falls back
     * to the title.
     */
    private static String parseCommand(String line) {
        String rc = null;

        final int commandStart = line.indexOf("command=");

        if (commandStart != -1) {
            final int commandStartPos = line.indexOf('"',
                    commandStart + "command=".length());

            if (commandStartPos != -1) {
                final int commandEndPos = line.indexOf('"',
                        commandStartPos + 1);

                if (commandEndPos != -1) {
                    rc = line.substring(commandStartPos + 1,
                            commandEndPos);

                    if (rc.length() == 0) {
                        rc = null;
                    }
                }
            }
        }

        return rc;
    }

    /**
     * Stops at the first \r, \n or \f: for "a\r\nb" successive calls return "a", then "" for the
     * \n, then "b" through the end-of-stream check, then null. parseInto skips blank results, and
     * null, also returned on IOException, ends its loop.
     */
    private static String readLine(Reader reader) {
        String ret = null;

        if (reader != null) {
            final StringBuffer line = new StringBuffer();
            char ch = 0;
            int cur = 0;
            boolean valid = true;

            try {
                while (valid && ((cur = reader.read()) != -1)) {
                    ch = (char) cur;
                    valid = (ch != '\r' && ch != '\n' && ch != '\f');

                    if (valid) {
                        line.append(ch);
                    }
                    else {
                        if (line.length() > 0) {
                            ret = line.toString();
                        }
                        else {
                            ret = "";
                            break;
                        }
                    }
                }
                // A last line without a terminator is returned as well.
                if (valid && line.length() > 0) {
                    ret = line.toString();
                }
            } catch (IOException e) {
                ret = null;
            }

        }

        return ret;

    }

    /**
     * Sets each child's index to its 1-based position, reinserts it at that same position and
     * recurses into Folder children; every child is cast to MenuItem, so each one must be one.
     */
    public static void numberItems(final Folder root) {
        if (root != null) {
            final Object[] items = root.getChildren();

            if (items != null) {
                for (int i = 0, size = items.length; i < size; i++) {
                    final Object item = items[i];

                    final MenuItem menuItem = (MenuItem) item;

                    menuItem.setIndex(i + 1);
                    root.insertAt(menuItem, i);

                    if (item instanceof Folder) {
                        final Folder folder = (Folder) item;

                        numberItems(folder);
                    }
                }
            }
        }

    }
}
