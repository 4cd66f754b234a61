// Stand-in for the DSO log cloud host: the paths under service/dso/ that dsocloud's DsoServiceClient
// calls. It keeps organizations with their upload rulesets (no run adds groups), device approval requests,
// and the logs, profiles and profile trails uploaded, handing out their ids. An organization's
// administrator decides on a device's request: approve(..) stands for that decision.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class DsoCloud {

    static final class Organization {
        int id;
        String name, product;
        Map<String, Integer> groups = new LinkedHashMap<>();
        Map<String, String> ruleset = new LinkedHashMap<>();
    }

    static final class Device {
        Map<String, String> request;
        int organizationId, groupId = -1;
        boolean approved;
    }

    /** The ruleset flags an organization may require, as the cloud names them. */
    public static final String[] RULES = {"diver_id", "location", "water_visibility", "dive_group", "gas_mix",
            "auto_incident", "always_requires_profile", "dive_buddies"};

    private final Map<Integer, Organization> organizations = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> logs = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    private final Map<String, byte[]> trails = new LinkedHashMap<>();
    private int nextId = 100;

    public static DsoCloud install(StubServer s) {
        final DsoCloud cloud = new DsoCloud();
        s.handle("/service/dso/", exchange -> cloud.serve(exchange));
        return cloud;
    }

    /** An organization; product (may be null) is the product its listing is filtered by. */
    public synchronized int addOrganization(String name, String product) {
        Organization organization = new Organization();
        organization.id = nextId++;
        organization.name = name;
        organization.product = product;
        for (String rule : RULES) {
            organization.ruleset.put(rule, "0");
        }
        organizations.put(organization.id, organization);
        return organization.id;
    }

    /** Sets one of RULES for an organization's uploads. */
    public synchronized void setRule(int organizationId, String rule, boolean required) {
        organizations.get(organizationId).ruleset.put(rule, required ? "1" : "0");
    }

    /** The administrator approves a device's pending request; false if there is none. */
    public synchronized boolean approve(String macAddress) {
        Device device = devices.get(normalize(macAddress));
        if (device == null) {
            return false;
        }
        device.approved = true;
        return true;
    }

    /** A stored log's fields as uploaded, or null. */
    public synchronized Map<String, String> uploadedLog(String logId) {
        return logs.containsKey(logId) ? new LinkedHashMap<>(logs.get(logId)) : null;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        AppBackend.Form form = AppBackend.Form.read(exchange);
        String[] path = exchange.getRequestURI().getPath().substring("/service/dso/".length()).split("/");
        String reply;
        switch (path[0]) {
            case "get-organizations": reply = organizations(path.length > 1 ? path[1] : null); break;
            case "get-groups": reply = groups(path.length > 1 ? path[1] : "", path.length > 2 ? path[2] : null); break;
            case "devices":
                if (path.length == 2 && path[1].equals("request-approval")) {
                    reply = requestApproval(form);
                } else if (path.length == 3 && path[1].equals("organization-ruleset")) {
                    reply = ruleset(devices.get(normalize(path[2])));
                } else if (path.length == 3 && path[1].equals("approved-groups")) {
                    reply = approvedGroups(devices.get(normalize(path[2])));
                } else {
                    reply = null;
                }
                break;
            case "logs":
                if (path.length == 3 && path[1].equals("v2") && path[2].equals("upload-log")) {
                    reply = uploadLog(form);
                } else if (path.length == 2 && path[1].equals("upload-profile")) {
                    reply = uploadProfile(form);
                } else if (path.length == 3 && path[1].equals("upload-profile-trail")) {
                    reply = uploadTrail(path[2], form);
                } else {
                    reply = null;
                }
                break;
            default: reply = null;
        }
        if (reply == null) {
            StubServer.reply(exchange, 404, "text/plain", "not found");
        } else {
            StubServer.reply(exchange, 200, reply.startsWith("<") ? "text/xml" : "text/plain", reply);
        }
    }

    private String organizations(String product) {
        StringBuilder xml = new StringBuilder("<organizations>");
        for (Organization organization : organizations.values()) {
            if (product == null || product.equals(organization.product)) {
                xml.append("<organization").append(AppBackend.attr("name", organization.name))
                        .append(AppBackend.attr("id", String.valueOf(organization.id))).append("/>");
            }
        }
        return xml.append("</organizations>").toString();
    }

    private String groups(String organizationId, String product) {
        Organization organization = organizationId.matches("\\d+") ? organizations.get(Integer.parseInt(organizationId)) : null;
        if (organization == null || (product != null && !product.equals(organization.product))) {
            return "invalid_organization";
        }
        StringBuilder xml = new StringBuilder("<groups>");
        for (Map.Entry<String, Integer> group : organization.groups.entrySet()) {
            xml.append("<group").append(AppBackend.attr("name", group.getKey()))
                    .append(AppBackend.attr("id", String.valueOf(group.getValue()))).append("/>");
        }
        return xml.append("</groups>").toString();
    }

    private String requestApproval(AppBackend.Form form) {
        if (!form.has("mac_address", "name", "device_type", "email", "first_name", "last_name", "phone_number", "org_id")) {
            return "missing_parameters";
        }
        Organization organization = form.get("org_id").matches("\\d+") ? organizations.get(Integer.parseInt(form.get("org_id"))) : null;
        if (organization == null) {
            return "invalid_organization";
        }
        int groupId = form.get("group_id") == null ? -1 : Integer.parseInt(form.get("group_id"));
        if (groupId >= 0 && !organization.groups.containsValue(groupId)) {
            return "invalid_group";
        }
        Device device = new Device();
        device.request = form.values;
        device.organizationId = organization.id;
        device.groupId = groupId;
        devices.put(normalize(form.get("mac_address")), device);
        return "ok";
    }

    private String ruleset(Device device) {
        // a device no organization has approved is governed by none: an empty list
        StringBuilder xml = new StringBuilder("<organizations>");
        if (device != null && device.approved) {
            Organization organization = organizations.get(device.organizationId);
            xml.append("<organization").append(AppBackend.attr("name", organization.name))
                    .append(AppBackend.attr("id", String.valueOf(organization.id))).append("><ruleset");
            for (Map.Entry<String, String> rule : organization.ruleset.entrySet()) {
                xml.append(AppBackend.attr(rule.getKey(), rule.getValue()));
            }
            xml.append("/></organization>");
        }
        return xml.append("</organizations>").toString();
    }

    private String approvedGroups(Device device) {
        if (device == null) {
            return "device_not_registered";
        }
        StringBuilder xml = new StringBuilder("<organizations>");
        if (device.approved) {
            Organization organization = organizations.get(device.organizationId);
            xml.append("<organization").append(AppBackend.attr("name", organization.name))
                    .append(AppBackend.attr("id", String.valueOf(organization.id))).append('>');
            for (Map.Entry<String, Integer> group : organization.groups.entrySet()) {
                if (device.groupId < 0 || device.groupId == group.getValue()) {
                    xml.append("<group").append(AppBackend.attr("name", group.getKey()))
                            .append(AppBackend.attr("id", String.valueOf(group.getValue()))).append("/>");
                }
            }
            xml.append("</organization>");
        }
        return xml.append("</organizations>").toString();
    }

    private String uploadLog(AppBackend.Form form) {
        Device device = devices.get(normalize(form.get("mac_address")));
        if (device == null || !device.approved) {
            return "no_group_access";
        }
        if (!form.has("start_date", "max_depth", "dive_time")) {
            return "missing_parameters";
        }
        String logId = form.get("log_id");
        if (logId == null || !logs.containsKey(logId)) {
            for (Map<String, String> log : logs.values()) {
                if (normalize(log.get("mac_address")).equals(normalize(form.get("mac_address")))
                        && log.get("start_date").equals(form.get("start_date"))) {
                    return "log_already_uploaded";
                }
            }
            logId = String.valueOf(nextId++);
        }
        logs.put(logId, form.values);
        return logId;
    }

    private String uploadProfile(AppBackend.Form form) {
        String logId = form.get("log_id");
        if (logId == null || !logs.containsKey(logId)) {
            return "invalid_log";
        }
        String profileId = logs.get(logId).get("profile_id");
        if (profileId == null) {
            profileId = String.valueOf(nextId++);
            logs.get(logId).put("profile_id", profileId);
        }
        profiles.put(profileId, form.values);
        return profileId;
    }

    private String uploadTrail(String profileId, AppBackend.Form form) {
        if (!profiles.containsKey(profileId) || !form.files.containsKey("data")) {
            return profiles.containsKey(profileId) ? "missing_parameters" : "invalid_log";
        }
        profiles.get(profileId).put("extraData", form.get("extraData"));
        trails.put(profileId, form.files.get("data"));
        return profileId;
    }

    private static String normalize(String macAddress) {
        return macAddress == null ? "" : macAddress.toLowerCase(Locale.US).replace(":", "");
    }
}
