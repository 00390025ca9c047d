/*
 * JavaFX entry point: main calls launch, which runs start on the application thread. start loads
 * the main layout from Main.fxml, applies the stylesheet and icon, and sizes the window from the
 * bounds declared on the root GridPane.
 */
package com.st.spltoll;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class MainApp extends Application {

    /**
     * Static, so it is loaded once from the classpath root; the About dialog in the controller
     * reuses the same image.
     */
    public static final Image ICON = new Image("/RS70_ST_Logo_Qi.png");
    @Override
    public void start(Stage stage) throws Exception {
        GridPane root = FXMLLoader.load(getClass().getResource("/fxml/Main.fxml"));

        Scene scene = new Scene(root);

        stage.getIcons().add(ICON);
        stage.setTitle("SPL2LL-Converter V1.0.1");
        scene.getStylesheets().add("/styles/Styles.css");
        // Copying the root's min and max sizes limits how far the user can resize, and the width
        // and height start at the preferred size.
        stage.setMinWidth(root.getMinWidth());
        stage.setMinHeight(root.getMinHeight());
        stage.setMaxWidth(root.getMaxWidth());
        stage.setMaxHeight(root.getMaxHeight());
        stage.setWidth(root.getPrefWidth());
        stage.setHeight(root.getPrefHeight());
                    
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
    
}
