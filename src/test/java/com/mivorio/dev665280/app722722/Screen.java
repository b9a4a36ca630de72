/*
 * Turns a Device's state into indented text lines for reading or comparing. describe walks the
 * current activity's content views, then adds the options menu, any open dialog or context menu,
 * and the toast. system lists the default sounds, the intents started outside the app, the active
 * notifications and the files in the app's directories. Each static entry point builds a fresh
 * Screen whose single builder collects all output, so an instance serves one description only.
 */
package com.mivorio.dev665280.app722722;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The screen and the system's state as text, read off a {@link Device}. */
final class Screen {
    private final Device device;
    /**
     * Every private method appends to this builder. screen() and systemState() return its
     * contents, which is why each entry point needs a new Screen.
     */
    private final StringBuilder out = new StringBuilder();

    private Screen(Device device) {
        this.device = device;
    }

    /**
     * The current activity (class, title, Up), its visible texts and controls by id name, its
     * lists' rows, WebView pages, options menu, the open dialog or context menu, and the toast.
     */
    static String describe(Device device) {
        return new Screen(device).screen();
    }

    /**
     * What the app changed outside itself: the default sounds, the activities it started
     * outside the app, its notifications, and the files in its cache and files directories.
     */
    static String system(Device device) {
        return new Screen(device).systemState();
    }

