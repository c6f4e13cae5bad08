package obbemex.util;

import obbemex.HTML5.DSSServer;
import obbemex.backend.Fertilizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Platform flags, the data folder, resources, the database and sums over fertilizer lists.
 */
public final class ServerUtil {
    public static boolean debug = true;
    public static boolean online;
    public static boolean pc;
    public static boolean ios;
    private static File dataFolder;

    private ServerUtil() {
    }

    /** The first port from 'from' on that nothing listens on. */
    public static int freePort(final int from) {
        for (int port = from;; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (final IOException taken) {
                // in use: try the next one
            }
        }
    }

    /**
     * Settles the platform flags and the data folder: the folder named by the system property
     * nerch.data, else ./data.
     */
    public static void init() {
        online = DSSServer.realPath != null;
        ios = System.getProperty("os.name", "").startsWith("iOS");
        pc = !online && !ios && !isAndroid();
        dataFolder = new File(System.getProperty("nerch.data", "data")).getAbsoluteFile();
        dataFolder.mkdirs();
    }

    public static boolean isAndroid() {
        return System.getProperty("java.vendor", "").contains("Android");
    }

    public static File dataFolder() {
        return dataFolder;
    }

    public static InputStream openResource(final String path) {
        return ServerUtil.class.getResourceAsStream(path);
    }

    public static String readResource(final String path) {
        return Fertilizer.readAll(openResource(path));
    }

    /**
     * The H2 file database name in folders[0], else in the data folder. password holds H2's
     * "filePassword userPassword" pair for the AES cipher. A new file gets its table and first
     * fertilizers from fertilizer.sql. AUTO_SERVER lets a second running program share the file.
     */
    public static Connection openDatabase(final String name, final String user, final String password,
                                          final String[] folders) {
        final File folder = folders.length > 0 ? new File(folders[0]) : dataFolder;
        final boolean fresh = !new File(folder, name + ".mv.db").exists();
        try {
            final Connection connection = DriverManager.getConnection(
                    "jdbc:h2:" + new File(folder, name).getAbsolutePath() + ";CIPHER=AES;AUTO_SERVER=TRUE", user, password);
            if (fresh) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/obbemex/backend/fertilizer.sql'");
                }
            }
            return connection;
        } catch (final SQLException ex) {
            throw new IllegalStateException("cannot open the fertilizer database", ex);
        }
    }

    public static Fertilizer[] appendFert(final Fertilizer[] ferts, final Fertilizer fert) {
        final Fertilizer[] longer = Arrays.copyOf(ferts, ferts.length + 1);
        longer[ferts.length] = fert;
        return longer;
    }

    /** The fertilizers' weight in tonnes. */
    public static double sumAmount(final Fertilizer[] ferts) {
        double kg = 0;
        for (final Fertilizer fert : ferts) {
            kg += fert.kg;
        }
        return kg / 1000;
    }

    /** The sum in kg/ha of one nutrient, "N", "P" or "K". */
    public static float sumNutrient(final Fertilizer[] ferts, final String nutrient) {
        return Fertilizer.orgNutrients(ferts)["NPK".indexOf(nutrient)];
    }
}
