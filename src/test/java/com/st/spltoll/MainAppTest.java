/*
 * Tests for the main window, each run against a fresh window that the base class opens and closes
 * around it. The tests change controls and press buttons on the JavaFX thread through onFx, then
 * read the results back through the view lookups and the log text. Conversion and the About dialog
 * finish only after the button press has returned, so those tests poll with waitFor until the
 * expected state appears. The migrate test builds a small source tree under the temporary
 * directory and checks the converted files written to the destination.
 */
package com.st.spltoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainAppTest extends WindowTest {

    /**
     * JUnit supplies a new empty directory for each test, so a folder under it that was never
     * created is sure not to exist.
     */
    @TempDir
    Path tmp;

    @Test
    void startOpensTheTitledWindowWithItsViewsAndPassesTheDependencyCheck() throws Exception {
        assertEquals("SPL2LL-Converter V1.0.1", stage.getTitle());
        assertEquals(List.of(MainApp.ICON), stage.getIcons());
        // The window's width must equal the root's preferred width for an unconstrained height, so
        // the stage is sized to its content.
        assertEquals(stage.getScene().getRoot().prefWidth(-1), stage.getWidth());
        for (String id : new String[] {"srcChoice", "destChoice", "srcDirField", "destDirField", "outputArea"}) {
            assertNotNull(view(id), id);
        }
        // perl -v, run through the stand-in cmd, shows a recent enough perl
        assertEquals("", log());
        // An enabled dashboard shows that start found everything it checks for.
        assertFalse(view("dashboard").isDisabled());
    }

    @Test
    void seriesListsHoldTheFileSeriesWithTheFirstSelected() throws Exception {
        ComboBox<String> src = view("srcChoice");
        ComboBox<String> dest = view("destChoice");
        // The two lists differ, so the source and destination choices are filled from separate
        // lists.
        assertEquals(List.of("STM32F0", "STM32F1", "STM32F2", "STM32F3", "STM32F4", "STM32L1"), src.getItems());
        assertEquals(List.of("STM32F0", "STM32F1", "STM32F2", "STM32F3", "STM32F4", "STM32F7", "STM32L0", "STM32L1",
                "STM32L4"), dest.getItems());
        assertEquals("STM32F0", src.getValue());
        assertEquals("STM32F0", dest.getValue());
    }

    @Test
    void typedDirectoryTurnsTheFieldRedUnlessItExists() throws Exception {
        for (String id : new String[] {"srcDirField", "destDirField"}) {
            TextField field = view(id);
            onFx(() -> {
                field.setText(tmp.resolve("missing").toString());
                return null;
            });
            // The style follows each text change at once, with no button press in between.
            assertEquals("-fx-text-fill:red", field.getStyle(), id);
            onFx(() -> {
                field.setText(tmp.toString());
                return null;
            });
            assertEquals("-fx-text-fill:black", field.getStyle(), id);
        }
    }

    @Test
    void resetSelectsTheFirstSeriesAndEmptiesTheFieldsAndTheLog() throws Exception {
        ComboBox<String> src = view("srcChoice");
        ComboBox<String> dest = view("destChoice");
        TextField srcDir = view("srcDirField");
        TextField destDir = view("destDirField");
        onFx(() -> {
            src.getSelectionModel().select("STM32F4");
            dest.getSelectionModel().select("STM32L4");
            srcDir.setText(tmp.toString());
            destDir.setText("elsewhere");
            // The log is filled before the reset so that the empty log afterwards shows the reset
            // cleared it.
            this.<TextArea>view("outputArea").appendText("an earlier run\n");
            this.<Button>view("resetButton").fire();
            return null;
        });
        assertEquals("STM32F0", src.getValue());
        assertEquals("STM32F0", dest.getValue());
        assertEquals("", srcDir.getText());
        assertEquals("", destDir.getText());
        assertEquals("", log());
    }

    @Test
    void migrateRunsTheConverterOnTheChosenFoldersAndLogsWhatItPrints() throws Exception {
        // Creating src/drivers also creates src, so main.c sits at the top of the source tree and
        // gpio.c sits one level below it.
        Path drivers = Files.createDirectories(tmp.resolve("src/drivers"));
        Path destDir = Files.createDirectories(tmp.resolve("dest"));
        Files.writeString(tmp.resolve("src/main.c"), "#include \"stm32f4xx.h\"\n");
        Files.writeString(drivers.resolve("gpio.c"), "/* STM32F4 GPIO */\n");
        // The listener runs on whichever thread changes the property, while the list is read from
        // the test thread, so the list must be safe for both.
        List<Boolean> disabledOnFxThread = new CopyOnWriteArrayList<>();
        onFx(() -> {
            view("dashboard").disableProperty().addListener(
                    (value, was, now) -> disabledOnFxThread.add(Platform.isFxApplicationThread()));
            this.<ComboBox<String>>view("srcChoice").getSelectionModel().select("STM32F4");
            this.<ComboBox<String>>view("destChoice").getSelectionModel().select("STM32L1");
            this.<TextField>view("srcDirField").setText(tmp.resolve("src").toString());
            this.<TextField>view("destDirField").setText(destDir.toString());
            this.<Button>view("migrateButton").fire();
            return null;
        });
        // Waiting for the log alone is not enough, because the dashboard may still be disabled
        // when the last line is written.
        waitFor(() -> log().contains("2 file(s) converted") && !view("dashboard").isDisabled());

        // Selecting STM32F4 to STM32L1 turns the header stm32f4xx.h into stm32l1xx.h, and the file
        // keeps its path relative to the chosen folders.
        assertEquals("#include \"stm32l1xx.h\"\n", Files.readString(destDir.resolve("main.c")));
        assertEquals("/* STM32L1 GPIO */\n", Files.readString(destDir.resolve("drivers/gpio.c")));
        assertTrue(log().contains("Converted main.c"), log());
        assertTrue(log().contains("Converted drivers/gpio.c"), log());
        // the window is disabled while the converter runs, and enabled again, each time on the JavaFX thread
        assertEquals(List.of(true, true), disabledOnFxThread);
    }

    @Test
    void migrateAsksForEachMissingFolder() throws Exception {
        Button migrate = view("migrateButton");
        onFx(() -> {
            migrate.fire();
            return null;
        });
        // With both fields empty, only the source folder is reported, and the exact match shows
        // that nothing else is logged.
        waitFor(() -> log().equals("Please choose source directory\n"));
        onFx(() -> {
            this.<TextField>view("srcDirField").setText(tmp.toString());
            migrate.fire();
            return null;
        });
        // An exact match again shows that the source message from the first press is gone, so each
        // press starts the log afresh.
        waitFor(() -> log().equals("Please choose destination directory\n"));
    }

    @Test
    void aboutOpensAModalWindowOverTheMainWindow() throws Exception {
        // showAndWait does not return until the dialog closes, so it is pressed from its own runLater
        Platform.runLater(() -> this.<Button>view("aboutButton").fire());
        waitFor(() -> aboutWindow() != null);
        // Window.getWindows is read on the JavaFX thread, so the search runs through onFx rather
        // than on the test thread.
        Stage about = onFx(this::aboutWindow);
        assertEquals(Modality.WINDOW_MODAL, about.getModality());
        assertSame(stage, about.getOwner());
        assertEquals(List.of(MainApp.ICON), about.getIcons());
        onFx(() -> {
            // The base class closes only the main stage after each test, so the dialog is closed
            // here to keep it from staying open.
            about.close();
            return null;
        });
    }

    /**
     * Returns the first open Stage titled "About" among all windows, or null while no such dialog
     * is showing.
     */
    private Stage aboutWindow() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && "About".equals(((Stage) window).getTitle())) {
                return (Stage) window;
            }
        }
        return null;
    }
}
