// Stand-in for the ticket back end and its billing: the Konverter.ashx ticket methods (m=rp36 ...
// sw28) over registrations, activation codes, transactions, issued tickets and patterns kept in
// memory. A payment is paid only after BackEnd.markPaid.
package stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Builds ticket types, period types, agreements, a zone, customer info and an optional buy-N-get-M
 * campaign from whitespace-split setup rows, then answer() dispatches on form field m and writes
 * each reply as a Rec that starts with 0, or with -1 when built by err(). rp36 stores a
 * registration with a random four-digit code, kept per phone in codes; qp87 activates it once p3
 * matches that code, first moving tickets and payments to any number set by sw28. prepare()
 * rejects with status 1, 2 or 3 when the caller is not active, has not accepted the newest user
 * agreement, or sends a total unequal to the floored server sum. markPaid() then creates the
 * tickets, and qc59 reports status 2 when paid, 4 after 30 unpaid minutes, and 0 otherwise. Every
 * non-private method except the constructor and err() is synchronized on the instance, which
 * guards the shared maps and counters.
 */
class Tickets {
    static class Type { int id, icon, minutes; String name, desc, price, vat; Map<String, String> periods = new LinkedHashMap<>(); }
    static class Reg { String appId, guid, phone, newPhone, code, token; boolean active; }
    static class Tx {
        String id, phone, email, token, receipt, hours; boolean swish, paid; long created; int amount;
        Map<Type, Integer> items = new LinkedHashMap<>(); List<Ticket> tickets = new ArrayList<>();
    }
    static class Ticket { String id, uuid, phone, price; Type type; int minutes, status = -1; long created; boolean fetched; }

    final List<Type> types = new ArrayList<>(), periods = new ArrayList<>();
    final TreeMap<Integer, String[]> agreements = new TreeMap<>();
    final Map<String, Reg> regs = new LinkedHashMap<>();
    final Map<String, String> codes = new LinkedHashMap<>();
    final Map<String, Tx> txs = new LinkedHashMap<>();
    final Map<String, Ticket> tickets = new LinkedHashMap<>();
    final List<String> alarms = new ArrayList<>();
    final Random random = new Random();
    String zone = "", info = "", campaign;
    int campaignBuy, campaignGet;
    int nextApp = 41000, nextTx = 880000, nextTicket = 70000;

    Tickets(List<String> data) {
        for (String row : data) {
            String[] f = row.split("\\s+", 2);
            switch (f[0]) {
                case "zone": zone = f[1]; break;
                case "customerinfo": info = f[1]; break;
                case "campaign": {
                    String[] p = row.split("\\s+", 4);
                    campaignBuy = Integer.parseInt(p[1]); campaignGet = Integer.parseInt(p[2]); campaign = p[3];
                    break;
                }
                case "ticket": case "period": {
                    boolean single = f[0].equals("ticket");
                    String[] p = row.split("\\s+", single ? 7 : 6), nd = p[p.length - 1].split(" \\| ", 2);
                    Type t = new Type();
                    t.id = Integer.parseInt(p[1]); t.name = nd[0]; t.desc = nd.length > 1 ? nd[1] : "";
                    if (single) {
                        t.price = p[2]; t.vat = p[3]; t.icon = Integer.parseInt(p[4]); t.minutes = Integer.parseInt(p[5]);
                        types.add(t);
                    } else {
                        t.vat = p[2]; t.icon = Integer.parseInt(p[3]);
                        for (String hp : p[4].split(",")) t.periods.put(hp.split("=")[0], hp.split("=")[1]);
                        for (String v : t.periods.values()) if (t.price == null || Double.parseDouble(v) < Double.parseDouble(t.price)) t.price = v;
                        periods.add(t);
                    }
                    break;
                }
                case "agreement": {
                    String[] p = row.split("\\s+", 4), tt = p[3].split(" \\| ", 2);
                    agreements.put(Integer.parseInt(p[1]), new String[] {p[2], tt[0], tt.length > 1 ? tt[1] : ""});
                    break;
                }
                default:
            }
        }
    }

