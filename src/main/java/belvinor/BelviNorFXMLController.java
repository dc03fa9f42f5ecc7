/*
 * Runs a kiosk browser: a WebView loads a home URL from user preferences, and a listener on the
 * load worker reacts to each page's state and location. When a URL containing "receipt" is
 * scheduled, the stage is enlarged to a tall fixed size. When it succeeds, the page is scaled to
 * the chosen printer's printable width, printed and scaled back, the old stage size is restored
 * and a follow-up page is loaded. Load failures and missing printers raise alerts that can open a
 * modal settings window, after which preferences are re-read and the home page reloaded.
 */
package belvinor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableSet;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class BelviNorFXMLController implements Initializable {

    /**
     * Prefix written into every log line by writeToAppLog, between the timestamp and the message.
     */
    private static String TAG = "BelviNor - BelviNorFXMLController ";

    @FXML
    private WebView webView;

    /**
     * Although marked for injection, this is overwritten in initialize with the WebView's own
     * engine, which every later load and print uses.
     */
    @FXML
    private WebEngine webEngine;

    @FXML
    private TextArea txtareaStatus;

    @FXML
    private Button btnPrint;

    @FXML
    private Button btnPrintNodeScaleX;

    /**
     * Base URL that the startup load, the settings reload, the scan search URL and the fallback
     * after printing are all built from.
     */
    private String strHomeUrl;

    /**
     * Location of the page whose load state last changed, refreshed at every state change and read
     * again after printing to choose the next page.
     */
    private String strLocation;

    private String strPrinterName;

    private String exceptionMessage;

    private String strCodeUrl;

    private String strReceipt;

    private String strReturn;

    private String strReceiptUrl;

    /**
     * receiptHeight is computed once when the controller is built, so it is 600 ×
     * 27.81625441696113 ≈ 16689.75 and does not follow later changes to receiptWidth.
     */
    private double aspectratio = 27.81625441696113;
    private double receiptWidth = 600;
    private double receiptHeight = receiptWidth * aspectratio;

    private String strPrinterModelPrefix;

    private boolean showLogFg;

    private Preferences prefs;

    private static String PREF_HOME_URL = "pref_home_url";
    private static String PREF_PRINTER_NAME = "pref_printer_name";
    private static String PREF_SHOW_LOG = "pref_show_log";
    private static String PREF_PRINTER_MODEL_PREFIX = "pref_printer_model_prefix";

    /**
     * Stage size saved just before a receipt page enlarges the window, and put back after printing
     * or when no printer is found.
     */
    private double oldStageWidth;
    private double oldStageHeight;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Load and set the parameters
        prefs = Preferences.userNodeForPackage(BelviNor.class);
        // Each preference falls back to the given default when the key has never been stored.
        strHomeUrl = prefs.get(PREF_HOME_URL, "http://localhost:9090");

        strPrinterName = prefs.get(PREF_PRINTER_NAME, "");

        strPrinterModelPrefix = prefs.get(PREF_PRINTER_MODEL_PREFIX, "");

        showLogFg = prefs.getBoolean(PREF_SHOW_LOG, true);

        // set the status area invisible, and set the buttons btnPrint and btnPrintNodeScaleX invisible
        txtareaStatus.setVisible(false);
        // Both print buttons start hidden, so printing normally happens only through the receipt
        // load path below.
        btnPrint.setVisible(false);
        btnPrintNodeScaleX.setVisible(false);
        webEngine = webView.getEngine();
        // Enable the webEngine's JavaScript engine.
        webEngine.setJavaScriptEnabled(true);

        // contol-s to show settings page
        KeyCombination controlS = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
        // control-q to quit browser
        KeyCombination controlQ = new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN);

        // set ctrl_s key code and event
        webView.setOnKeyPressed(event -> {
            // The key handler is on the WebView, so these shortcuts work only while the web view
            // has focus.
            if (controlS.match(event)) {
                openSettingPage();
            } else if (controlQ.match(event)) {
                appQuitAlert();

            }
        });

        // Remove context menu
        webView.setContextMenuEnabled(false);
        // create my context menu with options (reload, setting)
        createContextMenu(webView);

        // The listener also fires for loads it starts itself, such as the scan search URL and the
        // page loaded after printing, so each of those runs through this chain again.
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
                strLocation = webEngine.getLocation();
                txtareaStatus.appendText("strLocation URL: " + strLocation + " , " + newState + "\n");
                txtareaStatus.appendText("Worker.message= " + webEngine.getLoadWorker().getMessage() + "\n");

                writeToAppLog("strLocation URL: " + strLocation + " , " + newState + "\n");
                writeToAppLog("Worker.message= " + webEngine.getLoadWorker().getMessage() + "\n");

                if (newState == Worker.State.SCHEDULED) {
                    writeToAppLog(strLocation + " SCHDULED");

                    // The window is enlarged at SCHEDULED, before the page renders, so that at
                    // SUCCEEDED the node bounds used to work out the print scale already reflect
                    // the tall receipt size.
                    if (strLocation.contains("receipt")) {
                        Stage stage = (Stage) webView.getScene().getWindow();
                        oldStageWidth = stage.getWidth();
                        oldStageHeight = stage.getHeight();

                        stage.setHeight(receiptHeight);
                        stage.setWidth(receiptWidth);
                        writeToAppLog(strLocation + " wxh = " + receiptWidth + " x " + receiptHeight + " ratio=" + aspectratio);

                        writeToAppLog("oldStage wxh = " + oldStageWidth + " x " + oldStageHeight + " ratio=");
                    }
                } else if (newState == Worker.State.SUCCEEDED) {
                    // This check is separate from the chain below, so a receipt URL is printed
                    // first and then may also match the "/kiosk/receipt" branch for its status
                    // line.
                    if (strLocation.contains("receipt")) {
                        printWebPageNodeScaleX(webView);
                    }
                    if (strLocation.endsWith("/registration")) {
                        txtareaStatus.appendText("registration\n");
                        writeToAppLog("registration\n");

                    } else if (strLocation.endsWith("/save/")) {
                        txtareaStatus.appendText("save\n");
                        writeToAppLog("save\n");

                    } else if (strLocation.endsWith("/scan/")) {
                        txtareaStatus.appendText("scan\n");
                        writeToAppLog("scan\n");

                        String strScanData = "12345";
                        if (strHomeUrl.endsWith("/registration") || strHomeUrl.endsWith("/registration/")) {
                            strCodeUrl = strHomeUrl + "/?code=" + strScanData;
                        } else {
                            if (strHomeUrl.endsWith("/")) {
                                strCodeUrl = strHomeUrl + "search?search=" + strScanData + "&submit=SEARCH";
                            } else {
                                strCodeUrl = strHomeUrl + "/search?search=" + strScanData + "&submit=SEARCH";
                            }
                        }

                        // Loading the strCodeUrl web page
                        webEngine.load(strCodeUrl);
                        writeToAppLog("in /scan/ - strCodeUrl=" + strCodeUrl + "\n");

                    } else if (strLocation.endsWith("/registrationorders")) {
                        txtareaStatus.appendText("registrationorders\n");
                        writeToAppLog("registrationorders\n");
                    } else if (strLocation.endsWith("/registrationorders/confirmsave/")) {
                        txtareaStatus.appendText("registrationorders/confirmsave\n");
                        writeToAppLog("/registrationorders/confirmsave\n");
                    } else if (strLocation.endsWith("/registrationorders/save/?returnloc=")) {
                        txtareaStatus.appendText("/registrationorders/save/?returnloc=\n");
                        writeToAppLog("/registrationorders/save/?returnloc=\n");
                    } else if (strLocation.endsWith("/registrationorders/editregorder/")) {
                        txtareaStatus.appendText("registrationorders/editregorder\n");
                        writeToAppLog("/registrationorders/editregorder\n");
                    } else if (strLocation.endsWith("/kiosk/receipt/") || strLocation.endsWith("/kiosk/receipt")) {
                        txtareaStatus.appendText("/kiosk/receipt/\n");
                        writeToAppLog("/kiosk/receipt/\n");
                    }

                } else if (newState == Worker.State.FAILED) {
                    // When the worker has no exception, exceptionMessage keeps what an earlier
                    // failure stored, and it is null if none has failed yet.
                    if (webEngine.getLoadWorker().getException() != null && newState == Worker.State.FAILED) {
                        exceptionMessage = "State.Failed Err: " + webEngine.getLoadWorker().getException().toString();

                        txtareaStatus.appendText(exceptionMessage);
                        writeToAppLog(exceptionMessage);

                    }

                    // showAndWait blocks inside the listener until the user answers, and the
                    // Settings choice reloads the home page from there.
                    noNetworkAlert(strHomeUrl, exceptionMessage);
                }
            }
        });

        // Load the strHomeUrl web page
        webEngine.load(strHomeUrl);
        writeToAppLog("webEngine.load(strHomeUrl)");

    }

    private void noNetworkAlert(String failingUrl, String discription) {
        ButtonType settings = new ButtonType("Settings...", ButtonBar.ButtonData.OK_DONE);
        ButtonType ok = new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "The webpage at \n" + failingUrl + "\n" + "could not be loaded because "
                + "\n" + "\n" + discription + "\n"+ "\n", settings, ok);
        alert.setTitle("ALERT!");
        alert.setHeaderText("Error Loading Web Page:\n\n");

        // Closing the dialog window returns the CANCEL_CLOSE button, here OK, so result is present
        // in both cases.
        Optional<ButtonType> result = alert.showAndWait();
        // The buttons are told apart by their label text, so renaming a button needs a matching
        // change here.
        if (result.isPresent() && result.get().getText().equalsIgnoreCase("Settings...")) {
            openSettingPage();
        } else if (result.isPresent() && result.get().getText().equalsIgnoreCase("OK")) {
            alert.close();
        }

    }


    private void noPrinterAlert(String printername ) {
        ButtonType settings = new ButtonType("Settings...", ButtonBar.ButtonData.OK_DONE);
        ButtonType ok = new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, printername +" printer not foud.\n" +"Please select printer.", settings, ok);
        alert.setTitle("ALERT!");
        alert.setHeaderText("Printer not found\n\n");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get().getText().equalsIgnoreCase("Settings...")) {
            openSettingPage();
        } else if (result.isPresent() && result.get().getText().equalsIgnoreCase("OK")) {
            alert.close();
        }

    }

    /**
     * Opens the settings layout as a modal window and blocks until it closes, then reloads the
     * home page with the new values.
     */
    private void openSettingPage() {
        try {
            FXMLLoader loader = new FXMLLoader();
            // The layout file is looked up relative to this class's package on the classpath.
            Pane root = loader.load(getClass().getResource("SettingPrefFXML.fxml").openStream());

            Scene scene = new Scene(root);
            Stage stage = new Stage();
            stage.setTitle("SettingPref");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(scene);
            stage.showAndWait();

        } catch (IOException e) {
            // A failure to load the settings layout is logged, and the home page is still
            // reloaded.
            writeToAppLog("openSettingPage - " + e.toString());
        }
        // Load and set the parameters after closing the SettingPref menu
        strHomeUrl = prefs.get(PREF_HOME_URL, "http://localhost:9090");
        // Only the home URL and printer name are read again here; the model prefix and log flag
        // keep their startup values.
        strPrinterName = prefs.get(PREF_PRINTER_NAME, "");

        // Loading the strHomeUrl web page again
        webEngine.load(strHomeUrl);

    }

    /**
     * Asks for confirmation and, on Exit, stops the JavaFX runtime and then the whole JVM with
     * status 0.
     */
    private void appQuitAlert() {
        ButtonType exit = new ButtonType("Exit", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure you want to Quit?", exit, cancel);
        alert.setTitle("ALERT!");
        alert.setHeaderText("Confirm Exit");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get().getText().equalsIgnoreCase("Exit")) {
            alert.close();
            Platform.exit();
            System.exit(0);

        } else if (result.isPresent() && result.get().getText().equalsIgnoreCase("Cancel")) {
            alert.close();
        }

    }

    /**
     * Handler method for Print button
     * 
     * @param event
     */
    public void handlebtnPrint(ActionEvent event) {
        printWebPage();
    }

    /**
     * Prints the whole WebView node scaled to page width, the same routine the receipt load path
     * uses.
     */
    public void handlebtnPrintNodeScaleX(ActionEvent event) {
        printWebPageNodeScaleX(webView);
    }

    /**
     * Prints through the WebEngine on a default printer job, switched to the printer whose name
     * matches the preference, then leaves for the checkout-complete page.
     */
    private void printWebPage() {

        Printer myPrinter = findPrinter(strPrinterName);

        PrinterJob job = PrinterJob.createPrinterJob();
        // Printing
        if (job != null) {
            job.setPrinter(myPrinter);
            webEngine.print(job);
            job.endJob();
        }

        String[] strUrl = strHomeUrl.split("/");
        String strHomeIP = "http://" + strUrl[2];
        webEngine.load(strHomeIP + "/search/checkoutcomplete");

    }

    /**
     * Prints the page with equal margins on every side of the printer's default paper in portrait,
     * after the user confirms the print dialog.
     */
    private void printWebPage(double margin) {
        // With no chosen or no installed printer, tell the user instead of printing
        Printer printer = findPrinter(strPrinterName);
        if (printer == null) {
            noPrinterAlert(strPrinterName);
            return;
        }

        PageLayout defaultPageLayout = printer.getDefaultPageLayout();

        PageLayout pageLayout = printer.createPageLayout(defaultPageLayout.getPaper(), PageOrientation.PORTRAIT, margin, margin, margin, margin);

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        job.getJobSettings().setPageLayout(pageLayout);
        writeToAppLog("printWebPage - printerName =" + strPrinterName + ",  pageLayout=" + pageLayout.toString());

        writeToAppLog("pageLayout=" + job.getJobSettings().getPageLayout());

        // Printing
        if (job.showPrintDialog(null) && job != null) {
            webEngine.print(job);
            if (job.endJob()) {
                writeToAppLog("endjob ret=true");
            } else {
                writeToAppLog("endjob ret=false");
            }
            PrinterJob.JobStatus jobStatus = job.getJobStatus();
            writeToAppLog("jobStatus=" + jobStatus);
        }

    }

    /**
     * print node by changing the Node scale X, Y
     * 
     * @param node
     */
    private void printWebPageNodeScaleX(Node node) {
        // Scales the node to the printable width, prints it as one page, then undoes the scale and
        // restores the window, so the user never sees the oversized receipt for long.
        writeToAppLog("printWebPageNodeScaleX - printerName: " + strPrinterName);

        // With no chosen or no installed printer, restore the stage size and tell the user instead
        // of printing
        Printer printer = findPrinter(strPrinterName);
        if (printer == null) {
            Stage stage = (Stage) webView.getScene().getWindow();
            stage.setWidth(oldStageWidth);
            stage.setHeight(oldStageHeight);
            noPrinterAlert(strPrinterName);
            return;
        }

        PageLayout defaultPageLayout = printer.getDefaultPageLayout();

        // Zero margins make the printable area as large as the printer allows for the default
        // paper.
        PageLayout pageLayout = printer.createPageLayout(defaultPageLayout.getPaper(), PageOrientation.PORTRAIT, 0, 0, 0, 0);

        writeToAppLog("PageLayout: " + pageLayout);

        double pWidth = pageLayout.getPrintableWidth();
        double pHeight = pageLayout.getPrintableHeight();

        writeToAppLog("Printable area is " + pWidth + " width and " + pHeight + " height.");

        double nWidth = node.getBoundsInParent().getWidth();
        double nHeight = node.getBoundsInParent().getHeight();
        writeToAppLog("Node's dimensions are " + nWidth + " width and " + nHeight + " height");

        // Only the width decides the factor, applied to both axes to keep proportions: a 600-wide
        // node on a 200-wide printable area gives 1/3, so the node's height is scaled by 1/3 too.
        double scale = pWidth / nWidth;
        writeToAppLog("scale=" + scale);
        node.getTransforms().add(new Scale(scale, scale));

        double newWidth = node.getBoundsInParent().getWidth();
        double newHeight = node.getBoundsInParent().getHeight();
        writeToAppLog("New Node's dimensions: " + newWidth + " width " + newHeight + " height");

        // createPrinterJob returns null when CUPS has no default printer
        PrinterJob job = PrinterJob.createPrinterJob();

        // Printing
        if (job != null) {
            job.setPrinter(printer);
            // printPage prints only the part of the scaled node that fits on one page of this
            // layout.
            boolean success = job.printPage(pageLayout, node);
            if (success) {
                job.endJob();
            }
        }
        // The inverse scale and the stage size are restored whether or not the page printed.
        // This adds the inverse as a second Scale, so the two multiply back to 1. The
        // transforms list keeps growing, with two entries for each print.
        double inverseScale = nWidth / pWidth;
        node.getTransforms().add(new Scale(inverseScale, inverseScale));

        // restore the stage size saved before the receipt was loaded
        Stage stage = (Stage) webView.getScene().getWindow();
        stage.setWidth(oldStageWidth);
        stage.setHeight(oldStageHeight);

        writeToAppLog("after print reset w x h = " + stage.getWidth() + " x " + stage.getHeight());

        if (strLocation.contains("/receipt/")) {
            webEngine.load(strLocation.replace("receipt", "checkout"));
        } else {
            String[] strUrl = strHomeUrl.split("/");
            String strHomeIP = "http://" + strUrl[2];
            webEngine.load(strHomeIP + "/search/checkoutcomplete");

        }
    }

    /**
     * Returns the first installed printer whose name equals the argument ignoring case, or null
     * when none does.
     */
    private Printer findPrinter(String strPrinterName) {
        Printer myPrinter = null;
        ObservableSet<Printer> printers = Printer.getAllPrinters();
        String str;
        for (Printer printer : printers) {
            str = printer.getName();
            if (str.equalsIgnoreCase(strPrinterName)) {
                myPrinter = printer;
                break;
            }
        }
        return myPrinter;

    }

    /**
     * Loads a URL about three seconds later. The Timer runs its task on a background thread, so
     * the load is handed to the JavaFX thread with runLater, and the timer is cancelled after its
     * one run so its thread ends.
     */
    private void delayLoadUrl(final String urlAddress) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Platform.runLater(new Runnable() {
                    public void run() {
                        webView.getEngine().load(urlAddress);
                    }
                });
                timer.cancel();
            }

        }, 3000);

    }

    /**
     * Opens a connection to the location, reads every response header into the status area and
     * log, keeps two named header values in strReceipt and strReturn, and then reports the request
     * method, response code and message.
     */
    private void getHttpHeader(String location) {

        HttpURLConnection httpConnection = null;
        String strKey = "";

        try {
            URL url = new URL(location);

            URLConnection connection = url.openConnection();
            // Only the connect step is limited to 500 ms; reading the response has no timeout set
            // here.
            connection.setConnectTimeout(500);
            httpConnection = (HttpURLConnection) connection;

            // Reading the header fields makes the request. A URL or I/O failure returns early and
            // leaves strReceipt and strReturn as they were.
            Map<String, List<String>> map = httpConnection.getHeaderFields();
            for (Map.Entry<String, List<String>> entries : map.entrySet()) {
                String value = "";
                int i = 0;
                // Several values for one header are joined with commas, so values "a" and "b"
                // become "a,b".
                for (String str : entries.getValue()) {
                    if (i == 0) {
                        value = str;
                    } else {
                        value += "," + str;
                    }
                    i++;
                }
                strKey = entries.getKey();

                // Names are compared with exact case, and the status line arrives with a null key,
                // which matches neither.
                if ("PhotoTouch-Plus-Print".equals(strKey)) {
                    strReceipt = value;
                } else if ("Scan-Return".equals(strKey)) {
                    strReturn = value;
                }
                txtareaStatus.appendText("Header: " + entries.getKey() + " - " + value + "\n");
                writeToAppLog("Header: " + entries.getKey() + " - " + value);
            }


            String strRequest = httpConnection.getRequestMethod();
            txtareaStatus.appendText("RequestMethod: " + strRequest + "\n");
            writeToAppLog("RequestMethod: " + strRequest);

            int iResponseCode = httpConnection.getResponseCode();
            txtareaStatus.appendText("ResponseCode: " + Integer.toString(iResponseCode) + "\n");
            writeToAppLog("ResponseCode: " + Integer.toString(iResponseCode));

            String strResponse = httpConnection.getResponseMessage();
            txtareaStatus.appendText("ResponseMessage: " + strResponse + "\n");
            writeToAppLog("ResponseMessage: " + strResponse);


        } catch (MalformedURLException e) {
            // new url is not an valid url
            return;
        } catch (IOException e) {
            return;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

    }


    /**
     * Replaces the built-in menu with Reload and Setting items. A secondary-button press shows it
     * at the pointer, and any other press hides it.
     */
    private void createContextMenu(WebView webView) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem reload = new MenuItem("Reload");
        reload.setOnAction(e -> webView.getEngine().reload());

        MenuItem setting = new MenuItem("Setting...");
        setting.setOnAction(e -> openSettingPage());

        contextMenu.getItems().addAll(reload, setting);

        webView.setOnMousePressed(e -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                contextMenu.show(webView, e.getScreenX(), e.getScreenY());
            } else {
                contextMenu.hide();
            }
        });


    }


    /**
     * Appends one timestamped line to Application.log in the process's working directory, opening
     * and closing the file on every call so each message reaches disk at once.
     */
    private void writeToAppLog(String msg) {

        // The pattern ends with Z, so each timestamp carries the local numeric zone offset.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String dateTime = dateFormat.format(new Date());

        String workingDir = System.getProperty("user.dir");
        File file = new File(workingDir,"Application.log");

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(fos);
            // println after the trailing "\r\n" leaves an empty line between entries.
            pw.println(dateTime + ": " + TAG + msg + "\r\n");
            pw.flush();
            pw.close();

        } catch (FileNotFoundException e) {
            // A file that cannot be opened only prints a stack trace; the caller continues as if
            // the line was written.
            e.printStackTrace();
        }

    }


    /**
     * Writes the text to the file, replacing any earlier content because the writer is not opened
     * in append mode.
     */
    private void saveFile(String content, File file) {
        try {
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(content);
            fileWriter.close();
        } catch (IOException ex) {
        }
    }


}
