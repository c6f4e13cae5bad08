/*
 * Builds a small plan in a fresh app and checks what NitrogenTablePanel and the page scripts make
 * of it. It covers the translated table script with its clickable rows, the untranslated report
 * rows, the nutrient totals with two decimals, and the recommended applications.
 */
package obbemex.backend;

import app.fertilizer.NitrogenTablePanel;
import app.store.FertRecApp;

import org.junit.Test;

import static obbemex.backend.TestApp.sub;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PanelTest {
    private static FertRecApp withPlan(final String cropEstablishment) throws Exception {
        final FertRecApp app = TestApp.fresh();
        // The crop establishment is the fourteenth of the fifteen settings values, and it picks
        // the wording of the days.
        sub(app, "setSettings", "kg", "ha", "en", "", "12", "", "", "", "", "", "", "", "", cropEstablishment, "");
        sub(app, "setCurrentNM", "Juan", "6", "20", "2", "", "2", "1", "10");
        sub(app, "addToFertList", "curNM", "0", "Urea", "2", "1");
        sub(app, "addToFertList", "curNM", "0", "Potassium chloride", "1", "1");
        sub(app, "addToFertList", "curNM", "1", "Pig manure", "4", "Organic");
        return app;
    }

    @Test
    public void tableScriptShowsEachSplitAndTheOrganics() throws Exception {
        // Removing the backslashes undoes escapeJavaScript, so plain HTML can be matched.
        final String script = ((NitrogenTablePanel) withPlan("transplanted").database).toScript().replace("\\", "");
        assertTrue(script.startsWith("$('#NMfertTable').html('<h4>Inorganic fertilizer - nutrient management</h4>"));
        assertTrue(script.contains("<b>1st application</b>: 10 days after transplanting"));
        // A row's onclick puts the name, the split and the bags back into the t1 form fields.
        assertTrue(script.contains("$('#t1dd1').val('Urea');$('#t1sp5').val('1');$('#t1a1').val('2.0');"));
        assertTrue(script.contains("Potassium chloride") && script.contains("Organic fertilizer - nutrient management"));
        // Both inorganic entries were added with split 1, so no second application may appear.
        assertFalse(script.contains("2nd application"));
        assertTrue(((NitrogenTablePanel) withPlan("direct seeded").database).toScript().contains("days after sowing"));
    }

    @Test
    public void reportRowsCarryTheSplitsAndTheirAmounts() throws Exception {
        // toHtml is not passed through the language, so its labels stay as bracketed keys such as
        // [inorg] and [nth1].
        final String html = ((NitrogenTablePanel) withPlan("").database).toHtml();
        assertTrue(html.startsWith("<tr><th colspan=\"3\">[inorg] - [NM]</th></tr><tr><td><strong>[nth1] [app]</strong></td>"
                + "<td>10</td>"));
        // 2 bags × 50 / 2 = 50.0 kg/ha, after round keeps two decimals.
        assertTrue(html.contains("<tr><td>Urea</td><td>2.0</td><td>50.0</td></tr>"));
        assertTrue(html.contains("<tr><th colspan=\"3\">[org] - [NM]</th></tr><tr><th>[fert]</th><th>[NoBag]</th>"));
    }

    @Test
    public void nutrientSectionsShowTheTotalsWithTwoDecimals() throws Exception {
        final String script = sub(withPlan(""), "loadFromBackendCurrentNM");
        // The escapes stay in here, as <\/b> and kg\/ha. N 23.00 comes from 2 Urea bags × 50 ×
        // 0.46 / 2.
        assertTrue(script.contains("$('#NMinorgFert').html('<b>Inorganic fertilizer<\\/b> N 23.00, P 0.00, K 15.00 kg\\/ha');"));
        assertTrue(script.contains("$('#NMorgFert').html('<b>Organic fertilizer<\\/b> N 0.30, P 0.25, K 0.20 kg\\/ha');"));
    }

    @Test
    public void sourceScriptShowsTheRecommendedApplications() throws Exception {
        final FertRecApp app = withPlan("");
        sub(app, "setSSNM", "", "", "", "", "", "", "false");
        sub(app, "setSourceNSplit", "", "", "", "", "", "", "Urea", "Superphosphate", "Potassium chloride", "n/a");
        final String script = sub(app, "loadFromBackendSourceNSplit").replace("\\", "");
        assertTrue(script.contains("$('#sasTable').html('<div class=\"section\"><p><b>Application 1</b>: 0 days after sowing"));
        // 5.4 bags × 50 / 2 = 135.0 kg/ha.
        assertTrue(script.contains("<td>Superphosphate</td><td>5.4</td><td>135.0</td>"));
        assertTrue(script.contains("Application 3") && !script.contains("Application 4"));
    }
}
