/*
 * Stand-in for the game's record server (text 275 points the game at it). It keeps the best
 * five scores it was sent and answers them as NAME-*-SCORE lines ending in CR LF.
 * Start: java -cp target/classes scoreserver.ScoreServer [port]   (8642 by default)
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class ScoreServer implements HttpHandler {
	private final String[] names = new String[5];
	private final int[] scores = new int[5];
	private HttpServer server;

	public ScoreServer() {
		for (int i = 0; i < 5; i++) {
			names[i] = "_____";
		}
	}

	public static void main(String[] args) throws IOException {
		new ScoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/scores", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String[] sent = new String[10];
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 1 && (pair.charAt(0) == 'n' || pair.charAt(0) == 's') && Character.isDigit(pair.charAt(1))) {
				int row = pair.charAt(1) - '0';
				sent[(pair.charAt(0) == 'n' ? 0 : 5) + row] = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		StringBuilder body = new StringBuilder();
		synchronized (this) {
			for (int row = 0; row < 5; row++) {
				if (sent[row] != null && sent[5 + row] != null) {
					offer(sent[row], Integer.parseInt(sent[5 + row].trim()));
				}
			}
			for (int i = 0; i < 5; i++) {
				body.append(names[i]).append("-*-").append(scores[i]).append("\r\n");
			}
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Puts a score in its place unless the same one is there or it beats none. */
	private void offer(String name, int score) {
		for (int i = 0; i < 5; i++) {
			if (names[i].equals(name) && scores[i] == score) {
				return;
			}
		}
		for (int i = 0; i < 5; i++) {
			if (score > scores[i]) {
				System.arraycopy(names, i, names, i + 1, 4 - i);
				System.arraycopy(scores, i, scores, i + 1, 4 - i);
				names[i] = name;
				scores[i] = score;
				return;
			}
		}
	}
}
