/*
 * Part of the chat server stand-in (see ChatServer): picture uploads (k150). The app posts one
 * multipart part, "uploadedfile", whose file name is the login (index_key); the file is kept in
 * memory and the reply's whole body is its new name ("fail" for an unknown login).
 */
package chatserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Uploads {
    private static final Pattern FIELD = Pattern.compile("name=['\"]([^'\"]*)['\"](?:; filename=['\"]([^'\"]*)['\"])?");

    /** stored files by name */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int lastNo = 0;

    static Uploads register(ChatServer server) {
        Uploads uploads = new Uploads();
        server.route("k150", uploads::image);
        return uploads;
    }

    /** A multipart body's parts: each field's content (bytes as ISO-8859-1), and its file name under name + ".filename". */
    static Map<String, String> parts(String contentType, byte[] body) {
        Map<String, String> params = new LinkedHashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher field = FIELD.matcher(head < 0 ? "" : part.substring(0, head));
            if (!field.find()) continue;
            String content = part.substring(head + 4);
            params.put(field.group(1), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
            if (field.group(2) != null) params.put(field.group(1) + ".filename", field.group(2));
        }
        return params;
    }

    void image(ChatServer server, Map<String, String> params, ChatServer.Reply reply) {
        String[] login = params.getOrDefault("uploadedfile.filename", "").split("_", 2);
        String data = params.get("uploadedfile");
        if (login.length < 2 || data == null || data.isEmpty()
                || server.login(Map.of("k212", login[0], "k213", login[1])) == null) {
            reply.raw("fail");
            return;
        }
        String name;
        synchronized (this) {
            name = "p" + (++lastNo) + ".jpg";
        }
        files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
        reply.raw(name);
    }
}
