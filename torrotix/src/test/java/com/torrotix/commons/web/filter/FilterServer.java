/*
 * Builds and starts a whole embedded Jetty server in its constructor, so get works as soon as
 * construction returns. close stops the client and then the server, and the tests use it with
 * try-with-resources. Each test makes its own instance, so filter init parameters and sessions do
 * not carry over between tests. Within one instance the HTTP client keeps cookies between calls,
 * which lets a session survive from one get to the next.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.controller.ControllerServletNG;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Credential;

/**
 * Embedded Jetty on 127.0.0.1 for the filter tests: one filter before ControllerServletNG at
 * /app/tasks/* (tasks of this package), an exception view at /app/error and as the pages
 * /app/*.jsp, sessions, and a login service of Jetty's own knowing alice/secret.
 * X-Forwarded-Proto sets a request's scheme.
 */
class FilterServer implements AutoCloseable {

    private final Server server = new Server();
    /**
     * Redirects are not followed, so tests see the 302 status and its Location header themselves.
     */
    private final CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();
    final String base;

    FilterServer(Class<? extends Filter> filter, String... initParams) throws Exception {
        HttpConfiguration http = new HttpConfiguration();
        // Applies X-Forwarded-Proto and X-Forwarded-Host to the request's scheme and host, which
        // the secure-request and CSRF tests depend on.
        http.addCustomizer(new ForwardedRequestCustomizer());
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        server.addConnector(connector);

        // SESSIONS and SECURITY create the session and security handlers. The cast below relies on
        // the default security handler being a ConstraintSecurityHandler.
        ServletContextHandler context =
            new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        context.setContextPath("/app");
        UserStore users = new UserStore();
        // alice has the password secret and the role user. No security constraints are added, so
        // Jetty itself never challenges a request.
        users.addUser("alice", Credential.getCredential("secret"), new String[] {"user"});
        HashLoginService logins = new HashLoginService("filters");
        logins.setUserStore(users);
        ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
        security.setLoginService(logins);
        security.setAuthenticator(new BasicAuthenticator());

        ServletHolder controller = context.addServlet(ControllerServletNG.class, "/tasks/*");
        controller.setInitParameter("TASK_PACKAGE_PREFIX", "com.torrotix.commons.web.filter");
        // Init order 0 loads the controller during server.start instead of on the first request.
        controller.setInitOrder(0);
        context.addServlet(ExceptionView.class, "/error");
        // The same view also serves every .jsp path, so a request such as /report.jsp ends in this
        // view.
        context.addServlet(ExceptionView.class, "*.jsp");
        // Only REQUEST dispatches go through the filter, so a forward to /error is not filtered a
        // second time.
        FilterHolder holder = context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        // initParams are read as name/value pairs, and an odd count fails with an index error.
        for (int i = 0; i < initParams.length; i += 2) {
            holder.setInitParameter(initParams[i], initParams[i + 1]);
        }
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
    }

    /** Status, Location header and body of a GET of <code>path</code> under /app. */
    String[] get(String path, String... headers) throws IOException {
        HttpGet get = new HttpGet(base + path);
        // Headers are name/value pairs as well. addHeader allows the same name more than once.
        for (int i = 0; i < headers.length; i += 2) {
            get.addHeader(headers[i], headers[i + 1]);
        }
        // The body is read before try-with-resources closes the response.
        try (CloseableHttpResponse response = client.execute(get)) {
            Header location = response.getFirstHeader("Location");
            return new String[] {String.valueOf(response.getStatusLine().getStatusCode()),
                location == null ? null : location.getValue(),
                EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)};
        }
    }

    @Override
    public void close() throws Exception {
        client.close();
        server.stop();
    }

    /** Names the exception the request failed with. */
    public static class ExceptionView extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Prints "error", followed by the simple class name of the request attribute
            // "exception" when it is set.
            Object exception = request.getAttribute("exception");
            response.getWriter().print("error" + (exception == null ? "" : " " + exception.getClass().getSimpleName()));
        }
    }
}
