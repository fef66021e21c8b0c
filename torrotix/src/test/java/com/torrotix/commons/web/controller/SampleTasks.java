/*
 * Holds the task methods that ControllerServletNGTest calls over HTTP. Each takes the request and
 * response and either returns a DynamicResponse, which writes the actual reply, or throws. The
 * static counter and queue let the test watch from outside: created counts constructions, and
 * cleanups receives the names of cleanups as they run.
 */
package com.torrotix.commons.web.controller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Task class of ControllerServletNGTest, dispatched to at /tasks/controller/SampleTasks/&lt;method&gt;.
 */
public class SampleTasks extends ControllerServletNGTasks {

    /**
     * Static, so the count covers every instance the servlet creates during the test run.
     */
    static final AtomicInteger created = new AtomicInteger();
    /**
     * A blocking queue, so the test can wait with poll for cleanups that run after the response is
     * sent.
     */
    static final BlockingQueue<String> cleanups = new LinkedBlockingQueue<String>();

    public SampleTasks() {
        created.incrementAndGet();
    }

    public DynamicResponse download(HttpServletRequest request, HttpServletResponse response) {
        byte[] data = "hello bytes".getBytes(StandardCharsets.UTF_8);
        // The length passed is the UTF-8 byte count, 11. The name contains quotes and a non-ASCII
        // letter, to exercise both forms of the Content-Disposition file name.
        return new FileDownloadResponse(new ByteArrayInputStream(data), data.length, "\"na\u00efve\" file.txt");
    }

    public DynamicResponse cleanup(HttpServletRequest request, HttpServletResponse response) {
        final boolean fail = request.getParameter("fail") != null;
        // fail is captured when the task method runs. The delegate then throws before writing
        // anything, or prints "body".
        WithCleanupResponse result = new WithCleanupResponse((req, resp) -> {
            if (fail) {
                throw new IOException("delegate failed");
            }
            resp.getWriter().print("body");
        });
        result.addCleanup(() -> cleanups.add("first"));
        // This cleanup throws between the other two. The test expects "first" and "last" to arrive
        // anyway.
        result.addCleanup(() -> { throw new IllegalStateException("swallowed"); });
        result.addCleanup(() -> cleanups.add("last"));
        return result;
    }

    public DynamicResponse other(HttpServletRequest request, HttpServletResponse response) {
        // Thrown from the task method itself, before any response object is returned.
        throw new DynamicResponseException((req, resp) -> resp.sendError(409));
    }

    public DynamicResponse otherWhileResponding(HttpServletRequest request, HttpServletResponse response) {
        // Here the exception is thrown only once the returned response runs, which the test
        // expects to yield 410.
        return (req, resp) -> { throw new DynamicResponseException((rq, rs) -> rs.sendError(410)); };
    }

    /**
     * Returns a String instead of a DynamicResponse. The test expects 500 for it and no
     * constructed instance.
     */
    public String notAResponse(HttpServletRequest request, HttpServletResponse response) {
        return "never";
    }
}
