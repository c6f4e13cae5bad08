package obbemex.backend;

import app.fertilizer.FertCache;
import obbemex.util.AndroidRepCopier;
import obbemex.util.Language;
import obbemex.util.RequestData;
import obbemex.util.SMS;
import obbemex.util.ServerUtil;
import obbemex.util.TablePanel;
import obbemex.util.Workbook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state of one user's entry and what every recommendation program shares: the values, the
 * requests' life, the report and the analytics tables. A program extends it with its sections.
 */
public abstract class Backend {
    /** The Android shell's hooks; null on a PC. */
    public static AndroidRepCopier copier;
    public static SMS sms;
    public static GPS gps;

    private final Map<String, Object> values = new HashMap<String, Object>();
    public SplitPlan splitPlan;
    public CalcEngine engine;
    public NutrientCalculator nutrientCalc;
    public SplitApplication[] sasSplits;
    public Fertilizer[] manureFerts = new Fertilizer[0];
    public Fertilizer[] prevCropOrgFerts = new Fertilizer[0];
    public Fertilizer[] prevCropInorgFerts = new Fertilizer[0];
    /** The analytics tables by name, in the order they were put. */
    protected final Map<String, String[][]> tables = new LinkedHashMap<String, String[][]>();
    public Workbook workbook;
    public TablePanel database;
    protected FertCache cache;
    public final Language language = new Language(this);
    public int pageCount;
    private String report = "";
    private String summary = "";

    protected Backend() {
        SplitPlan.owner = this;
    }

    protected abstract void initDefaults();

    public abstract void rebuild();

    public abstract void release();

    public abstract void refreshSetup();

    public abstract void addCurrentFert(String tab, String fertilizer, float qty);

    public abstract void setCurrentSplit(int n);

    public abstract void addManureFert(String fertilizer, float qty);

    public abstract void clearManure();

    public abstract void refreshManure();

    public abstract float convertWeight(float value);

    public abstract float convertArea(float value);

    public abstract void addPrevCropFert(String fertilizer, float qty, boolean isOrg);

    public abstract void calcPrices();

    public abstract void sendAnalytics();

    public abstract String[] handleRequest(RequestData request);

    /**
     * One request: the plan is built again where release() dropped it, the answer's script is
     * translated, and the values are saved.
     */
    public synchronized String[] handle(final RequestData request) {
        if (splitPlan == null) {
            rebuild();
        }
        final String[] answer = handleRequest(request);
        answer[0] = language.translate(answer[0]);
        cache.save();
        return answer;
    }

    protected String[] handleOther(final RequestData request) {
        System.out.println("unhandled request: " + request.get("type") + " " + request.get("doWhat") + " "
                + Arrays.toString(request.getArray("p")));
        return new String[] {""};
    }

    /** report: the report as a download, the tables uploaded once; sms: the summary by text message. */
    protected String[] handleCmd(final RequestData request) {
        if (request.get("doWhat").equals("report")) {
            sendAnalytics();
            upload();
            return new String[] {report, "report.html"};
        } else if (request.get("doWhat").equals("sms")) {
            if (sms == null) {
                return new String[] {"alert('[noSms]');"};
            }
            prepareSummary();
            sms.send(request.get("p"), summary);
            return new String[] {"alert('[smsSent]');"};
        }
        return handleOther(request);
    }

