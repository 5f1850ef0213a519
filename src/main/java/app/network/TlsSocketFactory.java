/*
 * Wraps another SSLSocketFactory so that every SSL socket it creates has only TLSv1.1 and TLSv1.2
 * enabled. Each createSocket overload forwards to the delegate and passes the result through
 * enableTlsProtocols. Cipher suite queries go straight to the delegate.
 */
package app.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory{

        /**
         * setEnabledProtocols replaces the whole enabled set, so every other version, older or
         * newer, is switched off. If either name is unsupported on the device, it throws
         * IllegalArgumentException out of createSocket.
         */
        private static final String[] protocols = new String[]{"TLSv1.1", "TLSv1.2"};

        //The delegate factory
        final SSLSocketFactory delegate;

        public TlsSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.delegate = sslSocketFactory;
        }

        /**
         * Sockets that are not SSLSocket instances, and null, are returned unchanged.
         */
        private Socket enableTlsProtocols(Socket socket){
            //Socket may be null if no connection was present
            if(socket != null && socket instanceof SSLSocket){
                ((SSLSocket)socket).setEnabledProtocols(protocols);
            }
            return socket;
        }

        @Override
        public Socket createSocket(String s, int i) throws IOException {
            return enableTlsProtocols(delegate.createSocket(s, i));
        }

        @Override
        public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException {
            return enableTlsProtocols(delegate.createSocket(s, i, inetAddress, i2));
        }

        @Override
        public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
            return enableTlsProtocols(delegate.createSocket(inetAddress, i));
        }

        @Override
        public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
            return enableTlsProtocols(delegate.createSocket(inetAddress, i, inetAddress2, i2));
        }

        @Override
        public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
            // This overload layers TLS over an already connected socket. The boolean tells whether
            // closing the TLS socket also closes that underlying one.
            return enableTlsProtocols(delegate.createSocket(socket, s, i, b));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }
