/*
 * Presents one TCP connection made from up to two internal sockets, so one IPv4 and one IPv6
 * address of a host can be tried at the same time. Each internal socket runs a sender thread that
 * creates the platform socket, connects with a timeout, starts a receiver thread and then drains a
 * packet queue. The receiver parses frames of two 0xFE bytes, a 16-bit big-endian length and the
 * payload. Both internal sockets report to one shared InternalListenerImpl: the first to connect
 * stops the other, and a disconnect is reported once, only when the other socket is also down. A
 * listener must be registered before connect, because the callbacks use it without a null check.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.TcpSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * package internal Every RealTcpSocket object contains 2 internal TcpSockets to support IPv4/IPv6 simultaneously.
 */
final class RealTcpSocket implements TcpSocket {
	/**
	 * Used to pick the connect timeout, record the connected host IP, format addresses for logs
	 * and report connect failures to its observer.
	 */
	private final RealNetwork network;
	/**
	 * Set by registerListener; every connect, packet and error indication goes to it.
	 */
	private Socket.Listener listener = null; // public socket interface to API
	/**
	 * Started by both connect methods; socketB is started only when more than one address is
	 * given.
	 */
	private final TcpSocketInternal socketA;
	private final TcpSocketInternal socketB;
	/**
	 * Passed to the socket provider when the sender thread creates the platform socket.
	 */
	private final boolean useTls;
    private final int id; // for debug
    /**
     * Incremented in the constructor, so instances get ids 0, 1, 2 in creation order.
     */
    private static int nextTcpId = 0; // for debug

    private interface InternalListener {
        // All callbacks come from TcpSocketInternal context
        void connected(final TcpSocketInternal socket);

        void packet(final TcpSocketInternal socket, final Packet packet);

        void disconnected(final TcpSocketInternal socket, String reason);

        void sendFailure(final TcpSocketInternal socket, String reason);

        void readFailure(final TcpSocketInternal socket, String reason);
    }

    /**
	 * 
	 * This class contains an internal TCP socket for either IPv4 or IPv6.
	 *
	 */
	private final class TcpSocketInternal {
		private final String AorB; // for debug
		private final Sender sender;
		private final Receiver receiver;
		/**
		 * Guarded by socketSync; null until the sender thread creates it and again after stop or
		 * any failure.
		 */
		private com.milalia.eptt.jcommon.socket.TcpSocket socket = null;
		private InetSocketAddress to = null;
		/**
		 * Applied as the thread priority of both the sender and receiver threads.
		 */
		private int priority;
		/**
		 * 0 means unset; only values 1 to 255 are applied to the socket.
		 */
		private int tos = 0;
		private InternalListener listener;
		/**
		 * Lock for every read and write of socket, shared by the caller thread, the sender and the
		 * receiver.
		 */
		private final Object socketSync = new Object();

		TcpSocketInternal(String AorB) {
			this.AorB = AorB;
			this.sender = new Sender(AorB);
			this.receiver = new Receiver(AorB);
		}

		final void setListener(InternalListener listener) {
			this.listener = listener;
		}

		final void setTos(int tos) {
			this.tos = tos;
		}

		/**
		 * Starts the sender thread, which does all socket work; a Java thread starts only once, so
		 * each internal socket can be started once.
		 */
		final void start(InetSocketAddress to, int priority) {
			this.to = to;
			this.priority = priority;
			this.sender.start();
		}

		final void stop() {
            // This is a re-entrant method. It may re-enter with either a call from user to close
			// the socket or a callback from disconnected() when either socket connects or disconnects.
            // When this completes, socket must equal null.
			this.receiver.stop();
			this.sender.stop();
			// Close and null under the lock so the sender cannot install or use the socket while
			// it is being cleared.
			synchronized (this.socketSync) {
				if (this.socket != null) {
					Debug.debug3(8, "TCP[", this.AorB, RealTcpSocket.this.id, "]: Close socket");
					try {
						this.socket.close();
					} catch (IOException ignore) {
					}
					this.socket = null;
				}
			}
    		Debug.debug3(8, "TCP[", this.AorB, RealTcpSocket.this.id, "]: exit stop");
        }

		final boolean isConnected() {
            synchronized (this.socketSync) {
                return (this.socket != null && this.socket.isConnected());
            }
		}