    /** POSTs the tables to the server setting, a tab-separated line a row; once an entry. */
    private void upload() {
        if (tables.isEmpty() || isSet("analyticsSent")) {
            return;
        }
        final StringBuilder body = new StringBuilder();
        for (final Map.Entry<String, String[][]> table : tables.entrySet()) {
            for (final String[] row : table.getValue()) {
                body.append(table.getKey()).append('\t').append(String.join("\t", row)).append('\n');
            }
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(getString("server")).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                setValues("analyticsSent", true);
            }
        } catch (final IOException ex) {
            System.out.println("analytics not sent: " + ex);
        }
    }

    /** The report's value for an HTML5_ code; "" for a code without one. */
    public String getHtml5Value(final String code) {
        return code.equals("HTML5_buildTime") ? BuildInfo.buildTime : "";
    }

    /** The report template with each HTML5_ code replaced by its value, translated. */
    public void prepareReport() {
        final Matcher codes = Pattern.compile("HTML5_\\w+").matcher(ServerUtil.readResource("/obbemex/HTML5/report.html"));
        final StringBuffer text = new StringBuffer();
        while (codes.find()) {
            codes.appendReplacement(text, Matcher.quoteReplacement(getHtml5Value(codes.group())));
        }
        codes.appendTail(text);
        report = language.translate(text.toString());
    }

    /** The recommendation in short: each application's fertilizers and bags. */
    public void prepareSummary() {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < sasSplits.length; i++) {
            if (sasSplits[i].getFerts().length != 0) {
                text.append(i + 1).append(". ").append(sasSplits[i].das).append(" d:");
                for (final Fertilizer f : sasSplits[i].getFerts()) {
                    text.append(' ').append(f.name).append(' ').append(f.qty).append(" bags;");
                }
                text.append('\n');
            }
        }
        summary = text.toString();
    }

    /** Hands the report to the Android shell, where the page cannot download it. */
    public void prepareExport() {
        if (copier != null) {
            copier.copy(report);
        }
    }

    protected void putMain(final String name) {
        tables.put(name, new String[][] {{"[entry no]", getEntry("dssId"), getEntry("crop"), getEntry("platformMode"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), getEntry("agentName"),
            getEntry("agentContact"), getEntry("farmerName"), getEntry("locationName")}});
    }

    /** The position from the Android shell; blank cells without one. */
    protected void putGeoTag(final String name) {
        final double[] position = gps == null ? null : gps.position();
        tables.put(name, new String[][] {{"[entry no]", position == null ? "" : String.valueOf(position[0]),
            position == null ? "" : String.valueOf(position[1])}});
    }

    protected void putLocalData(final String name) {
        tables.put(name, new String[][] {{"[entry no]", getEntry("locale"), getEntry("weight"), getEntry("area"),
            getEntry("locWeightConversion"), getEntry("locAreaConversion"), getEntry("currency")}});
    }

    /** A row a split that has fertilizers, and a row a fertilizer of those splits. */
    protected String[][][] buildSplitTables(final SplitApplication[] splits) {
        final List<String[]> splitRows = new ArrayList<String[]>(), fertRows = new ArrayList<String[]>();
        for (int i = 0; i < splits.length; i++) {
            if (splits[i].getFerts().length != 0) {
                splitRows.add(new String[] {"[entry no]", String.valueOf(i + 1), String.valueOf(splits[i].das)});
                for (final Fertilizer f : splits[i].getFerts()) {
                    fertRows.add(fertRow(String.valueOf(i + 1), f));
                }
            }
        }
        return new String[][][] {splitRows.toArray(new String[0][]), fertRows.toArray(new String[0][])};
    }

    /** As buildSplitTables, with the organic fertilizers after the splits' ones. */
    protected String[][][] buildFertTables(final SplitApplication[] splits, final Fertilizer[] organics) {
        final String[][][] split = buildSplitTables(splits);
        final List<String[]> ferts = new ArrayList<String[]>(Arrays.asList(split[1]));
        for (final Fertilizer f : organics) {
            ferts.add(fertRow("Organic", f));
        }
        split[1] = ferts.toArray(new String[0][]);
        return split;
    }

    protected String[][] buildFertTable(final Fertilizer[] ferts) {
        final String[][] rows = new String[ferts.length][];
        for (int i = 0; i < ferts.length; i++) {
            rows[i] = fertRow(ferts[i].organic ? "organic" : "inorganic", ferts[i]);
        }
        return rows;
    }

    protected String[][] buildCombinedFertTable(final Fertilizer[] first, final Fertilizer[] second) {
        final List<String[]> rows = new ArrayList<String[]>(Arrays.asList(buildFertTable(first)));
        rows.addAll(Arrays.asList(buildFertTable(second)));
        return rows.toArray(new String[0][]);
    }

    private static String[] fertRow(final String group, final Fertilizer f) {
        return new String[] {"[entry no]", group, f.name, String.valueOf(f.qty), String.valueOf(f.kg)};
    }

    /** Stores the values, key then value, and saves them. */
    public void setValues(final Object... keysAndValues) {
        putValues(keysAndValues);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            cache.setProperty((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
    }

    /** Stores the values without saving them. */
    public void putValues(final Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /** The stored value, "" where none. */
    public Object getRaw(final String key) {
        final Object value = values.get(key);
        return value == null ? "" : value;
    }

    public Object getCell(final String key) {
        return getRaw(key);
    }

    public String getString(final String key) {
        return getRaw(key).toString();
    }

    /** The value as a number; 0 where blank or not a number. */
    public float getFloat(final String key) {
        final Object value = getRaw(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return Float.parseFloat(value.toString());
        } catch (final NumberFormatException ex) {
            return 0;
        }
    }

    public int getInt(final String key) {
        return (int) getFloat(key);
    }

    public boolean getBoolean(final String key) {
        return getString(key).equalsIgnoreCase("true");
    }

    public boolean isSet(final String key) {
        return getBoolean(key);
    }

    public boolean isTrue(final String key) {
        return getBoolean(key);
    }

    /** The value as a table row carries it: one line, no tabs. */
    public String getEntry(final String key) {
        return getString(key).replaceAll("[\t\r\n]", " ");
    }

    /** The cache's value for key, or key itself. */
    public String lookup(final String key) {
        return cache.getProperty(key, key);
    }

    /** The values saved before, in the saved locale. */
    protected void loadSavedValues() {
        for (final String key : cache.stringPropertyNames()) {
            values.put(key, cache.getProperty(key));
        }
        language.setLocale(getString("locale"));
    }

    /** A new entry: not sent yet. */
    protected void initSession() {
        setValues("analyticsSent", false);
    }

    /** Ends the entry: its tables and prepared documents go. */
    protected void clearSession() {
        tables.clear();
        report = "";
        summary = "";
    }

    /** Empties the fertilizer lists that the new plan's sections fill again. */
    protected void resetState() {
        manureFerts = new Fertilizer[0];
        prevCropOrgFerts = new Fertilizer[0];
        prevCropInorgFerts = new Fertilizer[0];
    }

    /** The upload address of the analytics tables. */
    public void setServer(final String address) {
        setValues("server", address);
    }

    public void setFontSize(final float size) {
        setValues("fontSize", size);
    }

    public void deleteFert(final String name) {
        Fertilizer.deleteFert(name);
    }

    /** Each key's fertilizer's N, P, K percent and kg per bag, as key-NPercent..; 0 where none is named. */
    public void resolveSourceFerts(final String[] keys) {
        for (final String key : keys) {
            final String[][] rows = Fertilizer.query("fertilizer_percent", getString(key));
            final String[] row = rows.length == 0 ? new String[] {"0", "0", "0", "0"} : rows[0];
            setValues(key + "-NPercent", Float.parseFloat(row[0]), key + "-PPercent", Float.parseFloat(row[1]),
                    key + "-KPercent", Float.parseFloat(row[2]), key + "-KgPerBag", Float.parseFloat(row[3]));
        }
    }
}
