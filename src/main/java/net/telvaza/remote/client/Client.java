package net.telvaza.remote.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.telvaza.common.binary.BinaryInputStream;
import net.telvaza.common.binary.BinaryOutputStream;
import net.telvaza.common.binary.BinaryStream;
import net.telvaza.common.binary.ProtocolException;
import net.telvaza.remote.ClientProgressListener;
import net.telvaza.remote.CommunicationsException;
import net.telvaza.remote.ExpectedException;
import net.telvaza.remote.Remote;
import net.telvaza.remote.RemoteUtil;
import net.telvaza.remote.UnexpectedException;

/**
 * Client interface to an RPC server.
 *
 */
public class Client {

	/** Are we logging debug stuff? */
	private static final boolean DEBUG = false;

	private static final Logger LOGGER = Logger.getLogger(Client.class.getName());

	/** The set of remote interfaces that we have called */
	private static final Set<Class<?>> CLASSES = Collections.synchronizedSet(new HashSet<>());

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static final Map<String, Object> LOCAL = new HashMap<>();

	private static ClientProgressListener listener;
	private static int outputBufferSize;
	private static int inputBufferSize;
	private static int timeout;

	/** Secure socket factory */
	private static SSLSocketFactory secureSocketFactory;

	/** Insecure socket factory */
	private static SocketFactory socketFactory;

	/**
	 * Register a local service object under a host:port address.
	 * @param address
	 * @param service
	 */
	public static void register(String address, Object service) {
		// Keys must match the "host:port" text that connect rebuilds from the parsed port, so
		// "localhost:08080" is never found, because the lookup forms "localhost:8080".
		LOCAL.put(address, service);
	}

	public static void setListener(ClientProgressListener listener) {
		Client.listener = listener;
	}

	/**
	 * Create a new instance of the remote class
	 * @param <T>
	 * @param urls an array of host:port pairs
	 * @param secure if true, communications will use SSL
	 * @param clazz the remote Class
	 * @return an instance of the remote class
	 */
	public static <T> T connect(final String[] urls, boolean secure, Class<T> clazz) {
		String[] hosts = new String[urls.length];
		int[] ports = new int[urls.length];
		for (int i = 0; i < urls.length; i ++) {
			// The host is the text before the first ':' and the port is the rest; with no ':' the
			// substring call throws.
			int idx = urls[i].indexOf(':');
			hosts[i] = urls[i].substring(0, idx);
			ports[i] = Integer.parseInt(urls[i].substring(idx + 1));
		}
		return connect(hosts, ports, secure, clazz);
	}

	/**
	 * Create a new instance of the remote class
	 * @param <T>
	 * @param url a host:port pair
	 * @param secure if true, communications will use SSL
	 * @param clazz the remote Class
	 * @return an instance of the remote class
	 */
	public static <T> T connect(final String url, boolean secure, Class<T> clazz) {
		int idx = url.indexOf(':');
		String[] hosts = {url.substring(0, idx)};
		int[] ports = {Integer.parseInt(url.substring(idx + 1))};
		return connect(hosts, ports, secure, clazz);
	}

