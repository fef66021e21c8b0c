/*
 * Path include/exclude filter built from pattern lists, supplied as JSON or as varargs. It can be
 * serialized back to JSON, rebased under a directory prefix, and evaluated against paths. Matching
 * is delegated to the aggregate library's PathFilter, which is compiled on the first accept call
 * and cached. A filter that accepts everything is cached as null, so accept returns true without
 * matching.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.codestation2.common.aggregate.PathFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class Filter {
    /**
     * Reads the optional includes and excludes arrays, trimming each entry and dropping nulls and
     * blank strings; an absent key means an empty list. For example, {"includes":[" *.java ", ""]}
     * yields the single include "*.java".
     */
    public static Filter fromJSON(String json) throws JSONException {
        List<String> includes = new ArrayList<String>();
        JSONObject jo = new JSONObject(json);
        if (jo.has("includes")) {
            JSONArray incs = jo.getJSONArray("includes");
            for (int i = 0; i < incs.length(); i++) {
                if (!incs.isNull(i)) {
                    String s = incs.getString(i).trim();
                    if (s.length() > 0) {
                        includes.add(s);
                    }
                }
            }
        }

        List<String> excludes = new ArrayList<String>();
        if (jo.has("excludes")) {
            JSONArray excs = jo.getJSONArray("excludes");
            for (int i = 0; i < excs.length(); i++) {
                if (!excs.isNull(i)) {
                    String s = excs.getString(i).trim();
                    if (s.length() > 0) {
                        excludes.add(s);
                    }
                }
            }
        }

        return Filter.compile(includes, excludes);
    }

    public static Filter compile(String ... includes) {
        return compile(Arrays.asList(includes), null);
    }

    /**
     * Null lists become empty arrays, so the fields are never null. The lists are copied into new
     * arrays, so later changes to a list do not affect the filter.
     */
    public static Filter compile(List<String> includes, List<String> excludes) {
        String[] incs = null;
        if (includes == null) {
            incs = new String[0];
        }
        else {
            incs = includes.toArray(new String[includes.size()]);
        }

        String[] excs = null;
        if (excludes == null) {
            excs = new String[0];
        }
        else {
            excs = excludes.toArray(new String[excludes.size()]);
        }

        return new Filter(incs, excs);
    }


    private Filter(String[] includes, String[] excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }

    public List<String> getIncludes() {
        return Collections.unmodifiableList(Arrays.asList(includes));
    }

    public List<String> getExcludes() {
        return Collections.unmodifiableList(Arrays.asList(excludes));
    }

    public boolean accept(String path) {
        initImpl();
        if (impl == null) {
            return true;
        }
        return impl.accept(path);
    }

    /**
     * Emits the same cleaned form fromJSON reads: entries are trimmed, null and blank ones are
     * dropped, and an empty list is left out entirely rather than written as an empty array.
     */
    public JSONObject toJSON() {
        try {
            List<String> incs = new ArrayList<String>();
            List<String> excs = new ArrayList<String>();
            for (String s : includes) {
                if (s != null) {
                    s = s.trim();
                    if (s.length() > 0) {
                        incs.add(s);
                    }
                }
            }
            for (String s : excludes) {
                if (s != null) {
                    s = s.trim();
                    if (s.length() > 0) {
                        excs.add(s);
                    }
                }
            }

            JSONObject jo = new JSONObject();
            if (!incs.isEmpty()) {
                jo.put("includes", new JSONArray(incs));
            }
            if (!excs.isEmpty()) {
                jo.put("excludes", new JSONArray(excs));
            }
            return jo;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public Filter withPrefix(String prefix) {
        if ((prefix == null) || (prefix.length() == 0)) {
            return this;
        }

        String[] inc = prefixPatterns(prefix, includes);
        String[] exc = prefixPatterns(prefix, excludes);

        if (inc == null) {
            inc = new String[] { prefix + "/**/*" };
        }

        if (exc == null) {
            exc = new String[0];
        }

        return new Filter(inc, exc);
    }

    /**
     * Reuses the cached compiled filter when there is one. Otherwise it compiles a fresh one,
     * which also happens on every call when the cache holds null for an accept-all filter.
     */
    PathFilter toPathFilter() {
        if (implInited && (impl != null)) {
            return impl;
        }

        return PathFilter.compile(includes, excludes, false);
    }

    private void initImpl() {
        if (!implInited) {
            PathFilter pf = toPathFilter();
            // Storing null for accept-all lets accept skip matching altogether.
            if (pf.isAcceptAll()) {
                pf = null;
            }
            impl = pf;
            implInited = true;
        }
    }

    private String[] prefixPatterns(String prefix, String[] pat) {
        if ((pat == null) || (pat.length == 0)) {
            return null;
        }

        pat = pat.clone();
        for (int i = 0; i < pat.length; i++) {
            pat[i] = prefix + "/" + pat[i];
        }

        return pat;
    }

    private final String[] includes;
    private final String[] excludes;

    /**
     * Not synchronized; concurrent first calls may each build the filter. Set after impl and
     * volatile, so a thread that sees it set also sees impl.
     */
    private volatile boolean implInited;
    private PathFilter impl;
}
