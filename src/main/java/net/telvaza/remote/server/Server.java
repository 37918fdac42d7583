/*
 * Runs a length-prefixed, gzip-compressed request/response server that dispatches each call either
 * to a local service object by reflection or to another server that hosts it. main turns key=value
 * arguments into Properties, and init reads a JSON config and registers every @Remote interface of
 * each configured service in the services map. init then binds the listening socket (TLS when a
 * key store is configured) and starts a thread running the accept loop. The loop hands each socket
 * to a fixed thread pool. process reads one frame, decodes the service name, method name and
 * arguments, invokes the method, and result writes back a status code and value. The services map
 * is filled completely before any thread reads it; CURRENT_CLIENT carries the caller's address on
 * each worker thread.
 */
package net.telvaza.remote.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import net.telvaza.common.ImprovedStringTokenizer;
import net.telvaza.common.SensitiveDataDir;
import net.telvaza.common.binary.BinaryInput;
import net.telvaza.common.binary.BinaryInputStream;
import net.telvaza.common.binary.BinaryOutput;
import net.telvaza.common.binary.BinaryOutputStream;
import net.telvaza.common.binary.BinarySerializer;
import net.telvaza.common.binary.BinaryStream;
import net.telvaza.common.binary.ProtocolException;
import net.telvaza.remote.Remote;
import net.telvaza.remote.RemoteStub;
import net.telvaza.remote.RemoteUtil;
import net.telvaza.remote.api.Service;
import net.telvaza.remote.client.Client;

import riven.classpath.Json;

public class Server {

	/**
	 * Compile-time switch read by the debug overloads that test it; while false, those overloads
	 * log nothing.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Defaults used when the JSON config omits the matching key.
	 */
	private static final int BACKLOG = 4096;
	private static final int MAX_THREADS = 100;
	private static final int INPUT_BUFFER_SIZE = 1024;
	private static final int OUTPUT_BUFFER_SIZE = 4096;
	/**
	 * Milliseconds, so 5000 ms; applied per read through setSoTimeout.
	 */
	private static final int SOCKET_TIMEOUT = 5 * 1000;
	/**
	 * Seconds, passed to setSoLinger for normal closes.
	 */
	private static final int SOCKET_LINGER = 5;

	/**
	 * Registered for Service.class by initRemoteExport. A local service is written as a RemoteStub
	 * holding its registry key plus this server's host and port. On reading, a stub that names
	 * this host and port resolves to the local instance; any other stub becomes a client proxy.
	 */
	private class ServiceSerializer implements BinarySerializer<Object> {
		@Override
		public void serialize(BinaryOutput os, final Object obj) throws Exception {
			verbose(() -> "Serializing service " + obj);
			// Matches by identity, not equals. A service registered under several @Remote
			// interfaces has several keys, and the stub carries whichever key the HashMap iterates
			// first.
			for (Map.Entry<String, Svc> entry : services.entrySet()) {
				if (entry.getValue().service == obj) {
					RemoteStub stub = new RemoteStub(entry.getKey(), host, port);
					os.writeObject(stub);
					return;
				}
			}
			throw new Exception("Can't serialize " + obj);
		}