    private String screen() {
        Activity activity = device.current();
        // When there is no activity nothing else is read, so no dialog, menu or toast is reported
        // either.
        if (activity == null) {
            return "screen: none, the app has closed\n";
        }
        // Produces a line such as `screen: Radio202475 "Title"  (up)`. The Up marker appears only
        // when the device reports an Up affordance.
        out.append("screen: ").append(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append('"')
                .append(device.hasUp() ? "  (up)" : "").append('\n');
        // The walk starts at the content view, so window decorations are not walked. The options
        // menu is reported separately by menu().
        walk(activity.findViewById(android.R.id.content), "  ");
        menu();
        Dialog dialog = device.dialog();
        if (dialog != null) {
            out.append(device.isContextMenu(dialog) ? "  context menu:\n" : "  dialog:\n");
            // The dialog is walked from its decor view, one level deeper than the activity's
            // views.
            walk(dialog.getWindow().getDecorView(), "    ");
        }
        String toast = device.toast();
        if (toast != null) {
            out.append("  toast: ").append(toast).append('\n');
        }
        return out.toString();
    }

    private void walk(View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so a hidden view drops
        // out together with its subtree.
        if (view == null || !view.isShown()) {
            return;
        }
        String id = device.idName(view.getId());
        String name = id == null ? "" : " " + id;
        // The order of these checks decides a view's kind. Buttons, check boxes and inputs are
        // TextViews and go to text(), SeekBar is caught by the ProgressBar branch, and the last
        // branch is left for clickable non-text views.
        if (view instanceof WebView) {
            web((WebView) view, name, indent);
        } else if (view instanceof AbsListView || view instanceof RecyclerView) {
            rows((ViewGroup) view, name, indent);
        } else if (view instanceof TextView) {
            text((TextView) view, id, indent);
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            // Gives lines such as "  seek volume: 30/100" or "  progress: busy" for an
            // indeterminate bar.
            out.append(indent).append(view instanceof SeekBar ? "seek" : "progress").append(name).append(": ")
                    .append(bar.isIndeterminate() ? "busy" : bar.getProgress() + "/" + bar.getMax()).append('\n');
        } else if (id != null && (view.isClickable() || view.hasOnClickListeners())) {
            CharSequence description = view.getContentDescription();
            out.append(indent).append("button ").append(id).append(view.isEnabled() ? "" : " (disabled)")
                    .append(description == null ? "" : ": " + description).append('\n');
        }
        // Lists and WebViews are described as a whole by rows() and web(), so their children are
        // not walked again. Other groups recurse with the same indent, so layout nesting does not
        // deepen the output.
        if (view instanceof ViewGroup && !(view instanceof WebView) && !(view instanceof AbsListView)
                && !(view instanceof RecyclerView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), indent);
            }
        }
    }

    private void text(TextView view, String id, String indent) {
        // Line breaks with the whitespace around them become " / ", so "Now playing\n  Morning
        // Tune" prints as "Now playing / Morning Tune".
        String text = view.getText().toString().trim().replaceAll("\\s*\n\\s*", " / ");
        boolean tappable = view.isClickable() || view.hasOnClickListeners();
        // An empty text is dropped unless it can be tapped. An empty button still appears, named
        // by its id.
        if (text.isEmpty() && !tappable) {
            return;
        }
        // A CompoundButton shows its checked state as "[x]" or "[ ]"; otherwise a view is an
        // input, a button if tappable, or plain text.
        String kind = view instanceof CompoundButton ? "check [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "]"
                : view instanceof EditText ? "input" : tappable ? "button" : "text";
        int button = view.getId();
        if (button == android.R.id.button1 || button == android.R.id.button2 || button == android.R.id.button3) {
            // a dialog's buttons, by the names `button` takes
            id = button == android.R.id.button1 ? "positive" : button == android.R.id.button2 ? "negative" : "neutral";
        }
        out.append(indent).append(kind).append(id == null ? "" : " " + id)
                .append(view.isEnabled() ? "" : " (disabled)").append(": ").append(text).append('\n');
    }

    private void rows(ViewGroup list, String name, String indent) {
        // The TreeMap orders rows by adapter position, whatever order the children are laid out
        // in.
        TreeMap<Integer, String> rows = new TreeMap<>();
        int count;
        if (list instanceof AbsListView) {
            AbsListView listView = (AbsListView) list;
            count = listView.getCount();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only laid-out children are read. The first visible position turns the child
                // index into the adapter position, so the third child of a list scrolled to row 10
                // is listed as row 12.
                rows.put(listView.getFirstVisiblePosition() + i, Device.rowText(list.getChildAt(i)));
            }
        } else {
            RecyclerView recycler = (RecyclerView) list;
            count = recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Children that are being removed or are not yet bound have NO_POSITION and are
                // skipped.
                int position = recycler.getChildAdapterPosition(list.getChildAt(i));
                if (position != RecyclerView.NO_POSITION) {
                    rows.put(position, Device.rowText(list.getChildAt(i)));
                }
            }
        }
        // With 3 items of which 2 are laid out, this prints "list recycler: 3 rows, 2 shown"; the
        // count is "1 row" when singular.
        out.append(indent).append("list").append(name).append(": ").append(count).append(count == 1 ? " row" : " rows")
                .append(rows.size() < count ? ", " + rows.size() + " shown" : "").append('\n');
        rows.forEach((position, text) -> out.append(indent).append("  ").append(position).append(": ").append(text).append('\n'));
    }

    private void web(WebView web, String name, String indent) {
        String url = web.getUrl();
        out.append(indent).append("web").append(name).append(": ").append(url == null ? "(blank)" : url).append('\n');
        // When Device has HTML for the address, its text lines are printed under it. Without HTML,
        // only an address under Device.ASSET_PAGES is flagged as missing from the assets.
        String html = device.pageHtml(url);
        if (html != null) {
            for (String line : Device.pageText(html)) {
                out.append(indent).append("  | ").append(line).append('\n');
            }
        } else if (url != null && url.startsWith(Device.ASSET_PAGES)) {
            out.append(indent).append("  (no such page in the assets)\n");
        }
    }

    private void menu() {
        Menu menu = device.optionsMenu();
        List<String> items = new ArrayList<>();
        // The null check sits in the loop condition, so a missing menu yields no items.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                String id = device.idName(item.getItemId());
                // An item reads as id, quoted title, a checkbox when checkable, and "(disabled)",
                // for example `share "Share"`.
                items.add((id == null ? "" : id + " ") + "\"" + item.getTitle() + "\""
                        + (item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : "")
                        + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
        // Up is listed as a menu entry. The menu line is omitted only when there are neither
        // visible items nor Up.
        if (device.hasUp()) {
            items.add("up");
        }
        if (!items.isEmpty()) {
            out.append("  menu: ").append(String.join(", ", items)).append('\n');
        }
    }

    // ---- system ---------------------------------------------------------------------------------

    private String systemState() {
        Application app = RuntimeEnvironment.getApplication();
        out.append("system:\n");
        sound(app, "ringtone", RingtoneManager.TYPE_RINGTONE);
        sound(app, "notification sound", RingtoneManager.TYPE_NOTIFICATION);
        sound(app, "alarm sound", RingtoneManager.TYPE_ALARM);
        out.append("  started outside the app:").append(device.outsideActivities().isEmpty() ? " none\n" : "\n");
        for (Intent intent : device.outsideActivities()) {
            out.append("    ").append(intent(intent)).append('\n');
        }
        StatusBarNotification[] notifications =
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        out.append("  notifications:").append(notifications.length == 0 ? " none\n" : "\n");
        for (StatusBarNotification posted : notifications) {
            Bundle extras = posted.getNotification().extras;
            // getInt returns 0 when the extra is absent, so progress is printed only for
            // notifications that set a positive maximum.
            int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            out.append("    #").append(posted.getId()).append(" \"").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append("\": ").append(extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(max > 0 ? " (" + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max + ")" : "")
                    .append(posted.isOngoing() ? " (ongoing)" : "").append('\n');
        }
        // Marks where the file lines begin. Their heading is inserted here once all directories
        // are walked, so it can read "none" when no directory added a line.
        int before = out.length();
        files("cache", app.getCacheDir());
        files("files", app.getFilesDir());
        files("external cache", app.getExternalCacheDir());
        files("external files", app.getExternalFilesDir(null));
        for (String shared : new String[] {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS}) {
            files(shared, Environment.getExternalStoragePublicDirectory(shared));
        }
        out.insert(before, out.length() == before ? "  files: none\n" : "  files:\n");
        return out.toString();
    }

    private void sound(Context context, String name, int type) {
        // A type with no default URI prints "not set".
        Object uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        out.append("  ").append(name).append(": ").append(uri == null ? "not set" : uri).append('\n');
    }

    /** An intent's action, data, type, target and extras (a chooser's intent inside it too). */
    static String intent(Intent intent) {
        // String.valueOf prints "null" for an intent without an action.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type ").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            text.append(" to ").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The keys are sorted so the extras print in a stable order whatever the Bundle's own
            // order is.
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "[" + intent((Intent) value) + "]" : "\"" + value + "\"");
            }
        }
        return text.toString();
    }

    private void files(String name, File dir) {
        // A null or missing directory adds nothing, not even its name.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        Path root = dir.toPath();
        // Closing the stream releases the directory walk. Sorted paths print as lines like "
        // cache/audio/track.mp3 (1234 bytes)", relative to that directory.
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(Files::isRegularFile).sorted().forEach(path -> out.append("    ").append(name).append('/')
                    .append(root.relativize(path)).append(" (").append(path.toFile().length()).append(" bytes)\n"));
        } catch (IOException e) {
            // A directory that cannot be walked is reported in the text instead of failing the
            // description.
            out.append("    ").append(name).append(": unreadable (").append(e.getMessage()).append(")\n");
        }
    }
}