    static String err(String title, String text) { return new BackEnd.Rec().add(-1).add(title).add(text).toString(); }

    synchronized String answer(BackEnd.Form f, String base) {
        String m = f.get("m");
        BackEnd.Rec r = new BackEnd.Rec().add(0);
        Reg reg = reg(f);
        Tx tx;
        switch (m == null ? "" : m) {
            case "rp36": {
                String phone = f.get("p1") == null ? "" : f.get("p1").trim();
                if (phone.isEmpty()) return err("Wrong phone number", "Enter the phone number of this phone.");
                Reg n = new Reg();
                n.appId = String.valueOf(++nextApp); n.guid = UUID.randomUUID().toString(); n.phone = phone; n.code = newCode(phone);
                regs.put(n.appId, n);
                return r.add(n.appId).add(n.guid).add(phone).toString();
            }
            case "qp87": {
                if (reg == null) return err("Unknown registration", "Register the phone number again.");
                if (!reg.code.equals(f.get("p3"))) return err("Wrong code", "The activation code is not correct.");
                if (reg.newPhone != null) {
                    for (Ticket t : tickets.values()) if (t.phone.equals(reg.phone)) t.phone = reg.newPhone;
                    for (Tx t : txs.values()) if (t.phone.equals(reg.phone)) t.phone = reg.newPhone;
                    reg.phone = reg.newPhone;
                }
                reg.newPhone = null;
                reg.active = true;
                return r.add("Activated").add("The phone number " + reg.phone + " is activated.").toString();
            }
            case "sw28": {
                String phone = f.get("p3") == null ? "" : f.get("p3").trim();
                if (reg == null) return err("Unknown registration", "Register the phone number again.");
                if (phone.isEmpty()) return err("Wrong phone number", "Enter the new phone number.");
                reg.newPhone = phone;
                reg.code = newCode(phone);
                return r.add(phone).toString();
            }
            case "rp01":
                for (Reg g : regs.values()) if (g.phone.equals(f.get("p1"))) g.token = f.get("p0");
                return r.toString();
            case "ua93": return r.add(latest("user")).toString();
            case "td21": case "td23": {
                boolean period = m.equals("td23");
                List<Type> list = period ? periods : types;
                r.add(list.size());
                for (Type t : list) {
                    r.add(t.id).add(t.name).add(t.desc).add(t.price).add(t.vat).add(t.icon);
                    if (period) {
                        r.add(t.periods.size());
                        for (Map.Entry<String, String> e : t.periods.entrySet()) r.add(e.getKey()).add(e.getValue());
                    }
                }
                r.add(zone).add(zone).add(latest("purchase")).add(latest("user")).add(info);
                if (!period) r.add("F").add(campaign == null ? "F" : "T");
                if (!period && campaign != null) r.add(campaignBuy).add(campaignGet).add(campaign);
                return r.toString();
            }
            case "pw56": return prepare(reg, f, base, false, f.get("p7"), "SW".equals(f.get("p8")), f.get("p5"));
            case "pe72": return prepare(reg, f, base, false, f.get("p8"), false, f.get("p6"));
            case "pw57": return prepare(reg, f, base, true, f.get("p7"), "SW".equals(f.get("p11")), f.get("p5"));
            case "pe74": return prepare(reg, f, base, true, f.get("p8"), false, f.get("p6"));
            case "ps11":
                if ((tx = txs.get(f.get("p3"))) == null) return err("Unknown payment", "There is no payment " + f.get("p3") + ".");
                tx.token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                return r.add(tx.token).add(tx.id).toString();
            case "qc59": case "bt19": {
                if ((tx = txs.get(f.get("p3"))) == null) return err("Unknown payment", "There is no payment " + f.get("p3") + ".");
                int status = tx.paid ? 2 : System.currentTimeMillis() - tx.created > 30 * 60000 ? 4 : 0;
                r.add(tx.id).add(status);
                if (status == 2) r.add("Thank you for your purchase").add(tx.tickets.size() + " ticket(s), " + tx.amount + " kr.");
                else if (status == 4) r.add("Payment expired").add("The payment was not completed in time.");
                else r.add("Payment not completed").add("The payment has not been completed yet.");
                r.add(tx.swish ? "W" : "");
                if (status == 2) {
                    tickets(r, tx.tickets);
                    patterns(r);
                    r.add(tx.tickets.size());
                }
                return r.toString();
            }
            case "ci18": {
                tx = txs.get(f.get("t"));
                if (tx == null || !tx.paid || tx.swish) return err("No card", "No card was used for this payment.");
                String hash = sha(tx.phone);
                String valid = java.time.Instant.ofEpochMilli(tx.created).atZone(ZoneId.systemDefault()).plusYears(3)
                        .format(DateTimeFormatter.ofPattern("MM/yy"));
                return r.add(tx.id).add(hash).add("**** **** **** " + (Long.parseLong(hash.substring(0, 8), 16) % 9000 + 1000))
                        .add("VISA").add(valid).toString();
            }
            case "ac43": {
                Ticket t = ticket(f.get("p3"), f.get("p4"));
                if (t != null && t.status != 1 && reg != null && t.phone.equals(reg.phone)) return r.add("T").add("").add("").toString();
                return r.add("F").add("Ticket not valid").add("This ticket cannot be activated on this phone.").toString();
            }
            case "ar17": {
                Ticket t = ticket(f.get("p3"), f.get("p4"));
                if (t == null) return err("Unknown ticket", "There is no ticket " + f.get("p3") + ".");
                r.add(t.id);
                int n = patterns(r);
                return r.add("").add("").add(n).toString();
            }
            case "ts78": {
                if (reg == null) return err("Unknown registration", "Register the phone number again.");
                Set<String> known = new HashSet<>(f.all("p3"));
                known.addAll(f.all("p5"));
                List<String> remove = new ArrayList<>();
                for (String id : known) if (tickets.get(id) == null || !tickets.get(id).phone.equals(reg.phone)) remove.add(id);
                List<Ticket> fresh = new ArrayList<>();
                for (Ticket t : tickets.values()) if (t.phone.equals(reg.phone) && !t.fetched && !known.contains(t.id)) fresh.add(t);
                r.add(remove.size());
                for (String id : remove) r.add(id).add("R");
                tickets(r, fresh);
                if (!fresh.isEmpty()) patterns(r);
                return r.toString();
            }
            case "cs42": {
                long now = System.currentTimeMillis();
                return r.add(now).add(5000L * Math.max(1, Network.parseInt(f.get("p2"), 1)))
                        .add(now + ZoneId.systemDefault().getRules().getOffset(java.time.Instant.ofEpochMilli(now)).getTotalSeconds() * 1000L).toString();
            }
            case "f33":
                if ((tx = txs.get(f.get("p2"))) != null) for (Ticket t : tx.tickets) t.fetched = true;
                return r.add(f.get("p2") == null ? "" : f.get("p2")).toString();
            case "f34": {
                List<String> ids = f.all("p2"), guids = f.all("p3"), done = new ArrayList<>();
                for (int i = 0; i < ids.size() && i < guids.size(); i++) {
                    Ticket t = ticket(ids.get(i), guids.get(i));
                    if (t != null) {
                        t.fetched = true;
                        done.add(t.id);
                    }
                }
                r.add(done.size());
                for (String id : done) r.add(id);
                return r.toString();
            }
            case "s14": {
                List<String> ids = f.all("p2"), guids = f.all("p3"), kinds = f.all("p4");
                for (int i = 0; i < ids.size() && i < guids.size() && i < kinds.size(); i++) {
                    Ticket t = ticket(ids.get(i), guids.get(i));
                    if (t != null) t.status = Math.max(t.status, Network.parseInt(kinds.get(i), -1));
                }
                return r.toString();
            }
            case "lw81": alarms.add(f.get("p4")); return r.toString();
            case "tr63":
                if ((tx = txs.get(f.get("p3"))) == null) return err("Unknown payment", "There is no payment " + f.get("p3") + ".");
                tx.receipt = f.get("p4");
                return r.toString();
            default: return err("Unknown request", "The server does not know the method \"" + m + "\".");
        }
    }

