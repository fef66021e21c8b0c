/*
 * Decides whether a path is accepted: it must fully match at least one include pattern and then no
 * exclude pattern, so excludes override includes.
 */
package com.torrotix.commons.web.filter.csrf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI whitelist. The whitelist is composed of a set of include patterns and exclude patterns.
 */
class Whitelist {
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    Whitelist(List<Pattern> includes, List<Pattern> excludes) {
        // Both lists are copied and wrapped, so later changes to the caller's lists do not alter
        // this whitelist.
        this.includes = Collections.unmodifiableList(new ArrayList<Pattern>(includes));
        this.excludes = Collections.unmodifiableList(new ArrayList<Pattern>(excludes));
    }

    /**
     * Uses matches(), so a pattern must cover the whole path; empty includes reject every path.
     */
    public boolean isAccepted(String path) {
        boolean result = false;

        for (Pattern p : includes) {
            Matcher m = p.matcher(path);
            if (m.matches()) {
                result = true;
                break;
            }
        }
        if (result) {
            for (Pattern p : excludes) {
                Matcher m = p.matcher(path);
                if (m.matches()) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