		@Override
		public Object deserialize(BinaryInput is, Class<?> clazz) throws Exception {
			RemoteStub stub = (RemoteStub) is.readObject();
			verbose(() -> "Deserializing service " + stub);

			if (stub.getHost().equals(host) && stub.getPort() == port) {
				for (Map.Entry<String, Svc> entry : services.entrySet()) {
					if (entry.getKey().equals(stub.getName())) {
						return entry.getValue().service;
					}
				}
				throw new Exception("Failed to deserialize " + stub);
			} else {
				// Connect with the remote interface that the stub names
				for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
					for (Class<?> intf : c.getInterfaces()) {
						Remote remote = intf.getAnnotation(Remote.class);
						if (remote != null && remote.value().equals(stub.getName())) {
							return Client.connect(stub.getHost() + ":" + stub.getPort(), false, intf);
						}
					}
				}
				throw new Exception("No remote interface " + stub.getName() + " in " + clazz);
			}
		}

	}

	/**
	 * Keeps the log handlers open while the JVM shuts down: the JDK's own shutdown hook resets logging,
	 * which would drop what the server's shutdown hook logs.
	 */
	public static class ShutdownLogManager extends LogManager {
		@Override
		public void reset() {
			// Keep the handlers
		}
	}

	static {
		// Sets the property only if the launch command did not. It runs before LOGGER is created
		// further down, so the custom manager takes effect unless something initialized logging
		// earlier.
		if (System.getProperty("java.util.logging.manager") == null) {
			System.setProperty("java.util.logging.manager", ShutdownLogManager.class.getName());
		}
	}

	/**
	 * Set by process on the worker thread for each connection. It keeps its last value on that
	 * pooled thread until the next connection overwrites it.
	 */
	private static final ThreadLocal<InetSocketAddress> CURRENT_CLIENT = new ThreadLocal<>();

	private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

	/** When this is true, we're shutting down */
	private final AtomicBoolean shutdown = new AtomicBoolean();

	/** Properties */
	private Properties properties;
	/** The server socket */
	private ServerSocket serverSocket;
	/** The thread pool executor */
	private ThreadPoolExecutor executor;

	/**
	 * Holds one registry entry, in one of two forms. A local entry has service set and both
	 * address arrays null. A forwarding entry has a null service and parsed host/port pairs.
	 * addService fills methods with names from RemoteUtil.calcMethodName mapped to interface
	 * methods.
	 */
	private class Svc {
		final Map<String, Method> methods = new HashMap<>();
		final Service service;
		final String[] remoteAddresses;
		final int[] remotePorts;
		/**
		 * Round-robin cursor shared by all worker threads, which is why it is atomic.
		 */
		final AtomicInteger index = new AtomicInteger();

		Svc(Service service) {
			this.service = service;
			this.remoteAddresses = null;
			this.remotePorts = null;
		}

		Svc(String[] addresses, Class<?> intf) {
			if (addresses == null) {
				throw new IllegalArgumentException("addresses cannot be null");
			}
			if (intf == null) {
				throw new IllegalArgumentException("intf cannot be null");
			}
			if (addresses.length == 0) {
				throw new IllegalArgumentException("addresses must have at least one entry");
			}

			service = null;
			remoteAddresses = new String[addresses.length];
			remotePorts = new int[addresses.length];

			for (int i=0; i<addresses.length; i++) {
				int idx = addresses[i].indexOf(':');
				if (idx == -1) {
					throw new IllegalArgumentException("Missing : in address specification " + addresses[i]);
				}
				remoteAddresses[i] = addresses[i].substring(0, idx);
				remotePorts[i] = Integer.parseInt(addresses[i].substring(idx+1));
			}
		}

		boolean isRemote() {
			return remoteAddresses != null;
		}

		/**
		 * Tries each address at most once, starting from the rotating cursor. With 3 addresses and
		 * the cursor at 7, it tries 7%3=1, then 2, then 0. floorMod keeps the slot non-negative
		 * once the counter wraps past Integer.MAX_VALUE. The raw request, still gzipped and still
		 * carrying the service name, is forwarded unchanged. Only an IOException moves on to the
		 * next address.
		 */
		byte[] invoke(byte[] payload) throws IOException {
			for (int i=0; i<remoteAddresses.length; i++) {
				int idx = Math.floorMod(index.getAndIncrement(), remoteAddresses.length);

				String host = remoteAddresses[idx];
				int port = remotePorts[idx];

				try {
					Client client = new Client(host, port, false);
					return client.invoke(payload, 0, payload.length);
				} catch (IOException e) {
					Server.info("Failed to make remote call to " + host + ":" + port + " attempt " + i + " due to " + e);
				}
			}
			throw new IOException("Failed to invoke internal server communications");
		}

		/**
		 * Writes the reply to the original caller as a 4-byte length plus the bytes. The buffer is
		 * sized to hold the whole frame, so one flush sends it. Failures are logged, not thrown,
		 * and the log names the first configured address whichever one replied.
		 */
		void send(Socket socket, byte[] payload) throws IOException {
			// Pipe it
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream(), payload.length + 4);
			DataOutputStream dos = new DataOutputStream(bos);

			try {
				dos.writeInt(payload.length);
				dos.write(payload);
				dos.flush();
			} catch (IOException e) {
				Server.severe("An internal call to " + remoteAddresses[0] + ":" + remotePorts[0] + " failed", e);
			}

		}

	}

	/** The services */
	private final Map<String, Svc> services = new HashMap<>();

	/** Config Parms */
	private int port;
	private String host;
	private int backlog;
	private int maxThreads;
	private int inputBufferSize;
	private int outputBufferSize;
	private int socketTimeout;
	private int socketLinger;
	private String keyStoreFile;
	private String keyPassFile;
	/**
	 * True only when both keyStore and keyPass are configured.
	 */
	private boolean secure;

	/**
	 * Initializes the Remote Server
	 *
	 * @param props
	 * @throws Exception
	 */
	private Thread init(Properties props) throws Exception {
		this.properties = props;

		Json configJson = null;

		// A null "config" falls back to ../config.json relative to the working directory. "*"
		// builds a config in memory from the "class" property. Any other value is a file path.
		String configFile = this.properties.getProperty("config");

		info("Configuration file loaded: " + configFile);

		if (configFile == null) {
			info("Current working directory: " + System.getProperty("user.dir"));
			configFile = "../config.json";
		} else if (configFile.equals("*")) {
			// Produces {"services":[{"class":<class property>}]}. It has no host or port, so those
			// must come from the properties or the config defaults.
			configJson = new Json();
			Json childJson = new Json();
			List<Json> childArray = new ArrayList<>(1);
			childJson.put("class", this.properties.getProperty("class"));
			childArray.add(childJson);
			configJson.put("services", childArray);
		}

		if (configJson == null) {
			final Path configFilePath = FileSystems.getDefault().getPath(configFile);

			try (BufferedReader br = Files.newBufferedReader(configFilePath, StandardCharsets.UTF_8)) {
				// The buffer is presized from the file's byte count. Lines whose trimmed text
				// starts with # are dropped, and the rest are joined without line breaks.
				final StringBuilder sb = new StringBuilder(((Long)Files.getAttribute(configFilePath, "size")).intValue());
				String line;
				while ((line = br.readLine()) != null) {
					if (!line.trim().startsWith("#")) {
						sb.append(line);
					}
				}

				configJson = Json.parse(sb.toString());
				info(configJson.toString());
			}

		}

		// Command-line host and port override the config file; host falls back to 127.0.0.1.
		if (props.getProperty("host") == null) {
			this.host = configJson.getString("host", "127.0.0.1");
		} else {
			this.host = props.getProperty("host");
		}

		if (props.getProperty("port") == null) {
			this.port = configJson.getInt("port");
		} else {
			this.port = Integer.parseInt(props.getProperty("port"));
		}

		this.backlog = configJson.getInt("backlog", BACKLOG);
		this.maxThreads = configJson.getInt("maxThreads", MAX_THREADS);
		this.inputBufferSize = configJson.getInt("inputBufferSize", INPUT_BUFFER_SIZE);
		this.outputBufferSize = configJson.getInt("outputBufferSize", OUTPUT_BUFFER_SIZE);
		this.socketTimeout = configJson.getInt("socketTimeout", SOCKET_TIMEOUT);
		this.socketLinger = configJson.getInt("socketLinger", SOCKET_LINGER);

		this.keyStoreFile = configJson.getString("keyStore", null);
		this.keyPassFile = configJson.getString("keyPass", null);
		this.secure = this.keyStoreFile != null && this.keyPassFile != null;

		// Init Serialization
		initRemoteExport();

		// Services and remotes call other servers through Client
		Client.init(null, outputBufferSize, inputBufferSize, socketTimeout);

		info("Starting server");

		try {

			// Services are set up before the socket is bound. The plain HashMap is therefore
			// complete before Thread.start and executor submission hand it to other threads, which
			// only read it afterwards.
			initServices(configJson);

		} catch (Exception ex) {
			severe("Failed to start service", ex);
			throw ex;
		}

		try {
			initServer();
		} catch (Exception ex) {
			severe("Failed to start server", ex);
			throw ex;
		}

		// Now we can actually start our socket server
		Thread ret = new Thread("Server Instance " + this.host + ":" + this.port) {
			@Override
			public void run() {
				try {
					Server.this.run();
				} finally {
					info("Server shutting down");
				}
			}
		};

		// ...and run !
		ret.start();

		return ret;
	}

	/**
	 * Centralize our little hack for Remote objects
	 */
	private void initRemoteExport() {
		// From here on, any Service value that BinaryStream writes becomes a stub, and RemoteStub
		// may be read back from a stream.
		BinaryStream.addSerializer(Service.class, new ServiceSerializer());
		BinaryStream.addAllowedClass(RemoteStub.class);
	}

	/*
	 * Loads and initializes the list of service classes.
	 */
	private void initServices(Json config) throws Exception {
		List<Json> servicesJson = config.getObjectList("services");
		for (Json serviceJson : servicesJson) {
			String serviceClassName = serviceJson.getString("class");

			info("Initing service " + serviceClassName);

			Class<?> serviceClass = Class.forName(serviceClassName);
			Service service = null;

			// When "remotes" is given, nothing is instantiated here. The class only supplies its
			// @Remote interfaces, and calls to them are forwarded.
			String [] remotes = serviceJson.getStringArray("remotes", null);

			Class<?> clazz;

			if (remotes == null) {
				// Requires a no-argument constructor; setAccessible lets a non-public one be used.
				// The instance then gets its own JSON entry plus this server's host and port.
				Constructor<?> ctor = serviceClass.getDeclaredConstructor();
				ctor.setAccessible(true);

				service = (Service)( ctor.newInstance() );
				service.init(serviceJson, host, port);

				clazz = service.getClass();

				// Register with the gateway
				Client.register(host + ":" + port, service);

			} else {
				clazz = serviceClass;
			}

			// Walks the class and its superclasses, stopping before Object, and checks each class
			// and its directly declared interfaces for @Remote.
			while(clazz != null && clazz != Object.class) {
				check(remotes, service, clazz);

				for (Class<?> intf : clazz.getInterfaces()) {
					check(remotes, service, intf);
				}

				clazz = clazz.getSuperclass();
			}
		}
	}

	/*
	 * Check if service is remotable (annotated) to add interface service.
	 */
	private void check(String[] remotes, Service service, Class<?> intf) throws Exception{
		Remote remote = intf.getAnnotation(Remote.class);
		if (remote == null) {
			return;
		}

		if (remotes != null) {
			addRemoteServices(remotes, intf);
		} else {
			addLocalService(service, intf);
		}
	}

	/**
	 * Also lets the concrete service class and the interface be read from a BinaryStream.
	 */
	private void addLocalService(Service service, Class<?> intf)  throws Exception {
		addService(new Svc(service), intf);

		// Also add legal classes
		 BinaryStream.addAllowedClass(service.getClass());
		 BinaryStream.addAllowedClass(intf);
	}

	private void addRemoteServices(String[] remotes, Class<?> intf)  throws Exception {
		addService(new Svc(remotes, intf), intf);
	}

	private void addService(Svc svc, Class<?> intf) throws Exception {
		Remote remote = intf.getAnnotation(Remote.class);

		// Violates a useful rule in this class, so I prefer to throw an exception
		if (services.containsKey(remote.value())) {
			throw new Exception("Services already contains " + remote.value());
		}

		services.put(remote.value(), svc);

		for (Method method : intf.getDeclaredMethods()) {
			svc.methods.put(RemoteUtil.calcMethodName(method), method);
		}
	}

	private void initServer() throws Exception {
		// Init executor
		executor = new ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(maxThreads + backlog, true), new ThreadFactory() {
			final ThreadGroup group = new ThreadGroup("Workers");
			volatile int count;
			@Override
			public Thread newThread(Runnable r) {
				// Daemon workers named Worker-1, Worker-2 and so on, one priority step above
				// normal.
				Thread ret = new Thread(group, r, "Worker-" + (++ count));
				ret.setDaemon(true);
				ret.setPriority(Thread.NORM_PRIORITY + 1);
				return ret;
			}
		});
		executor.allowCoreThreadTimeOut(false);

		// Init ServerSocket
		if (secure){
			// load sensitive data
			final String keyPass = SensitiveDataDir.getFileAsUTF8(keyPassFile);

			// Load our keys
			SSLContext context = SSLContext.getInstance("SSL");
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream ksIs = new FileInputStream(SensitiveDataDir.getFile(keyStoreFile))) {
				ks.load(ksIs, keyPass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, keyPass.toCharArray());
			context.init(kmf.getKeyManagers(), null, null);

			// Create a server socket
			SSLServerSocketFactory sslsff = context.getServerSocketFactory();
			serverSocket = sslsff.createServerSocket();

		} else {

			serverSocket = ServerSocketFactory.getDefault().createServerSocket();
		}

		// Get busy, yo
		serverSocket.setReuseAddress(true);
		serverSocket.setReceiveBufferSize(inputBufferSize);
		serverSocket.setPerformancePreferences(1, 1, 0);

		// A host of "*" binds every local address on the port.
		InetSocketAddress address = "*".equals(host) ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
		serverSocket.bind(address, backlog);

		info("Server listening on " + address);

		// Shutdown all the things
		Runtime.getRuntime().addShutdownHook(new Thread(Server.this::shutdown));
	}

	/**
	 * Main server loop - runs in its own thread.
	 */
	private void run() {
		// accept blocks until a client arrives. shutdown closes the server socket, which makes
		// accept throw, and the flag then ends the loop without a warning.
		while (shutdown.get() == false) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				final Socket socket_ = socket;
				debug(() -> "Accepted a connection from client " + socket_.getRemoteSocketAddress());

				// Process connection, in its own time, maybe
				executor.submit(() -> {
					try {
						debug(() -> "Processing connection from client " + socket_.getRemoteSocketAddress());
						process(socket_);
					} catch (Throwable t) {
						warning("Processing failed", t);

						// Got to reset the connection to be sure
						safeForceCloseSocket(socket_);
					}
				});

			} catch (IOException e) {
				// Could be shutdown or something went very wrong
				if (shutdown.get() == false) {
					warning("Failed to listen", e);
				}
			} catch (RejectedExecutionException e) {
				// All threads busy
				warning("Server overloaded");
				if (socket != null) {
					try {
						result(socket, Remote.Protocol.BUSY, null);
					} catch (IOException ee) {
						// Do nothing
					}
					safeForceCloseSocket(socket);
				}
			} catch (Throwable t) {
				// shut down and log the error
				shutdown();
				severe("Unexpected trouble", t);
			}
		}
	}


	/**
	 * Force socket closed without throwing exception
	 * @param socket
	 */
	private static void safeForceCloseSocket(Socket socket) {
		if (socket.isConnected() && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
	}

	/**
	 * @return true if we are shutdown (actually, quiescing)
	 */
	public final boolean isShutdown() {
		return shutdown.get();
	}

	/**
	 * Shuts the server down.
	 * Clients still being processed are abandoned.
	 */
	public final void shutdown() {
		// compareAndSet makes only the first call do the work, so the shutdown hook and an
		// explicit call never repeat cleanup. shutdownNow interrupts running workers and drops
		// queued connections without replying.
		if (shutdown.compareAndSet(false, true) == false) {
			return;
		}

		info("Server shutting down");

		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// Do nothing
			}
			serverSocket = null;
		}

		// Only local entries have an object to clean up; forwarding entries hold null.
		for (Svc svc : services.values()) {
			if (svc.service != null) {
				svc.service.cleanup();
			}
		}

		if (shutdownHandler != null) {
			shutdownHandler.run();
		}

		info("Server shut down");
	}

	/**
	 * Register a runnable to handle the shutdown()
	 *
	 * @param shutdownHandler
	 */
	public final void setShutdownHandler(Runnable shutdownHandler) {
		this.shutdownHandler = shutdownHandler;
	}

	private Runnable shutdownHandler;

	public static final void info(String msg) {
		LOGGER.log(Level.INFO, msg);
	}

	/**
	 * The Supplier overloads build their message only if the logger accepts the level.
	 */
	public static final void info(Supplier<String> msg) {
		LOGGER.log(Level.INFO, msg);
	}

	public static final void warning(String msg) {
		LOGGER.log(Level.WARNING, msg);
	}

	public static final void warning(Supplier<String> msg) {
		LOGGER.log(Level.WARNING, msg);
	}

	public static final void debug(String msg) {

		if (DEBUG) {
			LOGGER.log(Level.FINEST, msg);
		}
	}

	public static final void debug(Supplier<String> msg) {
		LOGGER.log(Level.FINEST, msg);
	}

	public static final void verbose(String msg) {
		LOGGER.log(Level.FINEST, msg);
	}

	public static final void verbose(Supplier<String> msg) {
		LOGGER.log(Level.FINEST, msg);
	}

	public static final void warning(String msg, Throwable t) {
		LOGGER.log(Level.WARNING, msg, t);
	}

	public static final void warning(Supplier<String> msg, Throwable t) {
		LOGGER.log(Level.WARNING, t, msg);
	}

	public static final void debug(String msg, Throwable t) {
		if (DEBUG) {
			LOGGER.log(Level.FINE, msg, t);
		}
	}

	public static final void debug(Supplier<String> msg, Throwable t) {
		if (DEBUG) {
			LOGGER.log(Level.FINE, t, msg);
		}
	}

	public static final void severe(String msg, Throwable t) {
		LOGGER.log(Level.SEVERE, msg, t);
	}

	public static final void severe(Supplier<String> msg, Throwable t) {
		LOGGER.log(Level.SEVERE, t, msg);
	}

	// SHARED

	public static String getClient() {
		// Valid only on a thread where process has set CURRENT_CLIENT; elsewhere get() returns
		// null and this throws NullPointerException.
		return CURRENT_CLIENT.get().getHostString() + ":" + CURRENT_CLIENT.get().getPort();
	}

	public static InetSocketAddress getCurrentClient() {
		return CURRENT_CLIENT.get();
	}

	/**
	 * Process a client request.
	 * @param socket
	 * @throws Exception
	 */
	private void process(Socket socket) throws Exception {
		// Reads one request frame: a 4-byte big-endian length, then that many bytes. Every
		// connection carries exactly one call and is closed afterwards.
		long then = System.currentTimeMillis();
		try {

			socket.setKeepAlive(false);
			socket.setSoLinger(true, socketLinger);

			socket.setSoTimeout(socketTimeout);

			socket.setReceiveBufferSize(inputBufferSize);
			socket.setSendBufferSize(outputBufferSize);
			socket.setReuseAddress(true);
			socket.setTcpNoDelay(true);

			// Set before any read so that logging and service code can call getClient during this
			// request.
			CURRENT_CLIENT.set((InetSocketAddress) socket.getRemoteSocketAddress());

			debug("Getting input stream...");

			InputStream is;

			try {
				is = socket.getInputStream();
			} catch (IOException e) {
				safeForceCloseSocket(socket);
				throw new ProtocolException("Couldn't get socket input stream", e);
			}

			BufferedInputStream bis  = new BufferedInputStream(is);

			DataInputStream dis = new DataInputStream(bis);

			debug("Ready to read...");

			try {
				int payloadSize = dis.readInt();
				debug("Read payload size: " + payloadSize);

				// && binds tighter than ||, so this means (limit>0 && size>limit) || size<0.
				// Negative sizes are always rejected, and a limit of 0 or less removes the upper
				// bound. With a limit of 1000, a size of 1001 is rejected.
				if (RemoteUtil.MAX_PAYLOAD > 0 && payloadSize > RemoteUtil.MAX_PAYLOAD || payloadSize < 0) {
					throw new ProtocolException("Maximum payload size exceeded: " + payloadSize + " vs " + RemoteUtil.MAX_PAYLOAD);
				}

				byte[] payload = new byte[payloadSize];

				// Blocks until every byte arrives; each wait is bounded by socketTimeout.
				dis.readFully(payload);

				debug(() -> "Read payload!");

				// Now to process it
				process(socket, payload);
				// Normal close after the reply, honoring the linger set above.
				socket.close();

			} catch (SocketException | SocketTimeoutException e) {
				// Client lost or timed out,  presume did something wrong -- try to kill the connection
				try {
					// SocketException and SocketTimeoutException are IOException subclasses, so
					// these handlers must stay ahead of the IOException one. Any other failure
					// from the inner process propagates to the worker in run, which force-closes
					// the socket.
					socket.setSoLinger(false, 0);

					socket.close();
				} catch (IOException e1) {
					// DO NOTHING
				}

				return;

			} catch (ProtocolException e) {
				// Client was evil, presume hostile, kill the connection
				try {
					socket.setSoLinger(false, 0);
					socket.close();
				} catch (IOException e1) {
					// DO NOTHING
				}

				return;
			} catch (IOException e) {
				// Client lost, shutdown and do not respond.

				debug(() -> "Lost connection to client " + (getClient()) + " due to " + e);

				try {
					socket.setSoLinger(false, 0);

					socket.close();
				} catch (IOException e1) {
					// Do nothing
				}

				return;
			}
		} finally {
			// Runs on every path, including the early returns.
			debug(() -> "Handled client " + (getClient()) + " in " + (System.currentTimeMillis() - then) + "ms");
		}
	}

	/**
	 * Reads a 4-byte length, then that many 2-byte UTF-16 chars. "abc" arrives as 00 00 00 03 00
	 * 61 00 62 00 63, which is 10 bytes.
	 */
	private static String readString(DataInputStream dis) throws IOException, ProtocolException {
		int length = dis.readInt();
		if (RemoteUtil.MAX_PAYLOAD > 0 && length > RemoteUtil.MAX_PAYLOAD) {
			throw new ProtocolException("String length exceeds maximum allowed: " + length + " vs " + RemoteUtil.MAX_PAYLOAD);
		}
		StringBuilder sb = new StringBuilder(length);
		for (int i=0; i<length; i++) {
			sb.append(dis.readChar());
		}
		return sb.toString();
	}

	/**
	 * The payload is one gzip stream: the service name, then, for local services, the method name
	 * and an Object[] of arguments. For a forwarding entry only the name is decoded, and the
	 * original bytes go out unchanged.
	 */
	private void process(Socket socket, byte[] payload) throws Exception {
		try(ByteArrayInputStream bais = new ByteArrayInputStream(payload);
				GZIPInputStream gzis = new GZIPInputStream(bais);
				BinaryInputStream bis = new BinaryInputStream(gzis)) {

			long then = System.currentTimeMillis();

			String serviceName = readString(bis);
			Svc svc = services.get(serviceName);


			if (svc == null) {
				throw new ProtocolException("service " + serviceName + " does not exist");
			}

			if (svc.isRemote()) {
				debug(() -> "Invoking remote method on " + serviceName + " on behalf of " + getClient());
				byte [] returnPayload;
				try {
					returnPayload = svc.invoke(payload);
				} catch (IOException e) {
					result(socket, Remote.Protocol.UNEXPECTED_EXCEPTION, e);
					return;
				}

				svc.send(socket, returnPayload);

				long now = System.currentTimeMillis();
				debug(() -> "Remote method invocation on " + serviceName + " took " + (now - then) + "ms");
			} else {
				String methodName = readString(bis);

				debug(() -> "Invoking " + methodName + " on " + serviceName + " from " +(getClient()));

				Method method = svc.methods.get(methodName);

				if (method == null) {
					// Replies UNKNOWN_METHOD with the requested name as data; the caller then
					// closes the socket.
					result(socket, Remote.Protocol.UNKNOWN_METHOD, methodName);
				} else {

					// Lets the invoke succeed even when the interface itself is not public.
					method.setAccessible(true);

					Object[] args = (Object[]) bis.readObject();
					Object ret = null;

					try {
						try {
							// A wrong argument count or type becomes a ProtocolException. It
							// escapes the handler below and reaches process(Socket), which closes
							// the connection without a reply.
							ret = method.invoke(svc.service, args);
						} catch (IllegalArgumentException e) {
							throw new ProtocolException("Illegal Argument: "+e.getMessage());
						}
						result(socket, Remote.Protocol.SUCCESS, ret);

						long now = System.currentTimeMillis();
						debug(() -> "Invoked " + methodName + " in " + (now - then) + "ms");

					} catch (InvocationTargetException ite) {

						// Classifies what the service threw. A RuntimeException of any kind is
						// reported as EXPECTED_EXCEPTION. A checked exception is expected when
						// assignable to a declared throws type; a FileNotFoundException from a
						// method declaring IOException qualifies. Anything else, including an
						// Error, gets UNEXPECTED_EXCEPTION plus a warning.
						Throwable t = ite.getCause();

						if (RuntimeException.class.isAssignableFrom(t.getClass()) == false) {
							for (Class<?> exception : method.getExceptionTypes()) {
								if (exception.isAssignableFrom(t.getClass())) {
									result(socket, Remote.Protocol.EXPECTED_EXCEPTION, t);

									debug(() -> "Expected exception", t);

									return;
								}
							}
						} else {
							// Runtime standin
							result(socket, Remote.Protocol.EXPECTED_EXCEPTION, t);

							debug(() -> "Runtime exception", t);

							return;
						}

						// Unexpected exception
						result(socket, Remote.Protocol.UNEXPECTED_EXCEPTION, t);

						warning("Unexpected exception", t);

					}
				}
			}
		}
	}

	/**
	 * Reply frame: a 4-byte length, then gzip of one code byte (the enum ordinal) followed by the
	 * value. The body is built in memory first so its length is known before any byte is written.
	 * The ordinal depends on Remote.Protocol's declaration order, so both ends must share that
	 * enum.
	 */
	private void result(Socket socket, Remote.Protocol code, Object data) throws IOException{
		OutputStream os;

		try {
			os = socket.getOutputStream();
		} catch (Exception e) {
			// Client lost, shutdown and do not respond.

			debug(() -> "Totally failed to respond ("+code+","+data+")" +": " + e);

			// Failures here close the socket quietly and return without throwing.
			if (socket.isConnected() && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e1) {
					// Do nothing
				}
			}
			return;

		}

		DataOutputStream dos = new DataOutputStream(os);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(outputBufferSize);

		try(GZIPOutputStream gzos = new GZIPOutputStream(baos, true);
				BinaryOutputStream binos = new BinaryOutputStream(gzos)) {

			binos.writeByte(code.ordinal());
			binos.writeObject(data);
			binos.flush();
		} catch (Exception e) {
			// Client lost, shutdown and do not respond.

			debug(() -> "Totally failed to respond (" + code + "," + data + "): " + e);

			if (socket.isConnected() && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e1) {
					// Do nothing
				}
			}
			return;
		}

		// Taken after the try block has closed the gzip stream, so the gzip trailer is included in
		// the bytes.
		byte[] payload = baos.toByteArray();
		dos.writeInt(payload.length);
		dos.write(payload);
		dos.flush();
	}

	/**
	 * extra is appended after args, so an extra entry with the same key overrides the earlier one
	 * when main fills the properties.
	 */
	public static void startup(String[] args, String[] extra) throws Exception {
		List<String> all = new ArrayList<>(args.length + extra.length);

		all.addAll(Arrays.asList(args));
		all.addAll(Arrays.asList(extra));

		main(all.toArray(new String[all.size()]));
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();

		for (int i=0; i<args.length; i++) {
			// Tokens without '=' are ignored. "-Jname=value" sets a system property, and any other
			// "key=value" goes into the server properties.
			ImprovedStringTokenizer st = new ImprovedStringTokenizer(args[i]);
			while (st.hasMoreTokens()) {
				String arg = st.nextToken();
				int idx = arg.indexOf('=');
				if (idx != -1) {
					// Support system property overrides
					if (arg.startsWith("-J")) {
						System.setProperty(arg.substring(2, idx), arg.substring(idx+1));
					} else {
						props.put(arg.substring(0, idx), arg.substring(idx+1));
					}
				}
			}
		}

		// A comma list such as "9000,9001" starts one server per port from the same properties.
		// Each init reads "port" before the next token overwrites it.
		String ports = props.getProperty("ports");
		if (ports != null) {
			// One server per listed port
			StringTokenizer st = new StringTokenizer(ports, ",", false);
			while (st.hasMoreTokens()) {
				Server server = new Server();
				props.put("port", st.nextToken());
				server.init(props);
			}
		} else {
			Server server = new Server();
			server.init(props);
		}
	}
}
