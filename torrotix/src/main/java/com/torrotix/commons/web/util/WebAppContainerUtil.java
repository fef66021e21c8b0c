package com.torrotix.commons.web.util;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Exposes currently configured external listening address(es).
 *
 */
public class WebAppContainerUtil {

    // Members **************************************************************************************

    private static final Logger log = Logger.getLogger(WebAppContainerUtil.class);

    // Constructors *********************************************************************************

    /**
     * Create a new instance.
     */
    public WebAppContainerUtil() {
        // This space intentionally blank.
    }

    // State Queries ********************************************************************************

    /**
     * Gets the URI information for each configured (listening) connector.
     *
     * @param context Servlet context
     *
     * @return Non-<code>null</code> set of listening info object(s)
     *
     * @throws MalformedObjectNameException
     * @throws AttributeNotFoundException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     * @throws URISyntaxException
     * @throws UnknownHostException
     */
    public Set<ListeningInfo> getListeningInfo(ServletContext context)
            throws MalformedObjectNameException,
                AttributeNotFoundException,
                InstanceNotFoundException, MBeanException, ReflectionException,
                URISyntaxException, UnknownHostException {
        // Entries keep connector-then-context order, and the caller gets an unmodifiable view.
        Set<ListeningInfo> result = new LinkedHashSet<>();

        // Prefer the MBeanServer whose default domain is "Catalina"; otherwise fall back to the
        // first one found.
        MBeanServer server = null;

        // A null agent id returns every registered MBean server.
        List<MBeanServer> serverList = MBeanServerFactory.findMBeanServer(null);
        for (MBeanServer mBeanServer : serverList) {
            String domain = mBeanServer.getDefaultDomain();
            if (domain.equalsIgnoreCase("Catalina")) {
                server = mBeanServer;
                break;
            }

            // Only the first server seen is kept as the fallback. A later "Catalina" server still
            // replaces it because the domain check runs first.
            if (server == null) {
                server = mBeanServer;
            }
        }

        // With no registered server, the result is an empty, non-null set.
        if (server == null) {
            log.warn("Could not locate " + MBeanServer.class.getSimpleName());
            return Collections.emptySet();
        }

        // There should be an MBean for each socket connection configured.
        ObjectName name = new ObjectName("Catalina:*,type=Connector");
        // Each Connector MBean gives one scheme, host and port combination.
        Set<ObjectName> names = server.queryNames(name, null);
        for (ObjectName on : names) {
            String protocol = (String) server.getAttribute(on, "protocol");

            Object address = server.getAttribute(on, "address");
            boolean isAnyAddress = false;

            String sslProtocol = (String) server.getAttribute(on, "sslProtocol");

            Integer portInteger = (Integer) server.getAttribute(on, "port");
            Boolean secure = (Boolean) server.getAttribute(on, "secure");

            String scheme;
            // The scheme comes from the protocol name. For example, "HTTP/1.1" with secure=true
            // gives "https", "AJP/1.3" gives "ajp", and anything else gives "unknown".
            if (StringUtils.containsIgnoreCase(protocol, "http")) {
                if (secure) {
                    scheme = "https";
                }
                else {
                    scheme = "http";
                }
            }
            else if (StringUtils.containsIgnoreCase(protocol, "ajp")) {
                scheme = "ajp";
            }
            else {
                scheme = "unknown";
            }

            String host;
            // Both a null and a wildcard address set isAnyAddress and report the local host name.
            // That lookup can throw UnknownHostException.
            if (address == null) {
                // Server defaults to any address (e.g., "*")...use local host.
                isAnyAddress = true;
                host = InetAddress.getLocalHost().getHostName();
            }
            else if (address instanceof InetAddress) {
                InetAddress inetAddress = (InetAddress) address;
                if (inetAddress.isAnyLocalAddress()) {
                    isAnyAddress = true;
                    inetAddress = InetAddress.getLocalHost();
                }
                host = inetAddress.getHostName();
            }
            else {
                // Other address types are used verbatim as the host text.
                host = String.valueOf(address);
            }

            // Omit the port when it is the scheme's default.
            int port = portInteger;
            if ("http".equals(scheme) && port == 80) {
                port = -1;
            }
            else if ("https".equals(scheme) && port == 443) {
                port = -1;
            }

            // find all web application contexts configured for this protocol
            Set<String> contextPathSet = new HashSet<>();
            // Do not limit to Host="localhost".
            Set<ObjectName> nameSet = server.queryNames(new ObjectName("Catalina:type=Valve,*"),
                    null);

            // Context paths come from every Valve regardless of connector, so each connector
            // reports every context. The set drops duplicates between the "path" and "context"
            // keys.
            for (ObjectName valve : nameSet) {
                String path = valve.getKeyProperty("path");
                if (StringUtils.isNotEmpty(path)) {
                    contextPathSet.add(path);
                }

                String contextPath = valve.getKeyProperty("context");
                if (StringUtils.isNotEmpty(contextPath)) {
                    contextPathSet.add(contextPath);
                }
            }

            for (String contextPath : contextPathSet) {
                // The path must start with "/" when a host is given, otherwise URI throws
                // URISyntaxException.
                URI uri = new URI(scheme, null, host, port, contextPath, null, null);

                // The SSL protocol is reported only for secure connectors, and is null otherwise.
                ListeningInfo info = new ListeningInfo(isAnyAddress,
                        uri,
                        ((secure) ? sslProtocol : null));
                result.add(info);
            }
        }

        return Collections.unmodifiableSet(result);
    }

    /**
     * Gets the listening URI(s) for this application.
     *
     * @param context Servlet context
     *
     * @return Non-<code>null</code> set of URI(s)
     *
     * @throws Exception if something goes unexpectedly wrong
     */
    public Set<URI> getListeningAddresses(ServletContext context) throws Exception {
        Set<URI> result = new LinkedHashSet<>();

        // Infos sharing the same URI collapse into one entry.
        for (ListeningInfo info : getListeningInfo(context)) {
            result.add(info.getUri());
        }

        return Collections.unmodifiableSet(result);
    }

}
