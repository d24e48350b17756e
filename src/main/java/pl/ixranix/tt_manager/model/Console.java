/*
 * Collects text messages for display in a CopyOnWriteArrayList, so writers can add while a page
 * iterates. getMessages hands out the live list, so callers see later additions and clears.
 */
package pl.ixranix.tt_manager.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * Messages shown on the applications screen, written from the executor's threads.
 */
@Component
public class Console {

    private final List<String> messages = new CopyOnWriteArrayList<>();

    public void add(String message) {
        messages.add(message);
    }

    public void add(Throwable throwable) {
        // Only toString is kept, meaning the class name and message, with no stack trace.
        messages.add(throwable.toString());
    }

    public List<String> getMessages() {
        return messages;
    }

    public void clear() {
        messages.clear();
    }
}
