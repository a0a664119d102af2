/*
 * Stand-in for the Mainframe Projects REST service: an HTTP server that serves a projects JSON file (an array of
 * projects), read again at each request.
 *   GET  /projects  answers {"data": [...the projects of the file...]}
 *   POST /check     reads {"project", "me", "versions"} and answers {"data": "EXISTS"} or {"data": "NOT_EXISTS"}
 * Run: java ... com.ez.eclient.service.rsrv.mfprojects.MainframeProjectsServer PORT PROJECTS_FILE
 */
package com.ez.eclient.service.rsrv.mfprojects;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class MainframeProjectsServer {

    public static final String LIST_PATH = "/projects";
    public static final String CHECK_PATH = "/check";

    /** Starts the server on the port (0: a free one) of this machine's loopback address. */
    public static HttpServer start(int port, Path projectsFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(LIST_PATH, ex -> {
            if (!"GET".equals(ex.getRequestMethod())) {
                answer(ex, 405, "{}");
                return;
            }
            answer(ex, 200, Json.createObjectBuilder().add("data", read(projectsFile)).build().toString());
        });
        server.createContext(CHECK_PATH, ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "{}");
                return;
            }
            String project;
            try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                project = Json.createReader(r).readObject().getString("project");
            } catch (RuntimeException e) {
                answer(ex, 400, "{}");
                return;
            }
            String state = "NOT_EXISTS";
            for (JsonValue v : read(projectsFile)) {
                if (project.equals(((JsonObject) v).getString("name", null))) {
                    state = "EXISTS";
                }
            }
            answer(ex, 200, Json.createObjectBuilder().add("data", state).build().toString());
        });
        server.start();
        return server;
    }

    private static JsonArray read(Path projectsFile) throws IOException {
        try (Reader r = Files.newBufferedReader(projectsFile)) {
            return Json.createReader(r).readArray();
        }
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: MainframeProjectsServer PORT PROJECTS_FILE");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        String base = "http://localhost:" + server.getAddress().getPort();
        System.out.println("Mainframe Projects stand-in serving " + args[1] + ": list " + base + LIST_PATH + ", check " + base + CHECK_PATH);
    }
}
