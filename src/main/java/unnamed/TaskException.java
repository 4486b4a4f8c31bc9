/*
 * An IOException subtype for task failures, with or without a message.
 */
package unnamed;

import java.io.IOException;

public class TaskException extends IOException {
    public TaskException() {
    }

    public TaskException(String message) {
        super(message);
    }
}
