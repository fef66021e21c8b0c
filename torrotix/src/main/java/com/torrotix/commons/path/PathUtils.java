package com.torrotix.commons.path;

/**
 * Utility for working with pseudo-filesystem paths.
 */
public class PathUtils {
    /**
     * Holds the head and tail of a path. 
     * For example, the path "/head/still/head/tail" would have 
     * a head, or leading portion, of "/head/still/head" and a
     * tail, or last portion, of "tail".
     */
    public static class HeadAndTail {
        private String head;
        private String tail;
        
        HeadAndTail(String head, String tail) {
            this.head = head;
            this.tail = tail;
        }
        
        public String getHead() {
            return this.head;
        }
        
        public String getTail() {
            return this.tail;
        }
    }
    
    /**
     * Splits path into head and tail parts.
     * This function is NOT filesystem-aware, and no validation of the given path is done.
     * <br/><br/>
     * As an example, splitting "/abc" would result in a head of "" and a tail of "abc".
     */
    public static HeadAndTail splitIntoHeadAndTail(String path) {
        // find the last slash
        int slashIndex = path.lastIndexOf('/');
        // grab head and tail
        String head = path.substring(0, Math.max(slashIndex, 0));
        // A path with no slash gives slashIndex -1, so the head is "" and the tail the whole path.
        // For "a/b/c" the head is "a/b" and the tail is "c"; a trailing slash yields an empty
        // tail.
        String tail = path.substring(slashIndex + 1);
        
        return new HeadAndTail(head, tail);
    }
    
    
    
    /**
     * Construct a PathUtils.
     */
    private PathUtils() {
        super();
    }

}