    private String prepare(Reg reg, BackEnd.Form f, String base, boolean period, String agreement, boolean swish, String email) {
        BackEnd.Rec r = new BackEnd.Rec().add(0);
        if (reg == null || !reg.active) return r.add(1).add("Not registered").add("Register your phone number before buying tickets.").toString();
        if (Network.parseInt(agreement, 0) < latest("user"))
            return r.add(2).add("New terms of use").add("Accept the new terms of use before buying.").add(latest("user")).toString();
        Tx tx = new Tx();
        double sum = 0;
        String total;
        if (period) {
            String hours = f.get(f.get("m").equals("pw57") ? "p8" : "p9");
            int typeId = Network.parseInt(f.get(f.get("m").equals("pw57") ? "p9" : "p10"), -1);
            total = f.get(f.get("m").equals("pw57") ? "p10" : "p11");
            for (Type t : periods)
                if (t.id == typeId && t.periods.containsKey(hours)) {
                    tx.items.put(t, 1);
                    tx.hours = hours;
                    sum = Double.parseDouble(t.periods.get(hours));
                }
        } else {
            List<String> p4 = f.all("p4");
            total = p4.isEmpty() ? null : p4.get(0);
            for (int i = 1; i < p4.size() && p4.size() - 1 <= types.size(); i++) {
                int n = Network.parseInt(p4.get(i), 0);
                if (n > 0) tx.items.put(types.get(i - 1), n);
                sum += n * Double.parseDouble(types.get(i - 1).price.replace(',', '.'));
            }
            if (campaign != null) sum -= campaignDiscount(tx.items);
        }
        if (tx.items.isEmpty() || (int) Math.floor(sum) != Network.parseInt(total, -1))
            return r.add(3).add("New prices").add("The prices have changed. Choose your tickets again.").toString();
        tx.id = String.valueOf(++nextTx); tx.phone = reg.phone; tx.email = email; tx.swish = swish;
        tx.amount = (int) Math.floor(sum); tx.created = System.currentTimeMillis();
        txs.put(tx.id, tx);
        return r.add(0).add(tx.id).add(base + "Payment.aspx?t=" + tx.id).toString();
    }

