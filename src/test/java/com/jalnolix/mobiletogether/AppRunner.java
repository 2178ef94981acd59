package com.jalnolix.mobiletogether;

import com.jalnolix.mobiletogether.stubs.server.SolutionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start command: runs the app in Robolectric with the solutions-server stand-in on a
 * folder (-Dapp.solutions), then the steps of -Dapp.steps, separated by ';': "tap:TEXT",
 * "type:TEXT" (into the focused field), "type:HINT=TEXT" or "type:#N=TEXT" (the N-th field), "menu:TITLE", "back",
 * "link:URL" (a link opened with the app), "start:KEY=VALUE,..." (the launcher started with these extras), "push:KEY=VALUE,..."
 * (a push message), "notification" (taps the newest notification), "touch:X,Y X,Y ..." (a finger down, moved and up at
 * these points of the screen), "nfc:TEXT" (an NFC tag with that text held to the device), "wait:MS" (time passes),
 * "delete:FILE" (the file is deleted from the served folder), "rotate" (the device is turned), "configure:QUALIFIERS"
 * (the device's settings change, "+fr" its language). -Dapp.contacts="GIVEN|FAMILY|PHONE|EMAIL;..." and -Dapp.events="CALENDAR|TITLE|yyyy-MM-dd HH:mm|LOCATION;..."
 * put contacts and calendar events on the device. After the start
 * and after each step it prints the texts on the screen and saves a PNG in -Dapp.out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        // With -Dapp.log=true, logcat output goes to standard output.
        if (Boolean.getBoolean("app.log"))
            org.robolectric.shadows.ShadowLog.stream = System.out;
        File out = new File(System.getProperty("app.out", "target/screens"));
        File solutions = new File(System.getProperty("app.solutions", "examples/solutions"));
        SolutionServer server = AppHost.startServer(solutions);
        try {
            AppHost host = new AppHost();
            // An unset property splits to a single "", which isBlank skips.
            for (String contact : System.getProperty("app.contacts", "").split(";"))
                if (!contact.isBlank()) {
                    // The -1 keeps trailing empty fields, so "Ann|Lee||" still gives four. A line
                    // with fewer than four fields throws.
                    String[] f = contact.split("\\|", -1);
                    DeviceContent.addContact(f[0], f[1], f[2], f[3]);
                }
            for (String event : System.getProperty("app.events", "").split(";"))
                if (!event.isBlank()) {
                    String[] f = event.split("\\|", -1);
                    DeviceContent.addEvent(f[0], f[1], f[2], f[3]);
                }
            host.launch();
            // The start screen is saved as step-00.png.
            show(host, out, 0, "start");
            String steps = System.getProperty("app.steps", "");
            int n = 0;
            // Steps are split on ';', so no step can contain one.
            for (String step : steps.split(";")) {
                step = step.trim();
                if (step.isEmpty())
                    continue;
                n++;
                if (step.equals("back"))
                    host.back();
                else if (step.startsWith("tap:"))
                    host.tap(step.substring(4));
                else if (step.startsWith("link:"))
                    host.launch(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(step.substring(5))));
                else if (step.startsWith("start:")) {
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MAIN);
                    for (String extra : step.substring(6).split(","))
                        intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                    host.launch(intent);
                } else if (step.startsWith("push:")) {
                    java.util.Map<String, String> data = new java.util.HashMap<>();
                    for (String extra : step.substring(5).split(","))
                        data.put(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                    host.push(data);
                } else if (step.equals("notification")) {
                    java.util.List<android.app.Notification> posted = host.notifications();
                    // Taps the last posted notification; with none posted, get(-1) throws.
                    host.tapNotification(posted.get(posted.size() - 1), -1);
                } else if (step.startsWith("touch:")) {
                    String[] points = step.substring(6).trim().split("\\s+");
                    // A single point is repeated, so "touch:100,200" gives a down and an up at
                    // (100, 200).
                    float[][] at = new float[points.length == 1 ? 2 : points.length][];
                    for (int i = 0; i < at.length; i++) {
                        String[] xy = points[Math.min(i, points.length - 1)].split(",");
                        at[i] = new float[] { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) };
                    }
                    // Coordinates are relative to the top activity's decor view.
                    host.touch(host.top().getWindow().getDecorView(), at);
                } else if (step.startsWith("nfc:")) {
                    host.nfcTag(step.substring(4));
                } else if (step.equals("rotate")) {
                    host.rotate();
                } else if (step.startsWith("configure:")) {
                    host.configure(step.substring(10));
                } else if (step.startsWith("delete:")) {
                    // The file is deleted while the server keeps running; a failed delete is
                    // ignored.
                    new File(solutions, step.substring(7)).delete();
                } else if (step.startsWith("wait:")) {
                    host.waitFor(Long.parseLong(step.substring(5).trim()));
                } else if (step.startsWith("menu:"))
                    host.menu(step.substring(5));
                else if (step.startsWith("type:")) {
                    String arg = step.substring(5);
                    int eq = arg.indexOf('=');
                    // Only the first '=' splits, so "type:Name=a=b" types "a=b". Without '=' the
                    // text goes into the focused field.
                    host.type(eq >= 0 ? arg.substring(0, eq) : null, eq >= 0 ? arg.substring(eq + 1) : arg);
                } else
                    throw new IllegalArgumentException("unknown step " + step);
                show(host, out, n, step);
            }
        } finally {
            // Runs even when a step throws, so the port is freed for the next run.
            server.stop();
        }
    }

    private static void show(AppHost host, File out, int n, String step) throws Exception {
        // Two digits pad the number, as in step-07.png; from 100 on, three digits.
        File png = new File(out, String.format("step-%02d.png", n));
        host.screenshot(png);
        System.out.println("== " + n + " " + step + " (" + host.top().getClass().getSimpleName()
                + (host.dialog() != null ? ", dialog" : "") + ") -> " + png);
        for (android.app.Notification posted : host.notifications())
            System.out.println("   notification: " + posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " / "
                    + posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + (posted.actions != null ? " " + posted.actions.length + " buttons" : ""));
        for (String text : host.texts())
            System.out.println("   " + text);
    }
}
