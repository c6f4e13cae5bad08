/*
 * Drives the workbook steps of FertRecApp through sub requests and checks the stored values
 * against hand-computed numbers. The steps covered are current practice, yield target, nutrient
 * rates, sources and splitting, and profit. Most tests start from onTwoHa: a fresh data folder
 * with 6 t fresh yield at 20% moisture on 2 ha, 3 splits, and current split 1 at 10 DAS. The last
 * test sends blank and out-of-range inputs instead, to see which defaults the code falls back to.
 */
package obbemex.backend;

import app.store.FertRecApp;

import org.junit.Test;

import static obbemex.backend.TestApp.sub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WorkbookTest {
    private static FertRecApp onTwoHa() throws Exception {
        final FertRecApp app = TestApp.fresh();
        // The arguments are, in order: the farmer, fresh yield, moisture, field size in ha, field
        // size in the local area unit, number of splits, current split and that split's DAS.
        sub(app, "setCurrentNM", "Juan", "6", "20", "2", "", "3", "1", "10");
        return app;
    }

    @Test
    public void currentPracticeKeepsWhatTheSheetReadsBack() throws Exception {
        final FertRecApp app = onTwoHa();
        assertEquals(6f, app.getFloat("currentNM_FreshYield"), 0);
        assertEquals(20f, app.getFloat("currentNM_MoistureContent"), 0);
        assertEquals(2f, app.getFloat("currentNM_FieldSizeHa"), 0);
        assertEquals(3, app.getInt("currentNM_splits"));
        // 6 × (1 − 0.20) / (1 − 0.14) = 4.8 / 0.86 ≈ 5.5814, the yield at the 14% moisture that
        // resetCurrentNM later restores.
        assertEquals(5.58f, app.getFloat("currentNM_YieldAtMoisture"), 0.005);
        assertEquals(10, app.splitPlan.splits[0].das);
        // With only 3 splits, asking for split 5 is clamped to 3.
        sub(app, "setCurrentSplit_CurrentNM", "5");
        assertEquals(3, app.getInt("curNM_cur_split"));
        // The area reset clears only the field size, and the moisture stays at 20.
        sub(app, "resetCurrentNM_AreaYield");
        assertEquals(0f, app.getFloat("currentNM_FieldSizeHa"), 0);
        assertEquals(20f, app.getFloat("currentNM_MoistureContent"), 0);
        sub(app, "resetCurrentNM");
        assertEquals("", app.getString("farmerName"));
        assertEquals(14f, app.getFloat("currentNM_MoistureContent"), 0);
    }

    @Test
    public void targetYieldIsEstimatedUnlessTyped() throws Exception {
        final FertRecApp app = onTwoHa();
        // With no typed target, the estimate is 1.2 times the yield at moisture, and the acid soil
        // flag then multiplies it by 0.9.
        sub(app, "setSSNM", "", "", "", "", "", "", "false");
        assertEquals(5.5814f * 1.2f, app.getFloat("ssnm_finalTargetYield"), 0.001);
        sub(app, "setEstYield", "false", "false", "true", "false", "false", "false", "acid soil");
        assertEquals(5.5814f * 1.2f * 0.9f, app.getFloat("ssnm_finalTargetYield"), 0.001);
        // A typed target of 7 overrides the estimate, and its local value is 2000 times the
        // tonnes.
        sub(app, "setSSNM", "7", "", "", "", "", "", "false");
        assertEquals(7f, app.getFloat("ssnm_finalTargetYield"), 0);
        assertEquals(14000f, app.getFloat("ssnm_finalTargetYieldLocal"), 0.01);
        sub(app, "setWaterEcol", "irrigated", "true", "30");
        assertEquals("irrigated", app.getString("ssnm_yldEst_waterAvail"));
        assertEquals(30f, app.getFloat("ssnm_yldEst_waterKinput"), 0);
        sub(app, "setSSNM_genv", "upland");
        assertEquals("upland", app.getString("ssnm_yldEst_genv"));
        sub(app, "setSoilText", "clay");
        assertEquals("clay", app.getString("estResp_SoilText"));
    }

    @Test
    public void soilPreviousCropAndManureSetTheRates() throws Exception {
        final FertRecApp app = onTwoHa();
        // For a target of 7, both N rates start at 7 × 17.5 = 122.5, and a final argument of true
        // lets credits lower the final rate.
        sub(app, "setSSNM", "7", "retained", "50", "", "", "", "true");
        sub(app, "setEstResponse", "loam", "dark", "low", "high", "medium");
        assertEquals(2.45f, app.getFloat("ssnm_finalNres"), 0.001);
        assertEquals(0.21f, app.getFloat("ssnm_finalPres"), 0.001);
        // Re-sending setSSNM after switching the texture to clay leaves the P rate at 0.21.
        sub(app, "setSoilText", "clay");
        sub(app, "setSSNM", "7", "retained", "50", "", "", "", "true");
        assertEquals(0.21f, app.getFloat("ssnm_finalPres"), 0.001);
        assertEquals(122.5f, app.getFloat("ssnm_NinitRate"), 0.01);
        assertEquals(122.5f, app.getFloat("ssnm_NfinRate"), 0.01);
        sub(app, "addToFertList", "SSNMmanure", "1", "Chicken manure", "4");
        sub(app, "setPrevCrop", "rice", "irrigated", "5", "14", "50");
        sub(app, "addToFertList", "SSNMprevCrop", "0", "Urea", "2");
        assertEquals(2.5f, app.getFloat("prvCrop_osr"), 0.001);
        // The credits sum to 0.8 + 12.5 + 4.6 = 17.9, and 122.5 − 17.9 = 104.6; with the flag back
        // at false, the final rate returns to 122.5.
        assertEquals(0.8f + 12.5f + 4.6f, app.getFloat("ssnm_Ncreds"), 0.01);
        assertEquals(104.6f, app.getFloat("ssnm_NfinRate"), 0.01);
        assertEquals(0f, app.getFloat("ssnm_KfinRate"), 0);
        sub(app, "setSSNM", "7", "retained", "50", "", "", "", "false");
        assertEquals(122.5f, app.getFloat("ssnm_NfinRate"), 0.01);
    }

    @Test
    public void sourcesAndSplittingGiveBagsPerApplication() throws Exception {
        final FertRecApp app = onTwoHa();
        sub(app, "setSSNM", "", "", "", "", "", "", "false");
        // With no splitting inputs, split 1 takes Superphosphate then Urea, split 2 ends on
        // Potassium chloride, and the fourth split holds n/a.
        sub(app, "setSourceNSplit", "", "", "", "", "", "", "Urea", "Superphosphate", "Potassium chloride", "n/a");
        assertEquals("Superphosphate", app.getString("sas_s1_fert1"));
        assertEquals(5.4f, app.getFloat("sas_s1_bag1"), 0);
        assertEquals("Urea", app.getString("sas_s1_fert2"));
        assertEquals(2.2f, app.getFloat("sas_s1_bag2"), 0);
        assertEquals("Potassium chloride", app.getString("sas_s2_fert2"));
        assertEquals("Urea", app.getString("sas_s3_fert1"));
        assertEquals("n/a", app.getString("sas_s4_fert1"));
        // The N and K supplied by the chosen bags must come within 2 of the recommended rates.
        assertEquals(app.getFloat("ssnm_NfinRate"), app.getFloat("sas_inorgN"), 2);
        assertEquals(app.getFloat("ssnm_KfinRate"), app.getFloat("sas_inorgK"), 2);
        assertFalse(app.isSet("sas_CFX") || app.isSet("sas_TooMuchK"));
        sub(app, "setSourceNSplit_DAP", "5", "20", "30");
        assertEquals("5", app.getString("sas_DAP1"));
        // The compound choice puts Compound 15-15-15 first in split 1 and n/a second, raises both
        // warnings, and resets the stored DAP1 to "0".
        sub(app, "setSourceNSplit", "", "40", "", "", "", "compound", "Urea", "", "Potassium chloride", "Compound 15-15-15");
        assertEquals("Compound 15-15-15", app.getString("sas_s1_fert1"));
        assertEquals("n/a", app.getString("sas_s1_fert2"));
        assertTrue(app.isSet("sas_CFX") && app.isSet("sas_TooMuchK"));
        assertEquals("0", app.getString("sas_DAP1"));
    }

    @Test
    public void profitKeepsThePriceAndThePricesPerHa() throws Exception {
        final FertRecApp app = onTwoHa();
        sub(app, "addToFertList", "curNM", "0", "Urea", "2", "1");
        sub(app, "setSSNM", "", "", "", "", "", "", "false");
        sub(app, "setSourceNSplit", "", "", "", "", "", "", "Urea", "Superphosphate", "Potassium chloride", "n/a");
        sub(app, "setProfAn", "2.5");
        assertEquals(2.5f, app.getFloat("profAn_paddyPrice"), 0);
        // 2 bags of Urea over 2 ha give 120 per ha, so a bag of Urea is priced at 120; the
        // recommended cost uses 7.2 bags at 120, 5.4 at 45 and 1.4 at 170, divided by the 2 ha.
        assertEquals(120f, app.getFloat("curNM_inorgPricePerHa"), 0.01);
        assertEquals((7.2f * 120 + 5.4f * 45 + 1.4f * 170) / 2, app.getFloat("recNM_inorgPricePerHa"), 0.01);
    }

    @Test
    public void blankAndOutOfRangeInputsTakeTheSheetsDefaults() throws Exception {
        final FertRecApp app = TestApp.fresh();
        // Saving mu as the area unit makes the local field size convert at 1/15.
        sub(app, "setSettings", "kg", "mu", "en", "", "12", "", "", "", "", "", "", "", "", "", "");
        // "six" reads as 0, a blank moisture becomes 14, 30 mu becomes 2 ha, 9 splits are clamped
        // to 4, and split 4 keeps DAS 12.
        sub(app, "setCurrentNM", "Juan", "six", "", "", "30", "9", "4", "12");
        assertEquals(0f, app.getFloat("currentNM_FreshYield"), 0);
        assertEquals(14f, app.getFloat("currentNM_MoistureContent"), 0);
        assertEquals(2f, app.getFloat("currentNM_FieldSizeHa"), 0.001);
        assertEquals(4, app.getInt("currentNM_splits"));
        assertEquals(12, app.getInt("curNM_cur_split_DAS"));
        // Blank splitting inputs take the defaults of 3 splittings, a 30 percent value and the
        // single mode.
        sub(app, "setSourceNSplit", "", "", "", "", "", "", "Urea", "", "", "");
        assertEquals("3", app.getString("sas_splitting"));
        assertEquals(30f, app.getFloat("sas_percentX"), 0);
        assertEquals("single", app.getString("sas_fertMode"));
        // These inputs raise the second bag count of split 1 to 8.7 and leave split 2 at n/a.
        sub(app, "setSourceNSplit", "100", "0", "0", "1", "", "", "Urea", "", "", "");
        assertEquals(8.7f, app.getFloat("sas_s1_bag2"), 0);
        assertEquals("n/a", app.getString("sas_s2_fert1"));
    }
}
