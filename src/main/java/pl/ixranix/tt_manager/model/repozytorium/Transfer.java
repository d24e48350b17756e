/*
 * Bundles an Artefakt and its Manifest with a target file and the background task tied to them, so
 * callers can cancel the task, delete the file and ask for the task's state. Status methods read
 * the Future at call time, so a Transfer is never out of date. getWyjatek reports a failure only
 * once the task has finished.
 */
package pl.ixranix.tt_manager.model.repozytorium;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.jar.Manifest;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Transfer {

    private final @NonNull Artefakt artefakt;
    private final @NonNull Manifest manifest;
    private final @NonNull Path plik;
    private final @NonNull Future<?> zadanie;

    /**
     * Every argument is required; a null one throws NullPointerException here.
     */
    public Transfer(Artefakt artefakt, Manifest manifest, Path plik, Future<?> zadanie) {
        this.artefakt = Preconditions.checkNotNull(artefakt);
        this.manifest = Preconditions.checkNotNull(manifest);
        this.plik = Preconditions.checkNotNull(plik);
        this.zadanie = Preconditions.checkNotNull(zadanie);
    }

    public Artefakt getArtefakt() {
        return artefakt;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public Path getPlik() {
        return plik;
    }

    public void anuluj() {
        // Passing true also interrupts the task's thread if it is already running.
        zadanie.cancel(true);
    }

    public void usun() {
        try {
            // A missing file or any other delete failure is swallowed, so this is harmless to call
            // twice.
            Files.delete(plik);
        } catch (Exception e) {
            // Błąd usuwania pliku jest ignorowany.
        }
    }

    public boolean isPrzerwany() {
        return zadanie.isCancelled();
    }

    public boolean isZakonczony() {
        return zadanie.isDone();
    }

    /**
     * Returns null while the task runs or after it succeeds.
     */
    public Throwable getWyjatek() {
        if (zadanie.isDone()) {
            try {
                // On a finished task get() rethrows: an ExecutionException wrapping the task's own
                // error, or a CancellationException if it was cancelled.
                zadanie.get();
            } catch (Throwable e) {
                return e;
            }
        }

        return null;
    }

}