    synchronized boolean markPaid(String id) {
        Tx tx = txs.get(id);
        if (tx == null) return false;
        if (!tx.paid)
            for (Map.Entry<Type, Integer> e : tx.items.entrySet())
                for (int i = 0; i < e.getValue(); i++) {
                    Ticket t = new Ticket();
                    t.id = String.valueOf(++nextTicket); t.uuid = UUID.randomUUID().toString(); t.phone = tx.phone;
                    t.type = e.getKey(); t.created = System.currentTimeMillis();
                    t.price = tx.hours == null ? t.type.price : t.type.periods.get(tx.hours);
                    t.minutes = tx.hours == null ? t.type.minutes : Integer.parseInt(tx.hours) * 60;
                    tickets.put(t.id, t);
                    tx.tickets.add(t);
                }
        tx.paid = true;
        return true;
    }

    /** Issues one ticket of type typeId to phone, as its paid purchase would; the ticket's id. */
    synchronized String issue(String phone, int typeId) {
        Tx tx = new Tx();
        tx.id = String.valueOf(++nextTx); tx.phone = phone; tx.created = System.currentTimeMillis();
        for (Type t : types) if (t.id == typeId) tx.items.put(t, 1);
        txs.put(tx.id, tx);
        markPaid(tx.id);
        return tx.tickets.get(0).id;
    }

