// Stand-in for Firebase Realtime Database's FirebaseDatabase: a working in-process database, one
// JSON tree per JVM (a singleton) with the listeners registered on it. Writes change the tree at
// once; listener callbacks and write completions are posted to the main looper, never run inside
// the write. Tests call FirebaseDatabase.reset() to empty the tree and drop every listener.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Object LOCK = new Object();
    // The tree: a TreeMap node (never empty) per object, String/Long/Double/Boolean leaves; null
    // when empty. Nodes are never changed in place (a write copies the maps along its path), so
    // snapshots can keep them.
    private static Object root;
    private static final List<Query.Registration> registrations = new ArrayList<>();

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastPushRandom = new int[12];

    // Firebase key order: keys that are 32-bit integers first, numerically, then the rest as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** Test hook: empties the tree and removes every listener. */
    public static void reset() {
        synchronized (LOCK) {
            root = null;
            for (Query.Registration r : registrations) r.active = false;
            registrations.clear();
        }
    }

    private static Long intKey(String s) {
        if (!s.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- paths and tree ----

    static List<String> split(List<String> base, String path) {
        if (path == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        List<String> out = new ArrayList<>(base);
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            checkKey(seg);
            out.add(seg);
        }
        return Collections.unmodifiableList(out);
    }

    static void checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]].*"))
            throw new IllegalArgumentException("Invalid Firebase Database key: '" + key
                    + "' (keys can't be empty or contain '.', '#', '$', '[', or ']')");
    }

    static Object get(Object node, List<String> path) {
        for (String k : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(k);
        }
        return node;
    }

    static Object get(List<String> path) {
        synchronized (LOCK) {
            return get(root, path);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = node instanceof Map
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        String k = path.get(i);
        Object child = put(m.get(k), path, i + 1, value);
        if (child == null) m.remove(k); else m.put(k, child);
        return m.isEmpty() ? null : m;
    }

    /** Turns a value given to setValue/updateChildren into a stored node (maps copied, numbers widened). */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new IllegalArgumentException("Firebase Database can't store " + d);
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String k = (String) e.getKey();
                checkKey(k);
                Object c = normalize(e.getValue());
                if (c != null) m.put(k, c);
            }
        } else if (v instanceof List) {
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) {
                Object c = normalize(list.get(i));
                if (c != null) m.put(String.valueOf(i), c);
            }
        } else {
            // Any other object, such as a class with getters, is rejected here; Firebase maps such
            // objects to their properties.
            throw new IllegalArgumentException("Firebase Database stand-in can't store a "
                    + v.getClass().getName() + " (use a Map, String, Number, Boolean or null)");
        }
        return m.isEmpty() ? null : m;
    }

    // ---- writes and events ----

    /** Writes each value at its path as one update, then raises the listeners' events and completion. */
    static void write(List<List<String>> paths, List<Object> values, Runnable onDone) {
        List<Object> nodes = new ArrayList<>();
        for (Object v : values) nodes.add(normalize(v));
        for (int i = 0; i < paths.size(); i++)
            for (int j = 0; j < paths.size(); j++)
                if (i != j && isPrefix(paths.get(i), paths.get(j)))
                    throw new IllegalArgumentException("Path '" + String.join("/", paths.get(i))
                            + "' is an ancestor of '" + String.join("/", paths.get(j)) + "' in the same update");
        synchronized (LOCK) {
            for (int i = 0; i < paths.size(); i++) root = put(root, paths.get(i), 0, nodes.get(i));
            for (Query.Registration r : new ArrayList<>(registrations)) {
                for (List<String> p : paths) {
                    if (isPrefix(p, r.query.path) || isPrefix(r.query.path, p)) {
                        r.refresh(false);
                        break;
                    }
                }
            }
        }
        post(onDone);
    }

    static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    static void register(Query.Registration r) {
        synchronized (LOCK) {
            registrations.add(r);
            r.refresh(true);
        }
    }

    /** Removes the listener wherever it is registered (any location or query), matched by identity. */
    static void unregister(Object listener) {
        synchronized (LOCK) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Query.Registration r = registrations.get(i);
                if (r.value == listener || r.child == listener) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /** A 20-character push key: 8 characters of time, then 12 random ones; keys sort by creation. */
    static String pushId() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (now <= lastPushTime) {
                now = lastPushTime;
                int i = 11;
                while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
                if (i >= 0) lastPushRandom[i]++;
            } else {
                for (int i = 0; i < 12; i++) lastPushRandom[i] = random.nextInt(64);
            }
            lastPushTime = now;
            char[] id = new char[20];
            long t = now;
            for (int i = 7; i >= 0; i--, t /= 64) id[i] = PUSH_CHARS.charAt((int) (t % 64));
            for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
            return new String(id);
        }
    }
}
