package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.FilePatternFileFilter;
import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads a file hierarchy and returns <code>FileLister</code> in an object
 * oriented manner.
 * 
 * @see FileLister
 * @see FilePatternFileFilter
 */
public class FileListerBuilder {
    
    private static final Logger log = Logger.getLogger(FileListerBuilder.class);

    
    /**
     * Describes how the result set treats directories.
     */
    public static enum Directories {
        /**
         * Exclude directories matched by the include/exclude patterns.
         */
        EXCLUDE,
        /**
         * Include directories matched by the include/exclude patterns if and
         * only if they are non-empty.
         */
        INCLUDE_NON_EMPTY,
        /**
         * Include directories matched by the include/exclude patterns regard-
         * less of whether they are non-empty.
         */
        INCLUDE_ALL
    }
    
    /**
     * Describes how the result set treats symbolic links.
     */
    public static enum Symlinks {
        /**
         * Exclude symbolic links matched by the include/exclude patterns and
         * do not traverse them.
         */
        EXCLUDE,

        /**
         * If a symbolic link is matched by the include/exclude patterns, then
         * follow it as if it were the file or directory it links to. That
         * is, traverse it and treat it like a normal file.
         */
        FOLLOW,
        
        /**
         * Include symbolic links matched by the include/exclude patterns, which
         * results in a TypedFile instance of SymlinkFile type.  Do not traverse
         * it.
         */
        AS_LINK
    }
    
    /**
     * Describes whether permissions should be reported.
     * 
     * @see PermissionReader
     */
    public static enum Permissions {
        /**
         * TypedFile and FileListerBase instances will have permissions.  If
         * the reader fails to read permissions then it throws IOException.
         * 
         * @see PermissionReader
         */
        REQUIRED,
        
        /** 
         * FileListerBase instances will have permissions, but if an error
         * occurs reading the permission data, then IOException is deemed non-
         * fatal andthe TypedFile instance is returned with an empty Set of 
         * permission views.
         * 
         * @see PermissionReader
         */
        BEST_EFFORT,
        
        /** 
         * When available, regular files report mode 0644 plus whichever
         * execute bits the file has.  Other files report no permissions.
         * 
         * @see TypedFile#permissionViews()
         */
        FILE_EXECUTE_ONLY,
        
        /**
         * TypedFile and FileListerBase instances will report empty permissions.
         */
        NONE
    }
    
    private static final Map<Directories, Map<Symlinks, FileListerFactory>> factoryMap = 
        new EnumMap<Directories, Map<Symlinks, FileListerFactory>>(Directories.class);
    
    /**
     * Each directory/symlink combination may be registered only once. The static block must create
     * the inner maps before put is called.
     */
    private static void put(Directories directories, Symlinks symlinks, FileListerFactory factory) {
        if (directories == null) {
            throw new NullPointerException("directories");
        }
        if (symlinks == null) {
            throw new NullPointerException("symlinks");
        }
        if (factory == null) {
            throw new NullPointerException("factory");
        }
        
        // A duplicate registration fails the class's static initialization.
        if (factoryMap.get(directories).containsKey(symlinks)) {
            throw new IllegalArgumentException("entry already initialized");
        }
        
        factoryMap.get(directories).put(symlinks, factory);
    }
    
