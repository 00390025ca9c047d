/*
 * Shared base for the window tests, which starts the JavaFX toolkit once per test class and builds
 * a new MainApp window before each test. Work that must touch controls goes through onFx, which
 * runs it on the JavaFX thread and blocks until it returns. Nodes are found by their CSS id, and
 * waitFor polls a condition on that thread until it holds or 20 seconds pass.
 */
package com.st.spltoll;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens the main window as MainApp.start builds it, one per test, on the JavaFX thread.
 */
abstract class WindowTest {

    /**
     * This holds the window of the current test and is replaced before each test.
     */
    protected Stage stage;

    @BeforeAll
    static void startToolkit() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        // Platform.startup may be called only once while the toolkit runs, and the latch holds the
        // test until the toolkit has started.
        Platform.startup(started::countDown);
        started.await();
        // Closing each test's stage would otherwise shut the toolkit down once no window remains,
        // and later runLater tasks would never run.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void openWindow() throws Exception {
        stage = onFx(() -> {
            Stage s = new Stage();
            new MainApp().start(s);
            return s;
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        onFx(() -> {
            stage.close();
            return null;
        });
    }

    // Runs the task on the JavaFX thread, after all that is already queued there
    protected static <T> T onFx(Callable<T> task) throws Exception {
        if (Platform.isFxApplicationThread()) {
            // A task queued from the JavaFX thread could only run after the current one, so
            // waiting for it there would block forever.
            return task.call();
        }
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // Any exception from the task comes back wrapped in an ExecutionException, and a task that
        // hangs fails after 20 seconds.
        return future.get(20, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Node> T view(String id) {
        // The lookup returns null for an unknown id, and a wrong type surfaces as a
        // ClassCastException where the caller assigns the result.
        return (T) stage.getScene().lookup("#" + id);
    }

    protected String log() throws Exception {
        return onFx(() -> this.<TextArea>view("outputArea").getText());
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!onFx(condition)) {
            // The condition is checked every 50 ms, and the test fails once 20 seconds have
            // passed.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
