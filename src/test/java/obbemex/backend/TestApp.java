package obbemex.backend;

import app.store.FertRecApp;
import obbemex.util.RequestData;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts programs on their own data folders and sends them requests as the server does. */
final class TestApp {
    private TestApp() {
    }

    /** A program on a new, empty data folder. */
    static FertRecApp fresh() throws IOException {
        System.setProperty("nerch.data", Files.createTempDirectory("nerch").toString());
        return new FertRecApp();
    }

    static String[] ask(final Backend app, final String type, final String doWhat, final String... p) {
        final Map<String, List<String>> request = new HashMap<String, List<String>>();
        request.put("type", Collections.singletonList(type));
        request.put("doWhat", Collections.singletonList(doWhat));
        request.put("p", Arrays.asList(p));
        return app.handle(new RequestData(request, true));
    }

    static String sub(final Backend app, final String doWhat, final String... p) {
        return ask(app, "sub", doWhat, p)[0];
    }

    /** Current practice on 2 ha with 2 bags of Urea in its one split, and a recommendation from Urea. */
    static void completeEntry(final Backend app) {
        sub(app, "setCurrentNM", "Juan", "6", "20", "2", "", "1", "1", "10");
        sub(app, "addToFertList", "curNM", "0", "Urea", "2", "1");
        sub(app, "setSSNM", "", "", "", "", "", "", "false");
        sub(app, "setSSNM_genv", "irrigated lowland");
        sub(app, "setSourceNSplit", "", "", "", "", "", "", "Urea", "Superphosphate", "Potassium chloride", "n/a");
    }
}
