/*
 * Backs the main window. Two combo boxes pick source and destination families read from a series
 * file, two text fields hold directories, and a text area shows log output. Listeners copy every
 * control change into one shared Project, and migrateProject reads it on a background thread, runs
 * the converter and streams its output into the log. Background code changes the UI only through
 * Log, clearLog and disableGUI, which post work to the JavaFX thread with Platform.runLater. At
 * startup, initialize also checks the Perl and Java versions and disables the dashboard when a
 * check fails.
 */
package com.st.spltoll;

import com.st.project.Project;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class MainWindowController implements Initializable {

    @FXML
    private GridPane dashboard;

    @FXML
    private ComboBox<String> srcChoice;

    @FXML
    private ComboBox<String> destChoice;

    @FXML
    private TextField srcDirField;

    @FXML
    private TextField destDirField;

    @FXML
    private TextArea outputArea;

    /**
     * Last directory returned by either chooser; each browse handler reads it right after setting
     * it.
     */
    private File choice;
    /**
     * Written on the JavaFX thread by the listeners and read by the migration thread.
     */
    private final Project proj = new Project();

    /**
     * Selects which directory field getLocation prefers, and its name() forms the line prefix in
     * the series file, such as "SRC : ".
     */
    enum DIRECTION {
        SRC,
        DEST
    }
    
    /**
     * Opens the About.fxml dialog modal to the main window and blocks until it is closed.
     */
    @FXML
    private void openAboutDiag(ActionEvent event) throws IOException {
        Window owner = this.dashboard.getScene().getWindow();
        
        // Load the fxml file
        GridPane root = FXMLLoader.load(getClass().getResource("/fxml/About.fxml"));

        // Create the Stage
        Stage stage = new Stage();

        // Set the Scene
        stage.setScene(new Scene(root));

        // Set Icon and Title
        stage.getIcons().add(MainApp.ICON);
        stage.setTitle("About");

        // Set size
        stage.setMinWidth(root.getMinWidth());
        stage.setMinHeight(root.getMinHeight());
        stage.setMaxWidth(root.getMaxWidth());
        stage.setMaxHeight(root.getMaxHeight());
        stage.setWidth(root.getPrefWidth());
        stage.setHeight(root.getPrefHeight());

        // Other settings
        stage.setResizable(false);

        stage.initModality(Modality.WINDOW_MODAL);

        // Centers the dialog on its owner. For example, owner x=100 and width 800 with dialog
        // width 400 gives cx = 100 + 200 = 300.
        double cx = owner.getX() + (owner.getWidth() - stage.getWidth()) / 2;
        double cy = owner.getY() + (owner.getHeight() - stage.getHeight()) / 2;
        stage.setX(cx);
        stage.setY(cy);

        // Ownership must be set before showing; together with WINDOW_MODAL, it blocks input only
        // to the main window.
        stage.initOwner(owner);
        
        stage.showAndWait();
    }

    @FXML
    private void resetFields(ActionEvent event) {
        // Selecting the first item and clearing the fields fire the listeners, so proj is reset
        // along with the controls.
        srcChoice.getSelectionModel().selectFirst();
        destChoice.getSelectionModel().selectFirst();
        srcDirField.setText("");
        destDirField.setText("");
                
        // The clear is posted with runLater and runs after this handler returns.
        clearLog();
    }

    /**
     * Prefers the field matching the button, then the other field, then ".". For example, DEST
     * with an empty destination field and a source of "C:\in" returns "C:\in".
     */
    private String getLocation(DIRECTION button) {
        if (button == DIRECTION.SRC) {
            if (!"".equals(srcDirField.getText())) {
                return srcDirField.getText();
            } else if (!"".equals(destDirField.getText())) {
                return destDirField.getText();
            } 
        } else {
            if (!"".equals(destDirField.getText())) {
                return destDirField.getText();
            } else if (!"".equals(srcDirField.getText())) {
                return srcDirField.getText();
            } 
        }
        return ".";
    }
    
    @FXML
    private void BrowseSrcDir(ActionEvent event) {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setInitialDirectory(new File(getLocation(DIRECTION.SRC)));

        choice = dc.showDialog(dashboard.getScene().getWindow());
        if (choice != null) {
            // A selection that is not a directory is only logged, and the field and proj are left
            // unchanged.
            if (!choice.isDirectory()) {
                Log(choice.toString() + " is not a directory \n");
            } else {
                // setText also fires the field's listener, which updates proj and the text color.
                srcDirField.setText(choice.toString());
                proj.setSrcDir(choice.toString());
            }
        }       
    }

    @FXML
    private void BrowseDestDir(ActionEvent event) {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setInitialDirectory(new File(getLocation(DIRECTION.DEST)));

        choice = dc.showDialog(dashboard.getScene().getWindow());
        if (choice != null) {
            if (!choice.isDirectory()) {
                Log(choice.toString() + " is not a directory\n");
            } else {
                destDirField.setText(choice.toString());
                proj.setDestDir(choice.toString());
            }
        }
    }

    /**
     * True only for an existing directory; used both for the field coloring and for the checks
     * before a run.
     */
    private boolean checkDir(String dir) {
        File f = new File(dir);
        return f.exists() && f.isDirectory();
    }

    @FXML
    private void migrateProject(ActionEvent event) {
        // Runs on a new thread so the blocking reads and waitFor do not freeze the JavaFX thread.
        Thread thd = new Thread(new Runnable() {

            @Override
            public void run() {
                // Posted tasks run in order, so this clear happens before any message logged
                // below.
                clearLog();
                // Only the first failing directory is reported, and the converter is not started.
                if (!checkDir(proj.getSrcDir())) {
                    Log("Please choose source directory\n");
                } else if (!checkDir(proj.getDestDir())) {
                    Log("Please choose destination directory\n");
                } else {
                    try {
                        // The dashboard stays disabled during the run and is re-enabled below
                        // after success or a caught exception.
                        disableGUI(true);
                        ProcessBuilder pb = proj.Migrate();
                        // Prints the full command list to standard output.
                        System.out.println(pb.command());
                        // Merges stderr into stdout so a single reader drains both streams and the
                        // child cannot block on a full error pipe.
                        pb.redirectErrorStream(true);
                        Process p = pb.start();

                        BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        String line;
                        // readLine strips line terminators, so the platform separator is logged
                        // after each line.
                        while ((line = stdout.readLine()) != null) {
                            Log(line);
                            Log(System.lineSeparator());
                        }
                        // Waits only after the output reaches end of stream; the exit code is not
                        // inspected.
                        p.waitFor();
                    } catch (IOException | InterruptedException ex) {
                        // Reached if the process cannot start, reading fails, or the thread is
                        // interrupted.
                        Log("Error: " + ex.getMessage());
                    }
                    disableGUI(false);
                }
            }
        });
        thd.start();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Both lists come from the same file and differ only by line prefix.
        srcChoice.setItems(FXCollections.<String>observableArrayList(getFamiliesList(DIRECTION.SRC, "stm32_series.ini")));
        destChoice.setItems(FXCollections.<String>observableArrayList(getFamiliesList(DIRECTION.DEST, "stm32_series.ini")));
        // Keeps proj in step with the current selection.
        srcChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                proj.setSrc(newValue);
            }
        });
        destChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                proj.setDest(newValue);
            }
        });
        srcDirField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                proj.setSrcDir(newValue);
                // Re-checked on every keystroke: black for an existing directory, red otherwise.
                srcDirField.setStyle(checkDir(newValue) ? "-fx-text-fill:black" : "-fx-text-fill:red");
            }
        });
        destDirField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                proj.setDestDir(newValue);
                destDirField.setStyle(checkDir(newValue) ? "-fx-text-fill:black" : "-fx-text-fill:red");
            }
        });

        // On an empty list nothing is selected, and proj receives null below.
        srcChoice.getSelectionModel().selectFirst();
        destChoice.getSelectionModel().selectFirst();
        proj.setSrc(srcChoice.getSelectionModel().getSelectedItem());
        proj.setDest(destChoice.getSelectionModel().getSelectedItem());
        
        // Runs after all listeners are registered; its messages are posted to the JavaFX thread.
        Check_SW_dependencies();
    }

    /**
     * Starts perl -v through cmd /c, so it needs the Windows command interpreter, and it blocks
     * the calling thread until perl exits. An IOException or interruption ends the check with no
     * message.
     */
    private void Check_SW_dependencies() {
        // Check if perl is install (and a specific minimum version) and JRE 1.8 or greater are installed 
        try {
            //check perl and version
            boolean perl_exist = false;
            boolean perl_minimal = false;
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "perl", "-v");

            Process p = pb.start();

            BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = bri.readLine()) != null) {
                if (line.startsWith("This is perl")) {
                    perl_exist = true;
                    // Test the version
                    Matcher matcher = Pattern.compile("This is perl \\d+, version \\d+, subversion \\d+ \\(v(\\d+)\\.(\\d+)\\.(\\d+)\\).+").matcher(line);
                    if (matcher.find()) {
                        int major_version = Integer.parseInt(matcher.group(1));
                        int minor_version = Integer.parseInt(matcher.group(2));
                        int patch_version = Integer.parseInt(matcher.group(3));
                        if (major_version == 5) {
                            // 5.24.0 fails, while 5.24.1 and 5.30.0 pass; a major version above 5
                            // always passes.
                            if ((minor_version == 24 && patch_version > 0) || minor_version > 24) {
                                perl_minimal = true;                                
                            }
                        } else if (major_version > 5) {
                            perl_minimal = true;                            
                        }
                    }                    
                }
            }
            p.waitFor();
            if (perl_exist) {
                if (!perl_minimal) {
                    Log("Warning : it is recommended to have perl 5.24.1 or later\n");
                    // A version below the minimum logs a warning and also disables the dashboard.
                    disableGUI(true);
                }
            } else {
                Log("Error : cannot find perl, please verify that you have perl (>5.24.1) installed and added to path\n"
                        + "        Then restart the application");
                disableGUI(true);
            }
            
            boolean jre_exist = false;
            boolean jre_minimal = false;            
            // For example, "1.8.0_281" matches 1.8.0 and passes through the minor check, and
            // "11.0.2" passes on major 11. A value without three dot-separated numbers does not
            // match and takes the error branch.
            String jre_version = System.getProperty("java.version");
            Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(jre_version);
            if (matcher.find()) {
                jre_exist = true;
                int major_version = Integer.parseInt(matcher.group(1));
                int minor_version = Integer.parseInt(matcher.group(2));
                if (major_version == 1) {
                    if (minor_version >= 8) {
                        jre_minimal = true;
                    } 
                } else if (major_version > 1) {
                    jre_minimal = true;
                }                
            }                       
            if (jre_exist) {
                if (!jre_minimal) {
                    Log("Warning : it is recommended to have JRE 1.8.0 or later\n");
                    disableGUI(true);
                }
            } else {
                Log("Error : cannot find JRE, please verify that you have JRE (>1.8.0) installed and added to path\n"
                        + "        Then restart the application");
                disableGUI(true);
            }           
                        
        } catch (IOException | InterruptedException e) {
            
        }
    }

    /**
     * Reads the file relative to the current directory as UTF-8. Every line starting with the
     * direction prefix adds its whitespace-split tokens in file order, so "SRC : F1 F4" adds F1
     * and F4, and repeated names are kept.
     */
    private ArrayList<String> getFamiliesList(DIRECTION dir, String inputfile) {

        ArrayList<String> series = new ArrayList<String>();
        String line;
        BufferedReader reader;
        File file = new File(inputfile);

        try {
            reader = Files.newBufferedReader(file.toPath(), Charset.forName("UTF-8"));
        } catch (IOException ex) {
            // If the file cannot be opened, the error is logged, the dashboard is disabled and an
            // empty list is returned.
            Log(String.format("Cannot read '%s'", inputfile));
            disableGUI(true);
            return series;
        }

        String prefix = dir.name() + " : ";
        try {
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    series.addAll(Arrays.asList(line.substring(prefix.length()).split("\\s")));
                }
            }
        } catch (IOException ex) {            
            // A read error keeps the names collected so far.
            disableGUI(true);
            Log(String.format("Error while reading '%s'", inputfile));
        }
        try {
            // Errors while closing are ignored.
            reader.close();
        } catch (IOException e) {            
        }
        return series;
    }

    /**
     * Appends the text as given, with no newline added, so callers include their own. It may be
     * called from any thread, because the append is posted to the JavaFX thread.
     */
    private void Log(final String log) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                outputArea.appendText(log);
            }
        });
    }

    private void clearLog() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                outputArea.clear();
            }
        });
    }

    /**
     * Disabling the root GridPane disables every control inside it at once.
     */
    private void disableGUI(final boolean disable) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                dashboard.setDisable(disable);
            }
        });
    }
    
}
