/*
 * Callback for a single string value or a pair of strings.
 */
package unnamed;

public interface ValueListener {
    void onValue(String str);

    void onValuePair(String str, String str2);
}
