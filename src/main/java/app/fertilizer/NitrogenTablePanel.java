/*
 * Builds the HTML and jQuery script strings that show a fertilizer plan's split applications,
 * organic inputs, recommended sources and fertilizer lists. It reads the backend's split plans and
 * fertilizer queries and passes the markup to helpers inherited from TablePanel. Most build
 * methods return script from fill(id, html), while toScript returns its own jQuery statement and
 * toHtml returns bare rows. Labels are bracketed tokens left for the backend's translate step, and
 * names taken from fertilizer queries are escaped for HTML or JavaScript where they are inserted.
 * The recommendation getters share no cached state: each one rebuilds its totals through
 * recommended.
 */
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
        // Totals the fertilizers over every split only to decide whether the inorganic heading and
        // sections are emitted at all; with a total of zero, neither appears.
        for (final obbemex.backend.SplitApplication s : backend.splitPlan.splits) {
            count += s.getFerts().length;

        }
        if (count != 0) {
            html += this.heading("mk:[inorg] - [NM]");
            // Splits with no fertilizers are skipped; i + 1 gives the 1-based ordinal, e.g. i = 0
            // yields "[nth1]".
            for (int i = 0; i < backend.splitPlan.splits.length; i++) {
                final obbemex.backend.SplitApplication s = backend.splitPlan.splits[i];
                if (s.getFerts().length != 0) {
                    html += this.section(
                            this.columnHeading(
                                    "mk:[nth" + (i + 1) + "] [app]",
                                    s.das + "",
                                    "mk:[iif:[str_prop:crop_est]:[x:transplanted]:[DAT]:[DAS]]"
                            ),
                            this.inputTable(s.getFerts(), "#t1dd1", "#t1sp5", (i + 1) + "", "#t1a1"));
                }
            }
        }
        if (backend.splitPlan.getOrgFerts().length != 0) {
            html += this.heading("mk:[org] - [NM]");
            html += this.unitSection("", backend.getBoolean("organicUnit") ? "NoBagOrg" : "NoBag", "kg/ha", this.inputTable(backend.splitPlan.getOrgFerts(), "#t1dd2", "", "", "#t1a2"));
        }
        // Translation runs on the whole assembled markup first, then escapeJavaScript makes the
        // result fit inside the single-quoted string of the html call, so an apostrophe in a
        // translated label cannot end the literal.
        return "$('#NMfertTable').html('" + StringEscapeUtils.escapeJavaScript(this.backend.language.translate(html)) + "');";
    }

    @Override
    final public String toHtml() {
        String html = "";
        // Unlike toScript, the inorganic part is gated by the backend's currentNM_splits value
        // rather than by counting fertilizers; splits with no fertilizers are still skipped one by
        // one below.
        if (this.backend.getInt("currentNM_splits") != 0) {
            for (int i = 0; i < this.backend.splitPlan.splits.length; i++) {
                final obbemex.backend.SplitApplication s = this.backend.splitPlan.splits[i];
                if (s.getFerts().length != 0) {
                    // The section heading is passed only with the first row shown; later rows get null.
                    html += this.headerRow(
                            html.isEmpty() ? "mk:[inorg] - [NM]" : null,
                            "mk:<strong>[nth" + (i + 1) + "] [app]</strong>",
                            "x:" + s.das,
                            "mk:<strong>[mk:[iif:[str_prop:crop_est]:[x:transplanted]:[DAT]:[DAS]]]</strong>");
                    html += this.unitRow(
                            "NoBag",
                            "kg/ha",
                            this.amountCells(this.backend.splitPlan.splits[i].getFerts(), false, true));

                }
            }
        }
        // The organic block gets its own header row with no application columns, and its unit
        // label follows the organicUnit flag as in toScript.
        if (this.backend.splitPlan.orgFerts.length != 0) {
            html += this.headerRow("mk:[org] - [NM]", null, null, null);
            html += this.unitRow(
                    backend.getBoolean("organicUnit") ? "NoBagOrg" : "NoBag",
                    "kg/ha",
                    this.amountCells(this.backend.splitPlan.getOrgFerts(), false, true));
        }
        return html;
    }

    /** The N, P and K of one kind of fertilizer, as labels (e.g. num_propPoint2:curNM_inorgN), into id. */
    final public String buildNutrientSection(final String kind, final String n, final String p, final String k,
                                             final String id) {
        return this.fill(id, "<b>" + this.label(kind) + "</b> N " + this.label(n) + ", P " + this.label(p) + ", K "
                + this.label(k) + " " + this.label("kg/ha"));
    }

    /** The manure added on the target yield page. */
    final public String buildSSNMScript() {
        return this.fill("#SSNMmanureTable", this.inputTable(this.backend.manureFerts, "#manureFert", "", "", "#manureQty"));
    }

    /** The previous crop's inorganic, then organic, fertilizers. */
    final public String buildPrevCropScript() {
        return this.fill("#prevCropFertTable", this.heading("inorg")
                + this.inputTable(this.backend.prevCropInorgFerts, "#prevInorgFert", "", "", "#prevInorgQty")
                + this.heading("org") + this.inputTable(this.backend.prevCropOrgFerts, "#prevOrgFert", "", "", "#prevOrgQty"));
    }

    /** The recommended applications with their fertilizers and bags. */
    final public String buildSourceScript() {
        String html = "";
        for (int i = 0; i < this.backend.sasSplits.length; i++) {
            final obbemex.backend.SplitApplication s = this.backend.sasSplits[i];
            if (s.getFerts().length != 0) {
                // Each recommended split becomes a section whose heading reads its description and
                // day from string properties keyed by the 1-based split number, e.g. i = 1 looks
                // up sas_DAP2_desc and sas_DAP2; empty splits are skipped but still advance the
                // number.
                html += this.section(
                        this.columnHeading("str_prop:sas_DAP" + (i + 1) + "_desc", "[str_prop:sas_DAP" + (i + 1) + "]",
                                "mk:[iif:[str_prop:crop_est]:[x:transplanted]:[DAT]:[DAS]]"),
                        "<table>" + this.unitRow("NoBag", "kg/ha", this.amountCells(s.getFerts(), false, true)) + "</table>");
            }
        }
        return this.fill("#sasTable", html);
    }

    /**
     * Maps the organic flag to the kind argument that the fertilizer_ofKind query takes; the four
     * list and table builders all share it.
     */
    private static String kind(final boolean isOrg) {
        return isOrg ? "organic" : "inorganic";
    }

    /** The names of one kind of fertilizer as options of id. */
    final public String buildFertOptions(final boolean isOrg, final String id) {
        String options = "";
        for (final String[] row : obbemex.backend.Fertilizer.query("fertilizer_ofKind", kind(isOrg))) {
            // The first column is the fertilizer name, used raw as the option value and
            // HTML-escaped as its text.
            options += this.option(row[0], StringEscapeUtils.escapeHtml(row[0]));
        }
        return this.fill(id, options);
    }

    /**
     * The fertilizers of one kind that fit the mask, after an "n/a" option; the code's message where
     * none fits. The mask holds groups of N, P, K (1: more than 0, 0: none) ended by -1; a fertilizer
     * fits when it fits one group.
     */
    final public String buildFertOptionsFor(final boolean isOrg, final String id, final String code, final int[] mask) {
        String options = "";
        for (final String[] row : obbemex.backend.Fertilizer.query("fertilizer_ofKind", kind(isOrg))) {
            // Each group takes four entries, three flags and the -1 end mark, so g steps by 4, and
            // the test g + 2 < mask.length stops before a group that lacks its three flags. For
            // mask {1,0,0,-1,1,1,1,-1}, a fertilizer with N 46, P 0, K 0 fits the first group, and
            // one with N 15, P 15, K 15 fits the second.
            for (int g = 0; g + 2 < mask.length; g += 4) {
                // Columns 1 to 3 are parsed as N, P and K and reduced to 1 when above zero, else
                // 0, so a column that is not a number throws NumberFormatException out of the
                // method.
                if ((Float.parseFloat(row[1]) > 0 ? 1 : 0) == mask[g] && (Float.parseFloat(row[2]) > 0 ? 1 : 0) == mask[g + 1]
                        && (Float.parseFloat(row[3]) > 0 ? 1 : 0) == mask[g + 2]) {
                    options += this.option(row[0], StringEscapeUtils.escapeHtml(row[0]));
                    // Stops checking groups once one fits, so a fertilizer that fits several
                    // groups is still listed once.
                    break;
                }
            }
        }
        // The n/a option always comes first; its text is the bracketed code when no fertilizer
        // fitted, so an empty list shows that message instead of a bare n/a.
        return this.fill(id, this.option("n/a", options.isEmpty() ? "[" + code + "]" : "n/a") + options);
    }

    /** One kind of fertilizer as a list; clicking a name loads it into the fertilizer form. */
    final public String buildFertOptionList(final boolean isOrg, final String id) {
        String html = "<ul class=\"fertList\">";
        for (final String[] row : obbemex.backend.Fertilizer.query("fertilizer_ofKind", kind(isOrg))) {
            // The name is JavaScript-escaped for the quoted argument of send, and the whole call
            // is then HTML-escaped because it sits in a double-quoted attribute, which the browser
            // decodes before running the script; reversing the order would break names with
            // quotes.
            html += "<li onclick=\"" + StringEscapeUtils.escapeHtml("send('sub','loadFertData',['"
                    + StringEscapeUtils.escapeJavaScript(row[0]) + "'])") + "\">" + StringEscapeUtils.escapeHtml(row[0]) + "</li>";
        }
        return this.fill(id, html + "</ul>");
    }

    /** Puts the fertilizer's name, thirteen numbers and kind into the form's #fert0..#fert14. */
    final public String buildFertData(final String name) {
        String script = "";
        // Column i of a matching row is written to #fert + i in query order; should the query
        // return more than one row, all their statements run and the last row's values stay in the
        // form.
        for (final String[] row : obbemex.backend.Fertilizer.query("fertilizer_byName", name)) {
            for (int i = 0; i < row.length; i++) {
                script += "$('#fert" + i + "').val('" + StringEscapeUtils.escapeJavaScript(row[i]) + "');\n";
            }
        }
        return script;
    }

    /** One kind of fertilizer with N, P, K, bag weight and price. */
    final public String buildSettingsFertTable(final boolean isOrg, final String currency) {
        String html = "<table><tr><th>[fert]</th><th>N %</th><th>P %</th><th>K %</th><th>[kgPerBag]</th><th>[pricePerBag] ("
                + StringEscapeUtils.escapeHtml(currency) + ")</th></tr>";
        for (final String[] row : obbemex.backend.Fertilizer.query("fertilizer_ofKind", kind(isOrg))) {
            html += "<tr>";
            // Every column the query returns becomes a cell, escaped for HTML, in the same order
            // as the six header columns.
            for (final String cell : row) {
                html += "<td>" + StringEscapeUtils.escapeHtml(cell) + "</td>";
            }
            html += "</tr>";
        }
        return this.fill("#settingsFertTable", html + "</table>");
    }

    /**
     * The recommendation sheet's row index: the index-th fertilizer named in the recommended
     * applications, with its kg per bag, bags and kg over them all; blank where there are fewer.
     */
    private String[] recommended(final int index) {
        // A LinkedHashMap keeps names in the order they first appear across sasSplits, so index 0
        // is the first fertilizer met; each value holds the kg per bag from that first meeting,
        // then the running bag count and kg.
        final java.util.Map<String, float[]> ferts = new java.util.LinkedHashMap<String, float[]>();
        for (final obbemex.backend.SplitApplication s : this.backend.sasSplits) {
            for (final obbemex.backend.Fertilizer f : s.getFerts()) {
                if (!ferts.containsKey(f.name)) {
                    ferts.put(f.name, new float[] {f.kgPerBag, 0, 0});
                }
                // Sums over all splits, e.g. a fertilizer with 2 bags and 100 kg in one split and
                // 1 bag and 50 kg in another yields 3 bags and 150 kg.
                ferts.get(f.name)[1] += f.qty;
                ferts.get(f.name)[2] += f.kg;
            }
        }
        // With fewer distinct fertilizers than index + 1, all four fields are blank, so the sheet
        // shows empty cells rather than failing.
        if (index >= ferts.size()) {
            return new String[] {"", "", "", ""};
        }
        final String name = new java.util.ArrayList<String>(ferts.keySet()).get(index);
        final float[] sums = ferts.get(name);
        // Only the name is HTML-escaped; the numbers pass through round.
        return new String[] {StringEscapeUtils.escapeHtml(name), round(sums[0]), round(sums[1]), round(sums[2])};
    }

    /**
     * Indexes 0 to 2 pick the sheet's first three fertilizers, and columns 0 to 3 pick their name,
     * kg per bag, bags and kg; every getter recomputes the totals.
     */
    final public String fertName1() {
        return this.recommended(0)[0];
    }

    final public String fertName2() {
        return this.recommended(1)[0];
    }

    final public String fertName3() {
        return this.recommended(2)[0];
    }

    final public String fertKgPerBag1() {
        return this.recommended(0)[1];
    }

    final public String fertKgPerBag2() {
        return this.recommended(1)[1];
    }

    final public String fertKgPerBag3() {
        return this.recommended(2)[1];
    }

    final public String fertNoBag1() {
        return this.recommended(0)[2];
    }

    final public String fertNoBag2() {
        return this.recommended(1)[2];
    }

    final public String fertNoBag3() {
        return this.recommended(2)[2];
    }

    final public String fertKg1() {
        return this.recommended(0)[3];
    }

    final public String fertKg2() {
        return this.recommended(1)[3];
    }

    final public String fertKg3() {
        return this.recommended(2)[3];
    }
}
