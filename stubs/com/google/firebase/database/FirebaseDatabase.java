/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database is not
 * served here and its server cannot be had): one tree per process, kept in memory. Writes replace
 * the path they name; listeners are called on the main thread after the write.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance = null;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    /** Plain values: String, Long, Double, Boolean, java.util.Date or a TreeMap of children. */
    private Object mRoot = null;
    private long mLastPushTime = 0;
    private boolean mOnline = true;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** The tree stays in this process, so reads and writes go on while offline. */
    public void goOffline() {
        mOnline = false;
    }

    public void goOnline() {
        mOnline = true;
    }

    /** Keys that sort in the order they were made, and never repeat in this process. */
    synchronized String newPushKey() {
        mLastPushTime = Math.max(System.currentTimeMillis(), mLastPushTime + 1);
        return String.format("-%013d", mLastPushTime);
    }

    synchronized Task<Void> write(List<String> path, Object value) {
        Object oldRoot = mRoot;
        mRoot = replace(mRoot, path, 0, value);
        for (Registration registration : mRegistrations) {
            if (overlaps(registration.path, path)) {
                registration.onChange(valueAt(oldRoot, registration.path), valueAt(mRoot, registration.path));
            }
        }
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                done.setResult(null);
            }
        });
        return done.getTask();
    }

    synchronized void addRegistration(Registration registration) {
        mRegistrations.add(registration);
        registration.onAdded(valueAt(mRoot, registration.path));
    }

    synchronized Object read(List<String> path) {
        return valueAt(mRoot, path);
    }

    synchronized void removeRegistrations(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            if (registration.eventListener == listener && registration.path.equals(path)) {
                mRegistrations.remove(registration);
            }
        }
    }

    synchronized boolean isRegistered(Registration registration) {
        return mRegistrations.contains(registration);
    }

    void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Copies the maps along the path, so the old tree stays as it was for comparison. */
    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = replace(children.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            children.remove(path.get(depth));
        } else {
            children.put(path.get(depth), child);
        }
        return children.isEmpty() ? null : children;
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int common = Math.min(a.size(), b.size());
        return a.subList(0, common).equals(b.subList(0, common));
    }

    /** A listener added at a path. */
    abstract static class Registration {
        final List<String> path;
        final Object eventListener;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.eventListener = listener;
        }

        /** Called under the database lock with the value at path when the listener is added. */
        abstract void onAdded(Object value);

        /** Called under the database lock after a write at, above or below path. */
        abstract void onChange(Object oldValue, Object newValue);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }
}
