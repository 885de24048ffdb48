/*
 * Reads Basic authentication from a request and checks it against two JNDI entries.
 * credentialsWithBasicAuthentication turns the Authorization header into a user and password pair,
 * or null for a missing, malformed or colon-free header. hasAccess looks up pay-user and
 * pay-password under java:comp/env on each call and compares both with the given credentials.
 */
package de.mibetix.pay.service;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

/**
 * User and password of a request's Basic authentication
 */
public class Credentials {

    private final String user;
    private final String password;

    private Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Reads the header "Authorization: Basic base64(user:password)"
     * 
     * @return the credentials, or null when there are none
     */
    public static Credentials credentialsWithBasicAuthentication(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        // The scheme prefix is compared without regard to case over its 6 characters, so "basic "
        // is accepted as well, and any other scheme yields null.
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException,
            // which is turned into null rather than passed on.
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException iaex) {
            return null;
        }
        // The split happens at the first colon only, so the password may hold colons: "a:b:c"
        // gives user "a" and password "b:c".
        int p = decoded.indexOf(':');
        if (p < 0) {
            return null;
        }
        return new Credentials(decoded.substring(0, p), decoded.substring(p + 1));
    }

    /**
     * True only when user and password equal the JNDI entries pay-user and pay-password
     */
    public boolean hasAccess(Credentials credentials) {
        String user = lookup("pay-user");
        String password = lookup("pay-password");
        // A missing JNDI entry denies access rather than matching a null user or password.
        return user != null && password != null && user.equals(credentials.user) && password.equals(credentials.password);
    }

    private static String lookup(String key) {
        try {
            // Any naming failure, such as an absent entry, ends in null, so hasAccess then returns
            // false.
            Object v = ((Context) new InitialContext().lookup("java:comp/env")).lookup(key);
            return v == null ? null : v.toString();
        }
        catch (NamingException nex) {
            return null;
        }
    }
}
