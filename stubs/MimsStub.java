// A stand-in for the app's web service (http://<host>/mims/service/...), written from the app's
// own calls in HomeActivity.kt and ProjectActivity.kt; it is not the real service. It keeps its
// data in memory, loaded from a plain seed file, and stores uploaded files in a folder.
// It also answers every GET outside /mims/service/ with 200, as the app's connectivity probe wants.
//
// Run with the JDK alone (Java 17, single-file launcher):
//   java stubs/MimsStub.java <seed-data-file> <store-dir> [port] [address]   (80 and 127.0.0.1 by default)
// The app's host names reach it through the JVM option -Djdk.net.hosts.file=stubs/hosts.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MimsStub {
    static final int APP_VERSION = 6; // the app's own Version; a higher one makes it ask for an update
    static final String SERVICE = "/mims/service/";
    static final List<String> TABLES = List.of("users", "observation_items", "provinces", "districts",
            "municipalities", "projects", "general_observations");
    // Every project field the app sends (ProjectActivity.saveDetails) or reads (GetProjectDetails, GetObservationList).
    static final List<String> PROJECT_FIELDS = List.of("project_id", "contract_code", "project_name", "project_type",
            "ward", "chairperson_name", "chairperson_contact", "women_participation_in_consumer_committee",
            "scheme_agreement_date", "scheme_completion_date", "agreement_amount", "cost_sharing_status",
            "cost_sharing_percentage", "municipality_amount", "consumer_committee_amount", "government_amount",
            "other_organizations_amount", "total_scheme_amount", "general_status", "fiscal_year");
    // The fields ProjectActivity.checkValidation insists on.
    static final List<String> REQUIRED = List.of("contract_code", "project_name", "project_type", "ward",
            "chairperson_name", "women_participation_in_consumer_committee", "scheme_agreement_date",
            "scheme_completion_date", "agreement_amount", "cost_sharing_status");
    // Numeric fields the app sends as "0" when left blank.
    static final List<String> AMOUNTS = List.of("agreement_amount", "cost_sharing_percentage", "municipality_amount",
            "consumer_committee_amount", "government_amount", "other_organizations_amount", "total_scheme_amount");
    // The generalList fields HomeActivity.GetObservationList reads.
    static final List<String> GENERAL_FIELDS = List.of("uuid", "project_id", "project_name", "visit_date",
            "monitoring_committee", "extended_date", "contact_person_name", "contact_person_number",
            "hoarding_board_in_public_place", "public_hearing_status", "no_public_hearing_reason",
            "social_test_status", "no_social_test_reason", "committee_formed_status", "no_committee_formed_reason",
            "regular_local_monitoring_status", "no_regular_local_monitoring_reason", "benefited_population",
            "benefited_women_n_disadvantaged_hh_status", "benefited_household",
            "no_benefited_women_n_disadvantaged_hh_reason", "payment_recommendation", "latitude", "longitude",
            "altitude", "nep_visit_date", "general_file");

    record Upload(String filename, byte[] data) {}

    final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    final Path store;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java MimsStub.java <seed-data-file> <store-dir> [port] [address]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        String address = args.length > 3 ? args[3] : "127.0.0.1";
        MimsStub stub = new MimsStub(Path.of(args[0]), Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("MimsStub listening on " + address + ":" + port);
    }

    MimsStub(Path seed, Path store) throws IOException {
        this.store = store;
        Files.createDirectories(store);
        load(seed);
    }

    // ---- seed data: "@table" line, then a tab-separated header line, then rows; "#" starts a comment line

    void load(Path seed) throws IOException {
        List<Map<String, String>> rows = null;
        String[] header = null;
        int n = 0;
        for (String line : Files.readAllLines(seed, UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("@")) {
                rows = new ArrayList<>();
                tables.put(line.substring(1).trim(), rows);
                header = null;
                continue;
            }
            if (rows == null) throw new IllegalArgumentException(seed + ":" + n + ": data before the first @table line");
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            rows.add(row);
        }
        for (String t : TABLES) if (!tables.containsKey(t)) throw new IllegalArgumentException(seed + ": no @" + t + " table");
        for (Map<String, String> p : table("projects")) {
            for (String k : PROJECT_FIELDS) p.putIfAbsent(k, "");
            if (!p.get("ward").matches("[1-9][0-9]*")) throw new IllegalArgumentException(seed + ": project " + p.get("project_id") + " has ward '" + p.get("ward") + "'");
        }
        for (Map<String, String> g : table("general_observations")) for (String k : GENERAL_FIELDS) g.putIfAbsent(k, "");
    }

    List<Map<String, String>> table(String name) {
        return tables.get(name);
    }

    Map<String, String> find(String table, String key, String value) {
        for (Map<String, String> row : table(table)) if (row.get(key).equals(value)) return row;
        return null;
    }

    // ---- HTTP

    synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int code = 200;
        try {
            if (!path.startsWith(SERVICE)) { // the connectivity probe: any GET answers 200
                code = method.equals("GET") || method.equals("HEAD") ? 200 : 404;
                send(ex, code, "text/plain; charset=utf-8", code == 200 ? "OK\n" : "Not found\n");
                return;
            }
            Map<String, String> form = new HashMap<>();
            Map<String, Upload> files = new HashMap<>();
            if (method.equals("GET")) parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
            else readForm(ex, form, files);
            String json = switch (path.substring(SERVICE.length())) {
                case "login" -> login(form);
                case "check_type_sync" -> checkTypeSync(form);
                case "sync_api_file" -> syncApiFile(form, files);
                case "insert_project" -> saveProject(form, true);
                case "update_project" -> saveProject(form, false);
                case "project_detail" -> projectDetail(form);
                default -> null;
            };
            if (json == null) {
                code = 404;
                json = failure("Unknown service " + path);
            }
            send(ex, code, "application/json; charset=utf-8", json);
        } catch (IllegalArgumentException e) {
            code = 400;
            send(ex, code, "application/json; charset=utf-8", failure("Bad request: " + e.getMessage()));
        } catch (Exception e) {
            code = 500;
            send(ex, code, "application/json; charset=utf-8", failure("Server error: " + e));
        } finally {
            ex.close();
            System.err.println(method + " " + ex.getRequestURI() + " -> " + code);
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String failure(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 0);
        r.put("output", 0);
        r.put("result", 0);
        r.put("message", message);
        return json(r);
    }

    // ---- request bodies: multipart/form-data or application/x-www-form-urlencoded

    static void readForm(HttpExchange ex, Map<String, String> form, Map<String, Upload> files) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, param(type, "boundary"), form, files);
        } else {
            parseUrlEncoded(new String(body, UTF_8), form);
        }
    }

    static void parseUrlEncoded(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, Upload> files) {
        if (boundary == null || boundary.isEmpty()) throw new IllegalArgumentException("multipart body without a boundary");
        byte[] first = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] crlf = {'\r', '\n'};
        byte[] blankLine = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw new IllegalArgumentException("multipart boundary not found");
        pos += first.length;
        while (true) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') return; // closing delimiter
            int headStart = indexOf(body, crlf, pos);
            if (headStart < 0) throw new IllegalArgumentException("multipart part without headers");
            headStart += 2;
            int headEnd = startsWith(body, crlf, headStart) ? headStart - 2 : indexOf(body, blankLine, headStart);
            if (headEnd < 0) throw new IllegalArgumentException("multipart headers not ended");
            String headers = headEnd < headStart ? "" : new String(body, headStart, headEnd - headStart, UTF_8);
            int dataStart = headEnd + 4;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0) throw new IllegalArgumentException("multipart body not closed");
            addPart(headers, Arrays.copyOfRange(body, dataStart, next), form, files);
            pos = next + delimiter.length;
        }
    }

    static void addPart(String headers, byte[] data, Map<String, String> form, Map<String, Upload> files) {
        String disposition = null, type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if (key.equals("content-disposition")) disposition = line.substring(colon + 1).trim();
            if (key.equals("content-type")) type = line.substring(colon + 1).trim();
        }
        String name = disposition == null ? null : param(disposition, "name");
        if (name == null) return;
        String filename = param(disposition, "filename");
        if (filename != null) {
            files.put(name, new Upload(filename, data));
            return;
        }
        Charset charset = UTF_8; // a text part keeps the charset it declares
        String declared = type == null ? null : param(type, "charset");
        try {
            if (declared != null) charset = Charset.forName(declared);
        } catch (Exception e) {
            // unknown charset: keep UTF-8
        }
        form.put(name, new String(data, charset));
    }

    // The value of name=value (quotes removed) among the ";"-separated parameters of a header.
    static String param(String header, String name) {
        for (String piece : header.split(";")) {
            int eq = piece.indexOf('=');
            if (eq < 0 || !piece.substring(0, eq).trim().equalsIgnoreCase(name)) continue;
            String value = piece.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
            return value;
        }
        return null;
    }

    static boolean startsWith(byte[] data, byte[] prefix, int from) {
        if (from + prefix.length > data.length) return false;
        for (int i = 0; i < prefix.length; i++) if (data[from + i] != prefix[i]) return false;
        return true;
    }

    static int indexOf(byte[] data, byte[] needle, int from) {
        for (int i = Math.max(from, 0); i + needle.length <= data.length; i++) if (startsWith(data, needle, i)) return i;
        return -1;
    }

    // ---- JSON, written by hand on one line (JSONParser joins the lines it reads)

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.append('\n').toString();
    }

    static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number) {
            sb.append(value);
        } else if (value instanceof Map<?, ?> map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(sep);
                quote(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof Collection<?> list) {
            sb.append('[');
            String sep = "";
            for (Object item : list) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else {
            quote(sb, value.toString());
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    static Map<String, Object> pick(Map<String, String> row, List<String> keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, row.getOrDefault(k, ""));
        return out;
    }

    static List<Map<String, Object>> pickAll(List<Map<String, String>> rows, String... keys) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> row : rows) out.add(pick(row, List.of(keys)));
        return out;
    }

    // ---- the services

    // HomeActivity.GetUserDetail reads result, message, app_version, municipality_code, group.
    // success and user_type are for its older GetRegistrationDetail (a GET), which nothing starts.
    String login(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        Map<String, String> user = null;
        for (Map<String, String> u : table("users")) if (!email.isEmpty() && u.get("email").equalsIgnoreCase(email)) user = u;
        int result;
        String message;
        if (user == null) {
            result = 0;
            message = "No account for '" + email + "'";
        } else if (!user.get("password").equals(password)) {
            result = 3;
            message = "Incorrect Username or Password";
        } else if (!user.get("active").equals("1")) {
            result = 2;
            message = "Inactive Account";
        } else {
            result = 1;
            message = "Logged in as " + user.get("email");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", result);
        r.put("success", result);
        r.put("message", message);
        r.put("app_version", APP_VERSION);
        if (result == 1) {
            r.put("municipality_code", user.get("municipality_code"));
            r.put("group", user.get("group"));
            r.put("user_type", user.get("group"));
        }
        return json(r);
    }

    // HomeActivity.GetObservationList and ProjectActivity.GetObservationList.
    String checkTypeSync(Map<String, String> form) {
        String code = form.getOrDefault("municipality_code", "").trim();
        Map<String, Object> r = new LinkedHashMap<>();
        if (!code.isEmpty() && find("municipalities", "mun_code", code) == null) {
            r.put("success", 0);
            r.put("message", "Unknown municipality code '" + code + "'");
            r.put("app_version", APP_VERSION);
            return json(r);
        }
        List<Map<String, Object>> projects = new ArrayList<>();
        for (Map<String, String> p : table("projects")) {
            if (!p.get("project_id").startsWith(code)) continue;
            Map<String, Object> m = pick(p, List.of("project_id", "project_name", "project_type", "general_status", "fiscal_year"));
            m.put("ward", Integer.parseInt(p.get("ward")));
            projects.add(m);
        }
        List<Map<String, Object>> generals = new ArrayList<>();
        for (Map<String, String> g : table("general_observations")) {
            if (!g.get("project_id").startsWith(code)) continue;
            Map<String, Object> m = pick(g, GENERAL_FIELDS);
            Map<String, String> project = find("projects", "project_id", g.get("project_id"));
            if (project != null) m.put("project_name", project.get("project_name"));
            generals.add(m);
        }
        r.put("success", 1);
        r.put("app_version", APP_VERSION);
        r.put("observation_type", pickAll(table("observation_items"), "type", "category", "item", "sub_item"));
        r.put("projectList", projects);
        r.put("provinceList", pickAll(table("provinces"), "province_name", "province_name_nep", "province_code"));
        r.put("districtList", pickAll(table("districts"), "district_code", "district_name", "district_name_nep", "province_code"));
        r.put("municipalityList", pickAll(table("municipalities"), "mun_name", "mun_name_nep", "mun_code", "district_code", "province_code"));
        r.put("generalList", generals);
        return json(r);
    }

    // HomeActivity.PostUploadFile: email and the file part db_files.
    String syncApiFile(Map<String, String> form, Map<String, Upload> files) throws IOException {
        String email = form.getOrDefault("email", "").trim();
        Upload upload = files.get("db_files");
        Map<String, Object> r = new LinkedHashMap<>();
        boolean known = false;
        for (Map<String, String> u : table("users")) known |= !email.isEmpty() && u.get("email").equalsIgnoreCase(email);
        String name = upload == null ? "" : upload.filename().substring(Math.max(upload.filename().lastIndexOf('/'), upload.filename().lastIndexOf('\\')) + 1).trim();
        if (!known) {
            r.put("success", 0);
            r.put("message", "Upload refused: no account for '" + email + "'");
        } else if (upload == null || upload.data().length == 0) {
            r.put("success", 0);
            r.put("message", "Upload refused: no file in db_files, or the file is empty");
        } else if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            r.put("success", 0);
            r.put("message", "Upload refused: bad file name '" + upload.filename() + "'");
        } else {
            Files.write(store.resolve(name), upload.data());
            r.put("success", 1);
            r.put("message", "Uploaded " + name + " (" + upload.data().length + " bytes)");
        }
        return json(r);
    }

    // ProjectActivity.PostUploadFile: insert_project (new id) or update_project (by project_id).
    String saveProject(Map<String, String> form, boolean insert) {
        Map<String, String> old = null;
        String code = form.getOrDefault("municipality_code", "").trim();
        String id = form.getOrDefault("project_id", "").trim();
        if (insert) {
            if (code.isEmpty()) return output(0, "municipality_code is required", null);
            if (find("municipalities", "mun_code", code) == null) return output(0, "Unknown municipality code '" + code + "'", null);
        } else {
            if (id.isEmpty()) return output(0, "project_id is required", null);
            old = find("projects", "project_id", id);
            if (old == null) return output(0, "No project with id '" + id + "'", null);
        }
        Map<String, String> p = new LinkedHashMap<>();
        for (String k : PROJECT_FIELDS) p.put(k, old == null ? "" : old.get(k));
        for (String k : PROJECT_FIELDS) {
            if (!k.equals("project_id") && !k.equals("general_status") && form.containsKey(k)) p.put(k, form.get(k).trim());
        }
        for (String k : AMOUNTS) if (p.get(k).isEmpty()) p.put(k, "0");
        for (String k : REQUIRED) if (p.get(k).isEmpty()) return output(0, k + " is required", null);
        if (!p.get("ward").matches("[1-9][0-9]*")) return output(0, "ward must be a whole number above 0", null);
        if (p.get("fiscal_year").isEmpty()) p.put("fiscal_year", fiscalYear(p.get("scheme_agreement_date")));
        if (insert) {
            id = nextId(code);
            p.put("project_id", id);
            p.put("general_status", "0");
            table("projects").add(p);
            return output(1, "Project saved with id " + id, id);
        }
        old.putAll(p);
        return output(1, "Project " + id + " updated", id);
    }

    static String output(int output, String message, String projectId) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("output", output);
        r.put("message", message);
        if (projectId != null) r.put("project_id", projectId);
        return json(r);
    }

    // <municipality code>-<three digits>, one above the highest number in use for that code.
    String nextId(String code) {
        int max = 0;
        for (Map<String, String> p : table("projects")) {
            String pid = p.get("project_id");
            if (pid.startsWith(code + "-") && pid.substring(code.length() + 1).matches("[0-9]+")) {
                max = Math.max(max, Integer.parseInt(pid.substring(code.length() + 1)));
            }
        }
        return String.format("%s-%03d", code, max + 1);
    }

    // Nepali fiscal year of a Bikram Sambat date "YYYY-MM-DD": it starts in month 4 (Shrawan), e.g. 2080-05-10 -> 2080/81.
    static String fiscalYear(String date) {
        String[] parts = date.split("-");
        if (parts.length < 2 || !parts[0].matches("[0-9]{4}") || !parts[1].matches("[0-9]{1,2}")) return "";
        int year = Integer.parseInt(parts[0]);
        int start = Integer.parseInt(parts[1]) >= 4 ? year : year - 1;
        return String.format("%d/%02d", start, (start + 1) % 100);
    }

    // ProjectActivity.GetProjectDetails reads message ("success") and result[0]'s project fields.
    String projectDetail(Map<String, String> form) {
        String id = form.getOrDefault("project_id", "").trim();
        Map<String, String> p = id.isEmpty() ? null : find("projects", "project_id", id);
        Map<String, Object> r = new LinkedHashMap<>();
        if (p == null) {
            r.put("message", id.isEmpty() ? "project_id is required" : "No project with id '" + id + "'");
            r.put("result", List.of());
        } else {
            r.put("message", "success");
            r.put("result", List.of(pick(p, PROJECT_FIELDS)));
        }
        return json(r);
    }
}
