/*
 * Exercises the settings requests of FertRecApp through TestApp.sub, which wraps each call as a
 * "sub" request the way the server sends it. Each test starts from TestApp.fresh on a new, empty
 * data folder. The restart test is the exception: it builds a second program on the folder that
 * the first one left in the nerch.data system property. Settings go in as the one 15-string array
 * SETTINGS, and later tests clone it and change single slots.
 */
package obbemex.backend;

import app.store.FertRecApp;

import org.junit.Test;

import static obbemex.backend.TestApp.sub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class SettingsTest {
    /**
     * As the assertions read them back, slot 0 is the weight unit, 1 the area unit, 3 the location
     * name, 4 the font size and 9 the province.
     */
    private static final String[] SETTINGS = {"jin", "mu", "en", "Shijiazhuang", "16", "Ana", "555-0101",
        "http://localhost:1/", "North China Plain", "Hebei", "spring", "hybrid", "short (under 100 days)",
        "transplanted", "under 15 days"};

    @Test
    public void settingsListsComeFromTheSheetAndTheUnits() throws Exception {
        final FertRecApp app = TestApp.fresh();
        // Stripping every backslash removes the escaping from the generated script, so the checks
        // below can match plain quotes.
        final String lists = sub(app, "load_settingList").replace("\\", "");
        assertTrue(lists.contains("$('#m1t1dd1').html('<option value=\"North China Plain\">"));
        assertTrue(lists.contains("$('#m1t1dd6').html('<option value=\"direct seeded\">direct seeded</option>"
                + "<option value=\"transplanted\">transplanted</option>');"));
        assertTrue(lists.contains("$('#m1t1dd8').html('<option value=\"ha\">ha</option><option value=\"mu\">"));
        assertTrue(lists.contains("$('#m1t1dd10').html('<option value=\"en\">en</option>');"));
        assertTrue(lists.contains("<option value=\"orgUnit_troll\">trolley"));
        // This output is not stripped, so the expected text carries the escaped quotes as they are
        // produced.
        assertTrue(sub(app, "load_settingList_weight").startsWith("$('#m1t1dd9').html('<option value=\\\"kg\\\">"));
        // Once saved, loadFromBackendSettings must preselect the saved province and the
        // fifth-from-last value in its drop-downs.
        sub(app, "setSettings", SETTINGS);
        final String loaded = sub(app, "loadFromBackendSettings").replace("\\", "");
        assertTrue(loaded.contains("$('#m1t1dd2').html('<option value=\"Hebei\">"));
        assertTrue(loaded.contains("$('#m1t1dd5').html('<option value=\"short (under 100 days)\">"));
        assertTrue(loaded.contains("Shijiazhuang"));
    }

    @Test
    public void savedSettingsSetTheUnitsAndGoThroughTheSheet() throws Exception {
        final FertRecApp app = TestApp.fresh();
        final String[] settings = SETTINGS.clone();
        // An empty province is stored as "n/a".
        settings[9] = "";
        sub(app, "setSettings", settings);
        // Jin gives a weight factor of 0.5 and mu an area factor of 1/15, and with these
        // convertWeight(1) comes to 2000.
        assertEquals(0.5f, app.getFloat("locWeightConversion"), 0);
        assertEquals(1 / 15f, app.getFloat("locAreaConversion"), 1e-6);
        assertEquals(2000f, app.convertWeight(1), 0.01);
        assertEquals("North China Plain", app.getString("region"));
        assertEquals("n/a", app.getString("province"));
        assertEquals(16f, app.getFloat("fontSize"), 0);
    }

    @Test
    public void aSettingThatFailsLeavesEveryOneAsItWas() throws Exception {
        final FertRecApp app = TestApp.fresh();
        sub(app, "setSettings", SETTINGS);
        final String[] unknownUnit = SETTINGS.clone();
        // An unknown weight unit makes setSettings return without an exception and without saving,
        // so the new location name in slot 3 must not be stored either.
        unknownUnit[0] = "stone";
        unknownUnit[3] = "Baoding";
        sub(app, "setSettings", unknownUnit);
        final String[] badFont = SETTINGS.clone();
        // A non-numeric font size throws NumberFormatException, and the asserts after it show that
        // neither rejected call changed the weight, the location or the conversion from the first
        // save.
        badFont[4] = "large";
        badFont[3] = "Baoding";
        assertThrows(NumberFormatException.class, () -> sub(app, "setSettings", badFont));
        assertEquals("jin", app.getString("weight"));
        assertEquals("Shijiazhuang", app.getString("locationName"));
        assertEquals(0.5f, app.getFloat("locWeightConversion"), 0);
    }

    @Test
    public void settingsOutliveARestart() throws Exception {
        sub(TestApp.fresh(), "setSettings", SETTINGS);
        // TestApp.fresh leaves nerch.data set, so this second program opens the same folder and
        // must read the saved settings back.
        final FertRecApp again = new FertRecApp();
        assertEquals("jin", again.getString("weight"));
        assertEquals(0.5f, again.getFloat("locWeightConversion"), 0);
        assertEquals("Hebei", again.getString("province"));
    }

    @Test
    public void resetAllEndsTheEntryAndKeepsTheSettings() throws Exception {
        final FertRecApp app = TestApp.fresh();
        sub(app, "setSettings", SETTINGS);
        TestApp.completeEntry(app);
        app.sendAnalytics();
        // The flag is set here so that the reset can be seen clearing it.
        app.setValues("analyticsSent", true);
        assertFalse(app.tables.isEmpty());
        // resetAll must empty the tables, clear the analytics flag, the farmer name and the first
        // split's fertilizers, yet keep the weight unit.
        sub(app, "resetAll");
        assertTrue(app.tables.isEmpty());
        assertFalse(app.isSet("analyticsSent"));
        assertEquals("", app.getString("farmerName"));
        assertEquals(0, app.splitPlan.splits[0].getFerts().length);
        assertEquals("jin", app.getString("weight"));
    }

    @Test
    public void afterReleaseTheNextRequestRebuildsThePlan() throws Exception {
        final FertRecApp app = TestApp.fresh();
        // After release, the next request must rebuild splitPlan before setCurrentNM can store the
        // field size.
        app.release();
        assertTrue(sub(app, "loadFromBackendCurrentNM").contains("$('#NMinorgFert')"));
        assertNotNull(app.splitPlan);
        sub(app, "setCurrentNM", "Juan", "6", "20", "2", "", "1", "1", "10");
        assertEquals(2f, app.getFloat("currentNM_FieldSizeHa"), 0);
    }

    @Test
    public void validationChecksUnitsLocaleAndFontSize() {
        // validate takes triples of value, kind and a third argument passed as null here; all five
        // triples pass, and any text is accepted as a region.
        assertTrue(Fertilizer.validate("mu", "area", null, "t", "weight", null, "en", "locale", null, "12.0", "fontsize",
                null, "any text", "region", null));
        // Each of the following calls fails on one triple: an unknown area unit, an unknown
        // locale, a font size of 41, and in the last call a weight unit that follows a valid area.
        assertFalse(Fertilizer.validate("hectare", "area", null));
        assertFalse(Fertilizer.validate("fr", "locale", null));
        assertFalse(Fertilizer.validate("41.0", "fontsize", null));
        assertFalse(Fertilizer.validate("mu", "area", null, "stone", "weight", null));
    }

    @Test
    public void translateResolvesEachTokenForm() throws Exception {
        final FertRecApp app = TestApp.fresh();
        app.putValues("farmerName", "Juan", "yield", 5.5814f, "crop_est", "transplanted");
        // A known token such as [inorg] is replaced, while a[0] and an unknown bracketed token
        // pass through unchanged.
        assertEquals("Inorganic fertilizer a[0] [unknown]", app.language.translate("[inorg] a[0] [unknown]"));
        assertEquals("<b>x</b> 1 < 2", app.language.translate("[mk:<b>x</b>] [x:1 < 2]"));
        // num_propPoint2 prints two decimals, so 5.5814 becomes 5.58.
        assertEquals("Juan 5.58", app.language.translate("[str_prop:farmerName] [num_propPoint2:yield]"));
        // iif compares its first two arguments and takes the third when they match: crop_est is
        // "transplanted", which matches, so [DAT] is translated; in the next case "a" differs from
        // "b", so the fourth argument "no" is returned.
        assertEquals("days after transplanting",
                app.language.translate("[iif:[str_prop:crop_est]:[x:transplanted]:[DAT]:[DAS]]"));
        assertEquals("no", app.language.translate("[iif:a:b:yes:no]"));
    }
}
