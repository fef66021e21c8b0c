package com.torrotix.commons.web.controller;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ControllerServletNGTest {

    private static Server server;
    private static String base;
    private static CloseableHttpClient client;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/app");
        ServletHolder holder = new ServletHolder("controller", ControllerServletNG.class);
        // the first package holds no tasks, so the second one must be tried
        holder.setInitParameter("TASK_PACKAGE_PREFIX", "com.torrotix.none;com.torrotix.commons.web");
        // Requests address a task as /tasks/ plus a subpackage, a class and a method. For example,
        // controller/SampleTasks/download reaches SampleTasks in
        // com.torrotix.commons.web.controller under the second prefix.
        holder.setInitParameter("TASK_URL_BASE", "/tasks/");
        context.addServlet(holder, "/tasks/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + server.getURI().getPort() + "/app/tasks/controller/SampleTasks/";
        client = HttpClients.createDefault();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.close();
        server.stop();
    }

    /**
     * Returns the status code at index 0, then the first value of each named header in the order
     * given, then the body as the last element. Each named header must be present in the response,
     * because its value is read without a null check.
     */
    private static String[] call(HttpUriRequest request, String... headers) throws Exception {
        HttpResponse response = client.execute(request);
        String[] result = new String[headers.length + 2];
        result[0] = String.valueOf(response.getStatusLine().getStatusCode());
        for (int i = 0; i < headers.length; i++) {
            result[i + 1] = response.getFirstHeader(headers[i]).getValue();
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        result[headers.length + 1] = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        return result;
    }

    @Test
    public void fileDownloadArrivesWithTypeLengthAndDisposition() throws Exception {
        String[] r = call(new HttpGet(base + "download"), "Content-Type", "Content-Length", "Content-Disposition");
        // The length of 11 is the byte count of "hello bytes". filename* carries the UTF-8 name
        // percent-encoded (ï as %C3%AF, the quotes as %22, the space as %20). The plain filename
        // is the fallback, with ï reduced to i and the inner quotes escaped with backslashes.
        assertEquals(Arrays.asList("200", "text/plain", "11",
                "attachment; filename*=UTF-8''%22na%C3%AFve%22%20file.txt; filename=\"\\\"naive\\\" file.txt\"",
                "hello bytes"), Arrays.asList(r));
    }

    @Test
    public void cleanupsRunAfterTheResponseEvenWhenItFails() throws Exception {
        // The queue is static and shared with any earlier run, so it is emptied first.
        SampleTasks.cleanups.clear();
        assertEquals("body", call(new HttpGet(base + "cleanup"))[1]);
        // Cleanups run in reverse order of registration, so "last" arrives before "first". The
        // throwing cleanup between them does not stop the other two. poll waits up to ten seconds
        // because the cleanups may run after the response has already reached the client.
        assertEquals("last", SampleTasks.cleanups.poll(10, TimeUnit.SECONDS));
        assertEquals("first", SampleTasks.cleanups.poll(10, TimeUnit.SECONDS));

        // If the delegate throws an IOException, the request fails with 500, yet the same two
        // cleanups still run in the same order.
        assertEquals("500", call(new HttpGet(base + "cleanup?fail=1"))[0]);
        assertEquals("last", SampleTasks.cleanups.poll(10, TimeUnit.SECONDS));
        assertEquals("first", SampleTasks.cleanups.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void dynamicResponseExceptionSendsItsResponse() throws Exception {
        // 409 comes from an exception thrown by the task method itself. 410 comes from one thrown
        // while the returned response is being written. Both send the exception's own response.
        assertEquals("409", call(new HttpGet(base + "other"))[0]);
        assertEquals("410", call(new HttpGet(base + "otherWhileResponding"))[0]);
    }

    @Test
    public void unknownDestinationsDoNotReachATask() throws Exception {
        // created counts SampleTasks constructions, so an unchanged count shows that none of these
        // URLs built a task instance. This holds even for a missing method or one that returns a
        // String.
        int before = SampleTasks.created.get();
        String root = "http://127.0.0.1:" + server.getURI().getPort() + "/app/tasks";
        for (String path : new String[] {
                "/controller/NoSuchTasks/download", base + "noSuchMethod", base + "notAResponse",
                "/controller/Form/get", "/x" }) {
            // Entries starting with "http" are full URLs, and the rest are relative to /app/tasks.
            String url = path.startsWith("http") ? path : root + path;
            // The URL is the assertion message, so a failure names the offending case.
            assertEquals(url, "500", call(new HttpGet(url))[0]);
        }
        assertEquals(before, SampleTasks.created.get());
    }

    @Test
    public void requestHandlerReadsMultipartFieldsAndFile() throws Exception {
        // Targets the UploadTasks class in the sample subpackage with the same method-path layout.
        HttpPost post = new HttpPost(base.replace("controller/SampleTasks", "sample/UploadTasks") + "upload");
        post.setEntity(MultipartEntityBuilder.create()
            .addTextBody("name", "  caf\u00e9 ", ContentType.create("text/plain", StandardCharsets.UTF_8))
            .addTextBody("size", "42")
            .addTextBody("site", "https://example.com/a")
            .addTextBody("host", "example.com")
            .addBinaryBody("upload", "file text".getBytes(StandardCharsets.UTF_8),
                ContentType.APPLICATION_OCTET_STREAM, "dir/notes.txt")
            .addBinaryBody("empty", new byte[0], ContentType.APPLICATION_OCTET_STREAM, "")
            .build());
        // Surrounding spaces are trimmed from the UTF-8 text field ("  café " becomes "café"). The
        // uploaded file name keeps only its last segment ("dir/notes.txt" becomes "notes.txt").
        assertEquals("caf\u00e9|42|notes.txt|file text|null|null|controller|https://example.com/a|http://example.com",
            call(post)[1]);
    }
}
