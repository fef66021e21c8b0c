/*
 * Builds a JMX server whose default domain is Catalina, holding three connector MBeans and four
 * valve MBeans, then checks that WebAppContainerUtil pairs every connector with every web context
 * found among the valves. register makes each MBean a dynamic proxy that answers getMBeanInfo with
 * one fixed info and any other call with the value stored under its first argument, so
 * getAttribute returns the attribute given here. The server is released in finally so it does not
 * outlive the test.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class WebAppContainerUtilTest {

    /** Registers an MBean answering the given attribute names and values. */
    private static void register(MBeanServer server, String name, Object... attributes) throws Exception {
        Map<Object, Object> values = new HashMap<Object, Object>();
        for (int i = 0; i < attributes.length; i += 2) {
            values.put(attributes[i], attributes[i + 1]);
        }
        MBeanInfo info = new MBeanInfo("Connector", null, null, null, null, null);
        // An attribute that was not given, such as sslProtocol on the AJP connector, reads as
        // null.
        Object mbean = Proxy.newProxyInstance(DynamicMBean.class.getClassLoader(), new Class<?>[] {DynamicMBean.class},
            (proxy, method, args) -> method.getName().equals("getMBeanInfo") ? info : values.get(args[0]));
        server.registerMBean(mbean, new ObjectName(name));
    }

    @Test
    public void everyConnectorListensForEveryContext() throws Exception {
        MBeanServer server = MBeanServerFactory.createMBeanServer("Catalina");
        try {
            register(server, "Catalina:type=Connector,port=80",
                "protocol", "HTTP/1.1", "address", "127.0.0.1", "port", 80, "secure", false, "sslProtocol", "TLS");
            register(server, "Catalina:type=Connector,port=8443", "protocol", "org.apache.coyote.http11.Http11NioProtocol",
                "address", InetAddress.getByAddress("web.test", new byte[] {127, 0, 0, 1}), "port", 8443,
                "secure", true, "sslProtocol", "TLSv1.2");
            register(server, "Catalina:type=Connector,port=8009",
                "protocol", "AJP/1.3", "address", "127.0.0.1", "port", 8009, "secure", false);
            // The expected contexts are /app and /other alone, so the host valve, which names no
            // context, adds none, and /app counts once though two valves name it.
            register(server, "Catalina:type=Valve,host=localhost,context=/app,name=StandardContextValve");
            register(server, "Catalina:type=Valve,host=localhost,path=/app,name=AccessLogValve");
            register(server, "Catalina:type=Valve,host=localhost,context=/other,name=StandardContextValve");
            register(server, "Catalina:type=Valve,host=localhost,name=StandardHostValve");

            Set<ListeningInfo> expected = new HashSet<ListeningInfo>();
            for (String context : new String[] {"/app", "/other"}) {
                // Port 80 is left out of the http URI and the address string is the host; the
                // secure connector gives https, its InetAddress gives the host name web.test, and
                // its SSL protocol is kept, while the first connector's TLS is dropped because it
                // is not secure.
                expected.add(new ListeningInfo(false, new URI("http://127.0.0.1" + context), null));
                expected.add(new ListeningInfo(false, new URI("https://web.test:8443" + context), "TLSv1.2"));
                expected.add(new ListeningInfo(false, new URI("ajp://127.0.0.1:8009" + context), null));
            }
            WebAppContainerUtil util = new WebAppContainerUtil();
            assertEquals(expected, new HashSet<ListeningInfo>(util.getListeningInfo(null)));
            // Three connectors times two contexts gives the six addresses.
            assertEquals(6, util.getListeningAddresses(null).size());
        }
        finally {
            // Releasing removes the server from the factory's list, so later lookups of MBean
            // servers no longer find it.
            MBeanServerFactory.releaseMBeanServer(server);
        }
    }
}
