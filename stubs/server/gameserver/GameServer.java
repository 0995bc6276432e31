/* Stand-in for the game's server, on the JDK's com.sun.net.httpserver: comcheck, getid, kpi and
 * purchase answer XML; any other path is a file from the folder it was started with, or 404.
 * By hand: java -cp target/test-classes gameserver.GameServer PORT FOLDER */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
	private final HttpServer mServer;
	private final AtomicInteger mLastId = new AtomicInteger();

	public GameServer(int port, final File root) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring(1);
				if (path.equals("comcheck")) {
					send(exchange, 200, xml("<status>ok</status>"));
				} else if (path.equals("getid")) {
					send(exchange, 200, xml("<id>" + mLastId.incrementAndGet() + "</id>"));
				} else if (path.equals("kpi") || path.equals("purchase")) {
					send(exchange, 200, xml("<status>ok</status>" + fields(read(exchange.getRequestBody()))));
				} else if (new File(root, path).isFile()) {
					send(exchange, 200, Files.readAllBytes(new File(root, path).toPath()));
				} else {
					send(exchange, 404, new byte[0]);
				}
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	// The form's fields as elements: log=a&kbn=b gives <log>a</log><kbn>b</kbn>
	private static String fields(byte[] form) throws IOException {
		StringBuilder xml = new StringBuilder();
		for (String field : new String(form, "UTF-8").split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				String value = URLDecoder.decode(pair[1], "UTF-8").replace("&", "&amp;").replace("<", "&lt;");
				xml.append("<").append(pair[0]).append(">").append(value).append("</").append(pair[0]).append(">");
			}
		}
		return xml.toString();
	}

	private static byte[] xml(String body) throws IOException {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + body + "</result>").getBytes("UTF-8");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int readLen;
		while ((readLen = in.read(buf)) != -1) {
			bos.write(buf, 0, readLen);
		}
		return bos.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
	}
}
