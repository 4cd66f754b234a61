// Stand-in for the app backend host (accounts, dive-log handler, sites, comments, dive-computer
// lists, product registration, purchase verification): the paths under mobile/divePAL/,
// mobile/registration/ and mobile/iDiveComputer/ that BlueBuddyServerComm, DiveLogRequests and
// SuuntoDiveService call. State lives in this object from request to request; a login's session is
// a cookie. As a licence server it refuses: a login's token validates as Basic (level 0) only, and
// a purchase verification never answers OK (this stand-in holds no key to check Play signatures).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Answers HTTP requests on three path prefixes, all routed by install() to one synchronized
 * serve(). serve() parses the query and multipart body into a Form, strips the prefix to get an
 * endpoint name, finds the caller's Account from the session cookie, and dispatches. A reply
 * starting with "<" goes out as XML, any other as plain text, and an unknown path gets 404. A
 * single nextId counter numbers accounts, sites, sequences, dives, logs and registration serials
 * alike. Stored records are the request's own Form.values maps, and a log reaches its dive and
 * samples through its "diveId" value. Log-handler reads (site info, site filter, details, trail,
 * sequence) need no session, but every write does.
 */
public final class AppBackend {

    static final class Account {
        int id;
        String personalId, email, passwordHash;
        Map<String, String> owner;
    }

    static final class Dive {
        String id, sequenceId;
        Map<String, String> fields;
        byte[] samples, switches, events;
        List<Map<String, String>> tanks = new ArrayList<>();
    }

    static final class Site {
        String id;
        Map<String, String> fields;
        boolean pending = true;
        Map<Integer, Integer> ratings = new HashMap<>();
    }

    /** The fields a purchase verification needs (this host's and the class server's). */
    static final String[] PURCHASE_FIELDS = {"signedData", "signature", "productIdentifier", "mobile_app_id", "udid"};

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, List<String>> sequences = new HashMap<>();
    private final Map<String, Dive> dives = new HashMap<>();
    private final Map<String, Map<String, String>> logs = new LinkedHashMap<>();
    private final Map<String, Integer> logOwners = new HashMap<>();
    private final Map<String, byte[]> logImages = new HashMap<>();
    private final Map<String, List<String[]>> comments = new HashMap<>();
    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final Map<String, String> manufacturers = new LinkedHashMap<>();
    private final Map<String, String[]> computers = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private int nextId = 1;

    public static AppBackend install(StubServer s) {
        final AppBackend backend = new AppBackend();
        s.handle("/mobile/divePAL/", exchange -> backend.serve(exchange, "/mobile/divePAL/"));
        s.handle("/mobile/registration/", exchange -> backend.serve(exchange, "/mobile/registration/"));
        s.handle("/mobile/iDiveComputer/", exchange -> backend.serve(exchange, "/mobile/iDiveComputer/"));
        return backend;
    }

    /** A dive-computer maker in the catalogue the computer lists are served from. */
    public synchronized void addManufacturer(String id, String name) {
        manufacturers.put(id, name);
    }

    /** A dive computer (gear item) of a maker, with its store product identifier and its skin's folder in the companion app. */
    public synchronized void addComputer(String gearId, String manufacturerId, String name, String productId, String folder) {
        computers.put(gearId, new String[] {manufacturerId, name, productId, folder});
    }

    /** A site already approved on the server (as one proposed and approved earlier). Returns its id. */
    public synchronized String addSite(String name, String state, String country, double latitude, double longitude) {
        Site site = new Site();
        site.id = String.valueOf(nextId++);
        site.fields = new HashMap<>();
        site.fields.put("name", name);
        site.fields.put("state", state);
        site.fields.put("country", country);
        site.fields.put("latitude", String.format(Locale.US, "%.6f", latitude));
        site.fields.put("longitude", String.format(Locale.US, "%.6f", longitude));
        site.pending = false;
        sites.put(site.id, site);
        return site.id;
    }

