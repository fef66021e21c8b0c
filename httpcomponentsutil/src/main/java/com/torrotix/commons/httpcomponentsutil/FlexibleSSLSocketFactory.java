/*
 * Wraps another SSLSocketFactory and limits every socket it hands out to a fixed list of TLS
 * protocol versions, while the cipher suite queries go straight to the delegate. Each createSocket
 * overload delegates and then passes the result through enable(), which sets the protocols only on
 * SSLSocket instances and returns any other socket unchanged.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that enables the given protocols on every socket its delegate creates.
 */
class FlexibleSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final String[] protocols;

    FlexibleSSLSocketFactory(SSLSocketFactory delegate, String[] protocols) {
        this.delegate = delegate;
        // Cloned so that later changes to the caller's array do not change the protocols of later
        // sockets.
        this.protocols = protocols.clone();
    }

    /**
     * A protocol name the socket does not support makes setEnabledProtocols throw
     * IllegalArgumentException when the socket is created.
     */
    private Socket enable(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is still unconnected, so the protocols are in place before its handshake.
        return enable(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, which also gets the restricted protocols.
        return enable(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
