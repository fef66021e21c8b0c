/*
 * Checks how FileFilterToRegex.convert turns a glob into a Pattern, using whole-string matches:
 * star stays within one segment, question mark is one character, double star spans directories,
 * and everything else is literal.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;

import java.util.regex.Pattern;

import org.junit.Test;

public class FileFilterToRegexTest {

    /**
     * Gives one character per path, '+' when the whole path matches the converted glob and '-'
     * when it does not, so "++-" means the first two paths match and the third does not.
     */
    private static String matches(String glob, String... paths) {
        Pattern p = FileFilterToRegex.convert(glob);
        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            sb.append(p.matcher(path).matches() ? '+' : '-');
        }
        return sb.toString();
    }

    @Test
    public void starStaysWithinOneSegment() {
        // ".txt" matches, so star accepts zero characters, and a leading dot gets no special
        // treatment.
        assertEquals("++-", matches("*.txt", "a.txt", ".txt", "d/a.txt"));
        assertEquals("+-", matches("d/*", "d/a", "d/e/a"));
    }

    @Test
    public void questionMarkIsOneCharacter() {
        assertEquals("+--", matches("a?c", "abc", "ac", "a/c"));
    }

    @Test
    public void doubleStarSpansDirectories() {
        assertEquals("+++-", matches("dir/**/*", "dir/file", "dir/a/file", "dir/a/b/file", "other/file"));
        assertEquals("+++", matches("**/*.txt", "a.txt", "x/a.txt", "x/y/a.txt"));
        // "dir" matches but "dirx" does not, so the slash before ** may be left out only together
        // with the **.
        assertEquals("++-", matches("dir/**", "dir", "dir/a/b", "dirx"));
        assertEquals("++-", matches("a/**/b", "a/b", "a/x/y/b", "a/xb"));
    }

    @Test
    public void otherCharactersAreLiteral() {
        assertEquals("+-", matches("a+b(1).txt", "a+b(1).txt", "aab1.txt"));
    }
}
