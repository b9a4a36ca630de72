/*
 * Checks behaviour shared by the six page activities, with each test looping over PAGES. Every
 * page is opened through a click on the start list, so the intent is the one the start activity
 * builds; Robolectric then creates and sets up the page from that intent. Helpers reach into the
 * shadowed WebView to call its WebViewClient, DownloadListener and WebChromeClient directly, then
 * read the URLs loaded and the activities started. The @Before step makes starting an activity
 * that nothing resolves fail, as on a device, so tests install viewers or switch the check off
 * where needed.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The web pages' jobs, each run on every page, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /** The pages in the start list's order, each with the page its index.html links to. */
    private static final Object[][] PAGES = {
        {Custompage761182.class, "schedule.html"},
        {Custompage761187.class, "hours.html"},
        {Custompage761204.class, "directions.html"},
        {Custompage761213.class, "archive.html"},
        {Custompage761218.class, "devices.html"},
        {Custompage761223.class, "faq.html"},
    };

    /**
     * The location permissions the pages ask for, in the order answerPermissionRequest reports
     * them back.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void onlyManifestActivitiesStart() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * The simple class name of page i, which also serves as its asset folder and as the expected
     * short class name.
     */
    private static String name(int i) {
        return ((Class<?>) PAGES[i][0]).getSimpleName();
    }

    private static String asset(int i, String file) {
        return "file:///android_asset/" + name(i) + "/" + file;
    }

    /** Opens page i the way the start does, with the given NAVIGATION_PAGE extra (none if null). */
    @SuppressWarnings("unchecked")
    private static Activity open(int i, String navigationPage) {
        // A fresh start activity on each call, so getNextStartedActivity sees only the intent from
        // this click.
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) start.findViewById(R.id.page_list);
        shadowOf(list).performItemClick(i);
        Intent intent = shadowOf(start).getNextStartedActivity();
        // getShortClassName starts with a dot for a class inside the app's package, hence
        // substring(1).
        assertEquals(name(i), intent.getComponent().getShortClassName().substring(1));
        if (navigationPage != null) {
            intent.putExtra("com.mivorio.dev665280.app722722.NAVIGATION_PAGE", navigationPage);
        }
        // setup() runs create, start, post-create, resume and visible, so the page has made its
        // first load before it is returned.
        Activity page = Robolectric.buildActivity((Class<Activity>) PAGES[i][0], intent).setup().get();
        // The page's title must match the list entry that opened it.
        assertEquals(list.getAdapter().getItem(i), page.getTitle().toString());
        return page;
    }

    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    /**
     * Calls the page's WebViewClient as the WebView would for a navigation; true means the page
     * handled the URL itself, false lets the WebView load it.
     */
    private static boolean follow(Activity page, String url) {
        return shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
    }

    private static void pressBack(Activity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void download(Activity page, String url, String type) {
        // The user agent, disposition and content length of 10 are filler; only the URL and the
        // type matter to these tests.
        shadowOf(webView(page)).getDownloadListener().onDownloadStart(url, "agent", "attachment", type, 10);
    }

    /** Installs an app that takes the action on the scheme, for the given type only (none if null). */
    private static void installViewer(String action, String scheme, String type) throws Exception {
        // Putting action, scheme and type into the class name makes each combination a separate
        // component, so installing several viewers does not merge their filters.
        ComponentName viewer = new ComponentName("viewer", "viewer.Viewer" + action + scheme + type);
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity intents only resolve to filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (type != null) {
            filter.addDataType(type);
        }
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    private static void prompt(Activity page, Answers answers) {
        shadowOf(webView(page)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("https://example.com", answers);
    }

    /** Answers the permission request the page made, as the system's permission screen does. */
    private static void answerPermissionRequest(Activity page, int... results) {
        // The page's request appears as a started activity with the REQUEST_PERMISSIONS action.
        // receiveResult with the names and results extras makes Robolectric call the page's
        // onRequestPermissionsResult with them under request code 1.
        Intent request = shadowOf(page).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs the work the button click posted, such as the dialog's
        // listener, before the test reads the answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the answers a page gives to the WebView's geolocation prompt. */
    private static final class Answers implements GeolocationPermissions.Callback {
        /**
         * One entry per invoke. retain is asserted false on every answer, so no page asks the
         * WebView to remember its choice.
         */
        final List<Boolean> allowed = new ArrayList<>();

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            assertFalse(retain);
            allowed.add(allow);
        }
    }

    @Test
    public void contentLoadsFollowsItsLinkAndBackGoesThroughHistoryThenToTheList() throws Exception {
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            WebView webView = webView(page);
            String index = asset(i, "index.html");
            String second = asset(i, (String) PAGES[i][1]);
            // Each page starts on its own index.html.
            assertEquals(index, shadowOf(webView).getLastLoadedUrl());
            // Opening the linked file from assets proves the second page exists in the app.
            page.getAssets().open(name(i) + "/" + PAGES[i][1]).close();

            // The WebView loads the linked page itself; it joins the history as in a real WebView.
            shadowOf(webView).pushEntryToHistory(index);
            // false: the page lets the WebView load an asset link itself rather than handing it
            // out.
            assertFalse(follow(page, second));
            shadowOf(webView).pushEntryToHistory(second);

            // With two history entries, the first back steps the WebView back and keeps the page
            // open; the second, with nothing left to go back to, finishes the activity.
            pressBack(page);
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertFalse(page.isFinishing());
            pressBack(page);
            assertTrue(name(i), page.isFinishing());
        }
    }

    @Test
    public void navigationPageExtraOpensThatAssetPage() {
        for (int i = 0; i < PAGES.length; i++) {
            // The extra carries a leading slash, the same form a mivorio link passes on in
            // linksStartTheRightApp.
            Activity page = open(i, "/" + PAGES[i][1]);
            assertEquals(asset(i, (String) PAGES[i][1]), shadowOf(webView(page)).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloads() {
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            // clickMenuItem returns true only if the page handled the refresh item.
            assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
            assertEquals(name(i), 1, shadowOf(webView(page)).getReloadInvocations());
        }
    }

    @Test
    public void downloadGoesToAViewerOrElseToOpenUrl() throws Exception {
        String url = "https://example.com/programme.pdf";
        // A viewer for any https URL exists from the start, so the typeless fallback intent can
        // resolve.
        installViewer(Intent.ACTION_VIEW, "https", null);
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            // No viewer for the type: IntentHelper.openUrl opens the bare URL.
            download(page, url, "application/pdf");
            Intent plain = shadowOf(page).getNextStartedActivity();
            assertEquals(Uri.parse(url), plain.getData());
            assertNull(name(i), plain.getType());
        }
        // Once a viewer claims application/pdf, the download is started with that type set on the
        // intent.
        installViewer(Intent.ACTION_VIEW, "https", "application/pdf");
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            download(page, url, "application/pdf");
            assertEquals(name(i), "application/pdf", shadowOf(page).getNextStartedActivity().getType());
        }
    }

    @Test
    public void linksStartTheRightApp() throws Exception {
        // For tel the dialer must get the plus sign encoded as %2B; the other links reach their
        // app unchanged.
        String[][] links = {
            // url, action, data the other app gets
            {"mailto:studio@example.com", Intent.ACTION_VIEW, "mailto:studio@example.com"},
            {"tel:+15550100", Intent.ACTION_DIAL, "tel:%2B15550100"},
            {"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100"},
            {"geo:0,0?q=12+Harbour+Road", Intent.ACTION_VIEW, "geo:0,0?q=12+Harbour+Road"},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] link : links) {
            // One viewer per action and scheme, so every link below resolves and no error Toast
            // path is taken.
            installViewer(link[1], Uri.parse(link[2]).getScheme(), null);
        }
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            for (String[] link : links) {
                // true: the page handles each of these links itself by starting another app.
                assertTrue(follow(page, link[0]));
                Intent started = shadowOf(page).getNextStartedActivity();
                assertEquals(name(i) + " " + link[0], link[1], started.getAction());
                assertEquals(link[2], started.getDataString());
            }

            // A mivorio link opens that page of the app, on the asset page it names.
            assertTrue(follow(page, "mivorio://Custompage761182/schedule.html"));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(Custompage761182.class.getName(), started.getComponent().getClassName());
            assertEquals("/schedule.html", started.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));

            // With the external handler off, web links load in the WebView.
            assertFalse(follow(page, "https://example.com/"));
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }

    @Test
    public void geolocationPromptIsDeniedAndAResultWithNoPromptGoesToTheBase() {
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            Answers answers = new Answers();
            // geolocationEnabled is false on every page, so the page refuses without asking.
            prompt(page, answers);
            assertEquals(name(i), List.of(false), answers.allowed);
            // No permission was requested, because the refusal happens before any request.
            assertNull(shadowOf(page).getLastRequestedPermission());

            int granted = PackageManager.PERMISSION_GRANTED;
            // A result with nothing pending must not answer the callback again, so the list stays
            // [false].
            page.onRequestPermissionsResult(1, LOCATION, new int[] {granted, granted});
            assertEquals(List.of(false), answers.allowed);
        }
    }

    // Rules the jobs rest on.

    @Test
    public void pageNamesThatClimbOutOfTheAssetFolderFallBackToTheDefaultContent() {
        // Only 761182 and 761187 check the name; the other pages load any name as given.
        for (int i = 0; i < 2; i++) {
            // A parent step, its percent-encoded form and a backslash form are each refused and
            // replaced by index.html.
            for (String refused : new String[] {"/../x.html", "/%2E%2E/x.html", "/..\\x.html"}) {
                String loaded = shadowOf(webView(open(i, refused))).getLastLoadedUrl();
                assertEquals(name(i) + refused, asset(i, "index.html"), loaded);
            }
            // Two dots inside a file name are not a parent step, so a..b.html loads as given.
            assertEquals(asset(i, "a..b.html"), shadowOf(webView(open(i, "/a..b.html"))).getLastLoadedUrl());
        }
    }

    @Test
    public void permissionResultAnswersAPendingPromptOnce() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // The system's permission screen is no activity of this app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            // The prompt is only pending with geolocation on, which no page switches on itself.
            ReflectionHelpers.setField(page, "geolocationEnabled", true);
            Answers answers = new Answers();
            // Three rounds: both granted, one denied, and an empty result as when the request is
            // cancelled; only the first gives true, which yields [true, false, false].
            for (int[] results : new int[][] {{granted, granted}, {granted, denied}, {}}) {
                prompt(page, answers);
                answerPermissionRequest(page, results);
                // A further result finds no prompt pending and goes to the base class.
                page.onRequestPermissionsResult(1, LOCATION, new int[] {granted, granted});
            }
            assertEquals(name(i), List.of(true, false, false), answers.allowed);

            // Where the user declined before, a dialog explains first: Cancel denies, OK asks.
            shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
            prompt(page, answers);
            // Cancel on the explanation dialog denies at once, appending false without a
            // permission request.
            clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
            prompt(page, answers);
            // OK goes on to the permission request, whose two grants append true.
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            answerPermissionRequest(page, granted, granted);
            assertEquals(name(i), List.of(true, false, false, false, true), answers.allowed);
            // Reset so that the next page's first rounds run without the explanation dialog.
            shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);
        }
    }

    @Test
    public void linksNoAppTakesAreReportedAndAboutBlankReplaysTheLastLink() throws Exception {
        // Each scheme with no app to take it has its own Toast text; an unknown mivorio page
        // reports the link it could not open.
        String[][] refused = {
            {"mailto:studio@example.com", "No email app is set up"},
            {"tel:+15550100", "No dialer available"},
            {"geo:0,0", "No app found to show this place"},
            {"market://details?id=x", "No app store found to open this link"},
            {"sms:5550100", "No app found to open this link"},
            {"mivorio://NoSuchPage", "Could not open mivorio://NoSuchPage"},
        };
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            for (String[] link : refused) {
                assertTrue(follow(page, link[0]));
                assertEquals(name(i), link[1], ShadowToast.getTextOfLatestToast());
            }
        }

        installViewer(Intent.ACTION_VIEW, "mailto", null);
        for (int i = 0; i < PAGES.length; i++) {
            Activity page = open(i, null);
            // A blank page after a handed-out link hands that link out again.
            follow(page, "mailto:studio@example.com");
            // Takes the first start out of the record so the next getNextStartedActivity sees only
            // the replayed link.
            shadowOf(page).getNextStartedActivity();
            assertTrue(follow(page, "about:blank"));
            assertEquals("mailto:studio@example.com", shadowOf(page).getNextStartedActivity().getDataString());

            // After a web page, a blank page reloads that page instead.
            String second = asset(i, (String) PAGES[i][1]);
            // The result is not checked; what matters is that about:blank afterwards reloads this
            // URL instead of starting an activity.
            follow(page, second);
            assertTrue(follow(page, "about:blank"));
            assertEquals(second, shadowOf(webView(page)).getLastLoadedUrl());
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }
}
