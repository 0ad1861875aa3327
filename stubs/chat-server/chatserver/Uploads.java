/*
 * Part of the chat server stand-in (see ChatServer): the picture and video files. The multipart
 * uploads of a picture (k150, ImageUploadThread) and of a video (k151, VideoSendDialog), the video
 * checks (k139 may a video be sent, k140 its saving cost and saved), and the stored files served
 * back by name under every folder the app loads them from (k295, k296, the grid's and near rows').
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Uploads {
    /** the stored files by folder and name ("k296/101_1.jpg") */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** users whose app can't receive videos: a video to them is denied */
    public final Set<String> noVideo = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastFile = new AtomicInteger();

    static void register(ChatServer server) {
        Uploads uploads = server.uploads;
        server.http.createContext("/k150.php", exchange -> uploads.imageUpload(server, exchange));
        server.http.createContext("/k151.php", exchange -> uploads.videoUpload(server, exchange));
        for (String folder : new String[]{"k295", "k296", "pathThumbnail", "nearPhotoPath", "gridPhotoPath"}) {
            server.http.createContext("/" + folder + "/", exchange -> uploads.serve(exchange));
        }
        server.route("k139", uploads::videoCheck);
        server.route("k140", uploads::videoSave);
    }

    /** One part of a multipart body: its field name, file name (or null) and bytes. */
    private static final class Part {
        String name, fileName;
        byte[] data;
    }

    /** The parts of a multipart/form-data body; the app quotes names with ' or ". */
    private static Map<String, Part> parts(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps one char per byte
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = chunk.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Part part = new Part();
            for (String line : chunk.substring(0, head).split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition")) continue;
                part.name = attribute(line, "name");
                part.fileName = attribute(line, "filename");
            }
            String data = chunk.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            part.data = data.getBytes(StandardCharsets.ISO_8859_1);
            if (part.name != null) parts.put(part.name, part);
        }
        return parts;
    }

    private static String attribute(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[; ])" + key + "=['\"]([^'\"]*)['\"]").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static void write(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * A picture: the part "uploadedfile", its file name the login "index_key". The reply is the
     * body alone, which the app reads whole: the stored file's name, or "fail".
     */
    private void imageUpload(ChatServer server, HttpExchange exchange) throws IOException {
        Part part = parts(exchange).get("uploadedfile");
        String reply = "fail";
        if (part != null && part.fileName != null && part.data.length > 0) {
            String[] login = part.fileName.split("_", 2);
            ChatServer.User user = server.login(Map.of("k212", login[0], "k213", login.length > 1 ? login[1] : ""));
            if (user != null) {
                reply = user.index + "_" + lastFile.incrementAndGet() + ".jpg";
                files.put("k296/" + reply, part.data);
            }
        }
        server.lastRequest.put("k150", Map.of("file", reply));
        write(exchange, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** A video: the part "video_field" beside the login k212/k213; tagSuccess holds the stored name. */
    private void videoUpload(ChatServer server, HttpExchange exchange) throws IOException {
        Map<String, Part> parts = parts(exchange);
        Part video = parts.get("video_field");
        Map<String, String> login = new LinkedHashMap<>();
        for (String key : new String[]{"k212", "k213"}) {
            if (parts.containsKey(key)) login.put(key, new String(parts.get(key).data, StandardCharsets.UTF_8));
        }
        ChatServer.User user = server.login(login);
        ChatServer.Reply reply = new ChatServer.Reply();
        if (user == null) {
            reply.text("tagFail", "k288");
        } else if (video == null || video.fileName == null || video.data.length == 0) {
            reply.text("tagFail", "format_err");
        } else {
            String ext = video.fileName.contains(".") ? video.fileName.substring(video.fileName.lastIndexOf('.')) : "";
            String name = user.index + "_" + lastFile.incrementAndGet() + ext;
            files.put("k296/" + name, video.data);
            reply.text("tagSuccess", name);
        }
        server.lastRequest.put("k151", login);
        write(exchange, 200, "text/xml; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A stored file (all are kept under k296) by its name under any folder, or 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] bytes = files.get("k296" + path.substring(path.lastIndexOf('/')));
        if (bytes == null) {
            write(exchange, 404, "text/plain", new byte[0]);
        } else {
            write(exchange, 200, "application/octet-stream", bytes);
        }
    }

    /** May the user send the partner (k301) a video: videoAllowed, or denied when the partner's app can't take one. */
    private void videoCheck(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        if (server.login(params) == null) {
            reply.text("videoCheck", "k288");
            return;
        }
        String partner = params.getOrDefault("k301", "");
        boolean allowed = server.users.containsKey(partner) && !noVideo.contains(partner);
        reply.text("videoCheck", allowed ? "videoAllowed" : "denied");
    }

    /**
     * cmdVideoCheck: can the user pay for saving a video; cmdVideoSaved: the points are spent. The
     * cost is the config's tier (sizes k251-253 in MB, costs k254-256) of the size keyFileSize.
     */
    private void videoSave(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        ChatServer.User user = server.login(params);
        if (user == null) {
            ChatServer.notLoggedIn(reply);
            return;
        }
        long mb = Long.parseLong(params.getOrDefault("keyFileSize", "0")) / 1048576;
        int cost = 0;
        for (int tier = 0; tier < 3; tier++) {
            if (mb >= Integer.parseInt(server.config.get("k" + (251 + tier)))) cost = Integer.parseInt(server.config.get("k" + (254 + tier)));
        }
        if ("cmdVideoSaved".equals(params.get("keyCommand"))) {
            user.points = Math.max(0, user.points - cost);
            return;
        }
        reply.text("cmdVideoCheck", user.points >= cost ? "reasonOk" : "reasonNoCash");
    }
}
