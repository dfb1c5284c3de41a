/*
 * Runs a connection attempt up to twice, retrying only after an IOException.
 */
package it.tellebex.dev;

import java.io.IOException;

final class PrinterConnector {
    interface Attempt<T> { T open() throws IOException; }

    static <T> T open(Attempt<T> attempt) throws IOException {
        try {
            return attempt.open();
        } catch (IOException first) {
            try {
                return attempt.open();
            } catch (IOException second) {
                // The first failure is kept as suppressed on the second, so both causes stay
                // visible; other exception types are never retried.
                second.addSuppressed(first);
                throw second;
            }
        }
    }
}
