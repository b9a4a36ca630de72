/*
 * Runs the app as an interactive session inside one Robolectric test method. Each input line is
 * split into a command word and the rest, mapped onto a Device action, and answered with what
 * happened out of sight followed by Screen's description of the device. Usage and state errors
 * print one line and the loop goes on; other runtime exceptions are reported with this package's
 * stack frames and the loop goes on as well. The two counters persist across commands, so news()
 * prints each page load and outside activity once. End of input or quit ends the session.
 */
package com.mivorio.dev665280.app722722;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The app on a {@link Device}, driven by commands on standard input, one a line; the screen is
 * printed after each. Run by {@link StartApp}; not a test (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSession {
    /**
     * Usage text shown for an unknown command word; keep it in step with the switch in run(String,
     * String).
     */
    static final String COMMANDS = "screen, tap ID|TEXT, row N, hold N, pick TEXT, menu ID|TEXT, "
            + "button positive|negative|neutral, back, wait MS, system, shot FILE.png, quit";

    private final Device device = new Device();
    /**
     * How many entries of device.outsideActivities() and device.pageLoads() have already been
     * printed; only news() advances them.
     */
    private int outsideShown;
    private int loadsShown;

    @Test
    public void run() throws IOException {
        // Typed commands get a prompt; piped ones are echoed, so the output reads as a session.
        boolean typed = System.console() != null;
        // The first screen is printed before any prompt, together with whatever loads or outside
        // starts the launch caused.
        device.launch();
        System.out.print(news() + Screen.describe(device));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            if (typed) {
                System.out.print("> ");
                System.out.flush();
            }
            String line = in.readLine();
            if (line == null) {
                return;
            }
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a piped command file can carry
            // its own comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!typed) {
                System.out.println("> " + line);
            }
            // Splits at the first run of whitespace only, so "pick Morning Tune" keeps "Morning
            // Tune" whole as the argument; the command word is lowercased, so "TAP" works like
            // "tap".
            String[] words = line.split("\\s+", 2);
            String command = words[0].toLowerCase();
            String argument = words.length > 1 ? words[1].trim() : "";
            // quit is handled here, before run(String, String), so the switch never sees it.
            if (command.equals("quit")) {
                return;
            }
            // IllegalArgumentException and IllegalStateException are printed as one error line;
            // any other RuntimeException is taken as an app crash, and in both cases the loop
            // carries on.
            try {
                System.out.print(run(command, argument));
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.out.println("error: " + e.getMessage());
            } catch (RuntimeException e) {
                crashed(e);
            }
            // Flushed after every command so piped output appears as each command finishes.
            System.out.flush();
        }
    }

    /**
     * Action commands break to the shared return and so print news and the screen; system and shot
     * return their own text without a screen; an unknown word throws the usage list.
     */
    private String run(String command, String argument) throws IOException {
        switch (command) {
            case "screen":
                break;
            case "tap":
                device.tap(required(argument, "tap ID|TEXT"));
                break;
            case "row":
                device.row(number(argument, "row N"));
                break;
            case "hold":
                device.hold(number(argument, "hold N"));
                break;
            case "pick":
                device.pick(required(argument, "pick TEXT"));
                break;
            case "menu":
                device.menu(required(argument, "menu ID|TEXT"));
                break;
            case "button":
                device.button(required(argument, "button positive|negative|neutral"));
                break;
            case "back":
                device.back();
                break;
            case "wait":
                device.waitFor(number(argument, "wait MS"));
                break;
            case "system":
                return Screen.system(device);
            case "shot":
                // A relative file name resolves against the working directory of the process.
                File png = new File(required(argument, "shot FILE.png"));
                device.shot(png);
                return "saved " + png.getPath() + "\n";
            default:
                throw new IllegalArgumentException("unknown command; the commands: " + COMMANDS);
        }
        return news() + Screen.describe(device);
    }

    /** What the command made happen out of sight: pages loaded, activities started outside the app. */
    private String news() {
        StringBuilder out = new StringBuilder();
        // Each loop starts from the count already shown, so only entries added since the previous
        // call print; with 3 loads and loadsShown at 2, only the third prints and loadsShown
        // becomes 3.
        for (; loadsShown < device.pageLoads().size(); loadsShown++) {
            out.append("page loaded: ").append(device.pageLoads().get(loadsShown)).append('\n');
        }
        for (; outsideShown < device.outsideActivities().size(); outsideShown++) {
            out.append("started outside the app: ").append(Screen.intent(device.outsideActivities().get(outsideShown))).append('\n');
        }
        return out.toString();
    }

    /**
     * An empty argument, which run(String) passes when nothing follows the command word, becomes a
     * usage error.
     */
    private static String required(String argument, String usage) {
        if (argument.isEmpty()) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return argument;
    }

    /**
     * Anything that is not a plain integer, the empty string included, becomes a usage error;
     * negative numbers pass through to Device unchanged.
     */
    private static int number(String argument, String usage) {
        try {
            return Integer.parseInt(argument);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    /** An exception out of the app's code: shown with the app's part of the stack, and the session goes on. */
    private static void crashed(RuntimeException e) {
        System.out.println("the app crashed: " + e);
        // Walks the cause chain: the top exception is already printed above, each cause gets a
        // "caused by" line, and every level lists only frames of classes in this package or its
        // subpackages.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause != e) {
                System.out.println("  caused by: " + cause);
            }
            for (StackTraceElement frame : cause.getStackTrace()) {
                if (frame.getClassName().startsWith(StartSession.class.getPackage().getName() + ".")) {
                    System.out.println("    at " + frame);
                }
            }
        }
    }
}
