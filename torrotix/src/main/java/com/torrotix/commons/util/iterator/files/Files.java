package com.torrotix.commons.util.iterator.files;

import com.torrotix.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

/**
 * Lazy walks over a directory tree.
 */
public final class Files {

    /**
     * Every file and directory below base that accept takes, parents before their children and
     * names in order within a directory; base itself only when it is not a directory. A directory
     * is entered when descend takes it, whether or not accept does. Each iterator walks anew.
     */
    public static Iterable<File> eachFile(final File base, final FileFilter descend, final FileFilter accept) {
        return new Iterable<File>() {
            @Override
            public Iterator<File> iterator() {
                // A stack of files still to visit. The top is visited next, which gives the
                // depth-first, parent-first order.
                final Deque<File> pending = new ArrayDeque<File>();
                // A directory base is never returned itself, and a missing base yields nothing.
                if (base.isDirectory()) {
                    pushChildren(pending, base);
                }
                else if (base.exists()) {
                    pending.push(base);
                }
                return new AbstractSentinelIterator<File>() {
                    @Override
                    protected File nextItem() {
                        while (!pending.isEmpty()) {
                            File file = pending.pop();
                            // Children are pushed before the directory is offered to accept, so
                            // they come after it and before its later siblings.
                            if (descend.accept(file)) {
                                pushChildren(pending, file);
                            }
                            if (accept.accept(file)) {
                                return file;
                            }
                        }
                        return null;
                    }
                };
            }
        };
    }

    private static void pushChildren(Deque<File> pending, File dir) {
        // list gives null when dir is not a directory or cannot be read; it is then treated as
        // having no children.
        String[] names = dir.list();
        if (names != null) {
            // Sorted by String order, so uppercase names come before lowercase ones.
            Arrays.sort(names);
            // Pushed in reverse so the smallest name is on top: for a, b, c the pushes are c, b,
            // a, and a pops first.
            for (int i = names.length - 1; i >= 0; i--) {
                pending.push(new File(dir, names[i]));
            }
        }
    }

    private Files() {
    }
}
