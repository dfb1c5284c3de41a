/*
 * Builds a length-prefixed identity string for a printer and checks a request against a remembered
 * one.
 */
package it.tellebex.dev;

final class PrinterAuthorization {
    static String identity(String... parts) {
        StringBuilder identity = new StringBuilder("v1:");
        for (String item : parts) {
            String text = item == null ? "" : item;
            // The length prefix keeps part boundaries apart: ("ab","c") gives "v1:2:ab1:c" and
            // ("a","bc") gives "v1:1:a2:bc", while null is written like an empty string.
            identity.append(text.length()).append(':').append(text);
        }
        return identity.toString();
    }

    static boolean allowed(String remembered, String requested) {
        // A null or empty request is never allowed, even when the remembered value is also empty.
        return requested != null && !requested.isEmpty() && requested.equals(remembered);
    }
}
