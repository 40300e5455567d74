/*
 * Runs a blocking TCP server on its own thread and serves one connection at a time: it reads the
 * connection as UTF-8 lines and posts each line to the current handler with what 0. A second
 * client waits in the backlog until the first one closes. Only a failure to open the port ends
 * run(). An error on one connection, including one from accept, is logged, and the loop then waits
 * for the next client.
 */
package support.app.common.core.util;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP socket that listens to the point-of-sale system on port 8888.
 * Each line a connection sends is handed to the handler as a Message whose obj is that line.
 */
public class MessageListener extends Thread {

    private static final int PORT = 8888;

    private Handler mHandler;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        try (ServerSocket server = new ServerSocket(PORT)) {
            // The loop has no exit. The thread runs until the process ends or opening the server
            // socket fails.
            while (true) {
                try (Socket socket = server.accept();
                     BufferedReader reader = new BufferedReader(
                             new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    Logger.i(null, "MessageListener", "Message received from: " + socket.getInetAddress().getHostAddress());
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines read while no handler is set are dropped, not kept for later.
                        if (mHandler != null) {
                            // obtainMessage puts the line in obj, and the handler's own thread
                            // receives it rather than this one.
                            mHandler.obtainMessage(0, line).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    Logger.i(null, "MessageListener", "Connection lost: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Logger.i(null, "MessageListener", "No longer listening for messages cause of error " + e.getMessage());
        }
    }
}
