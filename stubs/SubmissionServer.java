/*
 * Stand-in for the enigma submission server (http://submissions.example/index.php), which cannot
 * be had here. Start it with: java stubs/SubmissionServer.java
 * It listens on 127.0.0.1 port 80 and serves /index.php: it reads the posted form (URL-encoded,
 * UTF-8 as the app sends it), appends its fields title, enigma and solution to
 * submissions.txt in the working directory and prints them, then answers "ok" when all three are
 * there and not empty, "nok" otherwise.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class SubmissionServer {

	public static void main(String[] args) throws IOException {
		Path kept = Paths.get("submissions.txt").toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/index.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8);
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2)
					form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
							URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			String submission = "";
			boolean complete = true;
			for (String field : new String[] { "title", "enigma", "solution" }) {
				String value = form.getOrDefault(field, "");
				complete = complete && !value.isEmpty();
				submission += field + ": " + value + "\n";
			}
			submission += "\n";
			Files.write(kept, submission.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			System.out.print(submission);
			System.out.flush();
			byte[] answer = (complete ? "ok" : "nok").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("Listening on http://127.0.0.1:80/index.php, keeping submissions in " + kept);
	}
}
