/*
 * Stand-in for the app's backend, which cannot be had here. It serves the requests the app's own code
 * makes (check-in, plan export, push registration, incident reports, banners, message and report logs)
 * on this machine, from the plans and the backend.json that it loads at start, and it keeps what the
 * app sends. Run it alone with the README's command (main: [port] [data folder]), and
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
        String guid, title, authType, password, xml, library, orgId, depends;
        int version;
        /** EventID -> AllowAnonymousYN of the events that carry a CGReportSpec. */
        final Map<String, String> reportEvents = new HashMap<>();
    }

    final Map<String, Plan> plans = new LinkedHashMap<>();
    public final JSONObject config;
    public final List<JSONObject> checkins = new ArrayList<>();
    public final Map<String, Map<String, String>> pushRegistrations = new LinkedHashMap<>();
    public final List<Map<String, String>> reports = new ArrayList<>();
    public final List<String> downloads = new ArrayList<>();
    public final List<Map<String, String>> exportRequests = new ArrayList<>();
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
            p.library = tag(p.xml, "IsLibraryFlag");
            p.orgId = tag(p.xml, "OrgID");
            p.depends = tag(p.xml, "DependPubGUIDlist").toLowerCase();
            Matcher ev = Pattern.compile("<CGEvent>(.*?)</CGEvent>", Pattern.DOTALL).matcher(p.xml);
            while (ev.find()) {
                if (ev.group(1).contains("<CGReportSpec>")) p.reportEvents.put(tag(ev.group(1), "EventID"), tag(ev.group(1), "AllowAnonymousYN"));
            }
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
                    answer = register(form(body));
                } else if (path.endsWith("/IRsubmit/default.aspx") || path.endsWith("/IncidentReport/")) {
                    answer = report(reportFields(body, ex.getRequestHeaders().getFirst("Content-Type")));
                } else if (path.endsWith("/BannerExport/")) {
                    answer = banner(form(body));
                    type = "text/xml; charset=utf-8";
                } else if (path.endsWith("/PushMessageLog/")) {
                    answer = messageLog(form(body));
                } else if (path.endsWith("/IncidentReportLog/")) {
                    answer = reportLog(form(body));
                } else {
                    answer = "<html><body>" + path + "</body></html>";
                }
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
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
        out.put("PrefsPlaybooks", acct != null ? acct.optString("prefsPlaybooks") : "");
        out.put("NeedsPrivacyAgreement", acct != null ? acct.optString("needsPrivacyAgreement", "N") : "N");
        Map<String, Integer> local = new HashMap<>();
        JSONArray localPubs = req.optJSONArray("LocalPubs");
        for (int i = 0; localPubs != null && i < localPubs.length(); i++) {
            JSONObject lp = localPubs.getJSONObject(i);
            local.put(lp.optString("PubGUID").toLowerCase(), lp.optInt("PubVersion", 0));
        }
        JSONArray update = new JSONArray(), remove = new JSONArray();
        int needPin = 0;
        Map<String, Integer> held = new HashMap<>(local);
        for (Map.Entry<String, Integer> e : local.entrySet()) {
            Plan p = plans.get(e.getKey());
            // gone from the server, or a user-list plan that the signed-in account is not on
            if (p == null || p.authType.toLowerCase().contains("userlist") && !listed(acct, "userListPubs", p.guid)) {
                remove.put(new JSONObject().put("PubGUID", p == null ? e.getKey() : p.guid));
                held.remove(e.getKey());
                continue;
            }
            if (p.version > e.getValue()) {
                update.put(new JSONObject().put("PubGUID", p.guid).put("Version", String.valueOf(p.version))
                        .put("IsLibraryFlag", p.library).put("AuthType", p.authType));
            }
            if (p.authType.toLowerCase().contains("pin") && "N".equals(req.optString("hasPINset"))) needPin++;
        }
        // the plan lists go out only when they hold something: CheckinSync takes their mere presence
        // as "plans changed" and then holds back the poll prompt
        putIfAny(out, "UpdatePub", update);
        putIfAny(out, "RemovePub", remove);
        out.put("needPINcount", String.valueOf(needPin));
        putIfAny(out, "AddUserListPub", missing(acct, "userListPubs", local));
        putIfAny(out, "LibraryPub", missing(acct, "libraryPubs", local));
        JSONArray appBanner = new JSONArray();
        if (config.has("appBanner")) appBanner.put(new JSONObject().put("AppBannerHTML", config.getString("appBanner")));
        out.put("AppBanner", appBanner);
        List<String> localBanners = new ArrayList<>();
        JSONArray lb = req.optJSONArray("LocalBanners");
        for (int i = 0; lb != null && i < lb.length(); i++) localBanners.add(lb.getJSONObject(i).optString("BannerGUID").toUpperCase());
        JSONArray pubBanners = new JSONArray();
        JSONArray banners = config.optJSONArray("banners");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject b = banners.getJSONObject(i);
            if (held.containsKey(b.getString("pubGuid").toLowerCase()) && !localBanners.contains(b.getString("guid").toUpperCase())) {
                pubBanners.put(new JSONObject().put("BannerGUID", b.getString("guid")).put("PubGUID", b.getString("pubGuid"))
                        .put("ShowOnSubMenusYN", b.optString("showOnSubMenus", "N")).put("ValidThru", b.optString("validThru")));
            }
        }
        out.put("PubBanner", pubBanners);
        out.put("Polls", forPlans(config.optJSONArray("polls"), held));
        out.put("Chats", forPlans(config.optJSONArray("chats"), held));
        out.put("Tasklists", forPlans(config.optJSONArray("tasklists"), held));
        return out;
    }

    static void putIfAny(JSONObject out, String key, JSONArray list) throws JSONException {
        if (list.length() > 0) out.put(key, list);
    }

    /** Whether the account's list of one kind names the plan. */
    static boolean listed(JSONObject acct, String kind, String guid) throws JSONException {
        JSONArray guids = acct == null ? null : acct.optJSONArray(kind);
        for (int i = 0; guids != null && i < guids.length(); i++) {
            if (guids.getString(i).equalsIgnoreCase(guid)) return true;
        }
        return false;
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

    /** The entries of a config list whose PubGUID is one of the device's plans, with that plan's title. */
    JSONArray forPlans(JSONArray all, Map<String, Integer> local) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            String guid = o.optString("PubGUID").toLowerCase();
            if (local.containsKey(guid) && plans.containsKey(guid)) out.put(new JSONObject(o.toString()).put("PubTitle", plans.get(guid).title));
        }
        return out;
    }

    String pubExport(Map<String, String> f) throws JSONException {
        exportRequests.add(f);
        String guid = f.getOrDefault("PubGUID", "").toLowerCase();
        Plan p = plans.get(guid);
        JSONObject a = signedIn(f.get("email_address"), f.get("password"));
        String authType = f.getOrDefault("authtype", "").toLowerCase();
        Plan ref = plans.get(f.getOrDefault("RefGUID", "").toLowerCase());
        String error = null;
        if (p == null) {
            error = "Crisis Plan not found.";
        } else if (p.library.equals("Y")) {
            // a library plan comes through a plan that depends on it (RefGUID, with that plan's
            // password or its user list), or to an account that the library is given to
            boolean viaRef = ref != null && ref.depends.contains(guid) && (authType.equals("refpass")
                    ? ref.password.equals(f.get("RefPass")) : authType.equals("refugis") && listed(a, "userListPubs", ref.guid));
            if (!viaRef && !listed(a, "libraryPubs", guid)) error = "User Not Authorized for Crisis Plan.";
        } else if (p.authType.equalsIgnoreCase("password") && !p.password.equals(f.get("PubPass"))) {
            error = "Password required for Crisis Plan.";
        } else if (p.authType.toLowerCase().contains("userlist") && !listed(a, "userListPubs", guid)) {
            error = "User Not Authorized for Crisis Plan.";
        }
        if (error != null) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Pub>\n<PubGUID>" + guid + "</PubGUID>\n<Error>" + error + "</Error>\n</Pub>\n";
        }
        downloads.add(guid);
        if (!p.library.equals("Y")) return p.xml;
        // the library keeps how it was reached, so that the app can fetch its updates the same way
        boolean viaRef = authType.startsWith("ref") && ref != null;
        return p.xml.replaceFirst("<AuthType>[^<]*</AuthType>", Matcher.quoteReplacement("<AuthType>" + (viaRef ? authType : "userlist") + "</AuthType>"))
                .replaceFirst("<RefGUID>[^<]*</RefGUID>", Matcher.quoteReplacement("<RefGUID>" + (viaRef ? ref.guid : "") + "</RefGUID>"))
                .replaceFirst("<RefPass>[^<]*</RefPass>", Matcher.quoteReplacement("<RefPass>" + (viaRef ? esc(f.getOrDefault("RefPass", "")) : "") + "</RefPass>"));
    }

    /** The organisation's plans (libraries aside) that the device does not hold, each a link the add-playbook page hands back. */
    String orgTree(String body) {
        StringBuilder html = new StringBuilder("<html><body><h3>Playbooks</h3><ul>");
        String held = body.toLowerCase() + "&";
        String org = form(body).getOrDefault("OrgID", "");
        for (Plan p : plans.values()) {
            if (!p.orgId.equals(org) || p.library.equals("Y") || held.contains("pubguid=" + p.guid + "&")) continue;
            html.append("<li><a href=\"icoc:?PubGUID=").append(p.guid).append("&amp;AuthType=").append(enc(p.authType))
                    .append("&amp;PubTitle=").append(enc(p.title)).append("\">").append(esc(p.title)).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    /** Keeps the device's push registration (token, platform, app) under its device id. */
    String register(Map<String, String> f) {
        String device = f.getOrDefault("deviceid", "");
        if (device.isEmpty() || f.getOrDefault("devtoken", "").isEmpty()) return "Error: deviceid and devtoken are required.";
        pushRegistrations.put(device, f);
        return "Registered " + device + " (" + f.get("plt") + ")";
    }

    /** The fields of a report: the app's JSON {formJSON, filesJSON}, or the report page's form post. */
    static Map<String, String> reportFields(String body, String contentType) throws JSONException {
        String ct = contentType == null ? "" : contentType;
        Map<String, String> out = new LinkedHashMap<>();
        if (body.trim().startsWith("{")) {
            JSONObject json = new JSONObject(body);
            JSONObject formJson = json.optJSONObject("formJSON");
            for (java.util.Iterator<String> k = formJson == null ? null : formJson.keys(); k != null && k.hasNext(); ) {
                String key = k.next();
                out.put(key, formJson.optString(key));
            }
            JSONArray files = json.optJSONArray("filesJSON");
            out.put("files", String.valueOf(files == null ? 0 : files.length()));
        } else if (ct.contains("multipart/form-data")) {
            String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
            int files = 0;
            for (String part : body.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (!name.find()) continue;
                if (part.substring(0, split).contains("filename=\"") ) {
                    if (!part.substring(0, split).contains("filename=\"\"")) files++;
                    continue;
                }
                String value = part.substring(split + 4);
                out.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
            out.put("files", String.valueOf(files));
        } else {
            out.putAll(form(body));
        }
        return out;
    }

    /** Stores a report for a plan's report event; anonymous only where the event allows it. */
    String report(Map<String, String> r) throws JSONException {
        Plan p = plans.get(r.getOrDefault("ICORF_PubGUID", "").toLowerCase());
        String anonymous = p == null ? null : p.reportEvents.get(r.getOrDefault("ICORF_EventID", ""));
        if (anonymous == null) return "Report not accepted: no such report form in the plan.";
        if (!anonymous.equalsIgnoreCase("Y") && signedIn(r.get("ICORF_email_address"), r.get("ICORF_password")) == null) {
            return "Report not accepted: this form needs a signed-in account.";
        }
        r.remove("ICORF_password");
        r.put("received", new java.text.SimpleDateFormat("M/d/yyyy h:mm:ss a", java.util.Locale.US).format(new java.util.Date()));
        reports.add(r);
        return "<html><body><h3>Thank you</h3><p>Incident report " + reports.size() + " generated for "
                + esc(p.title) + ".</p></body></html>";
    }

    String banner(Map<String, String> f) throws JSONException {
        String guid = f.get("BannerGUID");
        int width = 320;
        try {
            width = Math.max(1, Math.min(2000, Integer.parseInt(f.getOrDefault("width", "320").trim())));
        } catch (NumberFormatException e) {
            // keep the default width
        }
        int height = Math.max(1, width / 5);
        JSONArray banners = config.optJSONArray("banners");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject b = banners.getJSONObject(i);
            if (b.getString("guid").equalsIgnoreCase(guid)) {
                String png = Base64.getEncoder().encodeToString(solidPng(b.optString("muteColor", "#3366AA"), width, height));
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><CGBanner BannerGUID=\"" + b.getString("guid") + "\">"
                        + "<action>" + b.optString("action") + "</action><HTMLcontent>" + esc(b.optString("html")) + "</HTMLcontent>"
                        + "<Graphic type=\"png\" height=\"" + height + "\" width=\"" + width + "\">" + png + "</Graphic>"
                        + "<TextColor>" + b.optString("textColor") + "</TextColor><MuteColor>" + b.optString("muteColor") + "</MuteColor></CGBanner>";
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error>Banner not found</Error>";
    }

    /** Push messages (or, with Poll=Y, the active polls) held for the plans named. */
    String messageLog(Map<String, String> f) throws JSONException {
        List<String> guids = java.util.Arrays.asList(f.getOrDefault("PubGUID", "").toLowerCase().split(","));
        boolean polls = "Y".equals(f.get("Poll"));
        JSONArray all = polls ? config.optJSONArray("polls") : config.optJSONArray("messages");
        StringBuilder html = new StringBuilder("<html><body><h3>" + (polls ? "Active polls" : "Messages") + "</h3><ul>");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (guids.contains(m.optString("PubGUID").toLowerCase())) {
                Plan p = plans.get(m.optString("PubGUID").toLowerCase());
                html.append("<li><b>").append(esc(p == null ? "" : p.title)).append("</b> ").append(esc(m.optString("date")))
                        .append("<br>").append(esc(m.optString(polls ? "PollName" : "text"))).append("</li>\n");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    /** The reports sent from the device (VendorUUID is its ANDROID_ID) or by the account (em). */
    String reportLog(Map<String, String> f) {
        String device = f.getOrDefault("VendorUUID", ""), email = f.getOrDefault("em", "");
        StringBuilder html = new StringBuilder("<html><body><h3>Incident reports</h3><ol>");
        for (Map<String, String> r : reports) {
            boolean mine = !device.isEmpty() && (device.equals(r.get("ICORF_VendorUUID")) || device.equals(r.get("ICORF_DeviceName")))
                    || !email.isEmpty() && email.equalsIgnoreCase(r.get("ICORF_email_address"));
            if (!mine) continue;
            html.append("<li><b>").append(esc(r.getOrDefault("ICORF_EventName", ""))).append("</b> (")
                    .append(esc(r.getOrDefault("ICORF_PlanName", ""))).append(") ").append(esc(r.get("received"))).append("</li>");
        }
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

    /** A PNG of one colour (#RRGGBB) at the size asked: the banner's graphic. */
    static byte[] solidPng(String color, int width, int height) {
        int rgb = Integer.parseInt(color.replace("#", "").substring(0, 6), 16);
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) img.setRGB(x, y, rgb);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