        /**
         * A socket never created or already cleared counts as disconnected, which lets
         * disconnected() treat a never-started partner as down.
         */
        final boolean isDisconnected() {
            synchronized (this.socketSync) {
                return (this.socket == null || this.socket.isClosed());
            }
        }

		/**
		 * Type is 1 for an IPv6 address and 0 otherwise; returns null when not connected.
		 */
		final Network.IpAddress getLocalIpAddress() {
			InetAddress ia = null;
			synchronized (this.socketSync) {
				if (this.socket != null && this.socket.isConnected())
					ia = this.socket.getLocalAddress();
			}
			if (ia != null) {
				Network.IpAddress ipAddress = new Network.IpAddress();
				ipAddress.type = ((ia instanceof Inet6Address) ? 1 : 0);
				ipAddress.address = ia.getAddress();
				return ipAddress;
			}
			return null;
		}

		/**
		 * Returns 0 when there is no connected socket.
		 */
		final int getLocalPort() {
			synchronized (this.socketSync) {
				if (this.socket != null && this.socket.isConnected()) {
					return this.socket.getLocalPort();
				}
			}

			return 0;
		}

		final Network.IpAddress getRemoteIpAddress() {
			InetAddress ia = null;
			synchronized (this.socketSync) {
				if (this.socket != null && this.socket.isConnected())
					ia = this.socket.getRemoteAddress();
			}
			if (ia != null) {
				Network.IpAddress ipAddress = new Network.IpAddress();
				ipAddress.type = ((ia instanceof Inet6Address) ? 1 : 0);
				ipAddress.address = ia.getAddress();
				return ipAddress;
			}

			return null;
		}

		final int getRemotePort() {
			synchronized (this.socketSync) {
				if (this.socket != null && this.socket.isConnected()) {
					return this.socket.getRemotePort();
				}
			}

			return 0;
		}

		/**
		 * Only queues the packet for the sender thread, so it returns true whether or not the
		 * write later succeeds.
		 */
		final boolean sendPacket(final Packet packet) {
			return this.sender.sendPacket(packet);
		}

		//
		// Sender in a separate Thread
		//
		private final class Sender implements Runnable {
			private final Thread thread; // thread in which this object runs
			/**
			 * Holds Packet objects; its monitor also carries the wait and notify between
			 * sendPacket, stop and run.
			 */
			private final Vector queue = new Vector(); // a queue implementation
			private OutputStream outputStream = null;
			private boolean running = true;

			/**
			 * The thread name joins the tag and the id, for example TcpTx-A3.
			 */
			Sender(String AorB) {
				this.thread = new Thread(this, "TcpTx-" + AorB + id);
			}

			final void start() {
				this.thread.setPriority(priority);
				this.thread.start();
			}

			/**
			 * Only flags and wakes the thread; the socket itself is closed by
			 * TcpSocketInternal.stop.
			 */
			final void stop() {
    			Debug.debug3(8, "TCP[", AorB, RealTcpSocket.this.id, "]: Sender.stop");
    			this.running = false;
    			synchronized (queue) {
    				queue.notifyAll(); // force wake-up of the thread run() method
    			}
    			// Do not yet close anything here. This will happen in the mean time the
				// TcpSocketInternal.Sender thread terminates on its own
			}

			final boolean sendPacket(Packet packet) {
				Debug.debug4(64, "TCP[", AorB, RealTcpSocket.this.id, "]: queue sendPacket: ", packet.len);
				synchronized(this.queue) {
					this.queue.addElement(packet);
					this.queue.notifyAll(); // wake-up sender thread
				}
				return true;
			}

