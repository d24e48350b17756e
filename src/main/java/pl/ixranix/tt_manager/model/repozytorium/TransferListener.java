/*
 * Keeps a live view of resolver transfers in a concurrent map from resource to progress text,
 * which callers read through getResources. A started transfer enters with empty text, progress
 * events rewrite its percentage, and success, corruption or failure remove it. Only corruption
 * reaches the Console and the error log. Failures are logged quietly, at debug or trace. Because
 * the map is concurrent, it can be read while transfer events change it.
 */
package pl.ixranix.tt_manager.model.repozytorium;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.aether.transfer.AbstractTransferListener;
import org.eclipse.aether.transfer.MetadataNotFoundException;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.ixranix.tt_manager.model.Console;

@Component
public class TransferListener extends AbstractTransferListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Holds only the transfers still in progress; the value is the text shown after the resource.
     */
    private final ConcurrentMap<TransferResource, String> resources = new ConcurrentHashMap<>();

    @Autowired
    private Console console;

    public ConcurrentMap<TransferResource, String> getResources() {
        return resources;
    }

    /**
     * Drops every entry, including transfers still running, which come back only on their next
     * progress event.
     */
    public void clear() {
        getResources().clear();
    }

    @Override
    public void transferInitiated(TransferEvent event) {
        logger.trace(event.toString());
        // Empty text until the first progress event with a known length.
        resources.put(event.getResource(), "");
    }

    @Override
    public void transferProgressed(TransferEvent event) {
        logger.trace(event.toString());
        // Percentage of bytes transferred so far. For example, 512 of 2048 bytes gives "(25.00%)".
        // A resource of unknown length (-1 or 0) keeps its "" text.
        if (event.getResource().getContentLength() > 0) {
            double progress = 100.0 * event.getTransferredBytes() / event.getResource().getContentLength();
            // put replaces the earlier percentage for the same resource.
            resources.put(event.getResource(), String.format("(%.2f%%)", progress));
        }
    }

    @Override
    public void transferSucceeded(TransferEvent event) {
        logger.trace(event.toString());
        resources.remove(event.getResource());
    }

    @Override
    public void transferCorrupted(TransferEvent event) {
        Exception exception = event.getException();
        // The same message goes to the user-facing Console and to the error log.
        console.add(event.getResource() + " - " + exception.getMessage() + ".");
        logger.error(event.getResource() + " - " + exception.getMessage() + ".", exception);
        resources.remove(event.getResource());
    }

    @Override
    public void transferFailed(TransferEvent event) {
        Exception exception = event.getException();
        // Missing metadata is logged at debug, and any other failure only at trace; neither
        // reaches the Console.
        if (exception instanceof MetadataNotFoundException) {
            logger.debug(event.getResource() + " - " + exception.getMessage() + ".", exception);
        } else {
            logger.trace(event.getResource() + " - " + exception.getMessage() + ".", exception);
        }
        // Removed on every outcome, so a failed resource does not stay listed as in progress.
        resources.remove(event.getResource());
    }
}
