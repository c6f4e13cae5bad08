package obbemex.backend;

import obbemex.util.Language;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Some bags of one fertilizer from the database, with what they bring to the field per ha; and
 * the database's named queries.
 */
public final class Fertilizer {
    private static final Properties QUERIES = new Properties();

    static {
        try (InputStream in = Fertilizer.class.getResourceAsStream("queries.properties")) {
            QUERIES.load(in);
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public final String name;
    public final boolean organic;
    /** Bags, kg per bag, kg in all, kg per ha of field, and the price of the bags. */
    public final float qty;
    public final float kgPerBag;
    public final float kg;
    public final float kgPerHa;
    public final float price;
    /** N, P and K in kg/ha. */
    public final float[] nutrients = new float[3];

    /**
     * The amounts need only the field size, which backend holds; engine and calc belong to the plan
     * that builds it.
     */
    public Fertilizer(final CalcEngine engine, final NutrientCalculator calc, final String name, final float qty,
                      final Backend backend) {
        final String[] row = query("fertilizer_byName", name)[0];
        this.name = name;
        this.qty = qty;
        kgPerBag = Float.parseFloat(row[12]);
        kg = qty * kgPerBag;
        kgPerHa = kg / backend.getFloat("currentNM_FieldSizeHa");
        price = qty * Float.parseFloat(row[13]);
        organic = row[14].equals("organic");
        for (int i = 0; i < 3; i++) {
            nutrients[i] = kgPerHa * Float.parseFloat(row[i + 1]) / 100;
        }
    }

    /** N, P and K in kg/ha over the list. */
    public static float[] orgNutrients(final Fertilizer[] ferts) {
        final float[] sum = new float[3];
        for (final Fertilizer fert : ferts) {
            for (int i = 0; i < 3; i++) {
                sum[i] += fert.nutrients[i];
            }
        }
        return sum;
    }

    /** N, P and K in kg/ha over the splits, from the totals each split was finished with. */
    public static float[] inorgNutrients(final SplitApplication[] splits) {
        final float[] sum = new float[3];
        for (final SplitApplication split : splits) {
            for (int i = 0; i < 3; i++) {
                sum[i] += split.totals[i];
            }
        }
        return sum;
    }

    /** The price of the list; the database holds one price a fertilizer, whatever the country. */
    public static float fertPrice(final Fertilizer[] ferts, final String country) {
        float sum = 0;
        for (final Fertilizer fert : ferts) {
            sum += fert.price;
        }
        return sum;
    }

    public static float splitPrice(final SplitApplication[] splits, final String country) {
        float sum = 0;
        for (final SplitApplication split : splits) {
            sum += fertPrice(split.getFerts(), country);
        }
        return sum;
    }

    /** The rows of a named query from queries.properties, each column as text. */
    public static String[][] query(final String name, final String... params) {
        try (PreparedStatement statement = prepare(name, (Object[]) params); ResultSet rs = statement.executeQuery()) {
            final int columns = rs.getMetaData().getColumnCount();
            final List<String[]> rows = new ArrayList<String[]>();
            while (rs.next()) {
                final String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
            return rows.toArray(new String[0][]);
        } catch (final SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Adds the fertilizer, or replaces the one of that name: the name, thirteen numbers, the kind. */
    public static void saveFert(final Object... row) {
        update("fertilizer_save", row);
    }

    public static void deleteFert(final String name) {
        update("fertilizer_delete", name);
    }

    private static void update(final String name, final Object... params) {
        try (PreparedStatement statement = prepare(name, params)) {
            statement.executeUpdate();
        } catch (final SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static PreparedStatement prepare(final String name, final Object... params) throws SQLException {
        final PreparedStatement statement = SplitApplication.current.prepareStatement(QUERIES.getProperty(name));
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * True when every value fits its field: the units and the locale are among those known, the
     * font size lies from 8 to 40; other fields take any text. Arguments come in threes (value,
     * field, and a slot that callers leave null).
     */
    public static boolean validate(final Object... args) {
        for (int i = 0; i < args.length; i += 3) {
            final String value = String.valueOf(args[i]), field = (String) args[i + 1];
            if (field.equals("weight") && !Arrays.asList(NutrientCalculator.WEIGHTS).contains(value)
                    || field.equals("area") && !Arrays.asList(NutrientCalculator.AREAS).contains(value)
                    || field.equals("locale") && !Language.locales().contains(value)
                    || field.equals("fontsize") && !(Float.parseFloat(value) >= 8 && Float.parseFloat(value) <= 40)) {
                return false;
            }
        }
        return true;
    }

    /** The whole text of the stream, UTF-8. */
    public static String readAll(final InputStream in) {
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
