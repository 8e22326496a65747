/*
 * Stand-in for the company's catalogue server, which can't be had here. It serves its own
 * catalogue file (catalogo.json: tires, models and their links, each row with the date it last
 * changed and its eliminado flag) and the placeholder images in imagenes/, and answers the four
 * calls of NetUtils from them, over HTTPS only. It listens on loopback and is reached as the JVM's
 * HTTPS proxy, so NetUtils's URLs stay as they are. Its certificate, for www.servidor.example, is
 * in servidor.p12, and HTTPS connections in this JVM trust that certificate alone.
 */
package servidor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Servidor {

	public static final File CATALOGO = new File("stubs/server/servidor/catalogo.json");
	private static final File IMAGENES = new File("stubs/server/servidor/imagenes");
	private static final File CLAVES = new File("stubs/server/servidor/servidor.p12");
	private static final char[] CLAVE = "servidor".toCharArray();
	private static final String[] TABLAS = { "llantas", "modelos", "modelo_llanta" };

	private final File mCatalogo;
	private final File mZips;
	private HttpsServer mServer;
	private ServerSocket mTunnel;
	private int mZipCount = 0;

	public Servidor(File catalogo) throws IOException {
		mCatalogo = catalogo;
		mZips = Files.createTempDirectory("zips").toFile();
	}

	/**
	 * Serves HTTPS on a free loopback port, behind a tunnel on another that is made the JVM's
	 * HTTPS proxy.
	 */
	public void start() throws IOException {
		SSLContext ssl = ssl();
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/servicio/", this::handle);
		mServer.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		mTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(this::tunnel).start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
	}

	public void stop() {
		mServer.stop(0);
		try {
			mTunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static SSLContext ssl() throws IOException {
		try (InputStream in = new FileInputStream(CLAVES)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, CLAVE);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, CLAVE);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			return ssl;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Takes each proxy connection, answers its CONNECT and relays it to the HTTPS server. */
	private void tunnel() {
		while (true) {
			try {
				Socket client = mTunnel.accept();
				new Thread(() -> relay(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void relay(Socket client) {
		try (Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort()); client) {
			InputStream in = client.getInputStream();
			// The CONNECT request's head ends at the first blank line.
			int last = 0;
			int b;
			while (last != 0x0d0a0d0a && (b = in.read()) != -1) {
				last = (last << 8) | b;
			}
			// Unlike a real HTTPS proxy, this ignores the host the CONNECT names and always relays
			// to the local server, even if the request head never ended.
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> {
				try {
					in.transferTo(server.getOutputStream());
					server.shutdownOutput();
				} catch (IOException e) {
					// the other side closed
				}
			}).start();
			server.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
			// the other side closed
		}
	}

	/** Names of the zips built and not yet deleted. */
	public String[] zips() {
		return mZips.list();
	}

	private void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath().substring("/servicio/".length());
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		String r = params.get("r");
		byte[] body;
		if (!path.equals("index.php")) {
			File zip = new File(mZips, path);
			if (!zip.isFile()) {
				send(exchange, 404, new byte[0]);
				return;
			}
			body = Files.readAllBytes(zip.toPath());
		} else if ("servicios/consultafecha".equals(r)) {
			JsonObject fecha = new JsonObject();
			fecha.addProperty("fecha", newestDate(catalogo()));
			body = fecha.toString().getBytes(StandardCharsets.UTF_8);
		} else if ("servicios/json".equals(r) && params.containsKey("fecha")) {
			body = changedSince(params.get("fecha")).toString().getBytes(StandardCharsets.UTF_8);
		} else if ("servicios/borrazip".equals(r) && params.containsKey("name")) {
			new File(mZips, new File(params.get("name")).getName()).delete();
			body = new byte[0];
		} else {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, body);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private JsonObject catalogo() throws IOException {
		try (Reader reader = new FileReader(mCatalogo, StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, JsonObject.class);
		}
	}

	private static String newestDate(JsonObject catalogo) {
		String newest = "0000-00-00-00-00-00";
		for (String tabla : TABLAS) {
			for (JsonElement row : catalogo.getAsJsonArray(tabla)) {
				String fecha = row.getAsJsonObject().get("fecha").getAsString();
				if (fecha.compareTo(newest) > 0) {
					newest = fecha;
				}
			}
		}
		return newest;
	}

	/**
	 * The rows whose date is after the given one (the date form sorts as text), and a zip of
	 * their images.
	 */
	private JsonObject changedSince(String fecha) throws IOException {
		JsonObject catalogo = catalogo();
		JsonObject answer = new JsonObject();
		TreeSet<String> imagenes = new TreeSet<String>();
		for (String tabla : TABLAS) {
			JsonArray rows = new JsonArray();
			for (JsonElement element : catalogo.getAsJsonArray(tabla)) {
				JsonObject row = element.getAsJsonObject().deepCopy();
				if (row.remove("fecha").getAsString().compareTo(fecha) > 0) {
					rows.add(row);
					for (String key : new String[] { "llanta_imagen", "modelo_imagen" }) {
						if (row.has(key) && new File(IMAGENES, row.get(key).getAsString()).isFile()) {
							imagenes.add(row.get(key).getAsString());
						}
					}
				}
			}
			answer.add(tabla, rows);
		}
		answer.addProperty("urlzip", imagenes.isEmpty() ? "" : zip(imagenes));
		return answer;
	}

	private synchronized String zip(Iterable<String> imagenes) throws IOException {
		String name = "imagenes_" + (++mZipCount) + ".zip";
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(mZips, name).toPath()))) {
			for (String imagen : imagenes) {
				zip.putNextEntry(new ZipEntry(imagen));
				zip.write(Files.readAllBytes(new File(IMAGENES, imagen).toPath()));
				zip.closeEntry();
			}
		}
		return name;
	}
}
