package obbemex.util;

import obbemex.backend.Backend;
import obbemex.backend.Fertilizer;
import obbemex.backend.NutrientCalculator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * Builds the page's tables and lists, as HTML or as a script that puts them into the page. A label
 * is "mk:markup", "x:literal text", or else a key of the language file.
 */
public abstract class TablePanel {
    protected final Backend backend;

    protected TablePanel(final Backend backend) {
        this.backend = backend;
    }

    /** A script that shows the panel's table in the page. */
    public abstract String toScript();

    /** The panel's table as rows, for the report. */
    public abstract String toHtml();

    /** The crop the panel speaks of; [str_prop:crop] shows it. */
    public void setCrop(final String crop) {
        backend.putValues("crop", crop);
    }

    protected String label(final String label) {
        if (label.startsWith("mk:")) {
            return label.substring(3);
        } else if (label.startsWith("x:")) {
            return StringEscapeUtils.escapeHtml(label.substring(2));
        }
        return label.isEmpty() ? "" : "[" + label + "]";
    }

    /** A script that puts the html, translated, into the element. */
    protected String fill(final String id, final String html) {
        return "$('" + id + "').html('" + StringEscapeUtils.escapeJavaScript(backend.language.translate(html)) + "');\n";
    }

    protected String option(final String value, final String text) {
        return "<option value=\"" + StringEscapeUtils.escapeHtml(value) + "\">" + text + "</option>";
    }

    protected String heading(final String label) {
        return "<h4>" + label(label) + "</h4>";
    }

    protected String section(final String heading, final String table) {
        return "<div class=\"section\">" + heading + table + "</div>";
    }

    /** An application's heading: its label, then its days with their wording. */
    protected String columnHeading(final String label, final String days, final String dasLabel) {
        return "<p><b>" + label(label) + "</b>: " + days + " " + label(dasLabel) + "</p>";
    }

    /** A caption with the units of the quantity and nutrient columns, then the table. */
    protected String unitSection(final String label, final String bagLabel, final String perHaLabel, final String table) {
        return "<p>" + label(label) + " [fert]: " + label(bagLabel) + "; N, P, K: " + label(perHaLabel) + "</p>" + table;
    }

    /**
     * The fertilizers with bags and N, P, K; clicking a row puts the fertilizer back into the form
     * (name, split where splitId is given, bags).
     */
    protected String inputTable(final Fertilizer[] ferts, final String nameId, final String splitId, final String split,
                                final String qtyId) {
        String html = "<table class=\"ferts\"><tr><th>[fert]</th><th>[bags]</th><th>N</th><th>P</th><th>K</th></tr>";
        for (final Fertilizer f : ferts) {
            final String put = "$('" + nameId + "').val('" + StringEscapeUtils.escapeJavaScript(f.name) + "');"
                    + (splitId.isEmpty() ? "" : "$('" + splitId + "').val('" + split + "');")
                    + "$('" + qtyId + "').val('" + f.qty + "');";
            html += "<tr onclick=\"" + StringEscapeUtils.escapeHtml(put) + "\"><td>" + StringEscapeUtils.escapeHtml(f.name)
                    + "</td><td>" + f.qty + "</td><td>" + round(f.nutrients[0]) + "</td><td>" + round(f.nutrients[1])
                    + "</td><td>" + round(f.nutrients[2]) + "</td></tr>";
        }
        return html + "</table>";
    }

    /** Report rows: the section's heading where given, then the application's label, days and wording. */
    protected String headerRow(final String section, final String label, final String days, final String dasLabel) {
        String html = section == null ? "" : "<tr><th colspan=\"3\">" + label(section) + "</th></tr>";
        if (label != null) {
            html += "<tr><td>" + label(label) + "</td><td>" + label(days) + "</td><td>" + label(dasLabel) + "</td></tr>";
        }
        return html;
    }

    protected String unitRow(final String bagLabel, final String perHaLabel, final String cells) {
        return "<tr><th>[fert]</th><th>" + label(bagLabel) + "</th><th>" + label(perHaLabel) + "</th></tr>" + cells;
    }

    /**
     * A row a fertilizer: name, bags and kg/ha. Every caller asks for this one layout, so the two
     * flags change nothing.
     */
    protected String amountCells(final Fertilizer[] ferts, final boolean withPrice, final boolean perHa) {
        String html = "";
        for (final Fertilizer f : ferts) {
            html += "<tr><td>" + StringEscapeUtils.escapeHtml(f.name) + "</td><td>" + f.qty + "</td><td>" + round(f.kgPerHa)
                    + "</td></tr>";
        }
        return html;
    }

    protected static String round(final float value) {
        return String.valueOf(Math.round(value * 100) / 100f);
    }

    /** The non-blank texts of count cells down the sheet from first, as the options of id. */
    public String buildDropdown(final String id, final String sheet, final String first, final int count,
                                final boolean down) {
        backend.workbook.selectSheet(sheet);
        final CellReference start = new CellReference(first);
        String options = "";
        for (int i = 0; i < count; i++) {
            final String text = backend.workbook.readText(new CellReference(start.getRow() + i, start.getCol()).formatAsString());
            if (!text.isEmpty()) {
                options += option(text, StringEscapeUtils.escapeHtml(text));
            }
        }
        return fill(id, options);
    }

    /** The options of id from a list: "area" or "weight" units, or the "locales" shipped. */
    public String buildSelect(final String id, final String list) {
        final String[] names = list.equals("locales") ? Language.locales().toArray(new String[0])
                : list.equals("area") ? NutrientCalculator.AREAS : NutrientCalculator.WEIGHTS;
        String options = "";
        for (final String name : names) {
            options += option(name, name);
        }
        return fill(id, options);
    }

    /** The keys as options of id, each shown in the locale's text; no option is preselected. */
    public String buildMultiSelect(final String id, final String label, final String[] keys, final boolean[] selected) {
        String options = "";
        for (final String key : keys) {
            options += option(key, "[" + key + "]");
        }
        return fill(id, options);
    }
}
