/*
 * Base for listeners that open a server socket on the configured port as soon as they are
 * constructed and accept clients on a daemon thread. Each accepted socket is logged and passed to
 * createConnection, which subclasses implement; accepting resumes only after it returns. close
 * ends the loop by closing the server socket.
 */
package palio.listeners;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import palio.Instance;
import palio.Logger;

public abstract class TCPListener extends PalioListener {
    
    final protected int port;
    protected ServerSocket server;
    
    public TCPListener(String name, Instance instance, Properties properties)
            throws IOException {
        super(name, instance, properties);
        // A missing or non-numeric port property makes parseInt throw NumberFormatException,
        // aborting construction.
        port = Integer.parseInt(properties.getProperty("port"));
        startListener();
    }
    
    private void startListener() throws IOException {
        server = new ServerSocket(port);
        Thread listener = new Thread("evvoTix - TCP Listener") {

            @Override
            public void run() {
                // After close, accept throws, the error is logged, and the loop then sees isClosed
                // and exits.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        Logger.getLogger(instance, "TCPListener_" + port).info("connection to " + socket.getInetAddress() + " opened");
                        createConnection(socket);
                    } catch (Throwable t) {
                        Logger.getLogger(instance, "TCPListener_" + port).error(t.getClass().getName() + ": " + t.getMessage());
                    }
                }
            }
        };
        // As a daemon, this thread does not keep the JVM running on its own.
        listener.setDaemon(true);
        listener.start();
    }
    
    @Override
    public void close() {
        try {
            server.close();
        } catch (Exception e) {
           // ignore it
        }
    }
    
    protected abstract void createConnection(Socket socket);
    
}
