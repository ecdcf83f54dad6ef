/*
 * Listens on a fixed TCP port and hands each accepted socket to a worker in a fixed-size pool,
 * wrapped as a P2PClientConnect that reports through the shared Handler. connect() must bind the
 * port before start() runs the accept loop. The loop ends when accept throws, for example after
 * close(), which then closes the socket and stops the pool.
 */
package com.brarenor.uxlib.P2P;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class P2PServerSocket extends Thread
{
	public static final int SERVER_PORT = 4545;
	private ServerSocket socket = null;
	private Handler handler;

	private static final int THREAD_COUNT = 10;
	private static final int KEEP_ALIVE_TIME = 15;
	private ThreadPoolExecutor threadPool = null;

	public P2PServerSocket(Handler handler) {
		this.handler = handler;
		// Ten threads with an unbounded queue, so an eleventh open connection waits in the queue
		// until a worker finishes.
		threadPool = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, KEEP_ALIVE_TIME, 
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public boolean connect() {
		try {
			socket = new ServerSocket();
			// Reuse allows binding the port again right after an earlier socket on it was closed.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(SERVER_PORT));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void run() {
		try {
			// Each accepted connection gets its place in the host's client list as its index.
			int count = 0;
			while (true)
			{
				P2PClientConnect connect = new P2PClientConnect(socket.accept(), handler);
				connect.index = count++;
				threadPool.execute(connect);
			}
		} catch (IOException e) {
			// Calling close again here does no harm, because the closed check skips the socket.
			close();
		}
	}

	public void close() {
		try {
			if(socket != null) {
				if(!socket.isClosed())
					socket.close();
			}
		} catch (IOException e) {
		}
		// shutdownNow interrupts running connection workers and discards queued ones.
		threadPool.shutdownNow();
	}
}
