/*
 * Stand-in for the unstructured file store server, which cannot be had: a small HTTP server that serves a
 * folder. GET /fileext/list/{groupId} answers the files of the subfolder groupId as a JSON list of
 * {id, fileName, extension}; GET /fileext/{id} answers the bytes of that file.
 * Run: java -cp target/classes com.garvalio.framework.store.FileStoreServer [port] [folder]
 */
package com.garvalio.framework.store;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FileStoreServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		Path folder = Paths.get(args.length > 1 ? args[1] : "src/main/resources/bpmn");
		start(port, folder);
		System.out.println("file store serving " + folder.toAbsolutePath() + " on port " + port);
	}

	public static HttpServer start(int port, Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/fileext/", exchange -> {
			String id = exchange.getRequestURI().getPath().substring("/fileext/".length());
			if (id.startsWith("list/")) {
				String groupId = id.substring("list/".length());
				StringBuilder json = new StringBuilder("[");
				File[] files = root.resolve(groupId).normalize().toFile().listFiles(File::isFile);
				for (int i = 0; files != null && i < files.length; i++) {
					String name = files[i].getName();
					int dot = name.lastIndexOf('.');
					json.append(i > 0 ? "," : "").append("{\"id\":\"").append(groupId).append('/').append(name)
							.append("\",\"fileName\":\"").append(dot < 0 ? name : name.substring(0, dot))
							.append("\",\"extension\":\"").append(dot < 0 ? "" : name.substring(dot)).append("\"}");
				}
				answer(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			Path file = root.resolve(id).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				answer(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				return;
			}
			answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
