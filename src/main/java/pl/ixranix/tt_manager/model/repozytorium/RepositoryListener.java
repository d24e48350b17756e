/*
 * Writes resolver events to the log: each resolved artifact at debug level, and invalid metadata
 * or descriptors as warnings. Other events go to the empty methods inherited from
 * AbstractRepositoryListener.
 */
package pl.ixranix.tt_manager.model.repozytorium;

import org.eclipse.aether.AbstractRepositoryListener;
import org.eclipse.aether.RepositoryEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs the resolver's repository events.
 */
@Component
public class RepositoryListener extends AbstractRepositoryListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void artifactResolved(RepositoryEvent event) {
        logger.debug(event.toString());
    }

    @Override
    public void metadataInvalid(RepositoryEvent event) {
        // The event's exception is passed so that its stack trace is logged with the warning.
        logger.warn(event.toString(), event.getException());
    }

    @Override
    public void artifactDescriptorInvalid(RepositoryEvent event) {
        logger.warn(event.toString(), event.getException());
    }
}