			/**
			 * Runs the whole life of the connection: create the socket, connect, start the
			 * receiver, then send until stopped.
			 */
			public final void run() {
				try {
					// First create the platform-specific socket object.
					// This is not a cancellation point.
					com.milalia.eptt.jcommon.socket.TcpSocket created = RealNetwork.getSocketProvider().newTcpSocket(RealTcpSocket.this.useTls);
					// The socket is installed only if stop has not run meanwhile; otherwise it is
					// closed here and the thread ends without any callback.
					synchronized (socketSync) {
						if (this.running) {
							TcpSocketInternal.this.socket = created;
							created = null;
						}
					}
					if (created != null) {
						try {
							created.close();
						} catch (IOException ignore) {
						}
						return;
					}
				} catch (Exception e) {
        			// A failure while creating the socket is reported as a disconnect.
        			Debug.debug4(8, "TCP[", AorB, RealTcpSocket.this.id, "]: SocketException: ", e.toString());
        			TcpSocketInternal.this.socket = null;
        			TcpSocketInternal.this.listener.disconnected(TcpSocketInternal.this, e.toString());
        			return;
        		}

				try {
					//
					// Connect to host. This is a blocking call.
					//
					Debug.debug4(32, "TCP[", AorB, RealTcpSocket.this.id, "]: Connect to ", to);
					com.milalia.eptt.jcommon.socket.TcpSocket socketLocal = null;
					synchronized (socketSync) {
						// The reference is copied under the lock so the blocking connect runs
						// outside it and does not block stop or the address getters.
						if (this.running && TcpSocketInternal.this.socket != null)
                            socketLocal = TcpSocketInternal.this.socket;
					}
                    if (socketLocal != null) {
                        socketLocal.setTcpNoDelay(true); // try to minimize delay when connected
                        socketLocal.setKeepAlive(true);
                        // Apply the traffic class only when it is in the range 1..255
                        final boolean tosValid = (TcpSocketInternal.this.tos > 0 & TcpSocketInternal.this.tos < 256);
                        if (tosValid) {
                            Debug.debug4(8, "TCP[", AorB, RealTcpSocket.this.id, "]: set TOS=",
                                    TcpSocketInternal.this.tos);
                            socketLocal.setTrafficClass(TcpSocketInternal.this.tos);
                        }
                        int timeout;
                        if (RealTcpSocket.this.network.getNetworkType() == Network.NetworkType.SATELLITE) {
                            timeout = 20000; // 20 seconds for connect timeout
                        } else {
                            timeout = 10000; // 10 seconds for connect timeout
                        }
                        socketLocal.connect(to, timeout); // blocking call
                    }
				} catch (Exception e) {
                    Debug.debug4(8, "TCP[", AorB, RealTcpSocket.this.id, "]: SocketException: ", e.toString());
					synchronized (socketSync) {
						if (TcpSocketInternal.this.socket != null) {
							try {
								TcpSocketInternal.this.socket.close();
							} catch (IOException ignore) {
							}
							TcpSocketInternal.this.socket = null;
						}
					}
					if (this.running) {
						TcpSocketInternal.this.listener.disconnected(TcpSocketInternal.this, e.toString());
					}
					return;
				}

				try {
					//
					// Start receiver thread Create java output stream
					//
					Network.IpAddress remoteIp = null;
					Network.IpAddress localIp = null;
					if (this.running) {
						receiver.start();
					}

					// The getters re-enter socketSync, which Java monitors allow for the same
					// thread.
					synchronized (socketSync) {
						if (this.running && TcpSocketInternal.this.socket != null) {
							this.outputStream = TcpSocketInternal.this.socket.getOutputStream();
							remoteIp = TcpSocketInternal.this.getRemoteIpAddress();
							localIp = TcpSocketInternal.this.getLocalIpAddress();
						}
					}
					if (this.running) {
						// If the socket was cleared before this point, remoteIp is null and
						// requireNonNull throws, which the outer catch handles as a disconnect.
						network.setTcpSocketHostIp(Objects.requireNonNull(remoteIp).address);
						Debug.debug0(8, "TCP[" + AorB + RealTcpSocket.this.id + "]: connected from "
								+ Debug.beSensitiveIp(RealTcpSocket.this.network
										.getHostAddress(Objects.requireNonNull(localIp)))
								+ ":" + TcpSocketInternal.this.getLocalPort() + " to "
								+ Debug.beSensitiveIp(RealTcpSocket.this.network
										.getHostAddress(Objects.requireNonNull(remoteIp)))
								+ ":" + TcpSocketInternal.this.getRemotePort());
						// The listener may stop the other internal socket from this thread.
						TcpSocketInternal.this.listener.connected(TcpSocketInternal.this);
					}

					//
					// Wait for packets send
					//
					Debug.debug3(8, "TCP[", AorB, RealTcpSocket.this.id, "]: enter sender run loop");
					// The queue monitor is held for the whole loop; wait releases it, so
					// sendPacket blocks only while a packet is being written.
					synchronized (this.queue) {
						while (this.running) {
							// Re-checking after each wake-up guards against spurious wake-ups and
							// lets stop end the loop.
							while (this.queue.isEmpty() && this.running) {
								try {
									this.queue.wait();
								} catch (InterruptedException e) {
                                    Debug.exception(e);
									this.running = false;
								}
							}

							Debug.debug5(64, "TCP[", AorB, RealTcpSocket.this.id, "]: Sender wake-up to send ", this.queue.size(), " items.");
							while (this.running && !this.queue.isEmpty()) {
								try {
									Packet packet = (Packet) this.queue.firstElement();
									// Removes the head just read, so packets go out in queue
									// order.
									this.queue.removeElement(packet);
									// header (0xFE 0xFE, 16-bit length) and payload go out in a single write
									byte[] tmp2Bytes;
									(tmp2Bytes = new byte[packet.len + 4])[0] = (byte) (0xFE);
									tmp2Bytes[1] = (byte) (0xFE);
									tmp2Bytes[2] = (byte) (packet.len >> 8);
									tmp2Bytes[3] = (byte) (packet.len);
									System.arraycopy(packet.data, 0, tmp2Bytes, 4, packet.len);
									this.outputStream.write(tmp2Bytes);
									Debug.debug5(8, "TCP[", AorB, RealTcpSocket.this.id, "]: Sent ", packet.len, " byte packet");
								} catch (Exception e) {
									Debug.debug3(2, "TCP[", AorB, RealTcpSocket.this.id, "]: ERROR_WRITE_FAILED");
									if (this.running) {
										TcpSocketInternal.this.listener.sendFailure(TcpSocketInternal.this, e.toString());
									}
								}
							}
						}
					}
					Debug.debug3(8, "TCP[", AorB, RealTcpSocket.this.id, "]: Exiting TCP sender thread");
				} catch (Exception e) {
					if (this.running) {
                        Debug.exception(e);
						synchronized (TcpSocketInternal.this.socketSync) {
							if (TcpSocketInternal.this.socket != null) {
								try {
									TcpSocketInternal.this.socket.close();
								} catch (IOException ignore) {
								}
								TcpSocketInternal.this.socket = null;
							}
						}

						TcpSocketInternal.this.listener.disconnected(TcpSocketInternal.this, e.toString());
					}
				}
			}
		}