    /** E-mail addresses a password reset was asked for, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    private synchronized void serve(HttpExchange exchange, String prefix) throws IOException {
        Form form = Form.read(exchange);
        String path = exchange.getRequestURI().getPath();
        String name = prefix.substring("/mobile/".length()) + path.substring(prefix.length());
        Account account = sessions.get(cookie(exchange));
        String reply;
        switch (name) {
            case "registration/RegisterNew.php": reply = register(form); break;
            case "registration/PasswordReset.php": reply = passwordReset(form); break;
            case "divePAL/user/LoginNew.php": reply = login(exchange, form, form.get("password"), "incorrect_login"); break;
            case "divePAL/user/LoginScubaEarth.php":
                reply = login(exchange, form, md5(form.get("password")), "incorrect_padi_login");
                break;
            case "divePAL/user/UserInfo.php": reply = userInfo(account); break;
            case "divePAL/user/Logout.php":
                sessions.remove(cookie(exchange));
                reply = "";
                break;
            case "iDiveComputer/AndroidInAppPurchase.php":
                reply = form.has(PURCHASE_FIELDS) ? "2" : "400";
                break;
            case "divePAL/GetAppStoreItem.php": reply = storeItem(form.get("gear_id")); break;
            case "divePAL/ComputerManufacturerList.php": reply = manufacturerList(); break;
            case "divePAL/ComputersForManufacturerDivePAL.php": reply = gearList(form.get("dcId")); break;
            // nothing is ever bought here (a verification never answers OK), so a user owns only gear "x"
            case "divePAL/UserComputersDivePAL.php": reply = gearList(null); break;
            case "divePAL/log/log_handler.php": reply = logHandler(form, account); break;
            case "divePAL/log/read_dive_log_comments.php": reply = readComments(form); break;
            case "divePAL/log/write_dive_log_comment.php": reply = writeComment(form, account); break;
            case "divePAL/log/upload_user_image.php": reply = uploadImage(form, account); break;
            case "divePAL/log/write_product_registration_new.php": reply = writeRegistration(form, account); break;
            case "divePAL/log/read_owner_information_new.php":
            case "divePAL/log/read_owner_information.php": reply = ownerInformation(account); break;
            case "divePAL/log/read_product_registration.php": reply = productRegistration(form); break;
            default:
                if (name.startsWith("divePAL/log/events/get-events/")) {
                    reply = events(name.substring("divePAL/log/events/get-events/".length()));
                } else if (name.startsWith("divePAL/log/events/write-events/")) {
                    reply = writeEvents(name.substring("divePAL/log/events/write-events/".length()), form, account);
                } else {
                    StubServer.reply(exchange, 404, "text/plain", "not found");
                    return;
                }
        }
        StubServer.reply(exchange, 200, reply.startsWith("<") ? "text/xml" : "text/plain", reply);
    }

    // --- accounts ---

    private String register(Form form) {
        String personalId = form.get("personalId"), email = form.get("email"), password = form.get("password");
        if (empty(personalId) || empty(email) || empty(password) || empty(form.get("first_name"))
                || empty(form.get("last_name"))) {
            return "all_fields_required";
        }
        if (personalId.length() < 3 || personalId.length() > 32) {
            return "username_bad_length";
        }
        if (accounts.containsKey(personalId.toLowerCase(Locale.US))) {
            return "username_taken";
        }
        for (Account other : accounts.values()) {
            if (other.email.equalsIgnoreCase(email)) {
                return "email_in_use";
            }
        }
        Account account = new Account();
        account.id = nextId++;
        account.personalId = personalId;
        account.email = email;
        account.passwordHash = password.toLowerCase(Locale.US);
        accounts.put(personalId.toLowerCase(Locale.US), account);
        return "ok. account created: " + account.id;
    }

    private String passwordReset(Form form) {
        String email = form.get("email");
        if (empty(email)) {
            return "all_fields_required";
        }
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                passwordResets.add(account.email);
                return "ok. password reset e-mail sent";
            }
        }
        return "email_does_not_exist";
    }

    private String login(HttpExchange exchange, Form form, String hash, String refusal) {
        String personalId = form.get("personalId");
        if (empty(personalId) || empty(hash) || empty(form.get("app_id"))) {
            return "missing_parameters";
        }
        Account account = accounts.get(personalId.toLowerCase(Locale.US));
        if (account == null || !account.passwordHash.equalsIgnoreCase(hash)) {
            return refusal;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        // the licence key for access level 0 (Basic): SHA-1 of the lowercase hash and '0'
        return sha1Hex(account.passwordHash + "0");
    }

    private String userInfo(Account account) {
        if (account == null) {
            return "not_logged_in";
        }
        return "<user id=\"" + account.id + "\">" + el("expiration_date", "0000-00-00 00:00:00")
                + el("liability_accepted", "0") + "</user>";
    }

    // --- computers ---

    private String storeItem(String gearId) {
        String[] computer = gearId == null ? null : computers.get(gearId);
        if (computer == null) {
            return "item_not_found";
        }
        return "<app_store_item>" + el("product_identifier", computer[2]) + "</app_store_item>";
    }

    private String manufacturerList() {
        StringBuilder xml = new StringBuilder("<manufacturers>");
        for (Map.Entry<String, String> maker : manufacturers.entrySet()) {
            xml.append("<manufacturer>").append(el("manufacturer_id", maker.getKey()))
                    .append(el("manufacturer_name", maker.getValue())).append("</manufacturer>");
        }
        return xml.append("</manufacturers>").toString();
    }

    private String gearList(String manufacturerId) {
        StringBuilder xml = new StringBuilder("<gearList>");
        for (Map.Entry<String, String[]> entry : computers.entrySet()) {
            String[] computer = entry.getValue();
            // a user's own list holds only gear "x", which the app counts as owned by everyone
            if (manufacturerId == null ? !"x".equals(entry.getKey()) : !manufacturerId.equals(computer[0])) {
                continue;
            }
            xml.append("<gearItem>").append(el("gearId", entry.getKey())).append(el("gearName", computer[1]))
                    .append(el("gearManufacturer", manufacturers.get(computer[0]))).append(el("gearIcon", ""))
                    .append(el("price", "0.99")).append(el("folder", computer[3])).append(el("owned", "N"))
                    .append("</gearItem>");
        }
        return xml.append("</gearList>").toString();
    }

    // --- dive log handler ---

    private String logHandler(Form form, Account account) {
        String action = form.get("action");
        if (action == null) {
            return "missing_parameters";
        }
        switch (action) {
            case "divesiteinfo": return siteInfo(form.get("siteId"), "1".equals(form.get("searchPending")));
            case "divesitesfilter": return siteFilter(form);
            case "userLogDetails": return logDetails(form.get("logId"));
            case "diveTrail": return diveTrail(form.get("logId"));
            case "diveSequenceInfo": return sequenceInfo(form.get("logId"));
            default: break;
        }
        if (account == null) {
            return "not_logged_in";
        }
        Dive dive = dives.get(form.get("diveId") == null ? "" : form.get("diveId"));
        switch (action) {
            case "wdlogsequence": {
                String id = String.valueOf(nextId++);
                sequences.put(id, new ArrayList<String>());
                return id;
            }
            case "wdlogdive": {
                List<String> sequence = sequences.get(form.get("seqId"));
                if (sequence == null) {
                    return "invalid_sequence";
                }
                if (dive == null) {
                    dive = new Dive();
                    dive.id = String.valueOf(nextId++);
                    dives.put(dive.id, dive);
                    sequence.add(dive.id);
                }
                dive.sequenceId = form.get("seqId");
                dive.fields = form.values;
                dive.samples = form.files.get("data");
                return dive.id;
            }
            case "deletelogtanks":
                if (dive == null) return "invalid_dive";
                dive.tanks.clear();
                return "ok";
            case "wdlogtank":
                if (dive == null) return "invalid_dive";
                dive.tanks.add(form.values);
                return "ok";
            case "wdlogtankswitches":
                if (dive == null) return "invalid_dive";
                dive.switches = form.files.get("data");
                return "ok";
            case "createdivesite": return createSite(form);
            case "ratedivesite": {
                Site site = sites.get(form.get("siteId"));
                if (site == null || !String.valueOf(form.get("rating")).matches("-?\\d+")) return "invalid_site";
                site.ratings.put(account.id, Integer.parseInt(form.get("rating")));
                return "ok";
            }
            case "wuserdivelog": {
                String logId = form.get("logId");
                Map<String, String> old = logId == null ? null : logs.get(logId);
                if (old != null && logOwners.get(logId) != account.id) {
                    return "not_owner";
                }
                if (old == null) {
                    logId = String.valueOf(nextId++);
                }
                Map<String, String> log = form.values;
                log.put("revisionNumber", String.valueOf(old == null ? 1 : Integer.parseInt(old.get("revisionNumber")) + 1));
                logs.put(logId, log);
                logOwners.put(logId, account.id);
                return logId;
            }
            case "deletelogdive": {
                String logId = form.get("logId");
                if (!logs.containsKey(logId) || logOwners.get(logId) != account.id) {
                    return "log_not_found";
                }
                logs.remove(logId);
                logOwners.remove(logId);
                return "ok";
            }
            default:
                return "unknown_action";
        }
    }

    private String createSite(Form form) {
        String name = form.get("name");
        if (empty(name) || empty(form.get("latitude")) || empty(form.get("longitude"))) {
            return "missing_parameters";
        }
        for (Site site : sites.values()) {
            if (site.pending && site.fields.get("name").equalsIgnoreCase(name)
                    && distanceKm(site, Double.parseDouble(form.get("latitude")),
                            Double.parseDouble(form.get("longitude"))) < 0.1) {
                return "site_already_proposed";
            }
        }
        Site site = new Site();
        site.id = String.valueOf(nextId++);
        site.fields = form.values;
        sites.put(site.id, site);
        return site.id;
    }

    private String siteXml(Site site) {
        Map<String, String> f = site.fields;
        float rating = 0;
        for (int r : site.ratings.values()) {
            rating += r;
        }
        if (!site.ratings.isEmpty()) {
            rating /= site.ratings.size();
        }
        return "<site id=\"" + site.id + "\">" + el("name", f.get("name")) + el("country", f.get("country"))
                + el("state", f.get("state")) + el("latitude", f.get("latitude")) + el("longitude", f.get("longitude"))
                + el("elevation", "0") + el("city", f.get("city")) + el("maxDepth", "0")
                + el("description", f.get("description")) + el("rating", String.valueOf(rating))
                + el("waterType", "0") + "</site>";
    }

    private String siteInfo(String siteId, boolean pending) {
        Site site = siteId == null ? null : sites.get(siteId);
        if (site == null || (site.pending && !pending)) {
            return "site_not_found";
        }
        return siteXml(site);
    }

    // searchRadius is in degrees, as the app's map search areas are (one degree taken as 111.2 km)
    private String siteFilter(Form form) {
        StringBuilder xml = new StringBuilder("<diveSites>");
        int count = 0;
        for (Site site : sites.values()) {
            Map<String, String> f = site.fields;
            if ((site.pending && !"1".equals(form.get("searchPending")))
                    || (form.get("name") != null && !f.get("name").toLowerCase(Locale.US)
                            .contains(form.get("name").toLowerCase(Locale.US)))
                    || (form.get("country") != null && !form.get("country").equalsIgnoreCase(f.get("country")))
                    || (form.get("state") != null && !form.get("state").equalsIgnoreCase(f.get("state")))
                    || (form.get("searchRadius") != null && distanceKm(site, Double.parseDouble(form.get("latitude")),
                            Double.parseDouble(form.get("longitude"))) > Double.parseDouble(form.get("searchRadius")) * 111.2)) {
                continue;
            }
            if (count++ == 50 && !"1".equals(form.get("noLimit"))) {
                break;
            }
            xml.append(siteXml(site));
        }
        return xml.append("</diveSites>").toString();
    }

    private String logDetails(String logId) {
        Map<String, String> log = logId == null ? null : logs.get(logId);
        if (log == null) {
            return "log_not_found";
        }
        Dive dive = dives.get(log.get("diveId") == null ? "" : log.get("diveId"));
        StringBuilder xml = new StringBuilder("<diveLogDetails>").append(el("logId", logId));
        for (Account account : accounts.values()) {
            if (account.id == logOwners.get(logId)) {
                xml.append(el("userName", account.personalId));
            }
        }
        xml.append(el("diveDateIOS", log.get("diveDate")));
        xml.append(el("bottomTime", String.valueOf(Math.round(Float.parseFloat(log.get("bottomTime"))))));
        for (String key : new String[] {"logType", "diveNumber", "diveBuddy", "maxDepth", "airTemp", "waterTemp",
                "waterVisibility", "report", "summary", "privacy", "revisionNumber", "bcdType", "bcdBrand",
                "exposureType", "exposureThickness", "exposureFormFactor", "exposureBrand", "gearWeights"}) {
            xml.append(el(key, log.get(key)));
        }
        Site site = log.get("siteId") == null ? null : sites.get(log.get("siteId"));
        xml.append(site != null ? siteXml(site) : el("divePalSiteId", log.get("siteId")));
        xml.append(el("has_dive_events", dive != null && dive.events != null && dive.events.length > 0 ? "1" : "0"));
        return xml.append("</diveLogDetails>").toString();
    }

    private String diveTrail(String logId) {
        Map<String, String> log = logId == null ? null : logs.get(logId);
        Dive dive = log == null || log.get("diveId") == null ? null : dives.get(log.get("diveId"));
        if (dive == null) {
            return "log_not_found";
        }
        Map<String, String> f = dive.fields;
        StringBuilder xml = new StringBuilder("<graph").append(attr("id", dive.id)).append(attr("depth", f.get("maxDepth")))
                .append(attr("time", f.get("diveTime"))).append(attr("surf_int", f.get("surfaceInt")))
                .append(attr("number", f.get("diveNumber"))).append(attr("ccr", f.get("ccr"))).append('>');
        if (f.containsKey("decoSettings")) {
            xml.append("<decoSettings").append(attr("gfLow", f.get("gfLow"))).append(attr("gfHigh", f.get("gfHigh")))
                    .append(attr("conservativism", f.get("conservativism"))).append(attr("sgSet", f.get("setId")))
                    .append("/>");
        }
        List<Map<String, String>> tanks = dive.tanks.isEmpty() && f.containsKey("airMix")
                ? java.util.Collections.singletonList(f) : dive.tanks;
        for (int i = 0; i < tanks.size(); i++) {
            Map<String, String> t = tanks.get(i);
            xml.append("<tank").append(attr("number", t.containsKey("tankNumber") ? t.get("tankNumber") : String.valueOf(i + 1)))
                    .append(attr("air_mix", t.get("airMix"))).append(attr("helium_mix", t.get("heliumMix")))
                    .append(attr("max_pressure", t.get("tankMaxPressure")))
                    .append(attr("final_pressure", t.get("tankFinalPressure")))
                    .append(attr("type_name", t.get("tankType"))).append(attr("max_volume", t.get("tankMaxVolume")))
                    .append("/>");
        }
        int flags = f.get("extraData") == null ? 0 : Integer.parseInt(f.get("extraData"));
        boolean pressure = (flags & 3) == 2 || (flags & 3) == 3, temperature = (flags & 3) == 1 || (flags & 3) == 2;
        boolean heading = (flags & 4) != 0;
        int width = 4 + (pressure ? 1 : 0) + (temperature ? 1 : 0) + (heading ? 1 : 0);
        ByteBuffer samples = ByteBuffer.wrap(dive.samples == null ? new byte[0] : dive.samples).order(ByteOrder.LITTLE_ENDIAN);
        while (samples.remaining() >= width * 4) {
            xml.append("<point").append(attr("time", num(samples.getFloat()))).append(attr("depth", num(samples.getFloat())));
            float x = samples.getFloat(), y = samples.getFloat();
            if (x != 0 || y != 0) {
                xml.append(attr("x", num(x))).append(attr("y", num(y)));
            }
            if (temperature) xml.append(attr("water_temperature", num(samples.getFloat())));
            if (pressure) xml.append(attr("air_pressure", num(samples.getFloat())));
            if (heading) xml.append(attr("heading", num(samples.getFloat())));
            xml.append("/>");
        }
        ByteBuffer switches = ByteBuffer.wrap(dive.switches == null ? new byte[0] : dive.switches).order(ByteOrder.LITTLE_ENDIAN);
        while (switches.remaining() >= 8) {
            int tank = switches.getInt(), time = switches.getInt();
            if (tank != 0 || time != 0) {
                xml.append("<switch").append(attr("tank_index", String.valueOf(tank))).append(attr("time", String.valueOf(time))).append("/>");
            }
        }
        return xml.append("</graph>").toString();
    }

    private String sequenceInfo(String logId) {
        Map<String, String> log = logId == null ? null : logs.get(logId);
        Dive dive = log == null || log.get("diveId") == null ? null : dives.get(log.get("diveId"));
        if (dive == null) {
            return "log_not_found";
        }
        StringBuilder xml = new StringBuilder("<session").append(attr("id", dive.sequenceId)).append("><dives>");
        for (String diveId : sequences.get(dive.sequenceId)) {
            for (Map.Entry<String, Map<String, String>> other : logs.entrySet()) {
                if (diveId.equals(other.getValue().get("diveId"))) {
                    xml.append(el("diveId", other.getKey()));
                }
            }
        }
        return xml.append("</dives></session>").toString();
    }

    private String writeEvents(String diveId, Form form, Account account) {
        Dive dive = dives.get(diveId);
        if (account == null || dive == null) {
            return account == null ? "not_logged_in" : "invalid_dive";
        }
        dive.events = form.files.get("data");
        return "ok";
    }

    private String events(String diveId) {
        Dive dive = dives.get(diveId);
        if (dive == null) {
            return "invalid_dive";
        }
        StringBuilder xml = new StringBuilder("<events>");
        ByteBuffer data = ByteBuffer.wrap(dive.events == null ? new byte[0] : dive.events).order(ByteOrder.LITTLE_ENDIAN);
        while (data.remaining() >= 23) {
            int time = data.getInt(), type = data.get();
            double easting = data.getDouble(), northing = data.getDouble();
            int zone = data.get(), hemisphere = data.get();
            xml.append("<event").append(attr("diveTime", String.valueOf(time))).append(attr("eventType", String.valueOf(type)))
                    .append("><coordinates").append(attr("easting", String.valueOf(easting)))
                    .append(attr("northing", String.valueOf(northing))).append(attr("zone", String.valueOf(zone)))
                    .append(attr("hemisphere", String.valueOf(hemisphere))).append("/></event>");
        }
        return xml.append("</events>").toString();
    }

    // --- comments and images ---

    private String readComments(Form form) {
        List<String[]> list = comments.containsKey(form.get("logId")) ? comments.get(form.get("logId")) : new ArrayList<String[]>();
        int size = form.get("number_of_results") == null ? Math.max(1, list.size()) : Integer.parseInt(form.get("number_of_results"));
        // pages count from 1 (DiveLogCommentList asks for page 1 first)
        int page = form.get("page_number") == null ? 0 : Integer.parseInt(form.get("page_number")) - 1;
        StringBuilder xml = new StringBuilder("<userLogComments>").append(el("totalPages", String.valueOf((list.size() + size - 1) / size)));
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) {
            String[] c = list.get(i);
            xml.append("<userLogComment>").append(el("userId", c[0])).append(el("userName", c[1]))
                    .append(el("comment", c[2])).append(el("date", c[3])).append("</userLogComment>");
        }
        return xml.append("</userLogComments>").toString();
    }

    private String writeComment(Form form, Account account) {
        if (account == null) {
            return "not_logged_in";
        }
        if (!logs.containsKey(form.get("log_id")) || empty(form.get("comment_text"))) {
            return "missing_parameters";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (!comments.containsKey(form.get("log_id"))) {
            comments.put(form.get("log_id"), new ArrayList<String[]>());
        }
        comments.get(form.get("log_id")).add(new String[] {String.valueOf(account.id), account.personalId,
                form.get("comment_text"), format.format(new Date())});
        return "ok";
    }

    private String uploadImage(Form form, Account account) {
        if (account == null || !logs.containsKey(form.get("logId")) || !form.files.containsKey("data")) {
            return account == null ? "not_logged_in" : "missing_parameters";
        }
        logImages.put(form.get("logId"), form.files.get("data"));
        return "ok";
    }

    // --- product registration ---

    private String writeRegistration(Form form, Account account) {
        if (account == null) {
            return "not_logged_in";
        }
        if (empty(form.get("unique_id")) || empty(form.get("bar_code"))) {
            return "missing_parameters";
        }
        String key = form.get("bar_code") + "/" + form.get("unique_id");
        Map<String, String> old = registrations.get(key);
        if (old != null && !old.get("account").equals(String.valueOf(account.id))) {
            return "in_use";
        }
        Map<String, String> registration = form.values;
        registration.put("account", String.valueOf(account.id));
        registration.put("serial", old != null ? old.get("serial") : String.valueOf(nextId++));
        registrations.put(key, registration);
        account.owner = registration;
        return registration.get("serial");
    }

    private String ownerInformation(Account account) {
        if (account == null || account.owner == null) {
            return "404";
        }
        Map<String, String> o = account.owner;
        return "<ownerInformation>" + el("firstName", o.get("first_name")) + el("lastName", o.get("last_name"))
                + el("address", o.get("address")) + el("city", o.get("city")) + el("zip", o.get("zip"))
                + el("state", o.get("state")) + el("country", o.get("country")) + el("email", o.get("email"))
                + "</ownerInformation>";
    }

    private String productRegistration(Form form) {
        Map<String, String> r = registrations.get(form.get("bar_code") + "/" + form.get("unique_id"));
        if (r == null) {
            return "404";
        }
        return "<productRegistration>" + el("purchaseDate", r.get("purchase_date")) + el("storeName", r.get("store_name"))
                + el("storeAddress", r.get("store_address")) + el("storeCity", r.get("store_city"))
                + el("storeZIP", r.get("store_zip")) + el("storeState", r.get("store_state"))
                + el("storeCountry", r.get("store_country")) + el("storeWebsite", r.get("store_website"))
                + "</productRegistration>";
    }

    // --- helpers ---

    private static double distanceKm(Site site, double latitude, double longitude) {
        double lat1 = Math.toRadians(Double.parseDouble(site.fields.get("latitude"))), lat2 = Math.toRadians(latitude);
        double dLon = Math.toRadians(longitude - Double.parseDouble(site.fields.get("longitude")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private static String cookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    part = part.trim();
                    if (part.startsWith("session=")) {
                        return part.substring("session=".length()).replace("\"", "");
                    }
                }
            }
        }
        return "";
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String num(float value) {
        return String.format(Locale.US, "%s", value);
    }

    static String md5(String text) {
        return text == null ? null : hex("MD5", text).toLowerCase(Locale.US);
    }

    static String sha1Hex(String text) {
        return hex("SHA-1", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02X", b));
            }
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + escape(value) + "\"";
    }

    /** A request's parameters: the query's, and the multipart body's text and file parts. */
    static final class Form {
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String key) {
            return values.get(key);
        }

        boolean has(String... keys) {
            for (String key : keys) {
                if (empty(values.get(key))) {
                    return false;
                }
            }
            return true;
        }

        private void add(String key, String value) {
            // a repeated key (e.g. "list[]") keeps every value, ';'-joined
            values.put(key, values.containsKey(key) ? values.get(key) + ";" + value : value);
        }

        static Form read(HttpExchange exchange) throws IOException {
            Form form = new Form();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null && !query.isEmpty()) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    form.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = StubServer.readAll(exchange.getRequestBody());
            if (type == null || !type.contains("boundary=")) {
                return form;
            }
            // parts are split on the boundary; ISO-8859-1 keeps each byte as one char
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                int nameAt = headers.indexOf("name=\"");
                if (nameAt < 0) {
                    continue;
                }
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=\"")) {
                    form.files.put(name, bytes);
                } else {
                    form.add(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
            return form;
        }
    }
}
