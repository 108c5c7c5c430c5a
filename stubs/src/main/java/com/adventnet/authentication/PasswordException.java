// Stand-in for the host's sign-in framework (see the README): a password that can't be accepted.
package com.adventnet.authentication;

public class PasswordException extends Exception {
    private static final long serialVersionUID = 1L;
}