		private final class Receiver implements Runnable {
			private final Thread thread; // thread in which this object runs
			private InputStream inputStream = null;
			/**
			 * Cleared by stop; checked once per frame and before reporting a read failure.
			 */
			private boolean running = true;

			Receiver(String AorB) {
				this.thread = new Thread(this, "TcpRx-" + AorB + id);
			}

			final void start() {
				Debug.debug3(8, "TCP[", AorB, RealTcpSocket.this.id, "]: start receiver thread");
				this.thread.setPriority(priority);
				this.thread.start();
			}

			/**
			 * Only clears the flag; a read already blocked ends when it returns or fails, and a
			 * failure after stop is not reported.
			 */
			final void stop() {
				Debug.debug3(8, "TCP[", AorB, RealTcpSocket.this.id, "]: Receiver.stop");
				this.running = false;
			}

			public final void run() {
				try {
					// If stopped before this point, inputStream stays null, the first read throws
					// and, with running false, the thread exits silently.
					synchronized (socketSync) {
						if (this.running && TcpSocketInternal.this.socket != null) {
							// Create input stream and start read operation
							this.inputStream = TcpSocketInternal.this.socket.getInputStream();
						}
					}
					Debug.debug3(8, "TCP[", AorB, RealTcpSocket.this.id, "]: Enter receiver run loop");
					while (this.running) {
						// Packet header: 0xFE 0xFE, then a 16-bit big-endian length
						int h1 = -1;
						int i = -1;
						// Bytes are skipped until a 0xFE, which resynchronises the stream after
						// garbage.
						while (h1 != 0xFE) {
							// expect packet header
							h1 = this.inputStream.read();
							i++; // counts bytes discarded before the header byte
							if (h1 < 0) {
								Debug.debug4(2, "TCP[", AorB, RealTcpSocket.this.id, "]: Read byte fail H1. Discards ", Integer.toString(i));
								throw new IOException();
							}
						}

						int h2 = -1;
						i = -1;
						// This loop also skips any bytes until the next 0xFE, so a lone marker
						// followed by other bytes still finds a header.
						while (h2 != 0xFE) {
							// expect packet header
							h2 = this.inputStream.read();
							i++; // counts bytes discarded before the header byte
							if (h2 < 0) {
								Debug.debug4(2, "TCP[", AorB, RealTcpSocket.this.id, "]: Read byte fail H2. Discards ", Integer.toString(i));
								throw new IOException();
							}
						}

						// Big-endian length: l1 = 0x01 and l2 = 0x2C give 256 + 44 = 300.
						int l1 = this.inputStream.read();
						int l2 = this.inputStream.read();
						if (l1 < 0 || l2 < 0) {
							Debug.debug6(2, "TCP[", AorB, RealTcpSocket.this.id, "]: Read byte fail L: ",
									Integer.toString(l1), ": ", Integer.toString(l2));
							throw new IOException();
						}

						// A length of 0 gives an empty packet, which is still delivered.
						Packet packet = new Packet((l1 << 8) + l2);
						packet.len = (l1 << 8) + l2;
						for (i = 0; i < packet.len; i++) {
							int d = this.inputStream.read();
							if (d < 0) {
								Debug.debug4(2, "TCP[", AorB, RealTcpSocket.this.id, "]: Read byte fail D", i);
								throw new IOException();
							}
							packet.data[i] = (byte) d;
						}
						Debug.debug5(8, "TCP[", AorB, RealTcpSocket.this.id, "]: Got ", packet.len, " byte packet");
						// Delivered on the receiver thread, one packet per frame.
						TcpSocketInternal.this.listener.packet(TcpSocketInternal.this, packet);
					}
					Debug.debug3(8, "TCP[", AorB, RealTcpSocket.this.id, "]: Exiting TCP receiver thread");
				} catch (Exception e) {
					if (this.running) {
						Debug.debug4(2, "TCP[", AorB, RealTcpSocket.this.id, "]: Socket read failure: ", e.toString());
						TcpSocketInternal.this.listener.readFailure(TcpSocketInternal.this, e.toString());
					}
				}
			}
		}
	}

