package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.iterator.AbstractSentinelIterator;
import com.torrotix.commons.util.iterator.files.Files;
import com.torrotix.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

abstract class FileListerBase extends FileLister implements Iterable<TypedFile> {
    
    private static final Logger log = Logger.getLogger(FileListerBase.class);
    
    
    // Attributes.
    
    private static FileFilter DIRECTORY_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };
    
    
    /**
     * Used by symlink-aware listers, so linked directories are reported but never entered.
     * IOException is wrapped because FileFilter.accept cannot throw checked exceptions.
     */
    private static FileFilter DIRECTORY_SKIP_LINKS_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            try {
                return file.isDirectory() && ! FileUtils.isSymlink(file);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    };
    

    private final File base;
    private final Iterable<File> files;
    private final PermissionReader permissionReader;

    
    // Constructors.
    
    FileListerBase(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        if (base == null) {
            throw new NullPointerException("base");
        }
        if (filter == null) {
            throw new NullPointerException("filter");
        }
        if (permissionReader == null) {
            throw new NullPointerException("permissionReader");
        }
            
        // The canonical base is what relativize measures against. A base left non-canonical would
        // cut paths at the wrong offset.
        this.base = base.getCanonicalFile();
        this.permissionReader = permissionReader;
        
        FileFilter traverser = createTraverseFilter();
        // Traversal starts from the canonical base too, so relativize cuts every path right.
        files = Files.eachFile(this.base, traverser, filter);
    }
    
    
    // Public methods.
    
    @Override
    public File base() {
        return base;
    }
    
    @Override
    public List<TypedFile> list() throws IOException {
        List<TypedFile> result = new ArrayList<TypedFile>();
        list(result);
        return result;
    }
    
        
    /**
     * Determines whether the file from the iterator should be included in
     * the final result.
     * 
     * @param file the TypedFile file from the iterator.
     * 
     * @return <code>true</code> if the file should be returned to the user;
     *     otherwise <code>false</code>.
     * 
     * @throws IOException if there is an I/O error reading from the file
     *     system.
     */
    protected abstract boolean includeInList(TypedFile file) throws IOException;
    
    /**
     * Converts an included file into the form that is returned to the user.
     * 
     * @param file the included TypedFile.
     * 
     * @return the TypedFile to report.
     * 
     * @throws IOException if there is an I/O error reading from the file
     */
    protected abstract TypedFile normalize(TypedFile file) throws IOException;
    
    protected Set<?> getPermissions(File f) throws IOException {
        // Canonicalizing resolves links, so a followed link reports the permissions of its target.
        f = f.getCanonicalFile();
        return permissionReader.getPermissions(f);
    }

    protected Set<?> getPermissions(TypedFile file) throws IOException {
        File af = file.translate(base());
        return getPermissions(af);
    }
    
        
    // Private methods.
    

    private void list(List<TypedFile> result) throws IOException {
        TypedFile typed;
        for (File file : files) {
            // Any exception from createTypedFile, includeInList or normalize stops the whole
            // listing. Entries already added remain in the local list but are never returned.
            typed = null;
            typed = createTypedFile(file);
            if (includeInList(typed)) {
                LogUtil.logTrace(log, 
                        file.getAbsolutePath() + " matched, adding to result");
                result.add(normalize(typed));
            }
        }
    }

    /**
     * Returns an Iterator of matching files.  Files are read lazily; each
     * file accepted by includeInList() is reported after normalize().
     * 
     * @return the final Iterator.
     */
    @Override
    public Iterator<TypedFile> iterator() {
        final Iterator<File> itr = files.iterator();
        return new AbstractSentinelIterator<TypedFile>() {
            @Override
            protected TypedFile nextItem() {
                TypedFile result = null;
                TypedFile typed;
                while (itr.hasNext()) {
                    File next = itr.next();
                    try {
                        typed = createTypedFile(next);
                        if (! includeInList(typed)) {
                            continue;
                        }
                        LogUtil.logTrace(log,
                                next.getAbsolutePath() + " matched, adding to result");
                        result = normalize(typed);
                    }
                    catch (IOException e) {
                        // Iterator.next cannot throw checked exceptions, so I/O failures surface
                        // as RuntimeException.
                        throw new RuntimeException(e);
                    }
                    break;
                }
                return result;
            }
        };
    }
    
    /**
     * Create the appropriate TypedFile instance for the instance. 
     * 
     * @param file the file that is being read.
     * 
     * @return the TypedFile instance.
     * 
     * @throws IOException if there is an I/O error reading from the file
     *     system.
     */
    private TypedFile createTypedFile(File file) throws IOException {
        LogUtil.logTrace(log, "Creating TypedFile for " + file);
        // Permissions are read for every file, even ones that includeInList later rejects.
        String path = relativize(file);
        Set<?> permissions = getPermissions(file);
        return TypedFile.create(base(), path, permissions);
    }
    
    private String relativize(File file) {
        // Removes the base path plus one separator. For example, base /a with file /a/b/c gives
        // b/c. A root base such as / already ends in a separator, so nothing is added. The base
        // file itself yields "".
        int basePathLength = base().getPath().length();
        if (! isBaseRoot()) {
            int separatorLength = 1;
            basePathLength += separatorLength;
        }
        
        return file.getPath().substring(Math.min(basePathLength, file.getPath().length())).replace('\\', '/');
    }
    
    private boolean isBaseRoot() {
        return base().getParent() == null;
    }
    
    abstract boolean isSymLinkAware();
    
    private FileFilter createTraverseFilter() {
        FileFilter traverser;
        if (isSymLinkAware()) {
            traverser = DIRECTORY_SKIP_LINKS_FILE_FILTER;
        }
        else {
            traverser = DIRECTORY_FILE_FILTER;
        }
        return traverser;
    }
}
