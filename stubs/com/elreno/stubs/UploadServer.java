/*
 * Stand-in for the weld-record upload server, which cannot be had here. A small HTTP server on
 * this machine that takes UploadWeldService's multipart POST, reads its parts, keeps the uploaded
 * zip, and answers JSON: {"status":"success"} when the supervisor email (email_1), the weld number
 * and a readable zip in the "file" part are there, otherwise a "failed" status with the reason.
 */
package com.elreno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UploadServer {

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final HttpServer server;
	private final File uploads;

	/** Text parts of the last request, by name. */
	public volatile Map<String, String> fields = new HashMap<String, String>();
	/** Entry names of the last zip received, empty when it could not be read. */
	public volatile List<String> zipEntries = new ArrayList<String>();

	/**
	 * Serves the path of url on 127.0.0.1 and the port of url; kept zips go into uploads.
	 */
	public UploadServer(String url, File uploads) throws IOException {
		URI uri = URI.create(url);
		this.uploads = uploads;
		uploads.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
		server.createContext(uri.getPath(), this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<String, String>();
		byte[] zip = null;
		String zipName = null;
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at >= 0) {
			String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
			for (String part : body.split(Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) {
					continue;
				}
				String headers = part.substring(0, split);
				String value = part.substring(split + 4);
				if (value.endsWith("\r\n")) {
					value = value.substring(0, value.length() - 2);
				}
				Matcher name = NAME.matcher(headers);
				if (!name.find()) {
					continue;
				}
				Matcher fileName = FILE_NAME.matcher(headers);
				if (fileName.find()) {
					zipName = new File(fileName.group(1)).getName();
					zip = value.getBytes(StandardCharsets.ISO_8859_1);
				} else {
					parts.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1),
							StandardCharsets.UTF_8));
				}
			}
		}
		List<String> entries = readZip(zip);
		fields = parts;
		zipEntries = entries;
		String problem = null;
		if (isBlank(parts.get("email_1"))) {
			problem = "email_1 is missing";
		} else if (isBlank(parts.get("weld_number"))) {
			problem = "weld_number is missing";
		} else if (entries.isEmpty()) {
			problem = "file is not a readable zip";
		}
		if (problem == null) {
			Files.write(new File(uploads, zipName).toPath(), zip);
		}
		byte[] answer = (problem == null ? "{\"status\":\"success\"}"
				: "{\"status\":\"failed\",\"message\":\"" + problem + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static List<String> readZip(byte[] zip) {
		List<String> entries = new ArrayList<String>();
		if (zip == null) {
			return entries;
		}
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				in.readAllBytes();
				entries.add(entry.getName());
			}
		} catch (IOException e) {
			entries.clear();
		}
		return entries;
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