	/**
	 * Instances of this class receive asynchronous callbacks from TcpSocketInternal.
	 *
	 */
	private final class InternalListenerImpl implements InternalListener {
		/**
		 * Both flags are written under this object's lock and only ever go from false to true.
		 */
		private boolean didConnect = false;
		private boolean didDisconnect = false;

		@Override
		public final void connected(TcpSocketInternal socket) {
			synchronized (this) {
                Debug.debug4(8, "TCP[", id, "]: socket ", (socket == socketA) ? "A" : "B", " connected");
				// Only the first connected socket is reported; a later one is dropped.
				if (this.didConnect) {
                    Debug.debug2(2, "TCP[", id, "]: socket already connected. Drop this one.");
					return;
                }
				this.didConnect = true;
			}

            // first one to connect shuts down the other one
			if (socket == socketA) {
                Debug.debug2(8, "TCP[", id, "]: close socket B");
				socketB.stop();
			} else if (socket == socketB) {
                Debug.debug2(8, "TCP[", id, "]: close socket A");
				socketA.stop();
    		}

			// Called outside the lock, after the losing socket has been stopped.
			listener.socketConnectedInd();
		}

		@Override
		public final void packet(TcpSocketInternal socket, Packet packet) {
			listener.packetInd(packet);
		}

		@Override
		public final void disconnected(TcpSocketInternal socket, String reason) {
            // Note: this is a re-entrant method. It can reenter if either
            // child socket calls here during a call to RealTcpSocket stop()

            // Note that there can be situations where one socket says that it is disconnected
            // while the other has not even been started yet.
            // There can be situations where one socket says it is connected and the other
            // says it is not started. We make try to reduce the number of reported disconnects
            // by consideringalternate socket state in the conditional below.
            boolean bDisconnected = (socket == socketA && socketB.isDisconnected());
            boolean aDisconnected = (socket == socketB && socketA.isDisconnected());
            boolean report = false;

            synchronized (this) {
                Debug.debug5(8, "TCP[", id, "]: socket ", (socket == socketA) ? "A" : "B", " disconnected. ", reason);
				if (this.didDisconnect) {
                    Debug.debug2(2, "TCP[", id, "]: socket already disconnected. Drop this one.");
					return; // already reported disconnection
                }
                // With 0, 1, 2 children failing this method called 0, 1 or 2 times.
                if ((socket == socketA && bDisconnected) ||
                    (socket == socketB && aDisconnected)) {
                    this.didDisconnect = true;
                    report = true;
                }
			}

            if (report) {
                // if neither socket ever connected, report a connect failure to the network observer
                if (!this.didConnect) {
                    RealNetwork.Observer observer = network.getObserver();
                    if (observer != null) {
                        observer.error(RealNetwork.Error.TCP_CONNECT_FAILURE);
                    }
                }
                // Always reported with code 0 and the failing socket's reason.
                listener.error(0, reason);
			}
		}

