/*
 * Builds the greeting text by placing the given name between "Hello, " and "!".
 */
package io.github.dorvenia.example;

public final class Greeting {
    public static String hello(String name) {
        return "Hello, " + name + "!";
    }
}
