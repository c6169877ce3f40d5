/*
 * Stand-in for the Firebase Realtime Database client's DatabaseReference: a path in the in-memory
 * tree of the FirebaseDatabase stand-in.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference {

    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        path.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(mDatabase, path);
    }

    public DatabaseReference push() {
        // The key comes from the clock in milliseconds, unlike the real client's 20-character push
        // keys with a random part.
        return child(mDatabase.newPushKey());
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return mDatabase.write(mPath, DataSnapshot.toPlain(value));
    }

    public Task<Void> removeValue() {
        return mDatabase.write(mPath, null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(getKey(), mDatabase.read(mPath));
        mDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        mDatabase.addRegistration(new FirebaseDatabase.Registration(mPath, listener) {
            @Override
            void onAdded(Object value) {
                deliver(value);
            }

            @Override
            void onChange(Object oldValue, Object newValue) {
                if (!Objects.equals(oldValue, newValue)) {
                    deliver(newValue);
                }
            }

            private void deliver(Object value) {
                final DataSnapshot snapshot = new DataSnapshot(getKey(), value);
                final FirebaseDatabase.Registration registration = this;
                mDatabase.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDatabase.isRegistered(registration)) {
                            listener.onDataChange(snapshot);
                        }
                    }
                });
            }
        });
        return listener;
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        mDatabase.addRegistration(new FirebaseDatabase.Registration(mPath, listener) {
            @Override
            void onAdded(Object value) {
                onChange(null, value);
            }

            @Override
            void onChange(Object oldValue, Object newValue) {
                Map<?, ?> oldChildren = oldValue instanceof Map ? (Map<?, ?>) oldValue : Map.of();
                Map<?, ?> newChildren = newValue instanceof Map ? (Map<?, ?>) newValue : Map.of();
                for (Map.Entry<?, ?> child : oldChildren.entrySet()) {
                    if (!newChildren.containsKey(child.getKey())) {
                        deliver("removed", child.getKey(), child.getValue(), null);
                    }
                }
                String previousKey = null;
                for (Map.Entry<?, ?> child : newChildren.entrySet()) {
                    Object oldChild = oldChildren.get(child.getKey());
                    if (oldChild == null) {
                        deliver("added", child.getKey(), child.getValue(), previousKey);
                    } else if (!oldChild.equals(child.getValue())) {
                        deliver("changed", child.getKey(), child.getValue(), previousKey);
                    }
                    previousKey = (String) child.getKey();
                }
            }

            private void deliver(final String event, Object key, Object value, final String previousKey) {
                final DataSnapshot snapshot = new DataSnapshot((String) key, value);
                final FirebaseDatabase.Registration registration = this;
                mDatabase.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDatabase.isRegistered(registration)) {
                            return;
                        }
                        if (event.equals("added")) {
                            listener.onChildAdded(snapshot, previousKey);
                        } else if (event.equals("changed")) {
                            listener.onChildChanged(snapshot, previousKey);
                        } else {
                            listener.onChildRemoved(snapshot);
                        }
                    }
                });
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeRegistrations(mPath, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeRegistrations(mPath, listener);
    }
}
