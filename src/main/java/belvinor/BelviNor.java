/*
 * Restores the main window's size and position from per-user preferences, shows a layout loaded
 * from an FXML resource, and saves those bounds again whenever the user tries to close the window.
 * main first trims the append-only log in the working directory, then launch hands control to
 * start on the JavaFX thread. A close request is always consumed, so the window only goes away
 * through the confirmation dialog, whose Exit choice ends the whole process.
 */
package belvinor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class BelviNor extends Application {

    /**
     * Prefix written before every log message so entries from this class can be told apart in the
     * shared log file.
     */
    private static String TAG = "BelviNor - BelviNor ";
    private static String PREF_HOME_URL = "pref_home_url";
    private static String PREF_WINDOW_WIDTH = "pref_window_width";
    private static String PREF_WINDOW_HEIGHT = "pref_window_height";
    private static String PREF_WINDOW_ORGX = "pref_window_orgx";
    private static String PREF_WINDOW_ORGY = "pref_window_orgy";

    private double windowWidth;
    private double windowHeight;
    private double windowOrgX;
    private double windowOrgY;

    @Override
    public void start(Stage stage) throws IOException {
        writeToAppLog(" - start");
        Preferences prefs = Preferences.userNodeForPackage(BelviNor.class);
        // These defaults give a 900 by 600 window at (100, 100) on the first run, before any
        // bounds have been stored.
        windowWidth = prefs.getDouble(PREF_WINDOW_WIDTH, 900);
        windowHeight = prefs.getDouble(PREF_WINDOW_HEIGHT, 600);
        windowOrgX = prefs.getDouble(PREF_WINDOW_ORGX, 100);
        windowOrgY = prefs.getDouble(PREF_WINDOW_ORGY, 100);
        
        // Load the FXML root layout
        Parent root = FXMLLoader.load(getClass().getResource("BelviNorFXML.fxml"));
        // Create the scene for the root
        Scene scene = new Scene(root);
        stage.setTitle("BelviNor");
        stage.setScene(scene);                        
        // getWindow returns the stage just set on this scene, so these calls size and place the
        // stage itself.
        Window window = scene.getWindow();
        window.setWidth(windowWidth);
        window.setHeight(windowHeight);
        window.setX(windowOrgX);
        window.setY(windowOrgY);
        
        // Save window bounds and ask for confirmation instead of closing directly
        window.setOnCloseRequest((WindowEvent event)-> {
            // Consuming the event keeps the window open, and the bounds are stored before the
            // dialog, so they are kept even if the user cancels.
            event.consume();
            prefs.putDouble(PREF_WINDOW_WIDTH, stage.getWidth());
            prefs.putDouble(PREF_WINDOW_HEIGHT, stage.getHeight());
            prefs.putDouble(PREF_WINDOW_ORGX, stage.getX());   	
            prefs.putDouble(PREF_WINDOW_ORGY, stage.getY());
            appQuitAlert();   
        });
        stage.show();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Delete the Application.log file once it grows beyond about 1 MB
        String workingDir = System.getProperty("user.dir");
        File file = new File(workingDir,"Application.log");
        // Only a file over 1,000,000 bytes is deleted, and the next log write recreates it empty.
        if (file.exists() && file.length()>1000000){
            file.delete();
        } 
        
        // Launch the JavaFX Application - this will automatically call the Application's Start method
        launch(args);
    }

private void appQuitAlert(){
 // Custom button text
        ButtonType exit = new ButtonType("Exit", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure you want to Quit?", exit, cancel);
        alert.setTitle("ALERT!");
        alert.setHeaderText("Confirm Exit");

        Optional<ButtonType> result = alert.showAndWait();
        // Buttons are matched by their text, ignoring case, and any result other than Exit leaves
        // the application running.
        if (result.isPresent() && result.get().getText().equalsIgnoreCase("Exit")){
            alert.close();
            Platform.exit();
            // System.exit ends the JVM right after Platform.exit, so nothing after this line runs.
            System.exit(0);
        }
        else if (result.isPresent() && result.get().getText().equalsIgnoreCase("Cancel")){
            alert.close(); 
        }
}
    
    private void writeToAppLog(String msg){
        // Get current date and time for timing stamp in Log
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String dateTime = dateFormat.format(new Date());
        String workingDir = System.getProperty("user.dir");
        File file = new File(workingDir,"Application.log");
        try{ 
	    // Append mode keeps earlier entries, and if the file cannot be opened the stack trace is
	    // printed and the message is lost.
	    FileOutputStream fos = new FileOutputStream(file, true);
	    PrintWriter pw = new PrintWriter(fos);
	    // The extra CRLF after println leaves a blank line between entries.
	    pw.println(dateTime + ": " + TAG + msg+"\r\n");
	    pw.flush();
	    pw.close();
	}
	catch(FileNotFoundException e){
	   e.printStackTrace();
	}
    }

}
