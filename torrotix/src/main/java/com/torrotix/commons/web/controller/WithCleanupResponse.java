/*
 * Wraps another DynamicResponse so that registered cleanup callbacks run after it responds,
 * whether it returns normally or throws.
 */
package com.torrotix.commons.web.controller;

import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WithCleanupResponse implements DynamicResponse {
    private final DynamicResponse delegate;
    private final Stack<Runnable> cleanupCallbacks = new Stack<>();
    
    public WithCleanupResponse(DynamicResponse delegate) {
        this.delegate = delegate;
    }
    
    public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            delegate.respond(request, response);
        }
        finally {
            try {
                // Callbacks run in last-added-first order and are popped as they run, so each runs
                // at most once. A failing callback is ignored, and the delegate's own exception
                // still propagates.
                while (!cleanupCallbacks.isEmpty()) {
                    Runnable callback = cleanupCallbacks.pop();
                    try {
                        callback.run();
                    }
                    catch (Throwable swallow) {
                    }
                }
            }
            catch (Throwable swallow) {
            }
        }
    }
    
    public void addCleanup(Runnable callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        this.cleanupCallbacks.add(callback);
    }
}
