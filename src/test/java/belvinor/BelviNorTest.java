/*
 * Runs ordered JUnit 5 tests against the whole program: startProgram starts a loopback page
 * server, fills the stored preferences, starts BelviNor.main on a daemon thread and keeps the main
 * stage and its web view in static fields. The tests run in @Order sequence and share that state,
 * so each test starts from the preferences, page and open windows the earlier ones left. Every
 * read or change of the UI goes through fx, which runs a Callable on the FX thread and blocks the
 * test thread for its result. waitFor polls a condition that way, and the helpers use it to find
 * windows by title and alerts by header text, then press their buttons by label.
 */
package belvinor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the program as its users start it (BelviNor.main, under Xvfb) against pages served on a
 * loopback port, and drives it through its own window, keys, buttons and alerts. Printing goes to
 * the CUPS printer "PDF" (cups-pdf), which writes to $HOME/PDF.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BelviNorTest {

    /**
     * The tests write settings into this node before the program starts and assert on the values
     * found here after the program saves.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(BelviNor.class);
    private static final File appLog = new File(System.getProperty("user.dir"), "Application.log");
    private static final File pdfDir = new File(System.getProperty("user.home"), "PDF");
    private static String home;
    /**
     * Looked up once in startProgram and used by every test, so each test acts on the same window.
     */
    private static Stage stage;
    private static WebView webView;

    /**
     * The order matters: the server must be up so home is known, and the preferences and the
     * oversized log must be in place before main reads them.
     */
    @BeforeAll
    static void startProgram() throws Exception {
        // Every page answers with its own address
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The page shows the request URI, path and query, so a GET of /scan/ gives an h1
            // reading "/scan/".
            byte[] page = ("<html><body><h1>" + exchange.getRequestURI() + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // Port 0 at create lets the OS pick a free port, and getAddress reports which one it
        // picked.
        home = "http://127.0.0.1:" + server.getAddress().getPort();

        // clear drops keys left by earlier runs, so only the values set below are in force.
        prefs.clear();
        prefs.put("pref_home_url", home);
        prefs.put("pref_printer_name", "PDF");
        prefs.putDouble("pref_window_width", 700);
        prefs.putDouble("pref_window_height", 500);
        prefs.putDouble("pref_window_orgx", 50);
        prefs.putDouble("pref_window_orgy", 60);
        // 1,000,001 zero bytes is one byte over the 1,000,000 limit that test 1 checks.
        Files.write(appLog.toPath(), new byte[1000001]);

        // Daemon, so a main that is still running does not keep the JVM alive after the tests end.
        Thread program = new Thread(() -> BelviNor.main(new String[0]));
        program.setDaemon(true);
        program.start();
        // Platform.runLater throws IllegalStateException until the FX toolkit has started, so this
        // polls every 100 ms, with no time limit, until a call succeeds.
        while (true) {
            try {
                Platform.runLater(() -> { });
                break;
            } catch (IllegalStateException notStartedYet) {
                Thread.sleep(100);
            }
        }
        stage = waitForStage("BelviNor");
        // The lookup reads the scene graph, so it runs on the FX thread through fx.
        webView = fx(() -> (WebView) stage.getScene().lookup("#webView"));
    }

    @Test
    @Order(1)
    void startOpensStoredBoundsAndLoadsHomeUrl() throws Exception {
        // The location ends in "/" because a URL with an empty path is loaded with path "/".
        String loaded = "strLocation URL: " + home + "/ , SUCCEEDED";
        waitFor("the home page in Application.log", () -> log().contains(loaded));
        // Passes only if the log was removed at startup and has begun again.
        assertTrue(appLog.length() < 1000000, "the old log over 1,000,000 bytes was deleted");
        assertTrue(log().contains("strLocation URL: " + home + "/ , SCHEDULED"), "every load state is logged");
        assertEquals(700, fx(stage::getWidth));
        assertEquals(500, fx(stage::getHeight));
        assertEquals(50, fx(stage::getX));
        assertEquals(60, fx(stage::getY));
        assertTrue(fx(() -> ((TextArea) stage.getScene().lookup("#txtareaStatus")).getText()).contains(loaded));
    }

    @Test
    @Order(2)
    void closeSavesBoundsAndCancelKeepsRunning() throws Exception {
        // Removing the keys first proves that the close request writes them again, even though
        // Cancel keeps the program running.
        prefs.remove("pref_window_width");
        prefs.remove("pref_window_orgx");
        // Fired with runLater rather than fx, so the test thread does not wait for the handler to
        // return; dialog and press then find and answer the alert.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        press(dialog("Confirm Exit"), "Cancel");
        assertEquals(fx(stage::getWidth), prefs.getDouble("pref_window_width", 0));
        assertEquals(fx(stage::getX), prefs.getDouble("pref_window_orgx", 0));

        // Ctrl+Q on the web view is expected to raise the same Confirm Exit alert as closing the
        // window.
        Platform.runLater(() -> webView.fireEvent(controlKey(KeyCode.Q)));
        press(dialog("Confirm Exit"), "Cancel");
        // Waits until no window has a DialogPane root, meaning every alert is gone.
        waitFor("the alert to close", () -> !Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
        assertTrue(fx(stage::isShowing));
    }

    @Test
    @Order(3)
    void settingsGoSavesAndLoadsNewHomeUrl() throws Exception {
        prefs.put("pref_printer_name", "");
        Stage settings = openSettings();
        // All three steps run in one FX task, so Go fires only after the URL and printer are set.
        fx(() -> {
            ((TextField) settings.getScene().lookup("#txtUrlAddress")).setText(home + "/registration");
            ((ComboBox<String>) settings.getScene().lookup("#cbSelectedPrinter")).setValue("PDF");
            ((Button) settings.getScene().lookup("#btnGo")).fire();
            return null;
        });
        assertFalse(fx(settings::isShowing));
        assertEquals(home + "/registration", prefs.get("pref_home_url", ""));
        assertEquals("PDF", prefs.get("pref_printer_name", ""));
        waitForPage(home + "/registration");
    }

    @Test
    @Order(4)
    void settingsRules() throws Exception {
        // With this stored name, the combo box is expected to show no picked printer, as the alert
        // checked after the first Go shows.
        prefs.put("pref_printer_name", "Missing");
        Stage saved = openSettings();
        fx(() -> {
            ((TextField) saved.getScene().lookup("#txtUrlAddress")).setText(home + "/saved");
            ((Button) saved.getScene().lookup("#btnSave")).fire();
            return null;
        });
        assertFalse(fx(saved::isShowing), "Save with no printer picked saves the rest and closes");
        assertEquals(home + "/saved", prefs.get("pref_home_url", ""));
        assertEquals("Missing", prefs.get("pref_printer_name", ""));

        Stage settings = openSettings();
        // The label is fetched once and its text is read again after Go.
        Label alert = fx(() -> (Label) settings.getScene().lookup("#lbPrinterAlert"));
        fx(() -> { ((Button) settings.getScene().lookup("#btnGo")).fire(); return null; });
        assertEquals("Please select printer !!", fx(alert::getText));
        assertTrue(fx(settings::isShowing));

        // Only the value is set, with no button, so the preference is stored on selection alone.
        fx(() -> { ((ComboBox<String>) settings.getScene().lookup("#cbSelectedPrinter")).setValue("PDF"); return null; });
        assertEquals("PDF", prefs.get("pref_printer_name", ""));
        assertTrue(log().contains("printerableWidth="), "the picked printer's page layout is logged");

        fx(() -> { ((Button) settings.getScene().lookup("#btnDeleteAppLog")).fire(); return null; });
        // After the delete, the log should hold only the line that records the delete itself.
        assertTrue(log().trim().endsWith("handleBtnDeleteAppLog - delete Application.log"));
        assertFalse(log().contains("printerableWidth="), "the old log is gone");

        fx(() -> { ((Button) settings.getScene().lookup("#btnBack")).fire(); return null; });
        assertFalse(fx(settings::isShowing));
    }

    @Test
    @Order(5)
    void scanGoesToSearchOrRegistrationCode() throws Exception {
        useSettings(home, "PDF");
        // The browser is expected to move on from /scan/ by itself, using code 12345. With the
        // plain home URL it goes to the search page; with a home URL under /registration it goes
        // to that URL's code page.
        load("/scan/");
        waitForPage(home + "/search?search=12345&submit=SEARCH");

        useSettings(home + "/registration", "PDF");
        load("/scan/");
        waitForPage(home + "/registration/?code=12345");
    }

    @Test
    @Order(6)
    void receiptPrintsToPdfAndMovesToCheckout() throws Exception {
        useSettings(home, "PDF");
        // The count is taken before the load, since the PDF is written later by cups-pdf.
        int pdfs = pdfCount();
        double width = fx(stage::getWidth);
        double height = fx(stage::getHeight);
        load("/kiosk/receipt/");
        waitForPage(home + "/kiosk/checkout/");
        // The window takes a width of 600 while printing and must return to its earlier size
        // afterwards.
        assertTrue(log().contains("/kiosk/receipt/ wxh = 600.0 x "), "the window took the receipt size");
        assertEquals(width, fx(stage::getWidth));
        assertEquals(height, fx(stage::getHeight));
        waitFor("a new PDF in " + pdfDir, () -> pdfCount() > pdfs);
    }

    @Test
    @Order(7)
    void receiptWithoutPrinterShowsPrinterNotFound() throws Exception {
        useSettings(home, "Missing");
        double width = fx(stage::getWidth);
        double height = fx(stage::getHeight);
        load("/kiosk/receipt/");
        DialogPane alert = dialog("Printer not found");
        press(alert, "OK");
        // Once the alert has closed, its pane may have no scene, and either state counts as
        // closed.
        waitFor("the alert to close", () -> alert.getScene() == null || !alert.getScene().getWindow().isShowing());
        assertEquals(width, fx(stage::getWidth), "the window left the receipt size");
        assertEquals(height, fx(stage::getHeight));

        load("/kiosk/receipt/");
        // The alert's "Settings..." button opens the SettingPref window, and Back closes it again.
        press(dialog("Printer not found"), "Settings...");
        Stage settings = waitForStage("SettingPref");
        fx(() -> { ((Button) settings.getScene().lookup("#btnBack")).fire(); return null; });
    }

    @Test
    @Order(8)
    void loadFailureNamesHomeUrl() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing the socket leaves a port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String closedHome = "http://127.0.0.1:" + closedPort;
        useSettings(closedHome, "PDF");
        // WebKit now and then reports a refused connection as SUCCEEDED: load it again until it fails
        waitFor("the load to fail", () -> {
            if (webView.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                    && (closedHome + "/").equals(webView.getEngine().getLocation())) {
                webView.getEngine().reload();
            }
            return webView.getEngine().getLoadWorker().getState() == Worker.State.FAILED;
        });
        DialogPane alert = dialog("Error Loading Web Page");
        // The alert text must name the home URL that failed to load.
        assertTrue(fx(alert::getContentText).contains(closedHome));
        press(alert, "OK");
        waitFor("the alert to close", () -> alert.getScene() == null || !alert.getScene().getWindow().isShowing());
    }

    @Test
    @Order(9)
    void printButtonPrintsAndLoadsCheckoutComplete() throws Exception {
        useSettings(home, "PDF");
        waitForPage(home + "/");
        int pdfs = pdfCount();
        // Fired through runLater, so the test thread does not wait on the print handler.
        Platform.runLater(() -> ((Button) stage.getScene().lookup("#btnPrint")).fire());
        waitForPage(home + "/search/checkoutcomplete");
        waitFor("a new PDF in " + pdfDir, () -> pdfCount() > pdfs);
    }

    // Sets the preferences, then opens Settings and closes it with Back, so the browser reads them
    // again and loads the home URL. They are set on the FX thread, after the program has read them
    // on leaving a Settings window that an earlier step closed.
    private static void useSettings(String homeUrl, String printerName) throws Exception {
        fx(() -> { prefs.put("pref_home_url", homeUrl); prefs.put("pref_printer_name", printerName); return null; });
        Stage settings = openSettings();
        fx(() -> { ((Button) settings.getScene().lookup("#btnBack")).fire(); return null; });
    }

    private static Stage openSettings() throws Exception {
        Platform.runLater(() -> webView.fireEvent(controlKey(KeyCode.S)));
        return waitForStage("SettingPref");
    }

    private static Stage waitForStage(String title) throws Exception {
        waitFor("the " + title + " window", () -> findStage(title) != null);
        return fx(() -> findStage(title));
    }

    /**
     * Returns null when no Stage has this title. It reads Window.getWindows, so callers run it on
     * the FX thread.
     */
    private static Stage findStage(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().orElse(null);
    }

    private static KeyEvent controlKey(KeyCode code) {
        // The arguments after the code are shift, control, alt and meta, so this is Ctrl plus
        // code, as the program's shortcuts expect.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, true, false, false);
    }

    /**
     * The header only has to start with the given text. Searching again on the FX thread after the
     * wait returns the pane the wait found.
     */
    private static DialogPane dialog(String header) throws Exception {
        Callable<DialogPane> find = () -> Window.getWindows().stream()
                .filter(w -> w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(p -> p.getHeaderText().startsWith(header)).findFirst().orElse(null);
        waitFor("the alert " + header, () -> find.call() != null);
        return fx(find);
    }

    /**
     * Fires every button whose label matches; when no label matches, it does nothing and raises no
     * error.
     */
    private static void press(DialogPane pane, String text) throws Exception {
        fx(() -> {
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(text)) {
                    ((Button) pane.lookupButton(type)).fire();
                }
            }
            return null;
        });
    }

    private static void load(String path) throws Exception {
        fx(() -> { webView.getEngine().load(home + path); return null; });
    }

    /**
     * Both checks are needed, since the location changes as a load begins, before it has
     * SUCCEEDED.
     */
    private static void waitForPage(String url) throws Exception {
        waitFor(url, () -> url.equals(webView.getEngine().getLocation())
                && webView.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
    }

    private static int pdfCount() {
        // list gives null when the folder does not exist yet, which counts as 0 PDFs.
        String[] files = pdfDir.list();
        return files == null ? 0 : files.length;
    }

    private static String log() throws Exception {
        // A missing log reads as "", so contains checks fail instead of throwing.
        return appLog.exists() ? Files.readString(appLog.toPath()) : "";
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 30-second limit is checked between polls, and each poll can itself wait up to 30
        // seconds inside fx.
        long end = System.currentTimeMillis() + 30000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static <T> T fx(Callable<T> call) throws Exception {
        // Exceptions thrown by the call come out of get wrapped in ExecutionException, and a task
        // that is not run within 30 seconds gives TimeoutException. Calling this from the FX
        // thread blocks that thread, so the queued task never runs and the call times out.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
