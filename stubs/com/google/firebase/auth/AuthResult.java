/*
 * Stand-in for Firebase Auth's AuthResult (sign-in services are not rebuilt here):
 * the outcome of a sign-in that succeeded.
 */
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
