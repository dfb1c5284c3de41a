/*
 * Allows navigation only to a target with no user info whose scheme, host and effective port match
 * the origin. Its path must be unencoded, already normalized, and free of backslashes and double
 * slashes. It must also be one of the cash, login, logout or forgot-password routes; any parse
 * error rejects.
 */
package it.tellebex.dev;

import java.net.URI;

final class CashNavigation {
    static boolean allowed(String origin, String target) {
        try {
            URI base = URI.create(origin);
            URI next = URI.create(target);
            if (next.getUserInfo() != null || base.getHost() == null || next.getHost() == null ||
                    !base.getScheme().equalsIgnoreCase(next.getScheme()) ||
                    !base.getHost().equalsIgnoreCase(next.getHost()) || port(base) != port(next)) return false;
            String path = next.getPath();
            if (path == null || !path.equals(next.getRawPath()) || !next.normalize().getPath().equals(path) ||
                    path.contains("\\") || path.contains("//")) return false;
            return path.equals("/cassa") || path.startsWith("/cassa/") || path.equals("/login") ||
                    path.equals("/logout") || path.equals("/forgot-password");
        } catch (Exception exception) {
            return false;
        }
    }
    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