	/**
	 * Create a new instance of the remote class
	 * @param <T>
	 * @param hosts
	 * @param ports
	 * @param secure if true, communications will use SSL
	 * @param clazz the remote Class
	 * @return an instance of the remote class
	 */
	private static <T> T connect(final String[] hosts, final int[] ports, final boolean secure, final Class<T> clazz) {
		// A local shortcut applies only to a single address, and it returns the registered object
		// itself, so calls skip the wire, compression and retries.
		if (hosts.length == 1) {
			Object local = LOCAL.get(hosts[0] + ":" + ports[0]);
			if (local != null) {
				return (T) local;
			}
		}

		// The check and the add happen under one lock, so only the first connect for a class
		// registers its types with BinaryStream.
		boolean find = false;
		synchronized (CLASSES) {
			if (!CLASSES.contains(clazz)) {
				CLASSES.add(clazz);
				find = true;
			}
		}

		// The class must carry @Remote, or this throws NullPointerException.
		final String name = clazz.getAnnotation(Remote.class).value();

		InvocationHandler handler = new InvocationHandler() {
			// A random starting node spreads load; the index lives in the handler, so later calls
			// on this proxy begin where the last failover left off.
			int index = (int) (Math.random() * hosts.length);

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Object's own methods are answered here
				if (method.getDeclaringClass() == Object.class) {
					switch (method.getName()) {
						case "equals":
							// Identity semantics, since a proxy has no server-side state to
							// compare.
							return proxy == args[0];
						case "hashCode":
							return System.identityHashCode(proxy);
						default:
							return "Proxy of " + name + " at " + hosts[index] + ":" + ports[index];
					}
				}

				final long then = System.currentTimeMillis();

				IOException lastIOException = null;
				try {
					for (int i = 0; i < hosts.length; i ++) {
						try {
							// A fresh Client is made per attempt because readResponse closes the
							// socket after one call.
							Client client = new Client(hosts[index], ports[index], secure);
							Object ret = client.invoke(name, method, args);
							LOGGER.log(Level.FINER, () -> "Call to " + name + "." + method.getName() + " took " + (System.currentTimeMillis() - then) + "ms");
							return ret;
						} catch (ExpectedException e) {
							// Unwrapping lets callers see the checked exception declared on the
							// interface method.
							throw e.getCause();
						} catch (UnexpectedException | ProtocolException e) {
							throw e;
						} catch (IOException e) {
							lastIOException = e;
							LOGGER.log(Level.FINE, e, () -> "Failed to execute remote method " + hosts[index] + ":" + ports[index] + "/" + name + "." + method.getName() + " due to " + e);
							// Try the next node
							index = (index + 1) % hosts.length;
						}
					}
					// After hosts.length advances, index is back where this call started, so the
					// message names the first host tried.
					throw new CommunicationsException("Failed to execute remote method " + hosts[index] + ":" + ports[index] + "/" + name + "." + method.getName() + " after " + hosts.length + " attempts", lastIOException);
				} catch (Throwable t) {
					LOGGER.log(Level.FINER, t, () -> "Failed call to " + name + "." + method.getName() + " took " + (System.currentTimeMillis() - then) + "ms");
					throw t;
				}
			}
		};

		// Figure out interfaces to expose

