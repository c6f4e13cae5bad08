/*
 * Checks what a finished entry produces: the downloaded report, the analytics upload to a local
 * receiver, and the Android hooks for copying, text messages and position. It also checks which
 * analytics tables an entry fills. The hooks are static fields on Backend, so they are cleared
 * after every test.
 */
package obbemex.backend;

import analytics.AnalyticsReceiver;
import app.store.FertRecApp;
import obbemex.HTML5.DSSServerNanolet;
import obbemex.util.AndroidRepCopier;
import obbemex.util.SMS;
import obbemex.util.ServerUtil;

import org.junit.After;
import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static obbemex.backend.TestApp.ask;
import static obbemex.backend.TestApp.sub;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReportTest {
    /**
     * main_ sets these static hooks, and clearing them keeps one test's lambdas from reaching the
     * next test.
     */
    @After
    public void noHooks() {
        Backend.copier = null;
        Backend.sms = null;
        Backend.gps = null;
    }

    @Test
    public void reportDownloadsTheEntry() throws Exception {
        final FertRecApp app = TestApp.fresh();
        TestApp.completeEntry(app);
        sub(app, "setProfAn", "2.5");
        // The answer holds the page first, then its file name.
        final String[] report = ask(app, "cmd", "report");
        assertEquals("report.html", report[1]);
        assertTrue(report[0].contains("Juan") && report[0].contains("<td>Urea</td><td>2.0</td><td>50.0</td>"));
        assertTrue(report[0].contains("Superphosphate") && report[0].contains("2.50"));
        // No field name, property placeholder or language key may be left untranslated in the
        // report.
        assertFalse(report[0].contains("HTML5_") || report[0].contains("[str_prop") || report[0].contains("[nth1]"));
    }

    @Test
    public void analyticsAreUploadedOnceAnEntry() throws Exception {
        final FertRecApp app = TestApp.fresh();
        // Only a free port is chosen here. Nothing listens there until the receiver starts, so the
        // first report cannot upload and analyticsSent stays unset.
        final int port = ServerUtil.freePort(9300);
        app.setServer("http://localhost:" + port + "/");
        TestApp.completeEntry(app);
        ask(app, "cmd", "report");
        assertFalse(app.isSet("analyticsSent"));
        final AnalyticsReceiver receiver = new AnalyticsReceiver(port);
        try {
            // With the receiver up, the next report uploads the entry as tab-separated rows that
            // carry entry number 1.
            assertEquals("report.html", ask(app, "cmd", "report")[1]);
            assertTrue(app.isSet("analyticsSent"));
            assertTrue(receiver.rows.get(0).startsWith("NERCH_main\t1\tNERCH\tmaize\t"));
            assertTrue(receiver.rows.contains("NERCH_ffp_fert\t1\t1\tUrea\t2.0\t100.0"));
            final int rows = receiver.rows.size();
            // A further report for the same entry adds no rows.
            ask(app, "cmd", "report");
            assertEquals(rows, receiver.rows.size());
            // After resetAll, a new entry is numbered 2 and its rows follow the first ones.
            sub(app, "resetAll");
            TestApp.completeEntry(app);
            ask(app, "cmd", "report");
            assertTrue(receiver.rows.get(rows).startsWith("NERCH_main\t2\t"));
        } finally {
            receiver.stop();
        }
    }

    @Test
    public void androidHooksGetThePositionTheSummaryAndTheReport() throws Exception {
        final List<String> got = new ArrayList<String>();
        final AndroidRepCopier copier = got::add;
        final SMS sms = (number, text) -> got.add(number + ": " + text);
        final FertRecApp app = TestApp.fresh();
        // The hooks receive the report copy and the text message, and the position lambda always
        // gives 38.04, 114.51.
        DSSServerNanolet.main_(copier, sms, () -> new double[] {38.04, 114.51});
        assertTrue(Backend.copier == copier && Backend.sms == sms);
        try (Scanner page = new Scanner(new URL(DSSServerNanolet.contextURL).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("DRYcode.js"));
        }
        TestApp.completeEntry(app);
        ask(app, "cmd", "report");
        // The position lands in the geoTag table beside the entry-number placeholder.
        assertArrayEquals(new String[] {"[entry no]", "38.04", "114.51"}, app.tables.get("NERCH_geoTag")[0]);
        // The copier's first item is the report, which names the recommended Superphosphate.
        assertTrue(got.get(0).contains("Superphosphate"));
        assertEquals("alert('The recommendation was sent');", ask(app, "cmd", "sms", "555-0101")[0]);
        // The sender gets the number, then a summary of the first application's bags.
        assertTrue(got.get(1).startsWith("555-0101: 1. 0 d: Superphosphate 5.4 bags; Urea 2.2 bags;"));
        Backend.sms = null;
        // Without a sender, the command answers that texting works in the phone app only.
        assertTrue(ask(app, "cmd", "sms", "555-0101")[0].contains("phone app only"));
    }

    @Test
    public void tablesFollowWhatTheEntryHolds() throws Exception {
        final FertRecApp app = TestApp.fresh();
        sub(app, "setCurrentNM", "Juan", "6", "20", "2", "", "2", "1", "10");
        sub(app, "addToFertList", "curNM", "0", "Urea", "2", "1");
        // An entry holding only a plan yields no tables at all.
        app.sendAnalytics();
        assertTrue(app.tables.isEmpty());
        TestApp.completeEntry(app);
        app.sendAnalytics();
        assertTrue(app.tables.containsKey("NERCH_SSNM_EstimateYield") && app.tables.containsKey("NERCH_SSNM_estimateNPKResponse"));
        assertFalse(app.tables.containsKey("NERCH_SSNM_EstimateYield_SoilProblems") || app.tables.containsKey("NERCH_SSNM_manure")
                || app.tables.containsKey("NERCH_SSNM_previousCrop"));
        // Soil problems, manure and a previous crop each add their own tables. Two soil-problem
        // flags are true here, giving two rows.
        sub(app, "setEstYield", "true", "false", "false", "false", "false", "true", "");
        sub(app, "addToFertList", "SSNMmanure", "1", "Pig manure", "4");
        sub(app, "setPrevCrop", "rice", "irrigated", "5", "14", "50");
        sub(app, "addToFertList", "SSNMprevCrop", "1", "Pig manure", "2");
        app.sendAnalytics();
        assertEquals(2, app.tables.get("NERCH_SSNM_EstimateYield_SoilProblems").length);
        assertEquals("organic", app.tables.get("NERCH_SSNM_manure")[0][1]);
        assertEquals("Pig manure", app.tables.get("NERCH_SSNM_previousCrop_fert")[0][2]);
        // Once 7 is given as the first setSSNM value, both estimate tables are left out.
        sub(app, "setSSNM", "7", "", "", "2", "", "", "false");
        app.sendAnalytics();
        assertFalse(app.tables.containsKey("NERCH_SSNM_EstimateYield") || app.tables.containsKey("NERCH_SSNM_estimateNPKResponse"));
    }
}
