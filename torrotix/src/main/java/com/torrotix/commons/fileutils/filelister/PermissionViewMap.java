/*
 * Holds a file's permission views indexed by their runtime class, so a caller can fetch one view
 * by its type; the map is built once and is read-only afterwards.
 */
package com.torrotix.commons.fileutils.filelister;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PermissionViewMap {
    private final Map<Class<?>, Object> permissionViews;

    PermissionViewMap(Set<?> views) {
        if (views == null) {
            throw new NullPointerException("permissionViews");
        }
        if (views.contains(null)) {
            throw new IllegalArgumentException("permissionViews contains null");
        }

        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        for (Object view : views) {
            Class<?> viewClass = view.getClass();
            // Keys are exact runtime classes, so two views of one class would collide; passing a
            // superclass or interface to get finds nothing.
            if (map.containsKey(viewClass)) {
                throw new IllegalArgumentException("multiple instances of the same view");
            }
            map.put(view.getClass(), view);
        }

        permissionViews = Collections.unmodifiableMap(map);
    }

    <T> T get(Class<T> viewClass) {
        if (viewClass == null) {
            throw new NullPointerException("viewClass");
        }
        return (T)permissionViews.get(viewClass);
    }

    Set<?> all() {
        // The values are copied into a new set on each call, so the caller gets a read-only
        // snapshot.
        return Collections.unmodifiableSet(new HashSet<Object>(permissionViews.values()));
    }
}