    /** Buy campaignBuy, get campaignGet free: the cheapest tickets bought are the free ones. */
    private double campaignDiscount(Map<Type, Integer> items) {
        List<Double> prices = new ArrayList<>();
        for (Map.Entry<Type, Integer> e : items.entrySet())
            for (int i = 0; i < e.getValue(); i++) prices.add(Double.parseDouble(e.getKey().price.replace(',', '.')));
        java.util.Collections.sort(prices);
        double off = 0;
        for (int i = 0; i < prices.size() / campaignBuy * campaignGet && i < prices.size(); i++) off += prices.get(i);
        return off;
    }

    synchronized void setPrice(int typeId, String price) { for (Type t : types) if (t.id == typeId) t.price = price; }

    synchronized void publishAgreement(int id, String kind, String title, String text) { agreements.put(id, new String[] {kind, title, text}); }

    synchronized void withdrawAgreement(int id) { agreements.remove(id); }

    synchronized String activationCode(String phone) { return codes.get(phone); }

    synchronized String pushToken(String phone) {
        String token = null;
        for (Reg g : regs.values()) if (g.phone.equals(phone) && g.token != null) token = g.token;
        return token;
    }

    synchronized String agreementPage(int id) {
        String[] a = agreements.get(id);
        return a == null ? null : BackEnd.page(a[1] + " (version " + id + ")", "<p>" + BackEnd.html(a[2]) + "</p>");
    }

    synchronized String paymentPage(String id, boolean processed, String base) {
        Tx tx = txs.get(id);
        if (tx == null) return null;
        if (processed) return BackEnd.page("Payment " + id, tx.paid ? "<p>The payment is done.</p>" : "<p>The payment is not done.</p>");
        StringBuilder b = new StringBuilder("<ul>");
        for (Map.Entry<Type, Integer> e : tx.items.entrySet())
            b.append("<li>").append(e.getValue()).append(" &times; ").append(BackEnd.html(e.getKey().name))
                    .append(tx.hours == null ? "" : ", " + tx.hours + " h").append("</li>");
        b.append("</ul><p>To pay: ").append(tx.amount).append(" kr").append(tx.paid ? " (paid)" : "").append("</p><p><a href=\"")
                .append(base).append("PaymentProcessed.aspx?t=").append(id).append("\">Continue</a></p>");
        return BackEnd.page("Payment " + id, b.toString());
    }

    private Reg reg(BackEnd.Form f) {
        Reg g = regs.get(f.get("p0"));
        return g != null && g.guid.equals(f.get("p1")) ? g : null;
    }

    private Ticket ticket(String id, String guid) {
        Ticket t = id == null ? null : tickets.get(id);
        return t != null && guid != null && t.uuid.replace("-", "").equalsIgnoreCase(guid.replace("-", "")) ? t : null;
    }

    private String newCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        return code;
    }

    private int latest(String kind) {
        int v = 0;
        for (Map.Entry<Integer, String[]> e : agreements.entrySet()) if (e.getValue()[0].equals(kind)) v = e.getKey();
        return v;
    }

    private void tickets(BackEnd.Rec r, List<Ticket> list) {
        r.add(list.size());
        for (Ticket t : list)
            r.add(t.id).add(t.uuid).add(t.created).add(t.price).add(zone).add("").add(zone).add("").add("F").add(t.type.name)
                    .add(t.type.icon).add(0).add(t.minutes).add("").add(UUID.nameUUIDFromBytes(("type" + t.type.id).getBytes()))
                    .add(1).add(zone);
    }

    /** The patterns of today and the next two days, each valid from local midnight to midnight. */
    private int patterns(BackEnd.Rec r) {
        ZoneId z = ZoneId.systemDefault();
        r.add(3);
        for (int d = 0; d < 3; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            String h = sha(day.toString());
            r.add(Integer.parseInt(h.substring(0, 6), 16)).add(Integer.parseInt(h.substring(6, 12), 16)).add(day.getDayOfYear() % 8)
                    .add(day.atStartOfDay(z).toInstant().toEpochMilli()).add(day.plusDays(1).atStartOfDay(z).toInstant().toEpochMilli() - 1);
        }
        return 3;
    }

    static String sha(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02X", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