    static {
        for (Directories d : Directories.values()) {
            factoryMap.put(d, new EnumMap<Symlinks, FileListerFactory>(Symlinks.class));
        }
        
        put(Directories.EXCLUDE, Symlinks.AS_LINK, FileListerExcludeAsLink.FACTORY);
        put(Directories.EXCLUDE, Symlinks.EXCLUDE, FileListerExcludeExclude.FACTORY);
        put(Directories.EXCLUDE, Symlinks.FOLLOW, FileListerExcludeFollow.FACTORY);
        
        put(Directories.INCLUDE_ALL, Symlinks.AS_LINK, FileListerIncludeAllAsLink.FACTORY);
        put(Directories.INCLUDE_ALL, Symlinks.EXCLUDE, FileListerIncludeAllExclude.FACTORY);
        put(Directories.INCLUDE_ALL, Symlinks.FOLLOW, FileListerIncludeAllFollow.FACTORY);
        
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.AS_LINK, FileListerIncludeNonEmptyAsLink.FACTORY);
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.EXCLUDE, FileListerIncludeNonEmptyExclude.FACTORY);
        put(Directories.INCLUDE_NON_EMPTY, Symlinks.FOLLOW, FileListerIncludeNonEmptyFollow.FACTORY);
    }
    
    
    // Attributes.
    
    private final Unix unix;
    
    private File base;
    private Directories directories;
    private Symlinks symlinks;
    private Permissions permissions;
    private Set<String> includes;
    private Set<String> excludes;
    
    
    // Constructors.
    
    /**
     * Creates an instance that points to the specified base file or directory.
     * 
     * @param base the file or directory into which the instance will enumerate
     *     files.
     * 
     * @exception NullPointerException if basedir parameter is null.
     */
    public FileListerBuilder(File base) {
        // The Unix instance decides whether real permissions can be read.
        this(base, new Unix());
    }
    
    /**
     * Creates an instance that points to the specified base file and uses
     * supplied Unix instance to detect Unix platforms.  The other constructor
     * calls this constructor and supplies a new Unix instance.
     * 
     * @param base the file or directory into which the instance will enumerate
     *     files.
     * @param unix the Unix instance.
     * 
     * @exception NullPointerException if basedir or unix parameter is null.
     */
    public FileListerBuilder(File base, Unix unix) {
        
        // Defaults are EXCLUDE directories, FOLLOW symlinks and NONE permissions, with empty
        // include and exclude sets.
        this.directories = Directories.EXCLUDE;
        this.symlinks = Symlinks.FOLLOW;
        this.permissions = Permissions.NONE;
        this.includes = new HashSet<String>();
        this.excludes = new HashSet<String>();
        
        if (base == null) {
            throw new NullPointerException("base");
        }
        if (unix == null) {
            throw new NullPointerException("unix");
        }
        
        this.base = base;
        this.unix = unix;
    }
    

    // Public methods. No custom Set<String> is needed, because calling add()
    // and remove() on the set returned by include() and exclude() will work.
    
    /**
     * Resets the base directory.
     * 
     * @param base the base directory.
     * 
     * @exception NullPointerException if base parameter is null.
     */
    public void base(File base) {
        if (base == null) {
            throw new NullPointerException("base");
        }
        this.base = base;
    }
    
    /**
     * Returns the base directory.
     * 
     * @return the base directory.
     */
    public File base() {
        return base;
    }
    
    /**
     * Returns the Set of include patterns. Modifications to the set become
     * visible to this instance.
     * 
     * @return the mutable Set of include patterns.
     */
    public Set<String> includes() {
        return includes;
    }
    
    /**
     * Appends elements to the include patterns.
     * 
     * @param patterns the Ant-type wildcard patterns.
     * 
     * @exception NullPointerException if patterns parameter is null.
     */
    public void include(String... patterns) {
        if (patterns == null) {
            throw new NullPointerException("patterns");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Including patterns " + Arrays.asList(patterns));
        }
        
        Collections.addAll(includes, patterns);
    }
    
    /**
     * Returns the Set of exclude patterns. Modifications to the set become 
     * visible to this instance.
     * 
     * @return the mutable Set of exclude patterns.
     */
    public Set<String> excludes() {
        return excludes;
    }

    /**
     * Appends elements to the exclude patterns.
     * 
     * @param patterns the Ant-type wildcard patterns.
     * 
     * @exception NullPointerException if patterns parameter is null.
     */
    public void exclude(String... patterns) {
        if (patterns == null) {
            throw new NullPointerException("patterns");
        }

        if (log.isDebugEnabled()) {
            log.debug("Excluding patterns " + Arrays.asList(patterns));
        }

        Collections.addAll(excludes, patterns);
    }
    
    /**
     * Returns the directory treatment option.
     * 
     * @return directory treatment option enum value.
     */
    public Directories directories() {
        return directories;
    }

    /**
     * Sets the directory treatment option.
     * 
     * @param directories the directory treatment option.
     * 
     * @exception NullPointerException if directories parameter is null.
     */
    public void directories(Directories directories) {
        if (directories == null) {
            throw new NullPointerException("directories");
        }
        this.directories = directories;
    }
    
    /**
     * Returns the permission treatment option.
     * 
     * @return permissino treatment option enum value.
     */
    public Permissions permissions() {
        return permissions;
    }
    
    /**
     * Sets the permission treatment option.
     * 
     * @param permissions the permission treatment option.
     * 
     * @exception NullPointerException if permissions pareamter is null.
     */
    public void permissions(Permissions permissions) {
        if (permissions == null) {
            throw new NullPointerException("permissions");
        }
        this.permissions = permissions;
    }

    /**
     * Returns the symbolic link treatment option.
     * 
     * @return symbolic link treatment option enum value.
     */
    public Symlinks symlinks() {
        return symlinks;
    }

    /**
     * Sets the symbolic link treatment option.
     * 
     * @param symlinks the symbolic link treatment option.
     * 
     * @exception NullPointerException if symlinks parameter is null.
     */
    public void symlinks(Symlinks symlinks) {
        if (symlinks == null) {
            throw new NullPointerException("symlinks");
        }
        this.symlinks = symlinks;
    }

    /**
     * Builds the final FileLister. The result is an instance of match to the
     * settings of the Builder.
     * <p>
     * It is safe to repeatedly call build() multiple times after adjusting 
     * base, includes, excludes, and other properties. The base, include set,
     * and excluded set are copied, so subsequent changes have no effect.  
     * That is, the same configuration results in the same instance type.  
     * 
     * @return the final FileLister.
     * 
     * @exception IOException if base cannot be canonicalized.
     */
    public FileLister build() throws IOException {
        // build snapshots every setting, so later changes to the builder or its sets do not affect
        // the lister it returned. A failure to canonicalize makes build throw IOException.
        File base = this.base.getCanonicalFile();
        Directories directories = this.directories;
        Symlinks symlinks = this.symlinks;
        Permissions permissions = this.permissions;
        
        Set<String> includes = new HashSet<String>(this.includes);
        Set<String> excludes = new HashSet<String>(this.excludes);

        // The public sets are mutable, so a caller can insert null. It is rejected here rather
        // than inside the pattern filter.
        if (includes.contains(null)) {
            throw new IllegalStateException("Invalid includes: contains null");
        }
        if (excludes.contains(null)) {
            throw new IllegalStateException("Invalid excludes: contains null");
        }

        PermissionReader permissionReader = permissionReader(permissions);
        FileListerFactory factory = factory(directories, symlinks);

        if (log.isDebugEnabled()) {
            log.debug("Building FileLister subtype " +
                    factory.implementationName());
            log.debug("base = " + base);
            log.debug("directories = " + directories);
            log.debug("symlinks = " + symlinks);
            log.debug("permissions = " + permissions);
            log.debug("includes = " + includes);
            log.debug("excludes = " + excludes);
        }
        
        FileFilter acceptor = new FilePatternFileFilter(base, includes, excludes);
        return factory.create(base, acceptor, permissionReader);
    }
    
    // Private methods.

    private FileListerFactory factory(Directories directories, Symlinks symlinks) {
        return factoryMap.get(directories).get(symlinks);
    }

    private PermissionReader permissionReader(Permissions permissions) {
        switch (permissions) {
        case REQUIRED:
            return newRequiredReader();
        case BEST_EFFORT:
            return newBestEffortReader();
        case FILE_EXECUTE_ONLY:
            return newFileExecuteOnlyReader();
        case NONE:
            return newNoneReader();
        default:
            // Unreachable while every Permissions constant has a case above. A new constant must
            // be added to this switch.
            throw new AssertionError();
        }
    }
    

    private PermissionReader newRequiredReader() {
        // On non-Unix platforms REQUIRED silently yields empty permissions, not an error.
        return newPlatformReader();
    }
    
    
    private PermissionReader newBestEffortReader() {
        return new BestEffortPermissionReader(
                newPlatformReader());
    }
    
    
    private PermissionReader newFileExecuteOnlyReader() {
        // Wrapped in best effort, so a failed read gives no permissions and the file is still
        // listed.
        return new FileExecuteOnlyPermissionReader(
                newBestEffortReader());
    }
    
    
    private PermissionReader newNoneReader() {
        return new NullPermissionReader();
    }
    
    
    private PermissionReader newPlatformReader() {
        // Non-Unix platforms always get the null reader.
        PermissionReader result = new NullPermissionReader();
        if (unix.isUnix()) {
            result = new UnixPermissionReader(unix);
        }
        return result;
    }
}
