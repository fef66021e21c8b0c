package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Enumerates files in a directory hierarchy.  <code>FileLister</code>
 * implements <code>Iterable<TypedFile></code>, so the files can be read
 * either by using the <code>for</code> language syntax, or the
 * <code>iterator()</code> method.
 * <p>
 * The files returned by the FileLister are relative to the base file passed
 * to the constructor.  The path separator is always the forward slash '/',
 * regardless of the platform on which the instance is created.  The base
 * file itself is never reported -- <em>except</em> when it is a file instead
 * of a directory.  In that case the base file is the <em>only</em> file
 * reported and the returned filename is the empty string "".
 * <p>
 * The <code>iterator()</code> method provides an <em>on-demand</em> result
 * set.  In contrast, the <code>list()</code> method returns all matched files
 * as eagerly evaluated List<TypedFile>.  This means
 * <code>smallFileList = fileLister.list();</code> is identical to
 * <pre>
 *     Set<TypedFile> bigFileSet = ...;
 *     for (TypedFile file : fileLister) {
 *         bigFileSet.add(file);
 *     }
 *     smallFileList = new ArrayList<TypedFile>(bigFileSet);</pre>
 * The difference is that big file sets are effectively returned an entry at a
 * time from the iterator. On the other hand, the bigFileSet and
 * smallFileList are fully materialized in memory.
 * <p>
 * Most users will obtain a FileLister instance by way of the FileListerBuilder
 * instance.
 * <p>
 * Instance of this class are not thread-safe.
 * 
 * @see FileListerBuilder
 */
public abstract class FileLister implements Iterable<TypedFile> {

    // Constructors.

    FileLister() {
    }

    /**
     * Finds all files in the base directory that match the include patterns
     * and returns the List of their relative names.
     * 
     * @return the List of matched files.
     * 
     * @throws IOException if there is an I/O error reading from the file
     *     system.
     * @throws RuntimeException is there is an error accessing the file 
     *     system that is not reported as an IOException (e.g. a
     *     NullPointerException, or "Access denied").  Callers should plan
     *     accordingly.
     */
    public abstract List<TypedFile> list() throws IOException;
    
    /**
     * Returns an iterator of results matching the include/exclude pattern.
     * <p>
     * The iterator might throw a runtime exception such as
     * <code>NullPointerException</code> or <code>IllegalArgumentException</code>,
     * but it will not throw <code>IOException</code>.  This is because
     * <code>Iterator.next()</code> does not declare throwing checked exceptions.
     * 
     * @return an Iterator of TypedFile instances.
     */
    public abstract Iterator<TypedFile> iterator();
    
    /**
     * Returns the base file from which the FileListerBase was built.
     *  
     * @return the base passed into the constructor.
     */
    public abstract File base();
}
