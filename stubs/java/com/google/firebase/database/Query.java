// Stand-in for Firebase Realtime Database's Query: a location plus ordering (orderByChild,
// orderByKey, default key order), bounds (equalTo, endAt) and limits (limitToFirst, limitToLast),
// with value, single-value and child listeners. Values order as Firebase does: null, false, true,
// numbers, strings, objects; ties by key. removeEventListener drops the listener wherever it is
// registered (matched by identity), even when called on another location or query.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final int BY_DEFAULT = 0, BY_KEY = 1, BY_CHILD = 2;

    final List<String> path;
    private int orderBy = BY_DEFAULT;
    private List<String> orderChild;
    private boolean hasStart, hasEnd;
    private Object start, end;
    private int limit;
    private boolean limitLast;

    Query(List<String> path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    /**
     * Calling orderByChild or orderByKey again replaces the ordering here, whereas Firebase throws
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String childPath) {
        Query q = copy();
        q.orderBy = BY_CHILD;
        q.orderChild = FirebaseDatabase.split(Collections.<String>emptyList(), childPath);
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderBy = BY_KEY;
        return q;
    }

    /**
     * Only String bounds are accepted here, whereas Firebase also takes double and boolean values
     * and an extra key argument.
     */
    public Query equalTo(String value) {
        Query q = copy();
        q.hasStart = q.hasEnd = true;
        q.start = q.end = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    public Query limitToFirst(int n) {
        return limited(n, false);
    }

    public Query limitToLast(int n) {
        return limited(n, true);
    }

    private Query limited(int n, boolean last) {
        if (n <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        // A second limit replaces the first here, whereas Firebase rejects a query that already
        // has a limit with IllegalArgumentException.
        Query q = copy();
        q.limit = n;
        q.limitLast = last;
        return q;
    }

    /** Offline caching has no meaning for an in-process database. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.register(new Registration(this, listener, null));
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(ref(), view(FirebaseDatabase.get(path)));
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.register(new Registration(this, null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unregister(listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    /** The query's result from a node at its location: a map of the matching children in query order, or null. */
    Object view(Object node) {
        if (orderBy == BY_DEFAULT && !hasStart && !hasEnd && limit == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            @SuppressWarnings("unchecked") Map.Entry<String, Object> c = (Map.Entry<String, Object>) e;
            Object idx = index(c);
            if ((hasStart && compareIndex(idx, start) < 0) || (hasEnd && compareIndex(idx, end) > 0)) continue;
            children.add(c);
        }
        children.sort((a, b) -> {
            int c = compareIndex(index(a), index(b));
            return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (limit > 0 && children.size() > limit)
            children = limitLast ? children.subList(children.size() - limit, children.size()) : children.subList(0, limit);
        if (children.isEmpty()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> c : children) out.put(c.getKey(), c.getValue());
        return out;
    }

    private Object index(Map.Entry<String, Object> child) {
        if (orderBy == BY_KEY) return child.getKey();
        if (orderBy == BY_CHILD) return FirebaseDatabase.get(child.getValue(), orderChild);
        return null;
    }

    private int compareIndex(Object a, Object b) {
        if (orderBy == BY_KEY) return FirebaseDatabase.KEY_ORDER.compare((String) a, (String) b);
        return compareValues(a, b);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** One listener on one query; it keeps the last result it reported to raise only real changes. */
    static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        volatile boolean active = true;
        private Object last;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        /** Called under the database lock after a write touching the location (or on registering). */
        void refresh(boolean initial) {
            Object now = query.view(FirebaseDatabase.get(query.path));
            if (!initial && Objects.equals(now, last)) return;
            Object before = initial ? null : last;
            last = now;
            final DatabaseReference ref = query.ref();
            if (value != null) {
                final DataSnapshot s = new DataSnapshot(ref, now);
                deliver(() -> value.onDataChange(s));
                return;
            }
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
            Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
            for (Map.Entry<?, ?> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey())) {
                    final DataSnapshot s = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
                    deliver(() -> child.onChildRemoved(s));
                }
            }
            String prev = null;
            // Only added, changed and removed events are raised here, so a child whose place in
            // the order shifts gets no onChildMoved call, which Firebase would send.
            for (Map.Entry<?, ?> e : cur.entrySet()) {
                final DataSnapshot s = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
                final String p = prev;
                if (!old.containsKey(e.getKey())) deliver(() -> child.onChildAdded(s, p));
                else if (!Objects.equals(old.get(e.getKey()), e.getValue())) deliver(() -> child.onChildChanged(s, p));
                prev = (String) e.getKey();
            }
        }

        private void deliver(final Runnable event) {
            FirebaseDatabase.post(() -> {
                if (active) event.run();
            });
        }
    }
}
