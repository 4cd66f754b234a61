// Stand-in for the training-class server (the host R.string.network_targetserver names), the
// part of the stub server that answers the requests of divecomputertraining.DctServerCommunicator.
// It serves the class catalogue kept as data in stubs/resources/stubserver/dct-classes.xml and
// keeps per-device state (keyed by the uuid the app sends) from request to request: enrolment,
// the last section and progress in each class, signed liability releases, recent classes, and
// how many devices opened each class (popular classes). Every class image is one grey
// placeholder (stubs/resources/stubserver/class-image.png). As a licence server it refuses:
// AndroidInAppPurchase.php never answers OK, so a paid class never unlocks here. Nothing here
// grades a test, so no test is passed: a section after a TEST section answers TEST_NOT_PASSED.
// Registration and password reset share their paths with the app backend and are answered there.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DctClassServer implements HttpHandler {
    private static final String CATALOGUE = "/stubserver/dct-classes.xml";
    private static final String IMAGE = "/stubserver/class-image.png";

    /** What the server remembers of one device. */
    private static final class Device {
        final Set<String> enrolled = new LinkedHashSet<>();
        final Set<String> signed = new HashSet<>();
        final Map<String, Element> lastSection = new HashMap<>();
        final Map<String, Integer> furthest = new HashMap<>();
        final LinkedList<String> recent = new LinkedList<>();
    }

    private final Element catalogue;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Integer> openedBy = new HashMap<>();

    private DctClassServer(Element catalogue) {
        this.catalogue = catalogue;
    }

    public static void install(StubServer s) {
        DctClassServer server;
        try (InputStream in = DctClassServer.class.getResourceAsStream(CATALOGUE)) {
            server = new DctClassServer(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + CATALOGUE, e);
        }
        s.handle("/mobile/dct/", server);
        s.handle("/mobile/ManufacturerList.php", server);
        s.handle("/mobile/GetAppStoreItem.php", server);
        s.handle("/mobile/divePAL/tutorial/TutorialVideos.php", server);
        s.handle("/images/", server::image);
    }

    /** The placeholder for an image the catalogue names. */
    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        boolean known = false;
        for (Element m : children(catalogue, "manufacturer")) {
            for (Element c : children(m, "class")) {
                known |= c.getAttribute("image").equals(name);
            }
        }
        exchange.getRequestBody().close();
        if (!known) {
            StubServer.reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        try (InputStream in = DctClassServer.class.getResourceAsStream(IMAGE)) {
            StubServer.reply(exchange, 200, "image/png", StubServer.readAll(in));
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        AppBackend.Form form = AppBackend.Form.read(exchange);
        Map<String, String> p = form.values;
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        String body;
        switch (page) {
            case "ManufacturerList.php": body = manufacturers(); break;
            case "ClassesForManufacturer.php": body = classes(p.get("uuid"), children(byId("manufacturer", p.get("dcId")), "class"), base); break;
            case "EnrolledClasses.php": body = classes(p.get("uuid"), enrolledClasses(p.get("uuid")), base); break;
            case "RecentClasses.php": body = classes(p.get("uuid"), recentClasses(p.get("uuid")), base); break;
            case "MostCommonClasses.php": body = classes(p.get("uuid"), popularClasses(), base); break;
            case "LoadClass.php": body = loadClass(p); break;
            case "ListModules.php": body = list("module", children(byId("class", p.get("class_id")), "module")); break;
            case "ListSections.php": body = list("section", children(module(byId("class", p.get("class_id")), p.get("module_id")), "section")); break;
            case "ViewVideo.php": body = attr(viewable(p, "VIDEO"), "video"); break;
            case "Quiz.php": body = text(viewable(p, "QUIZ"), "page"); break;
            case "Test.php": body = text(viewable(p, "TEST"), "page"); break;
            case "SectionNotes.php": body = notes(viewable(p, null)); break;
            case "LiabilityRelease.php": body = liability(byId("class", p.get("class_id"))); break;
            case "SignLiability.php": body = signLiability(p); break;
            case "GetAppStoreItem.php": body = storeItem(byId("class", p.get("class_id")), "4".equals(p.get("service_type"))); break;
            case "AndroidInAppPurchase.php": body = verifyPurchase(form); break;
            case "TutorialVideos.php": body = tutorialVideo(p); break;
            case "Login.php": body = login(p); break;
            case "Logout.php": body = ""; break;
            default: body = null;
        }
        if (body == null) {
            StubServer.reply(exchange, 404, "text/plain", "Not found");
        } else {
            StubServer.reply(exchange, 200, body.startsWith("<") ? "text/xml" : "text/plain", body);
        }
    }

    // ---- catalogue lookups ----

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && n.getNodeName().equals(name)) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private Element byId(String tag, String id) {
        for (Element m : children(catalogue, "manufacturer")) {
            if (tag.equals("manufacturer") && m.getAttribute("id").equals(id)) {
                return m;
            }
            for (Element c : children(m, "class")) {
                if (tag.equals("class") && c.getAttribute("id").equals(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    private static Element module(Element course, String id) {
        for (Element m : children(course, "module")) {
            if (m.getAttribute("id").equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** The class's sections in viewing order. */
    private static List<Element> sections(Element course) {
        List<Element> all = new ArrayList<>();
        for (Element m : children(course, "module")) {
            all.addAll(children(m, "section"));
        }
        return all;
    }

    private static Element section(Element course, String moduleId, String sectionId) {
        for (Element s : children(module(course, moduleId), "section")) {
            if (s.getAttribute("id").equals(sectionId)) {
                return s;
            }
        }
        return null;
    }

    private static String moduleId(Element section) {
        return ((Element) section.getParentNode()).getAttribute("id");
    }

    private Device device(String uuid) {
        Device d = devices.get(uuid);
        if (d == null) {
            d = new Device();
            devices.put(uuid, d);
        }
        return d;
    }

    private List<Element> enrolledClasses(String uuid) {
        List<Element> list = new ArrayList<>();
        for (String id : device(uuid).enrolled) {
            list.add(byId("class", id));
        }
        return list;
    }

    private List<Element> recentClasses(String uuid) {
        List<Element> list = new ArrayList<>();
        for (String id : device(uuid).recent) {
            list.add(byId("class", id));
        }
        return list;
    }

    private List<Element> popularClasses() {
        List<Element> list = new ArrayList<>();
        for (Element m : children(catalogue, "manufacturer")) {
            for (Element c : children(m, "class")) {
                if (openedBy.containsKey(c.getAttribute("id"))) {
                    list.add(c);
                }
            }
        }
        list.sort((a, b) -> openedBy.get(b.getAttribute("id")) - openedBy.get(a.getAttribute("id")));
        return list;
    }

    /** The gate the device has not passed yet at this section, or null. */
    private String gate(Device d, Element course, Element section) {
        String id = course.getAttribute("id");
        for (Element s : sections(course)) {
            if ("enroll".equals(s.getAttribute("requires")) && !d.enrolled.contains(id)) {
                return "ENROLL";
            }
            if ("liability".equals(s.getAttribute("requires")) && !d.signed.contains(id)) {
                return "LIABILITY";
            }
            if (s == section) {
                break;
            }
            if ("TEST".equals(s.getAttribute("type"))) {
                return "TEST_NOT_PASSED";
            }
        }
        return null;
    }

    /** The requested section when the device may see it and it has the given type, else null. */
    private Element viewable(Map<String, String> p, String type) {
        Element course = byId("class", p.get("class_id"));
        Element s = course == null ? null : section(course, p.get("module_id"), p.get("section_id"));
        if (s == null || gate(device(p.get("uuid")), course, s) != null
                || (type != null && !type.equals(s.getAttribute("type")))) {
            return null;
        }
        return s;
    }

    // ---- replies ----

    private static void el(StringBuilder b, String name, Object value) {
        b.append(AppBackend.el(name, String.valueOf(value)));
    }

    private static String attr(Element e, String name) {
        return e == null ? null : e.getAttribute(name);
    }

    private static String text(Element e, String child) {
        List<Element> c = children(e, child);
        return c.isEmpty() ? null : c.get(0).getTextContent();
    }

    private String manufacturers() {
        StringBuilder b = new StringBuilder("<manufacturers>");
        for (Element m : children(catalogue, "manufacturer")) {
            b.append("<manufacturer>");
            el(b, "manufacturer_id", m.getAttribute("id"));
            el(b, "manufacturer_name", m.getAttribute("name"));
            b.append("</manufacturer>");
        }
        return b.append("</manufacturers>").toString();
    }

    private String classes(String uuid, List<Element> list, String imageBase) {
        Device d = device(uuid);
        StringBuilder b = new StringBuilder("<classes>");
        for (Element c : list) {
            String id = c.getAttribute("id");
            Element at = d.lastSection.get(id);
            Integer seen = d.furthest.get(id);
            int students = 0;
            for (Device other : devices.values()) {
                students += other.enrolled.contains(id) ? 1 : 0;
            }
            b.append("<class>");
            el(b, "class_id", id);
            el(b, "class_title", c.getAttribute("title"));
            el(b, "class_manufacturer", ((Element) c.getParentNode()).getAttribute("name"));
            el(b, "class_image", imageBase + c.getAttribute("image"));
            el(b, "folder", c.getAttribute("folder"));
            el(b, "current_module_id", at == null ? "1" : moduleId(at));
            el(b, "current_section_id", at == null ? "1" : at.getAttribute("id"));
            el(b, "class_progress", (seen == null ? 0 : (seen + 1) * 100 / sections(c).size()) + "%");
            el(b, "user_enrolled", d.enrolled.contains(id) ? 1 : 0);
            el(b, "is_tutorial", 0);
            el(b, "students_enrolled", students + " students");
            el(b, "class_cost", c.getAttribute("cost"));
            b.append("</class>");
        }
        return b.append("</classes>").toString();
    }

    private String loadClass(Map<String, String> p) {
        Element course = byId("class", p.get("class_id"));
        Element s = course == null ? null : section(course, p.get("module_id"), p.get("section_id"));
        if (s == null) {
            return null;
        }
        String id = course.getAttribute("id");
        Device d = device(p.get("uuid"));
        if (Float.parseFloat(course.getAttribute("cost")) <= 0) {
            d.enrolled.add(id);
        }
        if (!d.recent.contains(id)) {
            openedBy.put(id, openedBy.containsKey(id) ? openedBy.get(id) + 1 : 1);
        }
        d.recent.remove(id);
        d.recent.addFirst(id);

        List<Element> all = sections(course);
        int index = all.indexOf(s);
        String type = gate(d, course, s);
        if (type == null) {
            type = s.getAttribute("type");
            d.lastSection.put(id, s);
            d.furthest.put(id, Math.max(index, d.furthest.containsKey(id) ? d.furthest.get(id) : 0));
        }
        Element next = all.get(Math.min(index + 1, all.size() - 1));
        Element prev = all.get(Math.max(index - 1, 0));
        StringBuilder b = new StringBuilder("<class>");
        el(b, "module_title", ((Element) s.getParentNode()).getAttribute("title"));
        el(b, "section_title", s.getAttribute("title"));
        el(b, "next_module", moduleId(next));
        el(b, "next_section", next.getAttribute("id"));
        el(b, "prev_module", moduleId(prev));
        el(b, "prev_section", prev.getAttribute("id"));
        el(b, "current_position", (float) (index + 1) / all.size());
        el(b, "section_type", type);
        el(b, "user_enrolled", d.enrolled.contains(id) ? "ENROLLED" : "ENROLL_REQ");
        el(b, "banner", "");
        return b.append("</class>").toString();
    }

    private static String list(String kind, List<Element> items) {
        StringBuilder b = new StringBuilder("<" + kind + "_list>");
        for (Element e : items) {
            b.append('<').append(kind).append('>');
            el(b, kind + "_id", e.getAttribute("id"));
            el(b, kind + "_title", e.getAttribute("title"));
            b.append("</").append(kind).append('>');
        }
        return b.append("</").append(kind).append("_list>").toString();
    }

    private static String notes(Element section) {
        if (section == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<notes_content>");
        for (Element n : children(section, "note")) {
            b.append("<content>");
            el(b, "content_text", n.getTextContent());
            b.append("</content>");
        }
        return b.append("</notes_content>").toString();
    }

    private static String liability(Element course) {
        String text = text(course, "liability");
        if (text == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<liability>");
        el(b, "liability_content", text);
        return b.append("</liability>").toString();
    }

    private String signLiability(Map<String, String> p) {
        Element course = byId("class", p.get("class_id"));
        if (course == null || text(course, "liability") == null || p.get("uuid") == null) {
            return null;
        }
        device(p.get("uuid")).signed.add(course.getAttribute("id"));
        return "OK";
    }

    private static String storeItem(Element course, boolean renewal) {
        if (course == null) {
            return null;
        }
        String sku = course.getAttribute(renewal && course.hasAttribute("renew_sku") ? "renew_sku" : "sku");
        StringBuilder b = new StringBuilder("<app_store_item>");
        if (!sku.isEmpty()) {
            el(b, "product_identifier", sku);
        }
        return b.append("</app_store_item>").toString();
    }

    /** Codes of the app's BillingResult: 400 missing fields, 404 unknown product, 4 product mismatch, 2 bad signature. */
    private String verifyPurchase(AppBackend.Form form) {
        if (!form.has(AppBackend.PURCHASE_FIELDS)) {
            return "400";
        }
        String product = form.get("productIdentifier");
        boolean known = false;
        for (Element m : children(catalogue, "manufacturer")) {
            for (Element c : children(m, "class")) {
                known |= product.equals(c.getAttribute("sku")) || product.equals(c.getAttribute("renew_sku"));
            }
        }
        if (!known) {
            return "404";
        }
        Matcher bought = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"").matcher(form.get("signedData"));
        if (!bought.find() || !bought.group(1).equals(product)) {
            return "4";
        }
        // No Play key here to check the signature against: a licence server that always refuses.
        return "2";
    }

    private String tutorialVideo(Map<String, String> p) {
        for (Element t : children(catalogue, "tutorial")) {
            if (t.getAttribute("module").equals(p.get("module_id")) && t.getAttribute("section").equals(p.get("section_id"))) {
                return t.getAttribute("video");
            }
        }
        return null;
    }

    /** A known account gets a 40-character session token; anything else is refused. */
    private String login(Map<String, String> p) {
        for (Element a : children(catalogue, "account")) {
            if (a.getAttribute("personal_id").equals(p.get("personalId"))
                    && a.getAttribute("password").equals(p.get("password"))) {
                return AppBackend.sha1Hex(p.get("personalId") + ":" + p.get("uuid")).toLowerCase(Locale.US);
            }
        }
        return "Invalid login";
    }
}
