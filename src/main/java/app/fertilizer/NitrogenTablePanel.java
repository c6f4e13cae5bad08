package app.fertilizer;

import org.apache.commons.lang.StringEscapeUtils;

final public class NitrogenTablePanel extends obbemex.util.TablePanel {

    public NitrogenTablePanel(final obbemex.backend.Backend backend) {
        super(backend);
    }

    @Override
    final public String toScript() {
        String html = "";
        int count = 0;
        // Totals fertilizers across every split so the inorganic heading appears only when at
        // least one split has an entry.
        for (final obbemex.backend.SplitApplication s : backend.plan.splits) {
            count += s.getFertilizers().length;

        }
        if (count != 0) {
            html += this.heading("mk:[inorg] - [NM]");
            // Only the first four splits are rendered, and splits with no fertilizers are skipped;
            // i + 1 gives the 1-based ordinal, e.g. i = 0 yields "[nth1]".
            for (int i = 0; i < 4; i++) {
                final obbemex.backend.SplitApplication s = backend.plan.splits[i];
                if (s.getFertilizers().length != 0) {
                    html += this.section(
                            this.columnHeading(
                                    "mk:[nth" + (i + 1) + "] [app]",
                                    s.days + "",
                                    "mk:[iif:[str_prop:crop_est]:[x:transplanted]:[DAT]:[DAS]]"
                            ),
                            this.inputTable(s.getFertilizers(), "#t1dd1", "#t1sp5", (i + 1) + "", "#t1a1"));
                }
            }
        }
        if (backend.plan.getOrganics().length != 0) {
            html += this.heading("mk:[org] - [NM]");
            html += this.unitSection("", backend.getBoolean("organicUnit") ? "NoBagOrg" : "NoBag", "kg/ha", this.inputTable(backend.plan.getOrganics(), "#t1dd2", "", "", "#t1a2"));
        }
        // Translation runs before escaping, so translated text is also escaped for the
        // single-quoted JavaScript string passed to html().
        return "$('#NMfertTable').html('" + StringEscapeUtils.escapeJavaScript(this.backend.language.translate(html)) + "');";
    }

    @Override
    final public String toHtml() {
        String html = "";
        // Inorganic rows depend on the "currentNM_splits" setting, not on the fertilizer count
        // that toScript uses.
        if (this.backend.getInt("currentNM_splits") != 0) {
            for (int i = 0; i < this.backend.plan.splits.length; i++) {
                final obbemex.backend.SplitApplication s = this.backend.plan.splits[i];
                if (s.getFertilizers().length != 0) {
                    // The section heading is passed only with index 0; later rows get null.
                    html += this.headerRow(
                            (i == 0) ? "mk:[inorg] - [NM]" : null,
                            "mk:<strong>[nth" + (i + 1) + "] [app]</strong>",
                            "x:" + s.days,
                            "mk:<strong>[mk:[iif:[str_prop:crop_est]:[x:transplanted]:[DAT]:[DAS]]]</strong>");
                    html += this.unitRow(
                            "NoBag",
                            "kg/ha",
                            this.amountCells(this.backend.plan.getSplits()[i].getFertilizers(), false, true));

                }
            }
        }
        if (this.backend.plan.organics.length != 0) {
            html += this.headerRow("mk:[org] - [NM]", null, null, null);
            html += this.unitRow(
                    backend.getBoolean("organicUnit") ? "NoBagOrg" : "NoBag",
                    "kg/ha",
                    this.amountCells(this.backend.plan.getOrganics(), false, true));
        }
        return html;
    }
}
