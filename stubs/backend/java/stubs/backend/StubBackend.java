/*
 * Stand-in for the app's backend, which cannot be had here. It serves the requests the app's own code
 * makes (check-in, plan export, push registration, incident reports, banners, message and report logs)
 * on this machine, from the plans and the backend.json that it loads at start, and it keeps what the
 * app sends. Run it alone: java -cp <test class path> stubs.backend.StubBackend [port] [data folder];
 * point the app at it with the system property incaseof.backend=http://127.0.0.1:<port>.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubBackend {
    /** A plan as served: its XML and the fields the server decides by. */
    static class Plan {
        String guid, title, authType, password, refPass, xml, library;
        int version;
    }

    final Map<String, Plan> plans = new LinkedHashMap<>();
    final JSONObject config;
    final List<JSONObject> checkins = new ArrayList<>();
    final Map<String, String> pushRegistrations = new LinkedHashMap<>();
    final List<String> reports = new ArrayList<>();
    final List<String> downloads = new ArrayList<>();
    private HttpServer server;

    public StubBackend(File dataDir) throws IOException, JSONException {
        config = new JSONObject(read(new File(dataDir, "backend.json")));
        File[] files = new File(dataDir, "plans").listFiles((d, n) -> n.endsWith(".xml"));
        java.util.Arrays.sort(files);
        for (File f : files) {
            Plan p = new Plan();
            p.xml = read(f);
            p.guid = tag(p.xml, "PubGUID").toLowerCase();
            p.version = Integer.parseInt(tag(p.xml, "Version"));
            p.title = tag(p.xml, "PubTitle");
            p.authType = tag(p.xml, "AuthType");
            p.password = tag(p.xml, "Password");
            p.refPass = tag(p.xml, "RefPass");
            p.library = tag(p.xml, "IsLibraryFlag");
            plans.put(p.guid, p);
        }
    }

    /** Starts serving on 127.0.0.1 (port 0 takes a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        System.out.println("stub backend at " + new StubBackend(data).start(port));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        String type = "text/html; charset=utf-8";
        try {
            synchronized (this) {
                if (path.endsWith("/ICCcheckin/")) {
                    answer = checkin(new JSONObject(body)).toString();
                    type = "application/json";
                } else if (path.endsWith("/PubExport/")) {
                    answer = pubExport(form(body));
                    type = "text/xml; charset=utf-8";
                } else if (path.endsWith("/ExportOrgTreePub/")) {
                    answer = orgTree(body);
                } else if (path.endsWith("/iOSregPush/")) {
                    Map<String, String> f = form(body);
                    pushRegistrations.put(f.get("deviceid"), f.get("devtoken"));
                    answer = "OK";
                } else if (path.endsWith("/IRsubmit/default.aspx") || path.endsWith("/IncidentReport/")) {
                    reports.add(body);
                    answer = "Incident report " + reports.size() + " generated.";
                } else if (path.endsWith("/BannerExport/")) {
                    answer = banner(form(body).get("BannerGUID"));
                    type = "text/xml; charset=utf-8";
                } else if (path.endsWith("/PushMessageLog/")) {
                    answer = messageLog(form(body));
                } else if (path.endsWith("/IncidentReportLog/")) {
                    answer = reportLog();
                } else {
                    answer = "<html><body>" + path + "</body></html>";
                }
            }
        } catch (JSONException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONObject account(String email) throws JSONException {
        JSONArray accounts = config.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equalsIgnoreCase(email)) return accounts.getJSONObject(i);
        }
        return null;
    }

    /** The account that the email and password name, or null. */
    JSONObject signedIn(String email, String password) throws JSONException {
        JSONObject a = email == null || email.isEmpty() ? null : account(email);
        return a != null && a.getString("password").equals(password) ? a : null;
    }

    JSONObject checkin(JSONObject req) throws JSONException {
        checkins.add(req);
        String email = req.optString("email_address");
        JSONObject acct = signedIn(email, req.optString("password"));
        JSONObject out = new JSONObject();
        out.put("authenticated", email.isEmpty() || acct != null ? "Y" : "N");
        out.put("PrefsPlaybooks", acct != null ? acct.optString("prefsPlaybooks", "default") : "default");
        out.put("NeedsPrivacyAgreement", acct != null ? acct.optString("needsPrivacyAgreement", "N") : "N");
        Map<String, Integer> local = new HashMap<>();
        JSONArray localPubs = req.optJSONArray("LocalPubs");
        for (int i = 0; localPubs != null && i < localPubs.length(); i++) {
            JSONObject lp = localPubs.getJSONObject(i);
            local.put(lp.getString("PubGUID").toLowerCase(), lp.optInt("PubVersion", 0));
        }
        JSONArray update = new JSONArray(), remove = new JSONArray();
        int needPin = 0;
        for (Map.Entry<String, Integer> e : local.entrySet()) {
            Plan p = plans.get(e.getKey());
            if (p == null) {
                remove.put(new JSONObject().put("PubGUID", e.getKey()));
                continue;
            }
            if (p.version > e.getValue()) {
                update.put(new JSONObject().put("PubGUID", p.guid).put("Version", String.valueOf(p.version))
                        .put("IsLibraryFlag", p.library).put("AuthType", p.authType));
            }
            if (p.authType.toLowerCase().contains("pin") && "N".equals(req.optString("hasPINset"))) needPin++;
        }
        out.put("UpdatePub", update).put("RemovePub", remove);
        out.put("needPINcount", String.valueOf(needPin));
        out.put("AddUserListPub", missing(acct, "userListPubs", local));
        out.put("LibraryPub", missing(acct, "libraryPubs", local));
        JSONArray appBanner = new JSONArray();
        if (config.has("appBanner")) appBanner.put(new JSONObject().put("AppBannerHTML", config.getString("appBanner")));
        out.put("AppBanner", appBanner);
        List<String> localBanners = new ArrayList<>();
        JSONArray lb = req.optJSONArray("LocalBanners");
        for (int i = 0; lb != null && i < lb.length(); i++) localBanners.add(lb.getJSONObject(i).getString("BannerGUID"));
        JSONArray pubBanners = new JSONArray();
        JSONArray banners = config.optJSONArray("banners");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject b = banners.getJSONObject(i);
            if (local.containsKey(b.getString("pubGuid").toLowerCase()) && !localBanners.contains(b.getString("guid"))) {
                pubBanners.put(new JSONObject().put("BannerGUID", b.getString("guid")).put("PubGUID", b.getString("pubGuid"))
                        .put("ShowOnSubMenusYN", b.optString("showOnSubMenus", "N")).put("ValidThru", b.optString("validThru")));
            }
        }
        out.put("PubBanner", pubBanners);
        out.put("Polls", forPlans(config.optJSONArray("polls"), local));
        out.put("Chats", forPlans(config.optJSONArray("chats"), local));
        out.put("Tasklists", forPlans(config.optJSONArray("tasklists"), local));
        return out;
    }

    /** The account's plans of one kind that the device does not hold yet. */
    JSONArray missing(JSONObject acct, String kind, Map<String, Integer> local) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray guids = acct == null ? null : acct.optJSONArray(kind);
        for (int i = 0; guids != null && i < guids.length(); i++) {
            Plan p = plans.get(guids.getString(i).toLowerCase());
            if (p != null && !local.containsKey(p.guid)) out.put(new JSONObject().put("PubGUID", p.guid).put("PubTitle", p.title));
        }
        return out;
    }

    /** The entries of a config list whose PubGUID is one of the device's plans. */
    static JSONArray forPlans(JSONArray all, Map<String, Integer> local) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (local.containsKey(o.optString("PubGUID").toLowerCase())) out.put(o);
        }
        return out;
    }

    String pubExport(Map<String, String> f) throws JSONException {
        String guid = f.getOrDefault("PubGUID", "").toLowerCase();
        Plan p = plans.get(guid);
        String error = null;
        if (p == null) {
            error = "Crisis Plan not found.";
        } else if (p.authType.equalsIgnoreCase("password") && !p.password.equals(f.get("PubPass"))) {
            error = "Password required for Crisis Plan.";
        } else if (p.authType.toLowerCase().startsWith("ref") && !p.refPass.equals(f.get("RefPass"))) {
            error = "Reference password required for Crisis Plan.";
        } else if (p.authType.toLowerCase().contains("userlist")) {
            JSONObject a = signedIn(f.get("email_address"), f.get("password"));
            JSONArray allowed = a == null ? null : a.optJSONArray("userListPubs");
            if (allowed == null || !allowed.toString().toLowerCase().contains("\"" + guid + "\"")) {
                error = "User Not Authorized for Crisis Plan.";
            }
        }
        if (error != null) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Pub>\n<PubGUID>" + guid + "</PubGUID>\n<Error>" + error + "</Error>\n</Pub>\n";
        }
        downloads.add(guid);
        return p.xml;
    }

    /** The plans that the device does not hold, each a link the add-playbook page hands back. */
    String orgTree(String body) {
        StringBuilder html = new StringBuilder("<html><body><h3>Playbooks</h3><ul>");
        String held = body.toLowerCase();
        for (Plan p : plans.values()) {
            if (held.contains("pubguid=" + p.guid + "&")  || held.endsWith("pubguid=" + p.guid)) continue;
            html.append("<li><a href=\"icoc:?PubGUID=").append(p.guid).append("&AuthType=").append(enc(p.authType))
                    .append("&PubTitle=").append(enc(p.title)).append("\">").append(p.title).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    String banner(String guid) throws JSONException {
        JSONArray banners = config.optJSONArray("banners");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject b = banners.getJSONObject(i);
            if (b.getString("guid").equalsIgnoreCase(guid)) {
                String png = Base64.getEncoder().encodeToString(solidPng(b.optString("muteColor", "#3366AA")));
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><CGBanner BannerGUID=\"" + b.getString("guid") + "\">"
                        + "<action>" + b.optString("action") + "</action><HTMLcontent>" + esc(b.optString("html")) + "</HTMLcontent>"
                        + "<Graphic type=\"png\" height=\"4\" width=\"4\">" + png + "</Graphic>"
                        + "<TextColor>" + b.optString("textColor") + "</TextColor><MuteColor>" + b.optString("muteColor") + "</MuteColor></CGBanner>";
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error>Banner not found</Error>";
    }

    /** Push messages (or, with Poll=Y, the active polls) held for the plans named. */
    String messageLog(Map<String, String> f) throws JSONException {
        String guids = f.getOrDefault("PubGUID", "").toLowerCase();
        boolean polls = "Y".equals(f.get("Poll"));
        JSONArray all = polls ? config.optJSONArray("polls") : config.optJSONArray("messages");
        StringBuilder html = new StringBuilder("<html><body><h3>" + (polls ? "Active polls" : "Messages") + "</h3><ul>");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (guids.contains(m.optString("PubGUID").toLowerCase())) {
                html.append("<li>").append(esc(m.optString(polls ? "PollName" : "text"))).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    String reportLog() {
        StringBuilder html = new StringBuilder("<html><body><h3>Incident reports</h3><ol>");
        for (String r : reports) html.append("<li>").append(esc(r)).append("</li>");
        return html.append("</ol></body></html>").toString();
    }

    static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String v = pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // the app sends some values unencoded: keep them as they came
            }
            out.put(pair.substring(0, eq), v);
        }
        return out;
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">", Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A 4x4 PNG of one colour (#RRGGBB): the banner's graphic. */
    static byte[] solidPng(String color) {
        int rgb = Integer.parseInt(color.replace("#", "").substring(0, 6), 16);
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) img.setRGB(x, y, rgb);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
