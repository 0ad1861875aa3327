/*
 * Stand-in for the ad server that com.rentanix.adlib calls (AdConstants.initUrl, then the URLs of
 * its config reply). Not the real service: a small HTTP server on 127.0.0.1 that answers the
 * config request in the shape ConfigManager parses (with every URL pointing back at itself), ad
 * requests with one plain ad in the shape cache2.AdLoader and ImageAdLoader parse (an HTML banner
 * for prod 1, an image interstitial for prod 2), the image and the promo dialog page, and counts
 * the impression and click calls it receives.
 */
package adlibserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class AdlibServer {
    private static AdlibServer instance;

    public final String base;
    public final AtomicInteger configRequests = new AtomicInteger();
    public final AtomicInteger adRequests = new AtomicInteger();
    public final AtomicInteger impressions = new AtomicInteger();
    public final AtomicInteger clicks = new AtomicInteger();

    /** What the next config orders. */
    public volatile boolean adsEnabled = true;
    public volatile int bannerSec = 20;
    public volatile boolean dailyCap = true;
    public volatile String positions = "[]";
    public volatile String dialogs = "[]";
    /** The interstitial schedule's platform keys (a JSON array), or none. */
    public volatile String isetting = null;
    /** Whether ad requests get an ad. */
    public volatile boolean fill = true;

    /** The one server of this process, on a free port of 127.0.0.1. */
    public static synchronized AdlibServer start() throws Exception {
        if (instance == null) instance = new AdlibServer();
        return instance;
    }

    private AdlibServer() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        // the first answers are slow to build; build them once before the app's 1 s timeouts count
        config("warm-up");
        ad(new HashMap<String, String>());
        image();
        new java.net.URL(base + "/warm-up").openConnection().getHeaderField(0);
    }

    /** Back to what a fresh server orders, counts at zero. */
    public void reset() {
        adsEnabled = true;
        bannerSec = 20;
        dailyCap = true;
        positions = "[]";
        dialogs = "[]";
        isetting = null;
        fill = true;
        configRequests.set(0);
        adRequests.set(0);
        impressions.set(0);
        clicks.set(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        String type = "application/json";
        byte[] body;
        if (path.equals("/init") || path.equals("/config")) {
            configRequests.incrementAndGet();
            body = config(p.get("key")).getBytes("UTF-8");
        } else if (path.equals("/ad")) {
            adRequests.incrementAndGet();
            body = ad(p).getBytes("UTF-8");
        } else if (path.equals("/imp")) {
            impressions.incrementAndGet();
            body = "ok".getBytes("UTF-8");
            type = "text/plain";
        } else if (path.equals("/click")) {
            clicks.incrementAndGet();
            body = "<html><body>Advertiser page</body></html>".getBytes("UTF-8");
            type = "text/html";
        } else if (path.equals("/ad.png")) {
            body = image();
            type = "image/png";
        } else if (path.equals("/dialog")) {
            body = ("<html><body><p>Promo</p><a href=\"" + base + "/click?ad=dialog\">Open</a>"
                    + " <a href=\"adlib://close\">Close</a></body></html>").getBytes("UTF-8");
            type = "text/html";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private String config(String key) {
        int order = adsEnabled ? 1 : 0;
        String inters = "{\"interstitial\":" + positions + ",\"dialogs\":" + dialogs + "}";
        return "{\"result\":\"0\",\"data\":{\"interval\":600,"
                + "\"xcommon\":{\"config_url\":\"" + base + "/config\",\"click_url\":\"" + base + "/click\"},"
                + "\"xsmart\":{\"request_url\":\"" + base + "/ad\",\"demo_url\":\"" + base + "/ad?demo=Y\","
                + "\"inters_order\":" + order + ",\"banner_order\":" + order + ",\"banner_time\":" + bannerSec + "},"
                + "\"xpreload\":{\"interval\":600,\"check\":7200,\"display\":604800},"
                + "\"xschedule\":{\"setting\":[{\"aid\":\"7\",\"sec\":" + bannerSec + "}],\"optimization\":\"N\","
                + "\"inters\":" + quote(inters) + ",\"dlg\":\"campaign-" + key + "\",\"dlg_url\":\"" + base + "/dialog\","
                + (isetting == null ? "" : "\"isetting\":" + isetting + ",") + "\"inters_use\":100,\"banner_use\":100,\"inters_daily_freq\":\"" + (dailyCap ? "Y" : "N") + "\"}}}";
    }

    private String ad(Map<String, String> p) {
        if (!fill) return "{\"result\":\"0\",\"data\":{\"interval\":60,\"count\":0}}";
        int n = adRequests.get();
        String imp = base + "/imp?ad=" + n;
        String clk = base + "/click?ad=" + n;
        String ad = "1".equals(p.get("prod"))
                ? "{\"type\":0,\"adm\":" + quote("<html><body><a href=\"" + clk + "\">Banner ad " + n + "</a></body></html>")
                        + ",\"clk\":\"" + clk + "\",\"imp\":\"" + imp + "\"}"
                : "{\"type\":1,\"adm\":" + quote("<img src=\"" + base + "/ad.png\">") + ",\"img\":\"" + base
                        + "/ad.png\",\"clk\":\"" + clk + "\",\"imp\":\"" + imp + "\",\"bgcolor\":\"#202020\"}";
        return "{\"result\":\"0\",\"data\":{\"interval\":60,\"count\":1,\"ad\":" + ad + "}}";
    }

    private static byte[] image() throws java.io.IOException {
        BufferedImage img = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> params(HttpExchange ex) throws java.io.IOException {
        String q = ex.getRequestURI().getRawQuery();
        InputStream in = ex.getRequestBody();
        String body = new String(in.readAllBytes(), "UTF-8");
        Map<String, String> m = new HashMap<>();
        for (String part : ((q == null ? "" : q) + "&" + body).split("&")) {
            int i = part.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(part.substring(0, i), "UTF-8"), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
        }
        return m;
    }
}
