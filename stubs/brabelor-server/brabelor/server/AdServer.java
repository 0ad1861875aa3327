/*
 * Stand-in for the offerwall ad server that com.brabelor calls (not the real service): a plain HTTP
 * server on 127.0.0.1. It keeps each partner's users, their points and completed ads in memory,
 * answers the API of AdSyncApiService as JSON (the partner named by the header partner_id), and
 * serves the partner page that FreePangPang opens (asked for under the SDK's partner domain, so it
 * is reached with this server as the HTTP proxy), the ads' detail pages and a thumbnail per ad.
 * Its catalogue is two plain ads: one to install, one action.
 */
package brabelor.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class AdServer
{
    static final class Ad
    {
        final int no, point, rgb;
        final String action, subject, pkg;

        Ad(int no, String action, String subject, String pkg, int point, int rgb)
        {
            this.no = no; this.action = action; this.subject = subject; this.pkg = pkg; this.point = point; this.rgb = rgb;
        }
    }

    static final class User
    {
        String partner, custId, uid;
        int point;
        final Set<Integer> done = new LinkedHashSet<>();
    }

    private final List<Ad> ads = List.of(
            new Ad(1, "install", "Install the puzzle game", "com.example.puzzle", 300, 0xD03020),
            new Ad(2, "action", "Sign up for the newsletter", null, 100, 0x2050D0));
    private final Map<String, User> users = new HashMap<>();
    private final List<String> partners = new ArrayList<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    private AdServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try
            {
                handle(ex);
            } catch (Exception e)
            {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one). */
    public static AdServer start(int port) throws IOException
    {
        return new AdServer(port);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public String url()
    {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        if (path.startsWith("/partner/"))
        {
            send(ex, 200, "text/html; charset=utf-8", page(path, p, ex).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/thumb/"))
        {
            Ad ad = ads.get(Integer.parseInt(path.replaceAll("\\D", "")) - 1);
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64; i++)
                img.setRGB(i % 8, i / 8, ad.rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
            return;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        String partner = ex.getRequestHeaders().getFirst("partner_id");
        User user = users.get(String.valueOf(p.get("uid_num")));
        if (partner == null)
            fail(r, 401, "no partner_id header");
        else if (path.equals("/check"))
        {
            user = users.values().stream()
                    .filter(u -> u.partner.equals(partner) && u.custId.equals(p.get("cust_id"))).findFirst().orElse(null);
            if (user == null)
            {
                user = new User();
                user.partner = partner;
                user.custId = p.get("cust_id");
                user.uid = String.valueOf(1001 + users.size());
                users.put(user.uid, user);
            }
            if (!partners.contains(partner))
                partners.add(partner);
            ok(r).put("DATA", Map.of("uid_num", user.uid, "partner_id", partner,
                    "pub_idx", String.valueOf(partners.indexOf(partner) + 1)));
        } else if (path.equals("/packages"))
        {
            List<String> pkgs = new ArrayList<>();
            for (Ad ad : ads)
                if (ad.pkg != null)
                    pkgs.add(ad.pkg);
            ok(r).put("PACKAGES_NUM", pkgs.size());
            r.put("DATA", pkgs);
        } else if (user == null || !user.partner.equals(partner))
            fail(r, 404, "unknown user");
        else if (path.equals("/ad_list"))
        {
            List<Map<String, Object>> open = new ArrayList<>(), done = new ArrayList<>();
            for (Ad ad : ads)
            {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ad_no", ad.no);
                m.put("ad_subject", ad.subject);
                m.put("front_point", user.done.contains(ad.no) ? (Object) ad.point : String.valueOf(ad.point));
                m.put("thumb_img", url() + "thumb/" + ad.no + ".png");
                m.put("detail_url", url() + "partner/detail.php?ad_no=" + ad.no);
                if (user.done.contains(ad.no))
                {
                    done.add(m);
                    continue;
                }
                m.put("ad_type", ad.action);
                m.put("ad_action", ad.action);
                m.put("ad_url", ad.pkg == null ? url() + "partner/detail.php?ad_no=" + ad.no : "market://details?id=" + ad.pkg);
                open.add(m);
            }
            ok(r).put("ad_list", open);
            r.put("banner_list", List.of());
            r.put("done_list", done);
            r.put("saving_point", user.point);
            r.put("point_name", "P");
            r.put("cs_url", url() + "partner/cs.php");
        } else if (path.equals("/point"))
            ok(r).put("POINT", user.point);
        else if (path.equals("/set_point"))
        {
            int point = user.point + Integer.parseInt(p.get("point"));
            if (point < 0)
                fail(r, 409, "not enough points");
            else
                ok(r).put("POINT", user.point = point);
        } else if (path.equals("/app_started") || path.equals("/action_completed"))
        {
            Ad ad = null;
            for (Ad a : ads)
                if (path.equals("/app_started") ? a.pkg != null && a.pkg.equals(p.get("package_name"))
                        : a.pkg == null && String.valueOf(a.no).equals(p.get("ad_no")))
                    ad = a;
            if (ad == null)
                fail(r, 404, "no such ad");
            else
            {
                // Final: 1 when this report completed the ad and gave its points, 0 when done before
                boolean first = user.done.add(ad.no);
                if (first)
                    user.point += ad.point;
                ok(r).put("Final", first ? 1 : 0);
            }
        } else if (path.equals("/vungle"))
            fail(r, 404, "no video ad");
        else
            fail(r, 404, "no such call");
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    /** The partner page (for the user its cookies name), an ad's detail page, the inquiry page. */
    private String page(String path, Map<String, String> p, HttpExchange ex)
    {
        StringBuilder b = new StringBuilder("<html><body>\n");
        if (path.equals("/partner/detail.php"))
        {
            Ad ad = ads.get(Integer.parseInt(p.get("ad_no")) - 1);
            b.append("<h1>").append(ad.subject).append("</h1><p>").append(ad.point).append(" P</p>\n");
            cmd(b, "set_ad", "set_ad&ad_no=" + ad.no);
            return b.append("</body></html>").toString();
        }
        if (path.equals("/partner/cs.php"))
            return b.append("<h1>Inquiries</h1></body></html>").toString();
        Map<String, String> cookies = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : header == null ? new String[0] : header.split(";\\s*"))
            cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
        String ci = null;
        for (String q : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
            if (q.startsWith("ci="))
                ci = URLDecoder.decode(q.substring(3), StandardCharsets.UTF_8);
        User u = users.get(cookies.get("FPP_UidNum"));
        if (u == null || !u.partner.equals(cookies.get("FPP_Partner")) || ci == null || !ci.equals(cookies.get("FPP_CustID")))
            return b.append("<h1>Unknown user</h1></body></html>").toString();
        b.append("<h1>").append(u.uid).append(": ").append(u.point).append(" P</h1>\n");
        cmd(b, "toast", "toast&text=" + URLEncoder.encode(u.point + " P", StandardCharsets.UTF_8));
        cmd(b, "clipboard", "clipboard&text=" + URLEncoder.encode(u.uid, StandardCharsets.UTF_8));
        for (Ad ad : ads)
        {
            if (u.done.contains(ad.no))
                continue;
            cmd(b, "set_ad_" + ad.no, "set_ad&ad_no=" + ad.no);
            if (ad.pkg == null)
                continue;
            cmd(b, "market_" + ad.no, "market&url=" + b64("market://details?id=" + ad.pkg));
            cmd(b, "installed_" + ad.no, "installed&package_name=" + ad.pkg);
            cmd(b, "intent_" + ad.no, "intent&package_name=" + ad.pkg);
            cmd(b, "packadd_" + ad.no, "packadd&package_name=" + ad.pkg);
        }
        cmd(b, "popopen", "popopen&pno=1");
        cmd(b, "browse", "browse&url=" + b64(url() + "partner/cs.php"));
        cmd(b, "advertising_id", "advertising_id");
        cmd(b, "device_id", "device_id");
        cmd(b, "close", "close");
        return b.append("</body></html>").toString();
    }

    /** A link whose script hands the app a command, as FreePangPang reads them from alerts. */
    private static void cmd(StringBuilder b, String id, String command)
    {
        b.append("<a id=\"").append(id).append("\" href=\"javascript:alert('app_cmd>action=")
                .append(command).append("')\">").append(id).append("</a>\n");
    }

    /** Base64 without padding: the app splits a command at each '='. */
    private static String b64(String s)
    {
        return Base64.getEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> ok(Map<String, Object> r)
    {
        r.put("Result", true);
        r.put("ResultCode", 0);
        return r;
    }

    private static void fail(Map<String, Object> r, int code, String msg)
    {
        r.put("Result", false);
        r.put("ResultCode", code);
        r.put("ResultMsg", msg);
        r.put("ResultOpen", 1);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException
    {
        String q = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String kv : ((q == null ? "" : q) + "&" + body).split("&"))
            if (kv.contains("="))
                p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
