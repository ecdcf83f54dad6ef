/*
 * Opens a client connection to the given address on P2PServerSocket.SERVER_PORT on its own thread.
 * It then hands the connected socket to a P2PClientConnect, which runs on a second thread and
 * reports through the same Handler. The index given here is copied into that connection before it
 * starts.
 */
package com.brarenor.uxlib.P2P;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class P2PClientSocket extends Thread {
    private Handler handler;
    private P2PClientConnect connect;

    private InetAddress address;
    private int index;

    public P2PClientSocket(Handler hand, InetAddress ia, int idx) {
        handler = hand;
        address = ia;
        index = idx;
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        try {
            // The connection object exists before the connect attempt, so getConnect can return
            // one whose socket never connected.
            connect = new P2PClientConnect(socket, handler);
            connect.index = index;
            socket.bind(null);
            // Waits at most 5000 ms; a timeout or refusal lands in the catch, which closes the
            // socket and starts no reader thread.
            socket.connect((new InetSocketAddress(address.getHostAddress(), P2PServerSocket.SERVER_PORT)), 5000);
            Thread thd = new Thread(connect);
            thd.start();

        } catch (IOException e) {
            Log.d("P2P", "end client socket");
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    public P2PClientConnect getConnect() {
        return connect;
    }
}
