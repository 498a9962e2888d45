/*
 * Collects request parameters and resolves page variables. putQuery and putHeader record an entry
 * in their own table and also in params, so params holds every entry put through them and through
 * put. resolveVariable reads a variable first from the page state's params, and otherwise from the
 * value of a child of the page with the same name.
 */
package unnamed;

import java.util.Hashtable;

public class ParameterMap {
    private final Hashtable queryParams;
    private final Hashtable headerParams;
    private Hashtable params;
    private final Hashtable extraParams;

    public ParameterMap() {
        this.queryParams = new Hashtable();
        this.headerParams = new Hashtable();
        this.extraParams = new Hashtable();
        this.params = new Hashtable();
    }

    public void put(String key, String value) {
        this.params.put(key, value);
    }

    public static String resolveVariable(String variable, WebPage page) {
        String result;
        String varStr = variable;
        // Only text starting with '$' is a variable; trimming happens after this test, so leading
        // spaces give null.
        if (varStr == null || varStr.length() == 0 || varStr.charAt(0) != '$') {
            result = null;
        } else {
            varStr = varStr.trim();
            result = null;
            // Accepts $name, $(name) and $(name:suffix); e.g. "$(city:x)" becomes "city:x" and
            // then "city", while "$city" becomes "city". A missing ')' keeps everything after '('.
            int index = varStr.indexOf('(');
            if (index == -1) {
                varStr = varStr.substring(1);
            } else {
                int closeIndex = varStr.lastIndexOf(')');
                if (closeIndex != -1) {
                    varStr = varStr.substring(index + 1, closeIndex);
                } else {
                    varStr = varStr.substring(index + 1);
                }
            }
            index = varStr.indexOf(':');
            if (index != -1) {
                varStr = varStr.substring(0, index);
            }
            // A value set by setvar is held in the page state. A "$(name)" held there stands for a
            // field, which the scan below reads.
            String stored = (String) page.getPageState().params.get(varStr);
            if (stored != null && !stored.startsWith("$")) {
                return stored;
            }
            int nodeCount = page.getChildCount();
            StringBuffer paramBuffer = null;
            // The first matching input, list or menu with a selection decides the result; a menu
            // without a selection is passed over.
            for (int i = 0; i < nodeCount; i++) {
                Component child = page.getChild(i);
                String txt = child.getText();
                if (!(txt == null || txt.length() == 0 || !txt.equals(varStr))) {
                    if (child instanceof SearchScreen) {
                        result = ((SearchScreen) child).getValue();
                        break;
                    } else if (child instanceof ItemList) {
                        result = ((ItemList) child).getSelectedItem().getUrl();
                        break;
                    } else if (child instanceof CheckItem) {
                        CheckItem ci = (CheckItem) child;
                        if (ci.isChecked()) {
                            result = ci.getHint();
                            // A checked box in a group gives its hint alone and ends the scan,
                            // dropping anything gathered from ungrouped boxes.
                            if (ci.getGroup() != null) {
                                paramBuffer = null;
                                break;
                            } else if (paramBuffer == null) {
                                paramBuffer = new StringBuffer();
                            }
                            // Ungrouped checked boxes gather as hint&name= pairs; e.g. hints a and
                            // b for name c build "a&c=b&c=".
                            paramBuffer.append(result);
                            paramBuffer.append('&');
                            paramBuffer.append(varStr);
                            paramBuffer.append('=');
                        }
                    } else if ((child instanceof MenuWidget)) {
                        Entry item = ((MenuWidget) child).getSelectedOption();
                        if (item != null) {
                            result = item.getUrl();
                            if (result == null) {
                                result = "";
                            }
                            break;
                        }
                    }

                }
            }
            if (paramBuffer != null) {
                String result2 = paramBuffer.toString();
                // Cutting at the last '&' drops the trailing pair, giving "a&c=b" for the example
                // above.
                result = result2.substring(0, result2.lastIndexOf('&'));
                paramBuffer = null;
            }
        }
        return result;
    }

    public void putQuery(String key, String value) {
        this.queryParams.put(key, value);
        this.params.put(key, value);
    }

    public void putHeader(String key, String value) {
        this.headerParams.put(key, value);
        this.params.put(key, value);
    }
}
