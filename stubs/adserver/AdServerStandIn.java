// Stand-in for the ad server behind Common's api/api_ad.html: serves this machine only,
// records every request and answers it from replyDir/<cmd>.json ({"result":"NO"} when missing).
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServerStandIn {

	private final File replyDir;
	private final HttpServer server;
	private final List<Map<String, String>> requests = new ArrayList<>();
	private volatile boolean print;

	public AdServerStandIn(File replyDir, int port) throws IOException {
		this.replyDir = replyDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/api/api_ad.html";
	}

	public List<Map<String, String>> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String path = ex.getRequestURI().getPath();
		params.put("_path", path);
		parse(ex.getRequestURI().getRawQuery(), params);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		synchronized (requests) {
			requests.add(params);
		}
		if (print) {
			System.out.println(params);
		}
		String cmd = params.get("cmd");
		if (cmd == null) {
			cmd = path.substring(path.lastIndexOf('/') + 1);
		}
		File file = new File(replyDir, cmd + ".json");
		byte[] reply = file.isFile() ? Files.readAllBytes(file.toPath())
				: "{\"result\":\"NO\"}".getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	private static void parse(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws IOException {
		AdServerStandIn s = new AdServerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		s.print = true;
		System.out.println(s.url());
	}
}
