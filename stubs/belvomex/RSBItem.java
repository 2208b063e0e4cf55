// Stand-in for the host engine's API: the engine that loads these operations can't be had here.
package belvomex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A set of named attributes, matched case-insensitively. A name ending in '#' is multi-valued:
 * setting it appends a value, and its values are read by index.
 */
public class RSBItem {
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    private static String key(String name) {
        if (name.endsWith("#")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.toLowerCase();
    }

    public String getAttr(String name) {
        List<String> v = values.get(key(name));
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public String getAttr(String name, int index) {
        List<String> v = values.get(key(name));
        return v == null || index < 0 || index >= v.size() ? null : v.get(index);
    }

    public int getAttrCount(String name) {
        List<String> v = values.get(key(name));
        return v == null ? 0 : v.size();
    }

    public void setAttr(String name, String value) {
        String k = key(name);
        List<String> v = values.get(k);
        if (v == null || !name.endsWith("#")) {
            v = new ArrayList<>();
            values.put(k, v);
            names.put(k, name.endsWith("#") ? name.substring(0, name.length() - 1) : name);
        }
        v.add(value);
    }

    /** Sets the index-th value of a multi-valued attribute. */
    public void setAttr(String name, String value, int index) {
        String k = key(name);
        List<String> v = values.computeIfAbsent(k, x -> new ArrayList<>());
        names.putIfAbsent(k, name.endsWith("#") ? name.substring(0, name.length() - 1) : name);
        while (v.size() <= index) {
            v.add(null);
        }
        v.set(index, value);
    }

    /** The names matching a pattern where '*' stands for any text and a trailing '#' is ignored. */
    public String[] listAttrs(String pattern) {
        Pattern p = toPattern(pattern);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            if (p.matcher(e.getKey()).matches()) {
                out.add(e.getValue());
            }
        }
        return out.toArray(new String[0]);
    }

    public void clearAttrs(String pattern) {
        Pattern p = toPattern(pattern);
        names.keySet().removeIf(k -> p.matcher(k).matches());
        values.keySet().removeIf(k -> p.matcher(k).matches());
    }

    /** Attribute names in the order they were first set. */
    public List<String> names() {
        return new ArrayList<>(names.values());
    }

    private static Pattern toPattern(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (String part : key(pattern).split("\\*", -1)) {
            if (sb.length() > 0 || pattern.startsWith("*")) {
                sb.append(".*");
            }
            sb.append(Pattern.quote(part));
        }
        return Pattern.compile(sb.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String name : names.values()) {
            List<String> v = values.get(key(name));
            for (int i = 0; i < v.size(); i++) {
                if (v.get(i) != null) {
                    sb.append(name).append(v.size() > 1 ? "#" + (i + 1) : "").append(": ").append(v.get(i)).append('\n');
                }
            }
        }
        return sb.toString();
    }
}
