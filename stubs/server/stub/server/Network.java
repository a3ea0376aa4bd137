// Stand-in for the operator's travel and live back end: the Konverter.ashx methods tps1, tpap,
// tps2, tps3, tpti, tplc, tpgj and tpjp, answered from backend-data.txt and the clock.
package stub.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Network {
    static final DateTimeFormatter MIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm"), DAY = DateTimeFormatter.ofPattern("yyyyMMdd"),
            LIVE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"), HM = DateTimeFormatter.ofPattern("HH:mm");

    static final int CHANGE_MINUTES = 15;

    static class Place { int id, x, y; String kind, name; double lat, lng; }

    static class Line {
        int no, first, last, every; String colour; int[] stops, gaps;
        int[] stops(int dir) { return dir == 0 ? stops : reverse(stops); }
        int[] mins(int dir) {
            int[] g = dir == 0 ? gaps : reverse(gaps), m = new int[stops.length];
            for (int i = 1; i < m.length; i++) m[i] = m[i - 1] + g[i - 1];
            return m;
        }
    }

    static class Event { int id, prio; LocalDateTime from, to; String lines, title, text; }
    static class Timetable { int id, type, fromDay, toDay; String tag, updated, name; }
    static class Leg { Line line; int dir, from, to; Place a, b; LocalDateTime dep, arr; }

    final Map<Integer, Place> places = new LinkedHashMap<>();
    final Map<Integer, Line> lines = new LinkedHashMap<>();
    final List<String[]> events = new ArrayList<>();
    final List<Timetable> timetables = new ArrayList<>();
    final Map<String, List<List<Leg>>> results = new HashMap<>();
    final String version;
    int resultCount;

    Network(List<String> data, String version) {
        this.version = version;
        for (String row : data) {
            String[] f = row.split("\\s+");
            switch (f[0]) {
                case "stop": case "address": case "poi": {
                    String[] p = row.split("\\s+", 5);
                    Place pl = new Place();
                    pl.kind = p[0]; pl.id = Integer.parseInt(p[1]); pl.lat = Double.parseDouble(p[2]);
                    pl.lng = Double.parseDouble(p[3]); pl.name = p[4];
                    int[] xy = rt90(pl.lat, pl.lng);
                    pl.x = xy[0]; pl.y = xy[1];
                    places.put(pl.id, pl);
                    break;
                }
                case "line": {
                    Line l = new Line();
                    l.no = Integer.parseInt(f[1]); l.colour = f[2]; l.first = minutes(f[3]); l.last = minutes(f[4]);
                    l.every = Integer.parseInt(f[5]);
                    int n = (f.length - 5) / 2;
                    l.stops = new int[n]; l.gaps = new int[n - 1];
                    for (int i = 0; i < n; i++) {
                        l.stops[i] = Integer.parseInt(f[6 + 2 * i]);
                        if (i < n - 1) l.gaps[i] = Integer.parseInt(f[7 + 2 * i]);
                    }
                    lines.put(l.no, l);
                    break;
                }
                case "traffic": events.add(row.split("\\s+", 9)); break;
                case "timetable": {
                    String[] p = row.split("\\s+", 8);
                    Timetable t = new Timetable();
                    t.id = Integer.parseInt(p[1]); t.type = Integer.parseInt(p[2]); t.tag = p[3];
                    t.fromDay = Integer.parseInt(p[4]); t.toDay = Integer.parseInt(p[5]); t.updated = p[6]; t.name = p[7];
                    timetables.add(t);
                    break;
                }
                default:
            }
        }
    }

    /** Answers one travel request; method is the code found among the "" values. */
    synchronized String answer(String method, BackEnd.Form f, String base) {
        LocalDateTime now = LocalDateTime.now();
        switch (method) {
            case "tps1": return allStops();
            case "tpap": return search(f.get("p0"));
            case "tps2": return departures(f.get("p0"), now);
            case "tps3": return trip(f.get("p0"));
            case "tpti": return traffic(now);
            case "tplc": return timetables(base);
            case "tpgj": return journeys(f);
            case "tpjp": return path(f.get("p0"), f.get("p1"));
            default: return error("Unknown request", "The server does not know the method \"" + method + "\".");
        }
    }

    static String error(String title, String text) { return new BackEnd.Rec().add(1).add(title).add(text).toString(); }

    String allStops() {
        BackEnd.Rec r = new BackEnd.Rec().add(0).add(version);
        List<Place> stops = kind("stop");
        r.add(stops.size());
        for (Place s : stops) {
            StringBuilder nos = new StringBuilder();
            for (Line l : lines.values()) if (indexOf(l.stops, s.id) >= 0) nos.append(nos.length() == 0 ? "" : ",").append(l.no);
            r.add(s.name).add(s.id).add(s.x).add(s.y).add(nos).add(0);
        }
        return r.toString();
    }

    String search(String text) {
        String q = text == null ? "" : text.trim().toLowerCase();
        BackEnd.Rec r = new BackEnd.Rec().add(0);
        for (String kind : new String[] {"address", "poi"}) {
            List<Place> hits = new ArrayList<>();
            for (Place p : kind(kind)) if (p.name.toLowerCase().contains(q)) hits.add(p);
            r.add(hits.size());
            for (Place p : hits) r.add(p.name).add(p.id).add(p.x).add(p.y);
        }
        return r.toString();
    }

    String departures(String stopId, LocalDateTime now) {
        Place s = place(stopId);
        if (s == null || !s.kind.equals("stop")) return error("Unknown stop", "There is no stop with id " + stopId + ".");
        List<Object[]> deps = new ArrayList<>();
        for (LocalDate d = now.toLocalDate().minusDays(1); !d.isAfter(now.toLocalDate()); d = d.plusDays(1))
            for (Line l : lines.values())
                for (int dir = 0; dir < 2; dir++) {
                    int[] st = l.stops(dir), m = l.mins(dir);
                    int i = indexOf(st, s.id);
                    if (i < 0 || i == st.length - 1) continue;
                    for (int t = l.first; t <= l.last; t += l.every) {
                        LocalDateTime start = d.atStartOfDay().plusMinutes(t), at = start.plusMinutes(m[i]);
                        if (!at.isBefore(now.minusMinutes(15)) && at.isBefore(now.plusMinutes(90)))
                            deps.add(new Object[] {at, l, dir, start});
                    }
                }
        deps.sort(Comparator.comparing(o -> (LocalDateTime) o[0]));
        List<Object[]> shown = deps.subList(0, Math.min(20, deps.size()));
        BackEnd.Rec r = new BackEnd.Rec().add(0).add(shown.size());
        for (Object[] o : shown) {
            Line l = (Line) o[1];
            int dir = (Integer) o[2];
            LocalDateTime at = (LocalDateTime) o[0];
            int[] st = l.stops(dir);
            r.add(l.no).add(live(at)).add(at.isBefore(now) ? "T" : "F").add(dir == 0 ? "A" : "B")
                    .add(places.get(st[st.length - 1]).name).add(l.no + "." + dir + "." + ((LocalDateTime) o[3]).format(STAMP));
        }
        return r.toString();
    }

    String trip(String routeId) {
        String[] p = routeId == null ? new String[0] : routeId.split("\\.");
        Line l = p.length == 3 ? lines.get(parseInt(p[0], -1)) : null;
        LocalDateTime start = null;
        try {
            if (l != null) start = LocalDateTime.parse(p[2], STAMP);
        } catch (RuntimeException e) {
            start = null;
        }
        int dir = p.length == 3 ? parseInt(p[1], -1) : -1, t = start == null ? -1 : start.getHour() * 60 + start.getMinute();
        if (l == null || start == null || dir < 0 || dir > 1 || t < l.first || t > l.last || (t - l.first) % l.every != 0)
            return error("Unknown trip", "There is no trip " + routeId + ".");
        int[] st = l.stops(dir), m = l.mins(dir);
        BackEnd.Rec r = new BackEnd.Rec().add(0).add(st.length);
        for (int i = 0; i < st.length; i++) r.add(places.get(st[i]).name).add(live(start.plusMinutes(m[i])));
        return r.toString();
    }

    List<Event> events() {
        List<Event> list = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (String[] p : events) {
            Event e = new Event();
            e.id = Integer.parseInt(p[1]); e.prio = Integer.parseInt(p[2]);
            e.from = today.plusDays(Integer.parseInt(p[3].replace("+", ""))).atStartOfDay().plusMinutes(minutes(p[4]));
            e.to = today.plusDays(Integer.parseInt(p[5].replace("+", ""))).atStartOfDay().plusMinutes(minutes(p[6]));
            e.lines = p[7].equals("-") ? "" : p[7];
            String[] tt = p[8].split(" \\| ", 2);
            e.title = tt[0]; e.text = tt.length > 1 ? tt[1] : "";
            list.add(e);
        }
        return list;
    }

    String traffic(LocalDateTime now) {
        List<Event> list = new ArrayList<>();
        for (Event e : events()) if (e.to.isAfter(now)) list.add(e);
        BackEnd.Rec r = new BackEnd.Rec().add(0).add(version).add(list.size());
        for (Event e : list)
            r.add(e.id).add(e.lines).add(e.from.format(STAMP)).add(e.to.format(STAMP)).add(e.title).add(e.text).add(e.prio);
        return r.toString();
    }

    String timetables(String base) {
        String stamp = "";
        for (Timetable t : timetables) if (t.updated.compareTo(stamp) > 0) stamp = t.updated;
        BackEnd.Rec r = new BackEnd.Rec().add(0).add(stamp).add(timetables.size());
        LocalDate today = LocalDate.now();
        for (Timetable t : timetables)
            r.add(t.id).add(t.name).add(t.type).add(t.tag).add(today.plusDays(t.fromDay).format(DAY))
                    .add(today.plusDays(t.toDay).format(DAY)).add(t.updated).add(base + "timetables/" + t.id + ".pdf");
        return r.toString();
    }

    /** The text lines of a timetable or line map PDF, or null for an unknown id. */
    synchronized List<String> timetableText(int id) {
        for (Timetable t : timetables) {
            if (t.id != id) continue;
            List<String> out = new ArrayList<>();
            out.add(t.name);
            Line only = lines.get(parseInt(t.tag, -1));
            if (t.type == 0 && only == null) return null; // no PDF for a line the data lacks
            for (Line l : lines.values()) {
                if (t.type == 0 && l != only) continue;
                if (t.type != 0) {
                    StringBuilder sb = new StringBuilder("Linje " + l.no + ":");
                    for (int s : l.stops) sb.append(" ").append(places.get(s).name);
                    out.add(sb.toString());
                    continue;
                }
                for (int dir = 0; dir < 2; dir++) {
                    int[] st = l.stops(dir), m = l.mins(dir);
                    out.add("");
                    out.add("Mot " + places.get(st[st.length - 1]).name + ", avgång " + hm(l.first) + "-" + hm(l.last)
                            + " var " + l.every + ":e minut");
                    for (int i = 0; i < st.length; i++) out.add("  +" + m[i] + " min  " + places.get(st[i]).name);
                }
            }
            return out;
        }
        return null;
    }

    String journeys(BackEnd.Form f) {
        Place a = point(f.get("p0"), f.get("p1"), "From user point"), b = point(f.get("p2"), f.get("p3"), "To user point");
        if (a == null || b == null) return error("Unknown place", "The start or the destination is not known.");
        LocalDateTime t;
        try {
            t = LocalDateTime.parse(f.get("p5"), MIN);
        } catch (RuntimeException e) {
            return error("Wrong time", "The time " + f.get("p5") + " cannot be read.");
        }
        boolean departure = !"0".equals(f.get("p6"));
        int earlier = parseInt(f.get("p7"), 0), later = parseInt(f.get("p8"), 5);
        Place o = nearestStop(a), e = nearestStop(b);
        List<List<Leg>> all = new ArrayList<>();
        if (o == e) {
            int w = walk(a, b);
            all.add(new ArrayList<>(List.of(walkLeg(a, b, departure ? t : t.minusMinutes(w), w))));
        } else {
            for (LocalDate d = t.toLocalDate().minusDays(1); !d.isAfter(t.toLocalDate().plusDays(1)); d = d.plusDays(1))
                for (Line l1 : runs(d) ? lines.values() : new ArrayList<Line>())
                    for (int d1 = 0; d1 < 2; d1++) {
                        int[] st1 = l1.stops(d1);
                        int i = indexOf(st1, o.id);
                        if (i < 0) continue;
                        for (int s = l1.first; s <= l1.last; s += l1.every) {
                            LocalDateTime start = d.atStartOfDay().plusMinutes(s);
                            int j = indexOf(st1, e.id);
                            if (j > i) all.add(new ArrayList<>(List.of(leg(l1, d1, start, i, j))));
                            for (int k = i + 1; k < st1.length; k++) {
                                Leg first = leg(l1, d1, start, i, k);
                                for (Line l2 : lines.values())
                                    for (int d2 = 0; d2 < 2 && l2 != l1; d2++) {
                                        Leg second = connection(l2, d2, st1[k], e.id, first.arr.plusMinutes(1));
                                        if (second != null) all.add(new ArrayList<>(List.of(first, second)));
                                    }
                            }
                        }
                    }
            for (List<Leg> j : all) {
                int wa = walk(a, o), wb = walk(e, b);
                if (a != o) j.add(0, walkLeg(a, o, j.get(0).dep.minusMinutes(wa), wa));
                if (b != e) j.add(walkLeg(e, b, j.get(j.size() - 1).arr, wb));
            }
        }
        Place via = place(f.get("p4"));
        if (via != null) all.removeIf(j -> !passes(j, nearestStop(via).id));
        // p10 "1" asks for fewest changes: each change then weighs as CHANGE_MINUTES more travel, so
        // a direct bus that leaves later and arrives a little later replaces a journey with a change.
        int penalty = "1".equals(f.get("p10")) ? CHANGE_MINUTES : 0;
        List<List<Leg>> kept = new ArrayList<>();
        for (int x = 0; x < all.size(); x++) {
            List<Leg> j = all.get(x);
            boolean dominated = false;
            for (int y = 0; y < all.size() && !dominated; y++) {
                List<Leg> k = all.get(y);
                LocalDateTime ak = weighed(k, penalty), aj = weighed(j, penalty);
                dominated = y != x && !dep(k).isBefore(dep(j)) && !ak.isAfter(aj)
                        && (dep(k).isAfter(dep(j)) || ak.isBefore(aj) || k.size() < j.size() || k.size() == j.size() && y < x);
            }
            if (!dominated) kept.add(j);
        }
        kept.sort(Comparator.comparing(Network::dep));
        int s = 0;
        while (s < kept.size() && (departure ? dep(kept.get(s)).isBefore(t) : !arr(kept.get(s)).isAfter(t))) s++;
        if (!departure) s = Math.max(0, s - 1);
        List<List<Leg>> shown = new ArrayList<>(kept.subList(Math.max(0, s - earlier), Math.min(kept.size(), s + later)));
        String key = "R" + (++resultCount);
        results.put(key, shown);
        List<Event> events = events();
        BackEnd.Rec r = new BackEnd.Rec().add(0).add(key).add(shown.size());
        for (int n = 0; n < shown.size(); n++) {
            List<Leg> j = shown.get(n);
            long total = java.time.Duration.between(dep(j), arr(j)).toMinutes();
            int worst = 0;
            r.add(n + 1).add(total / 60 + ":" + String.format("%02d", total % 60)).add(changes(j)).add(j.size());
            for (Leg g : j) {
                Place from = g.line == null ? g.a : places.get(g.line.stops(g.dir)[g.from]);
                Place to = g.line == null ? g.b : places.get(g.line.stops(g.dir)[g.to]);
                String side = g.line == null ? "" : g.dir == 0 ? "A" : "B";
                r.add(from.id).add(from.name).add(g.dep.format(MIN)).add("").add(side)
                        .add(to.id).add(to.name).add(g.arr.format(MIN)).add("").add(side).add("F");
                if (g.line == null) {
                    r.add("Gång").add("Gång").add(0).add(to.name).add(0);
                } else {
                    int[] st = g.line.stops(g.dir);
                    r.add("Stadsbuss").add(g.line.no).add(1).add(places.get(st[st.length - 1]).name);
                    List<Event> hits = new ArrayList<>();
                    for (Event ev : events)
                        if (!g.dep.isBefore(ev.from) && !g.dep.isAfter(ev.to)
                                && Arrays.asList(ev.lines.split(",")).contains(String.valueOf(g.line.no))) hits.add(ev);
                    r.add(hits.size());
                    for (Event ev : hits) {
                        r.add(ev.title).add(ev.text).add(ev.prio);
                        worst = Math.max(worst, ev.prio);
                    }
                }
                r.add("").add(0).add("").add(0).add("");
            }
            r.add(0).add("").add("").add(worst);
        }
        return r.toString();
    }

    String path(String key, String seq) {
        List<List<Leg>> res = results.get(key);
        int n = parseInt(seq, 0);
        if (res == null || n < 1 || n > res.size()) return error("Unknown journey", "The journey is no longer known; search again.");
        BackEnd.Rec r = new BackEnd.Rec().add(0).add(res.get(n - 1).size());
        for (Leg g : res.get(n - 1)) {
            List<Place> pts = new ArrayList<>();
            if (g.line == null) {
                pts.add(g.a); pts.add(g.b);
            } else {
                for (int i = g.from; i <= g.to; i++) pts.add(places.get(g.line.stops(g.dir)[i]));
            }
            r.add(g.line == null ? "7F7F7F" : g.line.colour).add(pts.size());
            for (Place p : pts) r.add(p.x).add(p.y);
        }
        return r.toString();
    }

    private Leg connection(Line l, int dir, int fromStop, int toStop, LocalDateTime earliest) {
        int[] st = l.stops(dir), m = l.mins(dir);
        int i = indexOf(st, fromStop), j = indexOf(st, toStop);
        if (i < 0 || j <= i) return null;
        for (LocalDate d = earliest.toLocalDate().minusDays(1); !d.isAfter(earliest.toLocalDate()); d = d.plusDays(1))
            for (int s = l.first; s <= l.last; s += l.every) {
                LocalDateTime start = d.atStartOfDay().plusMinutes(s);
                if (!start.plusMinutes(m[i]).isBefore(earliest)) return leg(l, dir, start, i, j);
            }
        return null;
    }

    private static Leg leg(Line l, int dir, LocalDateTime start, int from, int to) {
        Leg g = new Leg();
        int[] m = l.mins(dir);
        g.line = l; g.dir = dir; g.from = from; g.to = to;
        g.dep = start.plusMinutes(m[from]); g.arr = start.plusMinutes(m[to]);
        return g;
    }

    private static Leg walkLeg(Place a, Place b, LocalDateTime dep, int minutes) {
        Leg g = new Leg();
        g.a = a; g.b = b; g.dep = dep; g.arr = dep.plusMinutes(minutes);
        return g;
    }

    /** Buses run only on days that a line timetable covers. */
    private boolean runs(LocalDate d) {
        LocalDate today = LocalDate.now();
        for (Timetable tt : timetables)
            if (tt.type == 0 && !d.isBefore(today.plusDays(tt.fromDay)) && !d.isAfter(today.plusDays(tt.toDay))) return true;
        return false;
    }

    /** True when a bus of the journey stops at the stop (p4, the via stop). */
    private static boolean passes(List<Leg> j, int stop) {
        for (Leg g : j) if (g.line != null && indexOf(Arrays.copyOfRange(g.line.stops(g.dir), g.from, g.to + 1), stop) >= 0) return true;
        return false;
    }

    /** The arrival, later by penalty minutes for each change. */
    private static LocalDateTime weighed(List<Leg> j, int penalty) { return arr(j).plusMinutes((long) penalty * changes(j)); }

    private static int changes(List<Leg> j) {
        int buses = 0;
        for (Leg g : j) if (g.line != null) buses++;
        return Math.max(0, buses - 1);
    }

    private static LocalDateTime dep(List<Leg> j) { return j.get(0).dep; }
    private static LocalDateTime arr(List<Leg> j) { return j.get(j.size() - 1).arr; }

    private Place point(String id, String type, String name) {
        if ("3".equals(type) && id != null && id.contains("#")) {
            String[] ll = id.split("#");
            Place p = new Place();
            p.kind = "coordinate"; p.name = name; p.lat = Double.parseDouble(ll[0]); p.lng = Double.parseDouble(ll[1]);
            int[] xy = rt90(p.lat, p.lng);
            p.x = xy[0]; p.y = xy[1];
            return p;
        }
        return place(id);
    }

    private Place place(String id) { return places.get(parseInt(id, Integer.MIN_VALUE)); }

    private Place nearestStop(Place p) {
        Place best = null;
        for (Place s : kind("stop")) if (best == null || metres(p, s) < metres(p, best)) best = s;
        return best;
    }

    private static int walk(Place a, Place b) { return a == b ? 0 : Math.max(1, (int) Math.ceil(metres(a, b) * 1.2 / 80)); }

    private List<Place> kind(String kind) {
        List<Place> list = new ArrayList<>();
        for (Place p : places.values()) if (p.kind.equals(kind)) list.add(p);
        return list;
    }

    static double metres(Place a, Place b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** WGS84 to RT90 2.5 gon V (Gauss-Krüger on GRS80): {x northing, y easting}. */
    static int[] rt90(double lat, double lng) {
        double a = 6378137, f = 1 / 298.257222101, e2 = f * (2 - f), n = f / (2 - f);
        double k0 = 1.00000561024, fn = -667.711, fe = 1500064.274, l0 = Math.toRadians(15 + 48 / 60.0 + 22.624306 / 3600);
        double ar = a / (1 + n) * (1 + n * n / 4 + Math.pow(n, 4) / 64);
        double A = e2, B = (5 * e2 * e2 - Math.pow(e2, 3)) / 6, C = (104 * Math.pow(e2, 3) - 45 * Math.pow(e2, 4)) / 120,
                D = 1237 * Math.pow(e2, 4) / 1260;
        double[] beta = {n / 2 - 2 * n * n / 3 + 5 * Math.pow(n, 3) / 16 + 41 * Math.pow(n, 4) / 180,
                13 * n * n / 48 - 3 * Math.pow(n, 3) / 5 + 557 * Math.pow(n, 4) / 1440,
                61 * Math.pow(n, 3) / 240 - 103 * Math.pow(n, 4) / 140, 49561 * Math.pow(n, 4) / 161280};
        double phi = Math.toRadians(lat), s = Math.sin(phi), s2 = s * s;
        double phiStar = phi - s * Math.cos(phi) * (A + B * s2 + C * s2 * s2 + D * s2 * s2 * s2);
        double dl = Math.toRadians(lng) - l0;
        double xi = Math.atan(Math.tan(phiStar) / Math.cos(dl)), eta = atanh(Math.cos(phiStar) * Math.sin(dl));
        double x = xi, y = eta;
        for (int i = 0; i < 4; i++) {
            int m = 2 * (i + 1);
            x += beta[i] * Math.sin(m * xi) * Math.cosh(m * eta);
            y += beta[i] * Math.cos(m * xi) * Math.sinh(m * eta);
        }
        return new int[] {(int) Math.round(k0 * ar * x + fn), (int) Math.round(k0 * ar * y + fe)};
    }

    private static double atanh(double v) { return 0.5 * Math.log((1 + v) / (1 - v)); }

    static String live(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).format(LIVE); }
    static int minutes(String hm) { String[] p = hm.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
    static String hm(int m) { return String.format("%02d:%02d", m / 60, m % 60); }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    static int[] reverse(int[] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[a.length - 1 - i];
        return r;
    }
}
