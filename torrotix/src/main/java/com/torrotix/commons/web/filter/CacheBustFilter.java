/*
 * Sets request attributes that pages can use to version static resource URLs, then passes the
 * request on. On every request it reads the installed version from a classpath resource and
 * decides whether development mode is on. It then picks a cache-busting token that changes on
 * every request in development mode and otherwise changes only when the JVM restarts.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.web.util.RequestParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CacheBustFilter implements Filter {

    @Override
    public void init(FilterConfig config) throws ServletException {
        // blank
    }

    @Override
    public void destroy() {
        // blank
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        
        String serverVersion = null;

        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The resource is read again on every request; a missing file just leaves
            // serverVersion null rather than failing.
            InputStream in = loader.getResourceAsStream("installed.version");
            if (in != null) {
                try {
                    Properties properties = new Properties();
                    properties.load(in);

                    serverVersion = properties.getProperty("installed.version");
                }
                catch (Exception ex) {
                    // guess we don't know the version, we'll handle it below
                }
                finally {
                    IO.closeNoThrow(in);
                }
            }
            request.setAttribute("serverVersion", serverVersion);
        }
        catch (Throwable t) {
            // blank
        }

        Boolean isDev = null;
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        String queryString = httpRequest.getQueryString();
        Map<String, String> queryMap = RequestParser.parseQueryString(queryString);
        // The "dev" query parameter wins, then a "dev" cookie, then a version ending in "_dev".
        // Boolean.valueOf treats any text other than "true" (in any case) as false, so "?dev=yes"
        // turns development mode off even on a "_dev" build.
        String devparam = queryMap.get("dev");
        if (devparam != null) {
            isDev = Boolean.valueOf(devparam);
        }
        if (isDev == null && request instanceof HttpServletRequest) {
            Cookie[] cookies = httpRequest.getCookies();
            if (cookies != null) {
                for (Cookie c : cookies) {
                    if ("dev".equals(c.getName())) {
                        isDev = Boolean.valueOf(c.getValue());
                        break;
                    }
                }
            }
        }
        if (isDev == null && serverVersion != null && serverVersion.endsWith("_dev")){
            isDev = true;
        }
        if (isDev == null) {
            isDev = false;
        }

        String cacheBust;
        if (isDev) {
            cacheBust = String.valueOf(System.currentTimeMillis());
        }
        else {
            // The JVM start time is fixed until restart, so every request in that run gets the
            // same token: "v" followed by the start time in milliseconds.
            long jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
            cacheBust = "v" + String.valueOf(jvmStartTime);
        }
        request.setAttribute("cacheBust", cacheBust);
        request.setAttribute("serverVersionIsDev", isDev);
        
        filterChain.doFilter(request, response);
    }
}
