package com.google.firebase.a;

/**
 * Stand-in for the analytics handle; nothing is called on it.
 */
public final class a {
}
