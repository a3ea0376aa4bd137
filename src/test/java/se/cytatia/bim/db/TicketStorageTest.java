/*
 * Runs the app's ticket handling against a back end that is started fresh before each test. In the
 * first test, a first post's reply supplies fields for a sync post, TicketSynchParser turns the
 * sync reply into one new ticket and three day patterns, and GetRefreshTicketPatternParser must
 * read the same patterns from a refresh reply. The second test writes tickets and patterns through
 * DatabaseAdapter, reads them back field for field and activates one ticket. Comparisons go
 * through the fields helpers, which flatten each object into a list so that a mismatch shows every
 * value at once. The removal test relies on TicketPatternStorage's dispatched jobs finishing
 * within fixed sleeps.
 */
package se.cytatia.bim.db;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quarozo.Karlstadsbuss.Screens;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.model.parser.GetRefreshTicketPatternParser;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.http.model.parser.TicketSynchParser.TicketSynchResponse;
import se.cytatia.bim.ticket.AnimationDirection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Tickets and patterns as the server sends them, read by the app's parsers, and kept in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class TicketStorageTest {

    private DatabaseAdapter db;

    @Before
    public void backEnd() throws Exception {
        // The back end is reset through Screens before the adapter is fetched, so each test starts
        // from the state freshStart sets up.
        Screens.freshStart();
        db = DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theServersTicketAndPatternRecordsParseIntoTicketsAndPatterns() throws Exception {
        // The reply's fields are separated by U+001E, and only reg[1] and reg[2] are used: they
        // are passed on as p0 and p1 of the sync post.
        String[] reg = post("m=rp36&p1=0705000001").split("\u001e");
        // The id the back end gives the issued ticket is the id the parsed ticket must carry.
        String id = Screens.backEnd().issue("0705000001", 1);
        String raw = post("m=ts78&p0=" + reg[1] + "&p1=" + reg[2] + "&p7=0705000001");
        TicketSynchParser sync = new TicketSynchParser();
        // A null from parseData is taken as a successful parse, both here and for the refresh
        // parse below.
        assertNull(sync.parseData(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))));
        TicketSynchResponse reply = (TicketSynchResponse) sync.getData();

        assertEquals(0, reply.ticketsToRemove.size());
        assertEquals(1, reply.newTickets.size());
        Ticket t = reply.newTickets.get(0);
        assertEquals(Arrays.asList(id, "Karlstad", "Karlstad", "32", "Vuxen", 1, 75L, -1, List.of("Karlstad"), false, TicketStatus.INACTIVE),
                Arrays.asList(t.getTicketId(), t.getFrom(), t.getTo(), t.getPrice(), t.getType(), t.getTypeIconId(),
                        t.getMinimumValidityDuration(), t.getExplicitValidityEndTime(), t.getZoneList(), t.getIsFerry(), t.getStatus()));
        // The GUID is not known in advance, so only its length of 32 characters is checked; its
        // value is reused for the refresh post.
        assertEquals(32, t.getTicketGUID().length());

        // The reply ends with three PATTERN records (colour, colour, direction, start, end): today's and the next
        // two days', each from local midnight to the next.
        List<TicketPattern> patterns = reply.ticketPatterns;
        String[] f = raw.split("\u001e");
        List<Object> sent = new ArrayList<>();
        // The last 15 fields are the three 5-field records, so with 40 fields, at takes the values
        // 25, 30 and 35.
        for (int d = 0, at = f.length - 15; d < 3; d++, at += 5) {
            LocalDate day = LocalDate.now().plusDays(d);
            // The start is local midnight of the day in the system zone, and the end is one
            // millisecond before the next midnight, so each window covers one whole calendar day.
            assertEquals(day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), Long.parseLong(f[at + 3]));
            assertEquals(day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1, Long.parseLong(f[at + 4]));
            // The direction field is an ordinal into AnimationDirection, so the parsed pattern's
            // direction must equal that constant; the colours are compared as a two-element list.
            sent.add(Arrays.asList(List.of(Integer.parseInt(f[at]), Integer.parseInt(f[at + 1])),
                    AnimationDirection.values()[Integer.parseInt(f[at + 2])], Long.parseLong(f[at + 3]), Long.parseLong(f[at + 4])));
        }
        assertEquals(sent, fields(patterns));

        // The refresh reply lays the same patterns out after the ticket id: both parsers must read them alike.
        GetRefreshTicketPatternParser refresh = new GetRefreshTicketPatternParser();
        // The refresh post carries the ticket id and the GUID taken from the sync reply.
        assertNull(refresh.parseData(stream("m=ar17&p3=" + id + "&p4=" + t.getTicketGUID())));
        RefreshPatternResponse refreshed = (RefreshPatternResponse) refresh.getData();
        assertEquals(id, refreshed.ticketId);
        assertEquals(fields(patterns), fields(refreshed.templateList));
    }

    @Test
    public void storedTicketsAndPatternsReadBackFieldForField() {
        // The two tickets differ in their optional fields: the single one has big zones, the ferry
        // flag and two zones, while the period one has an explicit validity end of 270 and no big
        // zones, so the round trip covers both set and unset values.
        Ticket single = new Ticket.Builder().setTicketId("70001").setTicketUUID("0a0b").setTicketCreateTime(1700000000000L)
                .setPrice("32").setFrom("Karlstad").setFromBigZone("K").setTo("Hammarö").setToBigZone("H").setIsFerry(true)
                .setTypeName("Vuxen").setTypeIconId(1).setMinimumValidityDuration(75).addZone("Karlstad").addZone("Hammarö").build();
        Ticket period = new Ticket.Builder().setTicketId("70002").setTicketUUID("0c0d").setTicketCreateTime(1700000600000L)
                .setPrice("60").setFrom("Skoghall").setTo("Grums").setTypeName("Ungdom").setTypeIconId(2)
                .setMinimumValidityDuration(1440).setExplicitValidityEndTime(270).addZone("Skoghall").build();
        // The row id returned here is what the status update below addresses.
        long singleRow = db.addTicket(single);
        db.addTicket(period);
        TicketPattern today = pattern(0x1FF0000, 0x10000FF, 3, 1700000000000L);
        // Tomorrow's start is 86400000 ms, one day, after today's.
        TicketPattern tomorrow = pattern(0x100FF00, 0x1FFFFFF, 6, 1700086400000L);
        db.bulkInsertTicketTemplate(List.of(today, tomorrow));

        // Newest first, each with its own zones.
        List<Ticket> stored = db.getTickets();
        // period was created 600000 ms after single, so it must come first.
        assertEquals(List.of(fields(period), fields(single)), List.of(fields(stored.get(0)), fields(stored.get(1))));
        // The patterns must come back in the order they were bulk-inserted.
        assertEquals(fields(List.of(today, tomorrow)), fields(db.getTicketPatterns()));

        long activated = 1700001000000L;
        // Activation is 1000000 ms after single's creation time and sets its status to ACTIVE.
        db.uppdateTicketStatusWithStartEndValidTime(singleRow, TicketStatus.ACTIVE, activated);
        Ticket active = db.getActiveTicketsMostRecentlyActivatedFirst().get(0);
        assertEquals("70001", active.getTicketId());
        // The end is the activation time plus the 75-minute minimum validity: 1700001000000 +
        // 4500000 = 1700005500000.
        assertEquals(activated + 75 * 60000L, active.getActivationEndTimeStampUtc());
        // With single now active, the first inactive ticket must be period.
        assertEquals(List.of(fields(period)), List.of(fields(db.getTicketsByStatus(TicketStatus.INACTIVE).get(0))));
    }

    /** Each removal from the pattern storage lets the next database job run, so both patterns leave the database. */
    @Test
    public void removedPatternsLeaveTheDatabaseOneAfterAnother() throws Exception {
        db.bulkInsertTicketTemplate(List.of(pattern(0x1FF0000, 0x10000FF, 3, 1700000000000L), pattern(0x100FF00, 0x1FFFFFF, 6, 1700086400000L)));
        // The removals run as dispatched jobs, so the test waits instead of checking right after
        // each call.
        TicketPatternStorage storage = new TicketPatternStorage(db, new ThreadedRunnableDispatcher());
        // The ids come from one read taken before any removal.
        for (TicketPattern p : db.getTicketPatterns()) {
            storage.removePattern(p.get_Id());
            // Each job is allowed 300 ms, and the count below is read only after the last wait.
            Thread.sleep(300);
        }
        assertEquals(0, db.getTicketPatterns().size());
    }

    private static TicketPattern pattern(int colour1, int colour2, int direction, long start) {
        TicketPattern p = new TicketPattern();
        p.addColor(colour1);
        p.addColor(colour2);
        p.setAnimationDirection(direction);
        // The end is 86399999 ms after the start, the last millisecond of a 24-hour span, which
        // matches the server's windows from midnight to one millisecond before the next midnight.
        p.setValidTime(new ValidTime(start, start + 86399999L));
        return p;
    }

    /**
     * Activation timestamps are left out, so stored tickets compare equal to built ones whose
     * activation was never set; status is kept.
     */
    private static List<Object> fields(Ticket t) {
        return Arrays.asList(t.getTicketId(), t.getTicketGUID(), t.getTicketCreateDateTime(), t.getPrice(), t.getFrom(), t.getFromBigZone(),
                t.getTo(), t.getToBigZone(), t.getIsFerry(), t.getType(), t.getTypeIconId(), t.getMinimumValidityDuration(),
                t.getExplicitValidityEndTime(), t.getZoneList(), t.getStatus());
    }

    /**
     * Database ids are left out, so patterns read from the database compare equal to those built
     * in memory and to parsed ones.
     */
    private static List<Object> fields(List<TicketPattern> patterns) {
        List<Object> f = new ArrayList<>();
        for (TicketPattern p : patterns) {
            f.add(Arrays.asList(p.getColorList(), p.getAnimationDirection(), p.getValidTime().getStart(), p.getValidTime().getEnd()));
        }
        return f;
    }

    /**
     * Wraps the reply as UTF-8 bytes, the form both parsers read.
     */
    private static InputStream stream(String form) throws Exception {
        return new ByteArrayInputStream(post(form).getBytes(StandardCharsets.UTF_8));
    }

    /** The server's reply to a ticket request (Konverter.ashx form post, as the app sends it). */
    private static String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Screens.backEnd().baseUrl() + "Konverter.ashx").openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form as its body; the form is
        // written unencoded, so its values must not need URL encoding.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the reply, and any status other than 200
        // fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
