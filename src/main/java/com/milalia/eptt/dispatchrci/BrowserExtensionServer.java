/*
 * Carries RPC messages over standard input and output in frames of four length bytes, least
 * significant first, followed by that many UTF-8 bytes. A Receiver thread reads each frame, passes
 * it to rcp and sends any reply, restarting the idle timer after each frame. The loop ends on a
 * bad length, an I/O error, a failed send or stop, and then reports the disconnect to the
 * observer.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.RciServer;
import com.milalia.eptt.rci.RpcServer;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Implements the server side of the rci using the Browser Extension specification.
 */
public class BrowserExtensionServer extends RciServer
{
	static final int SIZE_1_MB = 1024 * 1024;

	/**
	 * Volatile because it can change on threads other than the receiver; the receiver checks it
	 * only between frames, so stop does not interrupt a blocked read.
	 */
	private volatile boolean running = false;
	String browserOrigin = "";

	public BrowserExtensionServer(Util util, RpcServer rpcServer, RciServer.RciListener listener)
	{
		super(util, 0, rpcServer, listener);
	}

	@Override
	public void start()
	{
		running = true;
		new Thread(new Receiver()).start();
		startIdleTimer();
	}

	@Override
	public void stop()
	{
		running = false;
	}

	@Override
	public void send(String message)
	{
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		int len = bytes.length;
		assert len < SIZE_1_MB;

		byte[] buf = new byte[4];
		buf[0] = (byte) len;
		buf[1] = (byte) (len >> 8);
		buf[2] = (byte) (len >> 16);
		buf[3] = (byte) (len >>> 24);
		try
		{
			// Write to std output
			synchronized (System.out)
			{
				System.out.write(buf, 0, buf.length);
				System.out.write(bytes, 0, len);
			}
			Debug.debug1(8, "RCBE: Sent length: ", len);
		}
		catch (Exception e)
		{
			Debug.exception(e);
			running = false;
		}
	}

	private final class Receiver implements Runnable
	{
		@Override
		public final void run()
		{
			while (running)
			{
				try
				{
					byte[] buf;
					int len;
					// Read input stream
					buf = new byte[4];
					// The first byte read goes to buf[3], the lowest byte of len, matching the
					// order send writes: 300 is sent as 2C 01 00 00 and read back as 0x0000012C.
					for (int i = 3; i >= 0; i--)
						buf[i] = (byte) System.in.read();
					len = ((int)(buf[0]) & 0xFF) << 24 | ((int)(buf[1]) & 0xFF) << 16 | ((int)(buf[2]) & 0xFF) << 8 | ((int)(buf[3]) & 0xFF);            

					// At end of input each read returns -1, so all four bytes become 0xFF and len
					// is -1, which stops the loop here.
					if (len <= 0)
					{
						// Broken pipe
						running = false;
					}
					else if (len >= SIZE_1_MB)
					{
						Debug.debug1(1, "RCBE: Invalid message length: ", len);
						running = false;
					}
					else if (len > 0)
					{
						buf = new byte[len];
						for (int i = 0; i < len; i++)
							buf[i] = (byte) System.in.read();

						String message = new String(buf, StandardCharsets.UTF_8);
						String response = rcp.processRequest(message);

						// Each request gets exactly one response, written before the next frame is
						// read. A notification or an unparsable frame gets none.
						if (response != null)
							send(response);

						startIdleTimer();
					}
				}
				catch (IOException e)
				{
					Debug.exception(e);
					running = false;
				}
			}
			Debug.debug0(2, "RCBE: Exit receiver thread");
			observer.disconnectInd();
		}
	}
}
