// Stand-in for the framework's console writer (com.adventnet.mfw.ConsoleOut): writes to standard out.
package com.adventnet.mfw;

public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }

    public static void print(String message) {
        System.out.print(message);
    }
}
