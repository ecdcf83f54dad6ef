/*
 * Runs one socket connection on its own thread and reports it through an Android Handler. run
 * first posts CC_START carrying this object. It then posts each chunk it reads as CC_MESSAGE until
 * the peer closes or a read fails, and finally clears isConnected and closes the socket. write
 * sends strings back over the same socket once run has opened the output stream.
 */
package com.brarenor.uxlib.P2P;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class P2PClientConnect implements Runnable {
    public static final int CC_START = 1000;
    public static final int CC_MESSAGE = 1001;

    private Socket socket = null;
    private Handler handler;

    public boolean isConnected = false;
    /**
     * Set by the creator before run starts; it goes out as arg2 of each CC_MESSAGE, so the handler
     * can see which connection a chunk came from.
     */
    public int index;

    private InputStream iStream;
    private OutputStream oStream;

    public P2PClientConnect(Socket skt, Handler handl) {

        socket = skt;
        handler = handl;
        isConnected = false;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Only closes a socket that reports being connected; a read blocked in run then throws, so the
     * loop ends and run's finally block does its cleanup.
     */
    public void close() {
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void run() {
        try {
            iStream = socket.getInputStream();
            oStream = socket.getOutputStream();
            // Reads take at most 10240 bytes per chunk, so a longer message arrives as several
            // CC_MESSAGE posts.
            byte[] buffer = new byte[1024 * 10];
            int bytes;
            isConnected = true;
            // isConnected is set and both streams are open before CC_START is posted, so a handler
            // reacting to it can already write.
            handler.obtainMessage(CC_START, this)
                    .sendToTarget();

            while (true) {
                try {
                    bytes = iStream.read(buffer);
                    // -1 means the peer closed its end, which ends the loop just as a read error
                    // does.
                    if (bytes == -1) {
                        break;
                    }
                    // Each chunk goes out as its own copy, so the next read cannot overwrite it
                    // before the handler decodes it. arg1 is its length and arg2 carries index.
                    handler.obtainMessage(CC_MESSAGE, bytes, index, Arrays.copyOf(buffer, bytes))
                            .sendToTarget();
                } catch (IOException e) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            isConnected = false;
            Log.e("P2P", "client socket close");
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("P2P", "Socket Close Error", e);
            }
        }
    }


    /**
     * Encodes with the platform default charset. Before run has opened the streams, oStream is
     * null and the call returns true without sending anything; false means the write or flush
     * threw.
     */
    public boolean write(String msg) {
        try {
            if (oStream != null) {
                oStream.write(msg.getBytes());
                oStream.flush();
            }
        } catch (IOException e) {
            Log.e("P2P", "Socket Write Error", e);
            return false;
        }

        return true;
    }


}