		Set<Class<?>> interfaces = new HashSet<>();
		// The loop walks clazz and its superclasses; for an interface getSuperclass() is null, so
		// only it and its directly extended @Remote interfaces are added.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			Remote remote = c.getAnnotation(Remote.class);
			if (remote != null) {
				interfaces.add(c);

				if (find) {
					// Need to set up BinaryStream allowed classes
					allow(c);
				}
			}
			for (Class<?> intf : c.getInterfaces()) {
				Remote intfRemote = intf.getAnnotation(Remote.class);
				if (intfRemote != null && intf.isInterface()) {
					interfaces.add(intf);

					if (find) {
						// Need to set up BinaryStream allowed classes
						allow(intf);
					}
				}
			}
		}

		Class[] classes = interfaces.toArray(new Class[0]);

		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), classes, handler);
	}

	/**
	 * Registers each type a call can carry with the BinaryStream allowed set, reducing arrays to
	 * their element type, e.g. String[][] to String.
	 */
	private static void allow(Class<?> clazz) {
		for (Method method : clazz.getDeclaredMethods()) {
			for (Class<?> param : method.getParameterTypes()) {
				while (param.isArray()) {
					param = param.getComponentType();
				}
				if (!param.isPrimitive()) {
					BinaryStream.addAllowedClass(param);
				}
			}

			Class<?> retType = method.getReturnType();
			while (retType.isArray()) {
				retType = retType.getComponentType();
			}
			// void.class is primitive, so void methods register nothing here.
			if (retType != Void.class && !retType.isPrimitive()) {
				BinaryStream.addAllowedClass(retType);
			}

			for (Class<?> excType : method.getExceptionTypes()) {
				BinaryStream.addAllowedClass(excType);
			}
		}
		// Any method may also throw unchecked exceptions, and a gateway answers with an IOException when no remote does
		BinaryStream.addAllowedClass(RuntimeException.class);
		BinaryStream.addAllowedClass(Error.class);
		BinaryStream.addAllowedClass(IOException.class);
	}

	/** The host that we are connecting to */
	private final String host;
	/** The port that we are connecting to */
	private final int port;
	/** True if we are using SSL/TLS */
	private final boolean secure;

	/** Underlying socket */
	private final Socket socket;

	/**
	 * Create a new Client
	 * @param host
	 * @param port
	 * @param secure 
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public Client(String host, int port, boolean secure) throws IOException, UnknownHostException {
		this.secure = secure;
		// init must run first, or the factory is null and this throws NullPointerException.
		socket = secure ? secureSocketFactory.createSocket() : socketFactory.createSocket();
		socket.setReuseAddress(true);
		// SO_LINGER takes seconds while timeout is in milliseconds: 5000 gives 5 s, and anything
		// under 1000 gives 0.
		socket.setSoLinger(true, timeout / 1000);
		socket.setSendBufferSize(outputBufferSize);
		socket.setReceiveBufferSize(inputBufferSize);
		socket.setTcpNoDelay(true);
		socket.setTrafficClass(0x10); // IPTOS_LOWDELAY
		socket.setSoTimeout(timeout);

		this.host = host;
		this.port = port;
		SocketAddress addr = new InetSocketAddress(host, port);
		// The same timeout bounds both the connect and each read; 0 means no limit.
		socket.connect(addr, timeout);
	}

	public void disconnect() {
		try (OutputStream os = socket.getOutputStream(); DataOutputStream dos = new DataOutputStream(os)) {
			// Writes -1 where a payload length would go; closing the stream also closes the
			// socket.
			dos.writeInt(-1);
			dos.flush();
		} catch (IOException e) {
			// Ignore
		}
	}

	/**
	 * Invoke a remote method
	 * @param name the name of the service to invoke
	 * @param method the method to invoke
	 * @param args the arguments to supply
	 * @return the return value from the method
	 * @throws ExpectedException when a valid checked exception is raised by the method call, due to an exception on the server
	 * @throws UnexpectedException when an unexpected exception occurs, due to an exception on the server
	 * @throws ProtocolException when a server-side protocol error occurred
	 * @throws IOException
	 */
	public Object invoke(String name, Method method, Object[] args) throws Exception {
		try {
			// When MAX_PAYLOAD is 0, the default only sizes the buffer and no limit is enforced
			// below.
			int initialPayloadSize = RemoteUtil.MAX_PAYLOAD == 0 ? RemoteUtil.DEFAULT_MAX_PAYLOAD : RemoteUtil.MAX_PAYLOAD;

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(initialPayloadSize)) {
				try (GZIPOutputStream gzos = new GZIPOutputStream(baos, true)) {
					try (BinaryOutputStream bos = new BinaryOutputStream(gzos)) {
						RemoteUtil.writeString(name, bos);
						RemoteUtil.writeString(RemoteUtil.calcMethodName(method), bos);
						bos.writeObject(args);
						bos.flush();
						// Closing finishes the GZIP trailer before toByteArray; taking the bytes
						// earlier would send a truncated stream.
						bos.close();

						byte[] payload = baos.toByteArray();
						if (RemoteUtil.MAX_PAYLOAD > 0 && payload.length > RemoteUtil.MAX_PAYLOAD) {
							// Nothing has been sent yet, and this Client serves one call, so the
							// socket is released here.
							socket.close();
							throw new ProtocolException("Payload too large: " + payload.length + " vs " + RemoteUtil.MAX_PAYLOAD);
						}

						byte[] returnPayload = invoke(payload, 0, payload.length);
						return interpret(returnPayload);
					}
				}
			}
		} catch (IOException e) {
			// Every client-side IOException becomes ProtocolException, so the proxy does not retry
			// it on another node.
			throw new ProtocolException("IO exception occurred clientside:" + e, e);
		}
	}

	/**
	 * Invoke a low-level remote method call using an already-marshalled array of bytes as the argument
	 * @param payload 
	 * @param offset 
	 * @param length 
	 * @return an array of bytes representing the returned value, to be interpreted by a higher level layer
	 * @throws IOException 
	 */
	public byte[] invoke(byte[] payload, int offset, int length) throws IOException {
		OutputStream os = socket.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(os, outputBufferSize);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// Each frame is a 4-byte big-endian length followed by exactly that many bytes.
			dos.writeInt(length);
			dos.write(payload, offset, length);
			dos.flush();
		} catch (IOException e) {
			try {
				// The write failed before readResponse, whose finally would otherwise close the
				// socket, so it is closed here.
				socket.close();
			} catch (IOException e1) {
				// Ignore
			}
			throw e;
		}

		return readResponse();
	}

	private byte[] readResponse() throws IOException {
		try {
			InputStream is = socket.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			int payloadSize = dis.readInt();
			// A MAX_RETURN_PAYLOAD of 0 turns off only the configurable cap; the absolute cap
			// always applies.
			if (RemoteUtil.MAX_RETURN_PAYLOAD > 0 && payloadSize > RemoteUtil.MAX_RETURN_PAYLOAD) {
				throw new IOException("Payload size exceeded for return value: " + payloadSize);
			}
			if (payloadSize > RemoteUtil.ABSOLUTE_MAX_RETURN_PAYLOAD) {
				throw new IOException("Absolute maximum payload size exceeded for return value: " + payloadSize);
			}
			byte[] ret = new byte[payloadSize];
			// Progress for the body is reported to the static listener while it is read.
			CountingInputStream cis = new CountingInputStream(bis, payloadSize, listener);
			DataInputStream cdis = new DataInputStream(cis);
			cdis.readFully(ret);

			return ret;
		} finally {
			// Secure sockets are closed on a separate thread
			if (secure) {
				new Thread("Socket Closer") {
					@Override
					public void run() {
						try {
							socket.close();
						} catch (IOException e) {
							// Ignore
						}
					}
				}.start();
			} else {
				try {
					socket.close();
				} catch (IOException e1) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Convenience method to actually interpret the received payload and extract the return value or throw the correct exception
	 * @param returnPayload 
	 * @return the return value 
	 * @throws ExpectedException 
	 * @throws UnexpectedException 
	 * @throws ProtocolException 
	 * @throws IOException 
	 */
	private Object interpret(byte[] returnPayload) throws ExpectedException, UnexpectedException, ProtocolException, IOException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(returnPayload)) {
			try (GZIPInputStream gzis = new GZIPInputStream(bais)) {
				try (BinaryInputStream bins = new BinaryInputStream(gzis)) {
					byte resultByte = bins.readByte();
					// The result byte is the ordinal of Remote.Protocol, so reordering its
					// constants changes the wire format.
					if (resultByte < 0 || resultByte >= Remote.Protocol.values().length) {
						throw new ProtocolException("Unexpected result code: " + resultByte);
					}
					Remote.Protocol result = Remote.Protocol.values()[resultByte];

					switch (result) {
						case SUCCESS:
							// I/O and protocol errors pass through unchanged; anything else from
							// decoding, such as a failed cast, is wrapped.
							try {
								return bins.readObject();
							} catch (IOException e) {
								throw e;
							} catch (ProtocolException e) {
								throw e;
							} catch (Exception e) {
								throw new ProtocolException("Clientside protocol error reading return value", e);
							}
						case EXPECTED_EXCEPTION:
							Throwable expected;
							try {
								expected = (Throwable) bins.readObject();
							} catch (IOException e) {
								throw e;
							} catch (ProtocolException e) {
								throw e;
							} catch (Exception e) {
								throw new ProtocolException("Clientside protocol error reading expected exception", e);
							}
							throw new ExpectedException("Expected exception thrown serverside", expected);
						case UNEXPECTED_EXCEPTION:
							Throwable unexpected;
							try {
								unexpected = (Throwable) bins.readObject();
							} catch (IOException e) {
								throw e;
							} catch (ProtocolException e) {
								throw e;
							} catch (Exception e) {
								throw new ProtocolException("Clientside protocol error reading unexpected exception", e);
							}
							throw new UnexpectedException("Unexpected serverside exception", unexpected);
						case ERROR:
							Throwable error;
							try {
								error = (Throwable) bins.readObject();
							} catch (IOException e) {
								throw e;
							} catch (ProtocolException e) {
								throw e;
							} catch (Exception e) {
								throw new ProtocolException("Clientside protocol error reading serverside protocol exception", e);
							}
							throw new ProtocolException("Serverside protocol error", error);
						case ABORT:
							throw new ProtocolException("Protocol aborted");
						case BUSY:
							throw new ProtocolException("Server busy");
						case UNKNOWN_SERVICE:
							String serviceName;
							try {
								serviceName = (String) bins.readObject();
							} catch (IOException e) {
								throw e;
							} catch (ProtocolException e) {
								throw e;
							} catch (Exception e) {
								throw new ProtocolException("Clientside protocol error reading serverside unknown service name", e);
							}
							throw new ProtocolException("Unknown service " + serviceName);
						case UNKNOWN_METHOD:
							String methodName;
							try {
								methodName = (String) bins.readObject();
							} catch (IOException e) {
								throw e;
							} catch (ProtocolException e) {
								throw e;
							} catch (Exception e) {
								throw new ProtocolException("Clientside protocol error reading serverside unknown method name", e);
							}
							throw new ProtocolException("Unknown method " + methodName);

						default:
							// This is reachable only if Remote.Protocol gains a constant not
							// handled above.
							throw new IllegalStateException();
					}
				}
			}
		}
	}

	/**
	 * Set up the client by telling it what key fingerprint to expect from the server
	 * @param fingerprint
	 * @param outputBufferSize
	 * @param inputBufferSize
	 * @param timeout 
	 */
	public static void init(String fingerprint, int outputBufferSize, int inputBufferSize, int timeout) {
		SSLContext ctx;

		try {
			ctx = SSLContext.getInstance("SSL");
			Set<String> fingerPrints = new HashSet<>();
			fingerPrints.add(fingerprint);
			// Trust rests solely on the fingerprint set; there is no key manager, and the default
			// random source is used.
			ctx.init(null, new TrustManager[] {createTrustManagerForFingerprints(fingerPrints)}, null);
		} catch (KeyManagementException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}

		secureSocketFactory = ctx.getSocketFactory();
		socketFactory = SocketFactory.getDefault();

		Client.outputBufferSize = outputBufferSize;
		Client.inputBufferSize = inputBufferSize;
		Client.timeout = timeout;
	}

	/**
	 * Dispose of any resources 
	 */
	public static void cleanup() {
		// After cleanup, secure Clients cannot be built until init runs again.
		secureSocketFactory = null;
	}

	private static TrustManager createTrustManagerForFingerprints(final Set<String> fingerprints) {
		return new X509TrustManager() {

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType)
					throws CertificateException {

				if (certs == null || certs.length == 0) {
					throw new CertificateException("No server certificate presented");
				}

				// The walk starts at the leaf; a certificate further up is accepted only if every
				// one below it verifies against the next, and the walk stops at the first broken
				// link.
				for (int i = 0; i < certs.length; i ++) {
					String fingerprint;
					try {
						fingerprint = getFingerprint(certs[i]);
					} catch (NoSuchAlgorithmException exc) {
						throw new CertificateException(exc);
					}
					if (fingerprints.contains(fingerprint)) {
						return;
					}
					if (i + 1 < certs.length) {
						try {
							certs[i].verify(certs[i + 1].getPublicKey());
						} catch (GeneralSecurityException exc) {
							break;
						}
					}
				}

				// Every presented fingerprint is listed so the expected value can be compared by
				// hand.
				StringBuilder sb = new StringBuilder();

				for (X509Certificate cert : certs) {
					String fingerprint;
					try {
						fingerprint = getFingerprint(cert);
					} catch (NoSuchAlgorithmException exc) {
						throw new CertificateException(exc);
					}
					sb.append(fingerprint);
					sb.append(' ');
				}

				throw new CertificateException("Unexpected certificate fingerprint: " + sb);
			}


			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType)
					throws CertificateException {
				// Ignore
			}

			public String getFingerprint(X509Certificate cert)
					throws NoSuchAlgorithmException, CertificateEncodingException {
				// The fingerprint is lowercase hex of the DER encoding with no separators, 40
				// characters for SHA-1; the configured value must use the same form.
				return toHex(hash(cert.getEncoded(), "SHA-1"));
			}
		};

	}

	private static byte[] hash(byte[] message, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(message);
			return md.digest();
		} catch (Exception exc) {
			throw new IllegalStateException(exc);
		}
	}

	private static String toHex(byte[] raw) {
		char[] hex = new char[raw.length * 2];
		int p = 0;
		for (int i = 0; i < raw.length; i ++) {
			// The mask drops sign extension: byte 0xAB is -85, >> 4 gives -6, and & 0x0F gives 10,
			// which maps to 'a'.
			hex[p ++] = HEX[(raw[i] >> 4) & 0x0F];
			hex[p ++] = HEX[(raw[i] >> 0) & 0x0F];
		}
		return new String(hex);
	}

}
