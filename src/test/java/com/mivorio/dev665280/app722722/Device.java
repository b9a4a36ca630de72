package com.mivorio.dev665280.app722722;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the phone's part for the app under Robolectric, and no more: what the system would do
 * and Robolectric leaves undone. It keeps the activity stack (an activity the app starts is
 * created and resumed, the one below paused and stopped, a finished one gives way to the one
 * below), runs started services and IntentServices and connects bound ones (one instance per
 * service), renders the WebView's asset pages minimally, and lets the main looper's clock and
 * the background threads run. Activities outside the app (share, dialer, browser) are recorded,
 * not run. A user's actions ({@link #tap}, {@link #row}, {@link #hold}, {@link #pick},
 * {@link #menu}, {@link #button}, {@link #back}, {@link #waitFor}) each end with {@link #settle}.
 *
 * <p>Binding services and reading media need {@link DeviceShadows} in the test's config.
 * One Device at a time: create it inside a Robolectric test.
 */
public class Device {
    /** The asset pages a WebView shows, under this address. */
    static final String ASSET_PAGES = "file:///android_asset/";
    /** The main looper's clock moves this far at a time while background threads run. */
    private static final long WAIT_STEP_MILLIS = 25;

    /** The Device the shadows in {@link DeviceShadows} report to. */
    static volatile Device current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Map<ComponentName, Running> services = new LinkedHashMap<>();
    private final List<Binding> pendingBinds = new ArrayList<>();
    private final Map<WebView, Page> pages = new WeakHashMap<>();
    private final List<String> pageLoads = new ArrayList<>();
    private Dialog contextMenu;
    private Toast toast;
    private long toastShownAt;

    public Device() {
        current = this;
        // Android points java.io.tmpdir at the app's cache directory when the app starts.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Sources that DeviceShadows.Player cannot read (a MediaDataSource) play as endless streams.
        ShadowMediaPlayer.setMediaInfoProvider(source -> DeviceShadows.Player.mediaInfo(-1));
    }

    // ---- the app's state ------------------------------------------------------------------------

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        open(intent);
        settle();
        return current();
    }

    /** The activity on top, or null once the app's last activity has finished. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The running instance of an app service, or null. */
    public <T extends Service> T service(Class<T> type) {
        for (Running running : services.values()) {
            if (type.isInstance(running.service)) {
                return type.cast(running.service);
            }
        }
        return null;
    }

    /** The activities the app started outside itself (share, dialer, browser), oldest first. */
    public List<Intent> outsideActivities() {
        return Collections.unmodifiableList(outside);
    }

    /** The addresses the WebViews loaded (reloads too), oldest first. */
    public List<String> pageLoads() {
        return Collections.unmodifiableList(pageLoads);
    }

    /** The open dialog of the current activity (a context menu is one too), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Activity owner = activityOf(dialog.getContext());
            if (dialog.isShowing() && (owner == null || owner == current())) {
                return dialog;
            }
        }
        return null;
    }

    /** Whether the open dialog is the context menu of the last {@link #hold}. */
    public boolean isContextMenu(Dialog dialog) {
        return dialog != null && dialog == contextMenu;
    }

    /** The text of the toast on screen (a short one shows for 2 s, a long one for 3.5 s), or null. */
    public String toast() {
        if (toast == null) {
            return null;
        }
        long shown = toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000;
        return SystemClock.uptimeMillis() - toastShownAt <= shown ? ShadowToast.getTextOfLatestToast() : null;
    }

    /** The options menu of the current activity, or null. */
    public Menu optionsMenu() {
        Activity activity = requireActivity();
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            // A page that builds its menu without calling super: the action bar still shows it.
            for (ActionMenuView view : views(activity.getWindow().getDecorView(), ActionMenuView.class)) {
                return view.getMenu();
            }
        }
        return menu;
    }

    /** Whether the action bar offers Up. */
    public boolean hasUp() {
        Activity activity = current();
        if (!(activity instanceof AppCompatActivity)) {
            return false;
        }
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        return bar != null && bar.isShowing() && (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    // ---- the user's actions ---------------------------------------------------------------------

    /**
     * Taps a view of the open dialog, or else of the current activity: the view whose id name is
     * {@code target}, or a view showing that text. A view that is not clickable itself passes the
     * tap to its clickable parent or to its list row. Failing both, a link of that text in the
     * WebView's page is followed.
     */
    public void tap(String target) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : requireActivity().getWindow().getDecorView();
        View view = find(root, target);
        if (view != null) {
            click(view);
        } else if (dialog != null || !followLink(target)) {
            throw new IllegalArgumentException("nothing to tap: " + target);
        }
        settle();
    }

    /** Taps row {@code n} of the list on screen (a ListView or a RecyclerView). */
    public void row(int n) {
        View list = list();
        View row = rowView(list, n);
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(row, n, adapterView.getItemIdAtPosition(n));
        } else {
            row.performClick();
        }
        settle();
    }

    /** Long-presses row {@code n} of the list on screen; the context menu it creates opens as a dialog. */
    public void hold(int n) {
        View list = list();
        View row = rowView(list, n);
        Dialog before = dialog();
        // A ListView handles the long press of its rows (item long-click listener, else context menu).
        boolean handled = list instanceof AbsListView ? ((AbsListView) list).showContextMenuForChild(row) : row.performLongClick();
        settle();
        Dialog after = dialog();
        contextMenu = after != before ? after : null;
        if (!handled) {
            throw new IllegalArgumentException("row " + n + " does nothing on a long press");
        }
    }

    /** Picks the item of this text in the open dialog's list (a context menu's items too). */
    public void pick(String text) {
        Dialog dialog = requireDialog();
        for (ListView items : views(dialog.getWindow().getDecorView(), ListView.class)) {
            for (int i = 0; i < items.getCount(); i++) {
                if (text.equalsIgnoreCase(itemText(items, i))) {
                    items.performItemClick(items.getChildAt(i - items.getFirstVisiblePosition()), i, items.getItemIdAtPosition(i));
                    settle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no item '" + text + "' in the open dialog");
    }

    /** Selects an options menu item by its id name or title; "up" is the action bar's Up. */
    public void menu(String target) {
        Activity activity = requireActivity();
        MenuItem item = null;
        if (("up".equalsIgnoreCase(target) || "home".equalsIgnoreCase(target)) && hasUp()) {
            item = new RoboMenuItem(android.R.id.home);
        } else {
            Menu menu = optionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem candidate = menu.getItem(i);
                if (candidate.isVisible() && (target.equals(idName(candidate.getItemId()))
                        || target.equalsIgnoreCase(String.valueOf(candidate.getTitle())))) {
                    item = candidate;
                }
            }
        }
        if (item == null || !item.isEnabled()) {
            throw new IllegalArgumentException("no menu item " + target);
        }
        activity.onOptionsItemSelected(item);
        settle();
    }

    /** Presses the open dialog's button: "positive", "negative" or "neutral". */
    public void button(String which) {
        Dialog dialog = requireDialog();
        int id = "positive".equalsIgnoreCase(which) ? DialogInterface.BUTTON_POSITIVE
                : "negative".equalsIgnoreCase(which) ? DialogInterface.BUTTON_NEGATIVE
                : "neutral".equalsIgnoreCase(which) ? DialogInterface.BUTTON_NEUTRAL : 0;
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(id)
                : dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(id) : null;
        if (id == 0 || button == null || !button.isShown()) {
            throw new IllegalArgumentException("the dialog has no " + which + " button");
        }
        button.performClick();
        settle();
    }

    /**
     * The back key, down and up, to the open dialog or else to the current activity: unless the
     * activity uses the key itself (a WebView's history), it reaches onBackPressed.
     */
    public void back() {
        Dialog dialog = dialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(event);
            } else {
                requireActivity().dispatchKeyEvent(event);
            }
        }
        settle();
    }

    /** Lets {@code millis} pass: the main looper's clock moves on while background threads run for as long. */
    public void waitFor(long millis) {
        for (long left = millis; left > 0; left -= WAIT_STEP_MILLIS) {
            long step = Math.min(WAIT_STEP_MILLIS, left);
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowMainLooper().idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    /** Writes a PNG of the current activity's window. */
    public void shot(File png) throws IOException {
        View decor = requireActivity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File parent = png.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- what the system does between two actions -------------------------------------------------

    /**
     * Runs what is due on the main looper now and does the system's part of it (activities
     * started and finished, services started, stopped, bound and unbound, pages loaded), until
     * nothing is left to do.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowMainLooper().idle();
            boolean changed = deliverActivities();
            changed |= deliverServices();
            changed |= loadPages();
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                toastShownAt = SystemClock.uptimeMillis();
            }
            if (!changed && shadowMainLooper().isIdle()) {
                return;
            }
        }
    }

    private boolean deliverActivities() {
        ShadowApplication system = shadowOf(app);
        Deque<Intent> started = new ArrayDeque<>();
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
            started.addFirst(intent); // the newest comes first
        }
        for (Intent intent : started) {
            open(intent);
        }
        return closeFinished() | !started.isEmpty();
    }

    private void open(Intent intent) {
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
            outside.add(intent);
            return;
        }
        ActivityInfo info = resolved.activityInfo;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        int existing = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(info.name)) {
                existing = i;
            }
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (existing >= 0 && existing == stack.size() - 1 && singleTop) {
            top.pause().newIntent(intent).resume();
            return;
        }
        if (existing >= 0 && clearTop) {
            // Those above it go; single-top keeps it and hands it the intent, else it goes too.
            for (int i = singleTop ? existing + 1 : existing; i < stack.size(); i++) {
                stack.get(i).get().finish();
            }
            if (singleTop) {
                stack.get(existing).newIntent(intent);
                closeFinished();
                return;
            }
            closeFinished();
            top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }
        if (top != null) {
            top.pause();
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass(info.name), intent).setup();
        stack.add(next);
        if (top != null) {
            if (!top.get().isFinishing()) {
                top.saveInstanceState(new Bundle());
            }
            top.stop();
        }
    }

    /** Finished activities go; when the top one does, the one below comes back. */
    private boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).destroy(); // stopped already
                changed = true;
            }
        }
        if (!stack.isEmpty() && current().isFinishing()) {
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            top.pause();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
            top.stop().destroy();
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the manifest names a missing activity: " + name, e);
        }
    }

    // ---- services --------------------------------------------------------------------------------

    /** A service the device runs: one instance, for the intents started and the connections bound. */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Service service;
        final List<ServiceConnection> connections = new ArrayList<>();
        Intent bindIntent;
        IBinder binder;
        boolean bound;
        boolean rebind;
        boolean started;
        int lastStartId;
        boolean seenStopped;
        int seenStopId;
        int seenStopResultId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
            this.service = controller.get();
        }
    }

    private static final class Binding {
        final Intent intent;
        final ServiceConnection connection;
        final int flags;
        final ComponentName component;

        Binding(Intent intent, ServiceConnection connection, int flags, ComponentName component) {
            this.intent = intent;
            this.connection = connection;
            this.flags = flags;
            this.component = component;
        }
    }

    /** Context.bindService, through DeviceShadows.Binding: connected in {@link #settle}. */
    boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = appService(intent);
        if (component == null) {
            return false;
        }
        pendingBinds.add(new Binding(intent, connection, flags, component));
        return true;
    }

    /** Context.unbindService; false for a connection the device does not know. */
    boolean unbindService(ServiceConnection connection) {
        boolean known = pendingBinds.removeIf(binding -> binding.connection == connection);
        for (Running running : services.values()) {
            known |= running.connections.remove(connection);
        }
        return known;
    }

    private boolean deliverServices() {
        boolean changed = false;
        ShadowApplication system = shadowOf(app);
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            changed = true;
            ComponentName component = appService(intent);
            if (component == null) {
                System.err.println("device: no service in the app for " + intent);
                continue;
            }
            Running running = running(component, intent);
            running.started = true;
            running.lastStartId++;
            stoppedItself(running); // what it asked before this start no longer counts
            running.service.onStartCommand(intent, 0, running.lastStartId);
        }
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            changed = true;
            Running running = services.get(appService(intent));
            if (running != null) {
                running.started = false;
            }
        }
        List<Binding> binds = new ArrayList<>(pendingBinds);
        pendingBinds.clear();
        for (Binding binding : binds) {
            Running running = services.get(binding.component);
            if (running == null && (binding.flags & Context.BIND_AUTO_CREATE) == 0) {
                pendingBinds.add(binding); // waits until the service is started
                continue;
            }
            changed = true;
            if (running == null) {
                running = running(binding.component, binding.intent);
            }
            if (running.binder == null) {
                running.binder = running.service.onBind(binding.intent);
            } else if (!running.bound && running.rebind) {
                running.service.onRebind(binding.intent);
            }
            running.bindIntent = binding.intent;
            running.bound = true;
            running.connections.add(binding.connection);
            binding.connection.onServiceConnected(binding.component, running.binder);
        }
        for (Map.Entry<ComponentName, Running> entry : new ArrayList<>(services.entrySet())) {
            Running running = entry.getValue();
            if (running.started && stoppedItself(running)) {
                running.started = false;
            }
            if (running.bound && running.connections.isEmpty()) {
                running.bound = false;
                running.rebind = running.service.onUnbind(running.bindIntent);
                changed = true;
            }
            if (!running.started && running.connections.isEmpty()) {
                services.remove(entry.getKey());
                running.controller.destroy();
                // The notification of a foreground service goes with the service.
                int foreground = shadowOf(running.service).getLastForegroundNotificationId();
                if (foreground != 0) {
                    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(foreground);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Whether the service asked to stop since last looked at: stopSelf() stops it, stopSelf(id)
     * only when id is its latest start, as on a phone.
     */
    private static boolean stoppedItself(Running running) {
        ShadowService shadow = shadowOf(running.service);
        boolean stopped = shadow.isStoppedBySelf();
        int stopId = shadow.getStopSelfId();
        int resultId = shadow.getStopSelfResultId();
        if (stopped == running.seenStopped && stopId == running.seenStopId && resultId == running.seenStopResultId) {
            return false;
        }
        boolean withoutId = stopId == running.seenStopId && resultId == running.seenStopResultId;
        running.seenStopped = stopped;
        running.seenStopId = stopId;
        running.seenStopResultId = resultId;
        return withoutId || stopId == running.lastStartId || resultId == running.lastStartId;
    }

    private Running running(ComponentName component, Intent intent) {
        Running running = services.get(component);
        if (running == null) {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                running = new Running(Robolectric.buildService(type, intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("the manifest names a missing service: " + component, e);
            }
            services.put(component, running);
        }
        return running;
    }

    /** The app's service an intent names, or null. */
    private ComponentName appService(Intent intent) {
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        if (resolved == null || resolved.serviceInfo == null
                || !app.getPackageName().equals(resolved.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
    }

    // ---- WebView ---------------------------------------------------------------------------------

    private static final class Page {
        String url;
        int reloads;
    }

    private static final Pattern LINK = Pattern.compile("<a\\b[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * A WebView under Robolectric loads nothing; the device's part is kept minimal: a new address
     * or a reload goes into the history and to the page's client as started and finished (an
     * asset page that does not exist as an error first).
     */
    private boolean loadPages() {
        Activity activity = current();
        if (activity == null) {
            return false;
        }
        boolean changed = false;
        for (WebView web : views(activity.getWindow().getDecorView(), WebView.class)) {
            ShadowWebView shadow = shadowOf(web);
            String url = web.getUrl();
            Page page = pages.computeIfAbsent(web, view -> new Page());
            if (url == null || url.startsWith("javascript:")
                    || (url.equals(page.url) && shadow.getReloadInvocations() == page.reloads)) {
                continue;
            }
            WebHistoryItem item = web.copyBackForwardList().getCurrentItem();
            if (item == null || !url.equals(item.getUrl())) {
                shadow.pushEntryToHistory(url);
            }
            page.url = url;
            page.reloads = shadow.getReloadInvocations();
            pageLoads.add(url);
            WebViewClient client = shadow.getWebViewClient();
            if (client != null) {
                client.onPageStarted(web, url, null);
                if (url.startsWith(ASSET_PAGES) && pageHtml(url) == null) {
                    client.onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "net::ERR_FILE_NOT_FOUND", url);
                }
                client.onPageFinished(web, url);
            }
            changed = true;
        }
        return changed;
    }

    /** The HTML of an asset page address, or null for other addresses and missing pages. */
    String pageHtml(String url) {
        if (url == null || !url.startsWith(ASSET_PAGES)) {
            return null;
        }
        String path = Uri.decode(url.substring(ASSET_PAGES.length()).replaceAll("[?#].*", ""));
        try (InputStream in = app.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }

    /** The visible text of an HTML page, one block a line, links in brackets. */
    static List<String> pageText(String html) {
        String text = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", " ");
        text = LINK.matcher(text).replaceAll("[$2]");
        text = text.replaceAll("(?i)<(br|p|/p|h[1-6]|/h[1-6]|li|/li|div|/div|tr|/tr)\\b[^>]*>", "\n");
        text = text.replaceAll("(?s)<[^>]*>", " ");
        List<String> lines = new ArrayList<>();
        for (String line : entities(text).split("\n")) {
            line = line.replaceAll("\\s+", " ").trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String entities(String text) {
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Follows the link of this text on the page of the WebView on screen, as a tap on it would. */
    private boolean followLink(String text) {
        for (WebView web : views(requireActivity().getWindow().getDecorView(), WebView.class)) {
            String html = pageHtml(web.getUrl());
            Matcher link = LINK.matcher(html == null ? "" : html);
            while (link.find()) {
                String linkText = entities(link.group(2).replaceAll("(?s)<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
                if (linkText.equalsIgnoreCase(text)) {
                    String url = resolve(web.getUrl(), entities(link.group(1)));
                    WebViewClient client = shadowOf(web).getWebViewClient();
                    if (client == null || !client.shouldOverrideUrlLoading(web, request(url))) {
                        web.loadUrl(url);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static String resolve(String base, String href) {
        String url = URI.create(base).resolve(href.trim()).toString();
        // java.net.URI writes file:///x as file:/x
        return url.startsWith("file:/") && !url.startsWith("file:///") ? "file:///" + url.substring(6) : url;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // ---- views -----------------------------------------------------------------------------------

    /** The shown views of a type under root, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** The resource entry name of an id ("play_button", "message"), or null. */
    String idName(int id) {
        if (id == View.NO_ID || id == 0) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    private View find(View root, String target) {
        List<View> shown = views(root, View.class);
        for (View view : shown) {
            if (target.equals(idName(view.getId()))) {
                return view;
            }
        }
        for (View view : shown) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if (text != null && target.equalsIgnoreCase(text.toString().trim())) {
                return view;
            }
        }
        return null;
    }

    /** A tap lands on the view, or on its nearest clickable parent, or on the list row it is in. */
    private static void click(View view) {
        for (View v = view; ; ) {
            ViewParent parent = v.getParent();
            if (v.isClickable() || v.hasOnClickListeners()) {
                if (!v.isEnabled()) {
                    throw new IllegalArgumentException("it is disabled");
                }
                v.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (!(parent instanceof View)) {
                throw new IllegalArgumentException("nothing there reacts to a tap");
            }
            v = (View) parent;
        }
    }

    /** The first list shown by the current activity. */
    private View list() {
        View content = requireActivity().findViewById(android.R.id.content);
        for (View view : views(content, View.class)) {
            if (view instanceof AbsListView || view instanceof RecyclerView) {
                return view;
            }
        }
        throw new IllegalArgumentException("no list on screen");
    }

    /** Row n of a list, scrolled into view. */
    private View rowView(View list, int n) {
        if (list instanceof AbsListView) {
            AbsListView listView = (AbsListView) list;
            if (n < 0 || n >= listView.getCount()) {
                throw new IllegalArgumentException("no row " + n + " (" + listView.getCount() + " rows)");
            }
            if (n < listView.getFirstVisiblePosition() || n > listView.getLastVisiblePosition()) {
                listView.setSelection(n);
                settle();
            }
            return listView.getChildAt(n - listView.getFirstVisiblePosition());
        }
        RecyclerView recycler = (RecyclerView) list;
        int count = recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
        if (n < 0 || n >= count) {
            throw new IllegalArgumentException("no row " + n + " (" + count + " rows)");
        }
        if (recycler.findViewHolderForAdapterPosition(n) == null) {
            recycler.scrollToPosition(n);
            settle();
        }
        return recycler.findViewHolderForAdapterPosition(n).itemView;
    }

    /** The text of item i of a dialog's list: its row's texts, or the adapter's item. */
    static String itemText(ListView items, int i) {
        View row = items.getChildAt(i - items.getFirstVisiblePosition());
        return row != null ? rowText(row) : String.valueOf(items.getItemAtPosition(i));
    }

    /** The texts shown in a list row, joined by " | ". */
    static String rowText(View row) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(row, TextView.class)) {
            String text = view.getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replaceAll("\\s*\n\\s*", " / "));
            }
        }
        return String.join(" | ", texts);
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private Activity requireActivity() {
        Activity activity = current();
        if (activity == null) {
            throw new IllegalStateException("the app is closed");
        }
        return activity;
    }

    private Dialog requireDialog() {
        Dialog dialog = dialog();
        if (dialog == null) {
            throw new IllegalArgumentException("no dialog is open");
        }
        return dialog;
    }
}
