/*
 * Stand-in for the district's server, written from the app's own calls: the district's data,
 * held in memory. It is loaded from the data file (stubs/data/district.json), whose dates are
 * offsets from the day it is loaded, and it really keeps what the app posts, puts or deletes.
 * Every method hands out new JSON trees in the shapes the app's model classes read.
 */
package districtserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DistrictData {

    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
    /** Notes as the app posts, puts and deletes them. */
    static final DateTimeFormatter NOTE_IN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Notes as the app lists them. */
    static final DateTimeFormatter NOTE_OUT = DateTimeFormatter.ofPattern("MM-dd-yyyy hh:mm:ss a", Locale.US);
    /** Notification time stamps, in GMT. */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final class Note {
        String studentId, type, enteredBy, text, sensitive, privateFlag, pubToWeb;
        LocalDateTime at;
    }

    final String code, guid, name, buildNumber;
    final JsonArray authConfigs;
    private final LocalDate loaded = LocalDate.now();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> buildings = new LinkedHashMap<>();
    private final Map<String, JsonObject> sections = new LinkedHashMap<>();
    private final Map<String, JsonObject> students = new LinkedHashMap<>();
    private final Map<String, JsonObject> noteTypes = new LinkedHashMap<>();
    private final Map<String, JsonObject> issueTypes = new LinkedHashMap<>();
    private final JsonArray issueLocations;
    private final List<Note> notes = new ArrayList<>();
    private final List<JsonObject> incidents = new ArrayList<>();
    private final int pageSize;

    DistrictData(Path file, String issuer) throws IOException {
        JsonObject root;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }
        JsonObject d = root.getAsJsonObject("district");
        code = str(d, "code");
        guid = str(d, "districtGuid");
        name = str(d, "districtName");
        buildNumber = str(d, "buildNumber");
        authConfigs = root.getAsJsonArray("authConfigs");
        for (JsonElement e : authConfigs) {
            if ("OIDC".equals(str(e.getAsJsonObject(), "authType"))) {
                e.getAsJsonObject().addProperty("idpUrl", issuer);
            }
        }
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            for (JsonElement n : u.getAsJsonArray("notifications")) {
                JsonObject o = n.getAsJsonObject();
                long hours = o.remove("hoursAgo").getAsLong();
                o.addProperty("PAM_TStamp", STAMP.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(hours)));
            }
            users.put(str(u, "username"), u);
        }
        index(root.getAsJsonArray("noteTypes"), noteTypes);
        index(root.getAsJsonArray("issueTypes"), issueTypes);
        issueLocations = root.getAsJsonArray("issueLocations");
        pageSize = root.get("offlinePageSize").getAsInt();
        for (JsonElement e : root.getAsJsonArray("buildings")) {
            JsonObject b = e.getAsJsonObject();
            buildings.put(b.get("buildingId").getAsInt(), b);
            for (JsonElement s : b.getAsJsonArray("sections")) {
                s.getAsJsonObject().addProperty("building", b.get("buildingId").getAsString());
                sections.put(str(s.getAsJsonObject(), "courseSection"), s.getAsJsonObject());
            }
        }
        for (JsonElement e : root.getAsJsonArray("incidents")) {
            JsonObject i = e.getAsJsonObject();
            i.addProperty("date", YMD.format(loaded.minusDays(i.remove("daysAgo").getAsLong())));
            incidents.add(i);
        }
        for (JsonElement e : root.getAsJsonArray("students")) {
            JsonObject s = e.getAsJsonObject();
            String id = str(s, "studentId");
            if (s.has("birthdayTodayYear")) {
                s.addProperty("birthday", s.remove("birthdayTodayYear").getAsString() + loaded.format(DateTimeFormatter.ofPattern("MMdd")));
            }
            for (JsonElement a : s.getAsJsonArray("attendance")) {
                JsonObject o = a.getAsJsonObject();
                o.addProperty("attDate", YMD.format(loaded.minusDays(o.remove("daysAgo").getAsLong())));
            }
            for (JsonElement n : s.getAsJsonArray("notes")) {
                JsonObject o = n.getAsJsonObject();
                Note note = new Note();
                note.studentId = id;
                note.type = str(o, "noteTypeCode");
                note.at = loaded.minusDays(o.get("daysAgo").getAsLong()).atTime(LocalTime.parse(str(o, "time")));
                note.enteredBy = str(o, "enteredBy");
                note.text = str(o, "note");
                note.sensitive = str(o, "sensitive");
                note.privateFlag = str(o, "privateFlag");
                note.pubToWeb = str(o, "pubToWeb");
                notes.add(note);
            }
            students.put(id, s);
        }
    }

    private static void index(JsonArray items, Map<String, JsonObject> into) {
        for (JsonElement e : items) {
            into.put(str(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- users and the district -------------------------------------------------------------

    synchronized JsonObject user(String username) {
        return users.get(username);
    }

    synchronized boolean checkPassword(String username, String password) {
        JsonObject u = users.get(username);
        return u != null && password != null && password.equals(str(u, "password"));
    }

    /** The fields of AuthenticationResponse and AuthenticatedUserResponse.user, without the token. */
    synchronized JsonObject userSettings(String username) {
        JsonObject u = users.get(username), o = new JsonObject();
        o.add("defaultBuilding", u.get("defaultBuilding"));
        o.add("allowOffline", u.get("allowOffline"));
        o.addProperty("buildNumber", buildNumber);
        return o;
    }

    synchronized JsonArray permissions(String username, int building) {
        building(building);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> p : users.get(username).getAsJsonObject("permissions").entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("resource", p.getKey());
            o.add("readWrite", p.getValue());
            out.add(o);
        }
        return out;
    }

    synchronized JsonArray notifications(String username, int start, int count) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement n : users.get(username).getAsJsonArray("notifications")) {
            if (!"D".equals(str(n.getAsJsonObject(), "PAMU_UserStatus"))) {
                list.add(n.getAsJsonObject());
            }
        }
        list.sort(Comparator.comparing((JsonObject n) -> str(n, "PAM_TStamp")).reversed());
        JsonArray out = new JsonArray();
        for (int i = Math.max(start, 0); i < Math.min(list.size(), start + count); i++) {
            out.add(list.get(i).deepCopy());
        }
        return out;
    }

    synchronized void changeNotificationStatus(String username, int id, String status) {
        if (!List.of("U", "R", "I", "D").contains(status)) {
            throw new HttpError(400, "Unknown status " + status);
        }
        for (JsonElement n : users.get(username).getAsJsonArray("notifications")) {
            if (n.getAsJsonObject().get("PAMU_ID").getAsInt() == id) {
                n.getAsJsonObject().addProperty("PAMU_UserStatus", status);
                return;
            }
        }
        throw new HttpError(404, "No notification " + id);
    }

    // ---- list values and buildings ----------------------------------------------------------

    private static JsonArray listItems(Iterable<JsonElement> items, int building) {
        JsonArray out = new JsonArray();
        int order = 1;
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("buildingId", building);
            o.addProperty("listOrder", order++);
            out.add(o);
        }
        return out;
    }

    synchronized JsonObject disciplineValidation() {
        JsonObject o = new JsonObject();
        o.add("issueLocations", listItems(issueLocations, 0));
        o.add("issueTypes", listItems(new ArrayList<>(issueTypes.values()), 0));
        return o;
    }

    synchronized JsonObject validation(int building) {
        JsonObject b = building(building), o = new JsonObject();
        o.add("grades", listItems(b.getAsJsonArray("grades"), building));
        o.add("noteType", listItems(new ArrayList<>(noteTypes.values()), building));
        o.add("houseTeam", listItems(b.getAsJsonArray("houseTeams"), building));
        return o;
    }

    private JsonObject building(int id) {
        JsonObject b = buildings.get(id);
        if (b == null) {
            throw new HttpError(404, "No building " + id);
        }
        return b;
    }

    synchronized JsonArray buildings() {
        JsonArray out = new JsonArray();
        for (JsonObject b : buildings.values()) {
            JsonObject o = new JsonObject();
            o.add("buildingId", b.get("buildingId"));
            o.add("buildingName", b.get("buildingName"));
            out.add(o);
        }
        return out;
    }

    /** The building's calendar for the day it is asked on, with a bell schedule per house team. */
    synchronized JsonObject calendar(int building) {
        JsonObject c = building(building).getAsJsonObject("calendar").deepCopy();
        String day = YMD.format(LocalDate.now());
        c.addProperty("calendarDate", day);
        for (JsonElement s : c.getAsJsonArray("bellSchedules")) {
            JsonObject bs = s.getAsJsonObject();
            bs.addProperty("calendarId", day);
            for (JsonElement p : bs.getAsJsonArray("periods")) {
                p.getAsJsonObject().addProperty("calendarId", day);
                p.getAsJsonObject().add("houseTeam", bs.get("houseTeam"));
            }
        }
        return c;
    }

    /** Today's attendance of the building's students. */
    synchronized JsonArray buildingAttendance(int building) {
        building(building);
        String day = YMD.format(LocalDate.now());
        JsonArray out = new JsonArray();
        for (JsonObject s : students.values()) {
            if (s.get("building").getAsInt() != building) {
                continue;
            }
            for (JsonElement a : s.getAsJsonArray("attendance")) {
                if (day.equals(str(a.getAsJsonObject(), "attDate"))) {
                    JsonObject o = a.getAsJsonObject().deepCopy();
                    for (String k : new String[] {"studentId", "firstName", "middleName", "lastName"}) {
                        o.add(k, s.get(k));
                    }
                    out.add(o);
                }
            }
        }
        return out;
    }

    // ---- students ---------------------------------------------------------------------------

    private JsonObject student(String id) {
        JsonObject s = students.get(id);
        if (s == null) {
            throw new HttpError(404, "No student " + id);
        }
        return s;
    }

    synchronized boolean hasStudent(String id) {
        return students.containsKey(id);
    }

    private static final String[] STUDENT_FIELDS = {"studentId", "firstName", "middleName", "lastName", "nickname",
            "gender", "grade", "birthday", "building", "homeLangDesc", "activeStatus", "houseTeam"};

    /** A Student as the app reads it; the full one also carries contacts and schedule. */
    private JsonObject studentJson(JsonObject s, boolean full) {
        JsonObject o = new JsonObject();
        for (String k : STUDENT_FIELDS) {
            if (s.has(k)) {
                o.add(k, s.get(k));
            }
        }
        o.add("studentDetail", detail(s));
        if (full) {
            o.add("contacts", contacts(s));
            o.add("studentSchedule", schedule(s, false));
        }
        return o;
    }

    private JsonObject detail(JsonObject s) {
        String id = str(s, "studentId");
        JsonObject b = buildings.get(s.get("building").getAsInt());
        JsonObject o = s.getAsJsonObject("detail").deepCopy();
        for (JsonElement code : sectionCodes(s)) {
            JsonObject sec = sections.get(code.getAsString());
            if ("0".equals(str(sec, "period"))) {
                o.add("primaryHrmRoom", sec.get("room"));
                o.add("primaryHrmTea", sec.get("staffName"));
            }
        }
        o.add("counselorName", b.get("counselorName"));
        for (JsonElement t : b.getAsJsonArray("houseTeams")) {
            if (str(t.getAsJsonObject(), "code").equals(str(s, "houseTeam"))) {
                o.add("houseTeam", t.getAsJsonObject().get("desc"));
            }
        }
        o.addProperty("homeBuilding", s.get("building").getAsString());
        JsonArray alerts = new JsonArray();
        int n = 1;
        for (JsonElement a : s.getAsJsonArray("alerts")) {
            JsonObject al = a.getAsJsonObject().deepCopy();
            al.addProperty("alertId", id + "-" + n++);
            al.addProperty("studentId", id);
            alerts.add(al);
        }
        o.add("alerts", alerts);
        JsonObject em = s.getAsJsonObject("emergency").deepCopy();
        em.addProperty("studentId", id);
        o.add("emergency", em);
        return o;
    }

    private JsonArray contacts(JsonObject s) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.add("studentId", s.get("studentId"));
            for (String flag : new String[] {"allowStudent", "allowContact"}) {
                if (!c.has(flag)) {
                    c.addProperty(flag, false);
                }
            }
            for (JsonElement p : c.getAsJsonArray("phones")) {
                p.getAsJsonObject().add("studentId", s.get("studentId"));
                p.getAsJsonObject().add("contactPriority", c.get("priority"));
            }
            out.add(c);
        }
        return out;
    }

    private JsonArray sectionCodes(JsonObject s) {
        if (s.has("sections")) {
            return s.getAsJsonArray("sections");
        }
        return buildings.get(s.get("building").getAsInt()).getAsJsonObject("gradeSchedules").getAsJsonArray(str(s, "grade"));
    }

    /** The student's courses; times come from the bell schedule of the student's house team. */
    private JsonArray schedule(JsonObject s, boolean todayOnly) {
        JsonArray out = new JsonArray();
        for (JsonElement code : sectionCodes(s)) {
            JsonObject sec = sections.get(code.getAsString());
            JsonObject cal = buildings.get(Integer.parseInt(str(sec, "building"))).getAsJsonObject("calendar");
            if (todayOnly && !str(sec, "cycles").contains(str(cal, "cycleDay"))) {
                continue;
            }
            JsonObject item = sec.deepCopy();
            item.add("studentId", s.get("studentId"));
            item.addProperty("homeBuilding", s.get("building").getAsString());
            JsonObject bells = cal.getAsJsonArray("bellSchedules").get(0).getAsJsonObject();
            for (JsonElement bs : cal.getAsJsonArray("bellSchedules")) {
                if (str(bs.getAsJsonObject(), "houseTeam").equals(str(s, "houseTeam"))) {
                    bells = bs.getAsJsonObject();
                }
            }
            for (JsonElement p : bells.getAsJsonArray("periods")) {
                if (str(p.getAsJsonObject(), "per").equals(str(sec, "period"))) {
                    item.add("startTime", p.getAsJsonObject().get("startTime"));
                    item.add("endTime", p.getAsJsonObject().get("endTime"));
                }
            }
            out.add(item);
        }
        return out;
    }

    synchronized JsonArray students(int building) {
        building(building);
        JsonArray out = new JsonArray();
        for (JsonObject s : students.values()) {
            if (s.get("building").getAsInt() == building) {
                out.add(studentJson(s, false));
            }
        }
        return out;
    }

    synchronized JsonObject studentDetail(String id) {
        return detail(student(id));
    }

    synchronized JsonArray contacts(String id) {
        return contacts(student(id));
    }

    synchronized JsonArray schedule(String id, boolean todayOnly) {
        return schedule(student(id), todayOnly);
    }

    /** Report card (rc) or interim progress report (ipr) grades, one MarkingPeriod per period or run. */
    synchronized JsonArray grades(String id, boolean reportCard) {
        JsonObject s = student(id);
        JsonObject b = buildings.get(s.get("building").getAsInt());
        JsonArray periods = b.getAsJsonArray(reportCard ? "markingPeriods" : "iprRuns");
        JsonObject marks = s.getAsJsonObject(reportCard ? "rc" : "ipr");
        JsonArray out = new JsonArray();
        for (int i = 0; i < periods.size(); i++) {
            JsonObject mp = periods.get(i).getAsJsonObject(), o = new JsonObject();
            o.add("mpName", mp.get("mpName"));
            if (mp.has("startDaysAgo")) {
                o.addProperty("mpStart", YMD.format(loaded.minusDays(mp.get("startDaysAgo").getAsLong())));
            }
            o.addProperty("runDate", YMD.format(loaded.minusDays(mp.get("runDaysAgo").getAsLong())));
            JsonArray courses = new JsonArray();
            for (Map.Entry<String, JsonElement> m : marks.entrySet()) {
                String[] values = m.getValue().getAsString().split(" ");
                if (i >= values.length) {
                    continue;
                }
                JsonObject sec = sections.get(m.getKey()), course = new JsonObject(), grade = new JsonObject();
                for (String k : new String[] {"courseSection", "courseDesc", "staffName", "staffEmail"}) {
                    course.add(k, sec.get(k));
                }
                grade.addProperty("markType", reportCard ? str(mp, "mpName") : "IPR");
                grade.addProperty("markValue", values[i]);
                JsonArray srcmd = new JsonArray();
                srcmd.add(grade);
                course.add("SRCmd", srcmd);
                courses.add(course);
            }
            o.add("courses", courses);
            out.add(o);
        }
        return out;
    }

    synchronized JsonArray attendance(String id) {
        JsonArray out = new JsonArray();
        for (JsonElement a : student(id).getAsJsonArray("attendance")) {
            out.add(a.deepCopy());
        }
        return out;
    }

    synchronized JsonObject offlineSummary(int building) {
        int n = students(building).size();
        JsonObject o = new JsonObject();
        o.addProperty("numberOfStudents", n);
        o.addProperty("numberOfPkts", (n + pageSize - 1) / pageSize);
        return o;
    }

    /** Page (1-based) of the building's students with all their nested data. */
    synchronized JsonArray offlinePage(int building, int page) {
        building(building);
        JsonArray out = new JsonArray();
        int i = 0;
        for (JsonObject s : students.values()) {
            if (s.get("building").getAsInt() == building && i++ / pageSize == page - 1) {
                out.add(studentJson(s, true));
            }
        }
        return out;
    }

    // ---- notes ------------------------------------------------------------------------------

    synchronized JsonArray notes(String id) {
        student(id);
        JsonArray out = new JsonArray();
        notes.stream().filter(n -> n.studentId.equals(id)).sorted(Comparator.comparing((Note n) -> n.at).reversed()).forEach(n -> {
            JsonObject o = new JsonObject();
            o.addProperty("studentId", n.studentId);
            o.addProperty("noteTypeCode", n.type);
            o.add("noteTypeDesc", noteTypes.get(n.type).get("desc"));
            o.addProperty("noteDateTime", NOTE_OUT.format(n.at));
            o.addProperty("enteredBy", n.enteredBy);
            o.addProperty("note", n.text);
            o.addProperty("sensitive", n.sensitive);
            o.addProperty("privateFlag", n.privateFlag);
            o.addProperty("pubToWeb", n.pubToWeb);
            out.add(o);
        });
        return out;
    }

    private static LocalDateTime noteTime(String s) {
        try {
            return LocalDateTime.parse(s == null ? "" : s, NOTE_IN);
        } catch (DateTimeParseException e) {
            throw new HttpError(400, "noteDateTime must be yyyy-MM-dd HH:mm:ss");
        }
    }

    private Note findNote(String studentId, LocalDateTime at, String type) {
        Note sameTime = null;
        for (Note n : notes) {
            if (n.studentId.equals(studentId) && n.at.equals(at)) {
                if (n.type.equals(type)) {
                    return n;
                }
                sameTime = n;
            }
        }
        return sameTime;
    }

    /** POST (create) or PUT (update) of the app's note map. */
    synchronized void saveNote(JsonObject body, String username, boolean create) {
        String studentId = str(body, "studentId"), type = str(body, "noteType");
        student(studentId == null ? "" : studentId);
        if (!noteTypes.containsKey(type)) {
            throw new HttpError(400, "Unknown note type " + type);
        }
        LocalDateTime at = noteTime(str(body, "noteDateTime"));
        Note n = findNote(studentId, at, type);
        if (create) {
            if (n != null && n.type.equals(type)) {
                throw new HttpError(409, "Note exists");
            }
            n = new Note();
            n.studentId = studentId;
            n.at = at;
            n.enteredBy = username;
            notes.add(n);
        } else if (n == null) {
            throw new HttpError(404, "No such note");
        }
        n.type = type;
        n.text = str(body, "noteText");
        n.privateFlag = flag(body, "privateflag");
        n.sensitive = flag(body, "sensitiveflag");
        n.pubToWeb = flag(body, "pubToWeb");
    }

    private static String flag(JsonObject body, String key) {
        String v = str(body, key);
        return v == null ? "N" : v;
    }

    synchronized void deleteNote(String studentId, String noteDateTime, String type) {
        student(studentId);
        LocalDateTime at = noteTime(noteDateTime);
        Note n = findNote(studentId, at, type);
        if (n == null || !n.type.equals(type)) {
            throw new HttpError(404, "No such note");
        }
        notes.remove(n);
    }

    // ---- discipline -------------------------------------------------------------------------

    synchronized JsonArray incidents(String id) {
        student(id);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject i : incidents) {
            for (JsonElement st : i.getAsJsonArray("students")) {
                if (id.equals(str(st.getAsJsonObject(), "studentId"))) {
                    JsonObject o = new JsonObject();
                    o.add("comments", i.get("issueNote"));
                    o.add("building", i.get("building"));
                    o.add("buildingDesc", buildings.get(i.get("building").getAsInt()).get("buildingName"));
                    o.add("incidentCode", i.get("issueCode"));
                    o.add("incidentDesc", issueTypes.get(str(i, "issueCode")).get("desc"));
                    o.add("incidentDate", i.get("date"));
                    o.add("incidentTime", i.get("time"));
                    o.add("studentRole", st.getAsJsonObject().get("role"));
                    o.add("actions", i.get("actions").deepCopy());
                    list.add(o);
                }
            }
        }
        list.sort(Comparator.comparing((JsonObject o) -> str(o, "incidentDate") + str(o, "incidentTime")).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    /** Stores a posted IncidentRequest; it then shows for each student in it. */
    synchronized void addIncident(JsonObject req) {
        JsonObject i = new JsonObject();
        try {
            int b = req.get("buildingId").getAsInt();
            building(b);
            i.addProperty("building", b);
            i.addProperty("date", YMD.format(LocalDate.parse(str(req, "date"), YMD)));
            i.addProperty("time", HM.format(LocalTime.parse(str(req, "time"), HM)));
        } catch (RuntimeException e) {
            throw e instanceof HttpError ? e : new HttpError(400, "buildingId, date yyyyMMdd and time HH:mm are required");
        }
        if (!issueTypes.containsKey(str(req, "issueCode"))) {
            throw new HttpError(400, "Unknown issueCode " + str(req, "issueCode"));
        }
        i.add("issueCode", req.get("issueCode"));
        i.add("issueLocn", req.get("issueLocn"));
        i.add("issueNote", req.get("issueNote"));
        JsonArray people = new JsonArray();
        for (JsonElement e : req.has("students") ? req.getAsJsonArray("students") : new JsonArray()) {
            JsonObject st = e.getAsJsonObject();
            if (!students.containsKey(str(st, "studentId")) || !List.of("O", "V", "W").contains(str(st, "role"))) {
                throw new HttpError(400, "Each student needs a known studentId and a role O, V or W");
            }
            people.add(st.deepCopy());
        }
        if (people.size() == 0) {
            throw new HttpError(400, "An incident needs at least one student");
        }
        i.add("students", people);
        i.add("actions", new JsonArray());
        incidents.add(i);
    }
}
