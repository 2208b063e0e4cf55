// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

public class RSBUtils {
    /** true/yes/on/1 or false/no/off/0/empty; any other text is an error. */
    public static boolean getAsBool(String value) throws RSBException {
        String v = value == null ? "" : value.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
            return true;
        }
        if (v.isEmpty() || v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
            return false;
        }
        throw new RSBException("rsb:bool", "Not a boolean value: " + value);
    }
}
