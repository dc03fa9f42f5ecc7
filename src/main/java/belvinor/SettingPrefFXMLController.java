/*
 * Settings window controller that loads the home URL, the printer model prefix and the printer
 * name from the user Preferences node of the BelviNor package. It fills the text fields, and fills
 * the combo box with the names of the printers JavaFX reports. The button handlers write values
 * back to those preferences and close the window, or end the application after a confirmation.
 * Picking a printer stores it at once and logs its default page layout. Each handler appends
 * timestamped lines to Application.log in the working directory through writeToAppLog. The
 * handlers depend on prefs, which initialize sets.
 */
package belvinor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageLayout;
import javafx.print.Printer;
import javafx.print.PrinterAttributes;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class SettingPrefFXMLController implements Initializable {

    /**
     * Written after the timestamp in every log line, so entries from this controller can be told
     * apart.
     */
    private static String TAG = "BelviNor - SettingPrefController ";

    @FXML
    public TextField txtUrlAddress;
    @FXML
    private TextField txtPrinterModelPrefix;

    @FXML
    private ComboBox<String> cbSelectedPrinter;
    
    @FXML
    private Button btnGo;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnBack;
    @FXML
    private Button btnExit;
    @FXML
    private Button btnDeleteAppLog;
    @FXML
    private Button btnUpdate;

    @FXML
    private Label lbVersionInfo;
    @FXML
    private Label lbStatus;
    @FXML
    private Label lbPrinterModel;
    @FXML
    private Label lbPrinterAlert;

    
    /**
     * Observable copy of printersList, rebuilt on each search and handed to the combo box.
     */
    private ObservableList<String> list;
    private ArrayList<String> printersList;  
    private Printer selectedPrinter;
    
    /**
     * strPrinterModelPrefix is what Save stores; it changes only when Enter is pressed in the
     * prefix field.
     */
    private String strPrinterName, strHomeUrl, strPrinterModelPrefix;
    private Preferences prefs;
   
    /**
     * Keys under the package preferences node; Go, Save, Update and the combo handler write them.
     */
    private static String PREF_HOME_URL = "pref_home_url";
    private static String PREF_PRINTER_NAME = "pref_printer_name";
    private static String PREF_PRINTER_MODEL_PREFIX = "pref_printer_model_prefix";
    private static String versionInfo = "Version: 0.01 Tmp 12";
    
    /*
     ** Controller initialize()
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // read in preference file
        prefs = Preferences.userNodeForPackage(BelviNor.class);
    
        // Defaults apply only when the key has never been stored.
        strHomeUrl = prefs.get(PREF_HOME_URL, "http://localhost:9090");
        strPrinterModelPrefix = prefs.get(PREF_PRINTER_MODEL_PREFIX, "Star");
        
        // initialize all the components values/properties
        txtUrlAddress.setText(strHomeUrl);
        txtPrinterModelPrefix.setText(strPrinterModelPrefix);
        // The prefix field, its label and the Update button start hidden, so on opening the prefix
        // stays as stored.
        txtPrinterModelPrefix.setVisible(false);
        lbPrinterModel.setVisible(false);
        btnUpdate.setVisible(false);
        
        // Names are listed unfiltered, in the order the printer set yields them.
        printersList = findAllPrinters (strPrinterModelPrefix);
        int len = printersList.size();
        if (len > 0) {
            list = FXCollections.observableArrayList(printersList);
            cbSelectedPrinter.setItems(list);
            // With no stored name the first listed printer is the fallback; for printers "A" and
            // "B" and nothing stored, "A" is chosen.
            strPrinterName = prefs.get(PREF_PRINTER_NAME, printersList.get(0));

            // A stored name that no longer matches an installed printer leaves the combo box
            // empty, and Go then asks for a selection.
            if (printersList.contains(strPrinterName)) {
                cbSelectedPrinter.setValue(strPrinterName);
            } 

        } else {
            // The field still holds strPrinterModelPrefix here, so the alert names the stored
            // prefix.
            lbPrinterAlert.setText(txtPrinterModelPrefix.getText() + " printer not found");
        }
        
        lbVersionInfo.setText(versionInfo);
        
    }
    
   /*
    ** buttons click handler: handleBtnGo
    ** save the values in preference and close this windows
    */
    public void handleBtnGo(ActionEvent event){
             
         // The URL is stored even when no printer is selected and the window stays open.
         prefs.put(PREF_HOME_URL, txtUrlAddress.getText());
         // Printer name, prefix and log entries are written and the window closed only once a
         // printer is chosen.
         if (cbSelectedPrinter.getValue() != null) {
             prefs.put(PREF_PRINTER_NAME, cbSelectedPrinter.getValue());
             prefs.put(PREF_PRINTER_MODEL_PREFIX, txtPrinterModelPrefix.getText());
             writeToAppLog("Go - HomeUrl: " + txtUrlAddress.getText());
             writeToAppLog("Go - PrinterName: " + cbSelectedPrinter.getValue());
             writeToAppLog("Go - PrinterModelPrefix: " + txtPrinterModelPrefix.getText());
             Stage stage = (Stage)btnGo.getScene().getWindow();
             stage.close();
         } else {
             lbPrinterAlert.setTextFill(Color.RED);
             lbPrinterAlert.setText("Please select printer !!");
         }
    }
    
   /*
    ** buttons click handler: handleBtnSave
    ** save the values in preference and close this windows
    */
    public void handleBtnSave(ActionEvent event){
             
         // Unlike Go, Save closes even without a selection and stores strPrinterModelPrefix, not
         // the current field text.
         prefs.put(PREF_HOME_URL, txtUrlAddress.getText());
         // With no printer selected, the saved printer name is kept; Preferences.put throws on null.
         if (cbSelectedPrinter.getValue() != null) {
             prefs.put(PREF_PRINTER_NAME, cbSelectedPrinter.getValue());
         }
         prefs.put(PREF_PRINTER_MODEL_PREFIX, strPrinterModelPrefix);
         Stage stage = (Stage)btnSave.getScene().getWindow();
         stage.close();
    }
    
   /*
    ** buttons click handler: handleBtnBack
    */
    public void handleBtnBack(ActionEvent event) {
         Stage stage = (Stage)btnBack.getScene().getWindow();
         stage.close();
    }
    
   /*
    ** buttons click handler: handleBtnExit
    */
    public void handleBtnExit(ActionEvent event) {
         // The window closes before the confirmation appears, so choosing Cancel leaves the
         // application running without this window.
         Stage stage = (Stage)btnExit.getScene().getWindow();
         stage.close();
         
         appQuitAlert();   
    }
    
   /*
    ** buttons click handler: handleBtnDeleteAppLog
    */
    public void handleBtnDeleteAppLog(ActionEvent event) {
         String workingDir = System.getProperty("user.dir");
         File file = new File(workingDir, "Application.log");
         // The result of delete is not checked; the log call below recreates the file, making that
         // entry its first line.
         file.delete();
         writeToAppLog("handleBtnDeleteAppLog - delete Application.log");
    }
    
   /*
    ** textfield handler -- handlePrinterModelPrefix(Enter )
    */
    public void handlePrinterModelPrefix(ActionEvent event) {
        writeToAppLog("handlePrinterModelPrefix");
        // Only Enter commits the field text; typing alone leaves the value Save stores unchanged.
        strPrinterModelPrefix = txtPrinterModelPrefix.getText();
        
    }
   /*
    ** button click handler -- handleBtnUpdate 
    */
    public void handleBtnUpdate(ActionEvent event) {
        writeToAppLog("handleBtnUpdate");
        // Searches again using the current field text rather than strPrinterModelPrefix.
        printersList = findAllPrinters (txtPrinterModelPrefix.getText());
        int len = printersList.size();
        if (len > 0) {
            list = FXCollections.observableArrayList(printersList);
            cbSelectedPrinter.setItems(list);
            // A successful search replaces any earlier choice with the first listed printer and
            // stores it straight away.
            strPrinterName = printersList.get(0);
            prefs.put(PREF_PRINTER_NAME, strPrinterName);
            if (printersList.contains(strPrinterName)) {
                cbSelectedPrinter.setValue(strPrinterName);
            }
            lbPrinterAlert.setText("");
        } else {
            cbSelectedPrinter.getItems().clear();
            // An empty name is stored, so on the next opening contains("") fails for real printer
            // names and the combo box starts empty.
            prefs.put(PREF_PRINTER_NAME, "");
            lbPrinterAlert.setText(txtPrinterModelPrefix.getText() + " printer not found");
        }
        
    }
   /*
    ** combobox handler -- cbSelectedPrinter
    */
    public void cbSelectedPrinterChange(ActionEvent event) {

        // Stores the choice immediately, so Back or Exit still keep it.
        strPrinterName = cbSelectedPrinter.getValue();
        prefs.put(PREF_PRINTER_NAME, strPrinterName);
        selectedPrinterPropertity(strPrinterName);
        
    }
 
   /*
    ** Find all printers; strModelPrefix is currently not used for filtering
    */
    private ArrayList<String> findAllPrinters (String strModelPrefix) {
        ArrayList<String> printerNames = new ArrayList<>();
        ObservableSet<Printer> printers = Printer.getAllPrinters();
        for (Printer printer: printers) {
            printer.getDefaultPageLayout();
            writeToAppLog("PrinterName=" + printer.getName());
            printerNames.add(printer.getName());
        }
        
        return printerNames;
    }
    
    /**
     * Returns the first printer whose name matches ignoring case, e.g. "star tsp" matches "Star
     * TSP".
     */
    private Printer findPrinter (String strPrinterName) {
        
        Printer myPrinter = null;
        ObservableSet<Printer> printers = Printer.getAllPrinters();
        for (Printer printer: printers) {            
            String str = printer.getName();
            if (str.equalsIgnoreCase(strPrinterName)) {
                    myPrinter = printer;
                    break;
                }
        }

        writeToAppLog("findPrinter=" + myPrinter.getName());
        return myPrinter;
    }
        
    
     private void selectedPrinterPropertity (String printerName) {
        writeToAppLog("in selectedPrinterPropertity");
        // Looks up by the strPrinterName field, which cbSelectedPrinterChange has just set to the
        // same value as printerName.
        selectedPrinter = findPrinter(strPrinterName);
        PageLayout pageLayout = selectedPrinter.getDefaultPageLayout();
        writeToAppLog("PrinterName="+printerName);
        writeToAppLog("paperName=" + pageLayout.getPaper().toString());
        writeToAppLog("printerableHeight=" + pageLayout.getPrintableHeight());
        writeToAppLog("printerableWidth=" + pageLayout.getPrintableWidth());
        
        PrinterAttributes pa = selectedPrinter.getPrinterAttributes();
        pa.getSupportedPapers();
        pa.supportsPageRanges();
     }
     
   
   private void appQuitAlert() {
        // The two buttons are told apart by their text, which the checks below compare ignoring
        // case.
        ButtonType exit = new ButtonType ("Exit", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType ("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Are you sure you want to Quit?", exit, cancel);
    
        alert.setTitle("ALERT!");
        alert.setHeaderText("Confirm Exit");
        Optional<ButtonType> result = alert.showAndWait();
        // An empty result, such as closing the dialog without a button, matches neither branch and
        // leaves the application running.
        if(result.isPresent() && result.get().getText().equalsIgnoreCase("Exit")) {
            alert.close();
            // Platform.exit stops the JavaFX toolkit, and System.exit then ends the JVM along with
            // any remaining threads.
            Platform.exit();
            System.exit(0);
        } else if ((result.isPresent() && result.get().getText().equalsIgnoreCase("Cancel"))){
        // if cancel clicked, close alert
                alert.close();
        }
    }
   
     private void writeToAppLog(String msg){ 

         // A new formatter per call; it gives millisecond precision and a numeric zone offset such
         // as +0100.
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String dateTime = dateFormat.format(new Date());
         
        String workingDir = System.getProperty("user.dir");
        File file =  new File(workingDir, "Application.log");

        FileOutputStream fos;
        try {
            // Append mode keeps earlier entries and creates the file if it is absent; if it cannot
            // be opened, the stack trace is printed and the message is lost.
            fos = new FileOutputStream(file,true);
            PrintWriter pw = new PrintWriter(fos);
            // println adds its own line ending after the explicit "\r\n", so each entry is
            // followed by a blank line.
            pw.println(dateTime + ": " + TAG + msg + "\r\n");
            pw.flush();
            // The file is opened and closed on every message, so each entry is on disk before the
            // method returns.
            pw.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            }
    }
    

}