		@Override
		public final void sendFailure(TcpSocketInternal socket, String reason) {
			disconnected(socket, reason);
		}

		@Override
		public final void readFailure(TcpSocketInternal socket, String reason) {
			disconnected(socket, reason);
		}
	}

	//
	// The actual RealTcpSocket class
	//
	RealTcpSocket(RealNetwork network, final boolean useTls) {
		this.network = network;
		this.id = nextTcpId++;
		this.useTls = useTls;
		if (useTls)
			Debug.debug2(8, "TCP[", this.id, "]: This is a TLS socket");

		this.socketA = new TcpSocketInternal("A");
		this.socketB = new TcpSocketInternal("B");
		// One shared listener instance makes didConnect and didDisconnect cover both internal
		// sockets.
		InternalListenerImpl internalListenerImpl = new InternalListenerImpl();
		this.socketA.setListener(internalListenerImpl);
		this.socketB.setListener(internalListenerImpl);
	}

	@Override
    public final void registerListener(Socket.Listener listener) {
		this.listener = listener;
	}

	@Override
    public final boolean connect(String host, int port, int priority) {
        Debug.debug3(8, "TCP[", id, "]: Connect socket A to ", Debug.beSensitive(host));
		try {
			this.socketA.start(new InetSocketAddress(host, port), priority);
			return true;
		} catch (Exception e) {
            Debug.debug3(1, "TCP[", id, "]: Connect failed: ", e.getMessage());
            Logger.getGlobal().log(Level.SEVERE, "Exception: ", e);
			// fall through exit code
		}
		return false;
	}

	@Override
    public final boolean connect(Network.IpAddress[] hosts, int port, int priority) {
		try {
			InetAddress host = InetAddress.getByAddress(hosts[0].address);
            Debug.debug5(8, "TCP[", id, "]: Connect socket A to ", Debugger.beSensitiveIp(host), ":", port);
			this.socketA.start(new InetSocketAddress(host, port), priority);
			if (hosts.length > 1) {
				host = InetAddress.getByAddress(hosts[1].address);
                Debug.debug5(8, "TCP[", id, "]: Connect socket B to ", Debugger.beSensitiveIp(host), ":", port);
				this.socketB.start(new InetSocketAddress(host, port), priority);
			}

			return true;
		} catch (Exception e) {
            Debug.debug3(1, "TCP[", id, "]: Connect failed: ", e.toString());
            Logger.getGlobal().log(Level.SEVERE, "Exception: ", e);
			// fall through exit code
		}

		return false;
	}

	@Override
    public final void close() {
        Debug.debug2(8, "TCP[", this.id, "]: close");
		try {
			this.socketA.stop();
			this.socketB.stop();
		} catch (Exception e) {
			// fall through exit code
		}
        Debug.debug2(8, "TCP[", this.id, "]: exit close");
	}

	@Override
    public final boolean sendPacket(Packet packet) {
		if (this.socketA.isConnected()) {
			return this.socketA.sendPacket(packet);
		} else if (this.socketB.isConnected()) {
			return this.socketB.sendPacket(packet);
		}
		return false;
	}

	@Override
    public final Network.IpAddress getRemoteIpAddress() {
		Network.IpAddress ipAddress;
		if (this.socketA.isConnected()) {
			ipAddress = this.socketA.getRemoteIpAddress();
			if (ipAddress != null)
				return ipAddress;
		}
		if (this.socketB.isConnected()) {
			return this.socketB.getRemoteIpAddress();
		}

		return null;
	}

	@Override
    public final int getRemotePort() {
		if (this.socketA.isConnected()) {
			return this.socketA.getRemotePort();
		} else if (this.socketB.isConnected()) {
			return this.socketB.getRemotePort();
		}

		return 0;
	}

	@Override
	public final void setTos(int tos) {
		this.socketA.setTos(tos);
		this.socketB.setTos(tos);
	}
}
