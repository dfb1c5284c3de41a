/*
 * Returns a code only when the same single code arrives twice within 2000 clock units; several
 * codes clear the candidate, while an empty set keeps it.
 */
package it.tellebex.dev;

import java.util.Set;

final class BarcodeReadConfirmation {
    private String candidate;
    private long candidateAt;
    String accept(Set<String> codes, long now) {
        if (codes.isEmpty()) return null;
        if (codes.size() != 1) { reset(); return null; }
        String code = codes.iterator().next();
        if (code.equals(candidate) && now - candidateAt >= 0 && now - candidateAt <= 2000) return code;
        candidate = code; candidateAt = now; return null;
    }
    void reset() { candidate = null; }
}
