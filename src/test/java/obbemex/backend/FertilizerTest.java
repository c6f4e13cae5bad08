/*
 * Runs a fresh FertRecApp against the fertilizer database and checks the fertilizer commands. It
 * covers the option lists by kind and by nutrient code, the form data and the price table, and
 * saving, replacing and deleting entries. It also checks the default sources and the nutrient and
 * price sums of a plan.
 */
package obbemex.backend;

import app.store.FertRecApp;

import org.junit.Test;

import java.io.File;

import static obbemex.backend.TestApp.sub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class FertilizerTest {
    /**
     * A save's fields in order: the name, the N share at index 1, the value read back at index 13,
     * and the kind last. The tests clone it to change one field.
     */
    private static final String[] SULFATE = {"Ammonium sulfate", "21", "0", "0", "0", "24", "0", "0", "0", "0", "0", "0",
        "50", "60", "inorganic"};

    @Test
    public void optionsListTheAskedKind() throws Exception {
        final FertRecApp app = TestApp.fresh();
        // false asks for the inorganic kind as a <ul> list; true below gives the organic ones as
        // options, with Urea left out.
        final String list = sub(app, "fert", "false", "#fertList");
        assertTrue(list.startsWith("$('#fertList').html('<ul") && list.contains("Urea") && !list.contains("Pig manure"));
        final String options = sub(app, "fert", "true", "#t1dd2", "");
        assertTrue(options.contains("Chicken manure") && options.contains("Pig manure") && !options.contains("Urea"));
    }

    @Test
    public void optionsFollowTheCodesMask() throws Exception {
        final FertRecApp app = TestApp.fresh();
        final String nOnly = sub(app, "fert", "false", "#s", "msgSN");
        assertTrue(nOnly.contains("Urea") && nOnly.contains("CRU") && !nOnly.contains("NK 25"));
        final String kOnly = sub(app, "fert", "false", "#s", "msgSK");
        assertTrue(kOnly.contains("Potassium chloride") && !kOnly.contains("NK 25") && !kOnly.contains("Urea"));
        assertTrue(sub(app, "fert", "false", "#s", "msgSP").contains("Superphosphate"));
        for (final String code : new String[] {"msgNPK", "other"}) {
            final String all = sub(app, "fert", "false", "#s", code);
            // Options pass through escapeJavaScript, which turns " into \" and / into \/. So this
            // is the escaped form of an option whose value and text are both n/a.
            assertTrue(all.contains("Compound 15-15-15") && !all.contains("Urea") && all.contains("value=\\\"n\\/a\\\">n\\/a<"));
        }
        // Asking the organic kind for K only finds nothing, and the answer says so instead of
        // listing options.
        assertTrue(sub(app, "fert", "true", "#s", "msgSK").contains("No fertilizer with K only"));
    }

    @Test
    public void fertilizerDataFillsTheFormAndTheTableShowsPrices() throws Exception {
        final FertRecApp app = TestApp.fresh();
        final String data = sub(app, "loadFertData", "Urea");
        assertTrue(data.contains("$('#fert0').val('Urea');") && data.contains("$('#fert1').val('46.0');")
                && data.contains("$('#fert13').val('120.0');") && data.contains("$('#fert14').val('inorganic');"));
        final String table = sub(app, "settingsFertTable", "true", "RMB");
        assertTrue(table.contains("Chicken manure") && table.contains("(RMB)") && table.contains("15.0") && !table.contains("Urea"));
    }

    @Test
    public void savedFertilizersJoinTheOptionsAndThePlanAndCanBeDeleted() throws Exception {
        final FertRecApp app = TestApp.fresh();
        sub(app, "FertSaveOp", SULFATE);
        final String[] dearer = SULFATE.clone();
        dearer[13] = "70";
        sub(app, "FertSaveOp", dearer);
        // Saving the same name again replaces the stored value, so the row reads 70.0 and not
        // 60.0.
        assertEquals("70.0", Fertilizer.query("fertilizer_byName", "Ammonium sulfate")[0][13]);
        assertTrue(sub(app, "fert", "false", "#s", "msgSN").contains("Ammonium sulfate"));
        sub(app, "setCurrentNM", "Juan", "6", "20", "1", "", "1", "1", "10");
        sub(app, "addToFertList", "curNM", "0", "Ammonium sulfate", "1", "1");
        // 10.5 = 1 bag × 50 × 0.21 N share / 1, where the divisor is setCurrentNM's fourth value.
        // The later test sets it to 2.
        assertEquals(10.5f, app.getFloat("curNM_inorgN"), 0.001);
        sub(app, "FerDelOp", "Ammonium sulfate");
        assertEquals(0, Fertilizer.query("fertilizer_byName", "Ammonium sulfate").length);
    }

    @Test
    public void aSaveWithAWordForANumberChangesNothing() throws Exception {
        final FertRecApp app = TestApp.fresh();
        final String[] bad = SULFATE.clone();
        bad[5] = "lots";
        // The word in a number field makes the save throw, and the query after it shows that no
        // row was written.
        assertThrows(NumberFormatException.class, () -> sub(app, "FertSaveOp", bad));
        assertEquals(0, Fertilizer.query("fertilizer_byName", "Ammonium sulfate").length);
    }

    @Test
    public void defaultSourcesPreferTheirNamesThenTheFirstOfTheirKind() throws Exception {
        final FertRecApp app = TestApp.fresh();
        sub(app, "resetSourceNSplit");
        assertEquals("Urea", app.getString("sas_N_Sing"));
        assertEquals("CRU", app.getString("sas_NK_NKF"));
        assertEquals("Potassium chloride", app.getString("sas_K_Sing"));
        assertEquals(46f, app.getFloat("sas_N_Sing-NPercent"), 0);
        // With the named defaults deleted and two sulfates saved, each single-nutrient default
        // falls to the saved fertilizer of its kind, and the NK source falls to NK 25-0-20.
        sub(app, "FerDelOp", "Urea");
        sub(app, "FerDelOp", "CRU");
        sub(app, "FerDelOp", "Potassium chloride");
        sub(app, "FertSaveOp", SULFATE);
        sub(app, "FertSaveOp", "Potassium sulfate", "0", "0", "50", "0", "18", "0", "0", "0", "0", "0", "0", "50", "200",
                "inorganic");
        sub(app, "resetSourceNSplit");
        assertEquals("Ammonium sulfate", app.getString("sas_N_Sing"));
        assertEquals("NK 25-0-20", app.getString("sas_NK_NKF"));
        assertEquals("Potassium sulfate", app.getString("sas_K_Sing"));
    }

    @Test
    public void aPlansFertilizersGiveItsNutrientsAndPrice() throws Exception {
        final FertRecApp app = TestApp.fresh();
        sub(app, "setCurrentNM", "Juan", "6", "20", "2", "", "2", "1", "10");
        sub(app, "addToFertList", "curNM", "0", "Urea", "2", "1");
        sub(app, "addToFertList", "curNM", "1", "Chicken manure", "4", "Organic");
        // 2 bags × 50 × 0.46 / 2 = 23. getFertNoBag later puts this same value into #n as 23.0.
        assertEquals(2 * 50 * 0.46f / 2, app.getFloat("curNM_inorgN"), 0.001);
        assertEquals(4 * 25 * 0.016f / 2, app.getFloat("curNM_orgN"), 0.001);
        // The 4 × 25 = 100 of the line above, counted in thousands: 0.1 t.
        assertEquals(0.1f, app.getFloat("curNM_org_t"), 0.001);
        // One inorganic split does not set the match flag; adding CRU to split 2 does.
        assertFalse(app.isSet("curNM_FertMatch"));
        sub(app, "addToFertList", "curNM", "0", "CRU", "1", "2");
        assertTrue(app.isSet("curNM_FertMatch"));
        sub(app, "setProfAn", "2.5");
        // Two Urea bags at 120, the price loadFertData shows, plus 150 for the CRU bag: 390.
        assertEquals(2 * 120 + 150, app.getFloat("curNM_inorgPrice"), 0.001);
        assertEquals(60f / 2, app.getFloat("curNM_orgPricePerHa"), 0.001);
        // The value is set between initiated=false and initiated=true, and the whole script is
        // compared in that order.
        assertEquals("initiated=false;\n$('#n').val('23.0');\ninitiated=true;\n",
                sub(app, "getFertNoBag", "curNM", "0", "N", "1", "#n"));
        assertTrue(sub(app, "getFertNoBag", "curNM", "1", "K", "0", "#k").contains("val('0.45')"));
    }

    @Test
    public void theDatabaseIsCreatedOnceAndKeepsItsFertilizers() throws Exception {
        final FertRecApp app = TestApp.fresh();
        // openDatabase names the file NERCH.mv.db in the nerch.data folder. Its presence is what
        // marks the database as not new.
        assertTrue(new File(System.getProperty("nerch.data"), "NERCH.mv.db").exists());
        sub(app, "FertSaveOp", SULFATE);
        // A second app finds the file already there, so the seed script is not run again. Urea
        // stays single and the saved sulfate is kept.
        new FertRecApp();
        assertEquals(1, Fertilizer.query("fertilizer_byName", "Ammonium sulfate").length);
        assertEquals(1, Fertilizer.query("fertilizer_byName", "Urea").length);
    }
}
