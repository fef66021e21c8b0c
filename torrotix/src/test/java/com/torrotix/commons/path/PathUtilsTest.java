/*
 * Checks that PathUtils.splitIntoHeadAndTail splits a path at its last slash into a head and a
 * tail, including when there is no slash, a leading slash or a trailing slash.
 */
package com.torrotix.commons.path;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathUtilsTest {

    @Test
    public void splitsAtTheLastSlash() {
        PathUtils.HeadAndTail ht = PathUtils.splitIntoHeadAndTail("/head/still/head/tail");
        assertEquals("/head/still/head", ht.getHead());
        assertEquals("tail", ht.getTail());

        // A path whose only slash is the leading one gives an empty head, the same as "abc", which
        // has no slash at all.
        ht = PathUtils.splitIntoHeadAndTail("/abc");
        assertEquals("", ht.getHead());
        assertEquals("abc", ht.getTail());

        // A trailing slash is the last slash, so the tail is empty.
        assertEquals("", PathUtils.splitIntoHeadAndTail("a/b/").getTail());

        ht = PathUtils.splitIntoHeadAndTail("abc");
        assertEquals("", ht.getHead());
        assertEquals("abc", ht.getTail());
    }
}
