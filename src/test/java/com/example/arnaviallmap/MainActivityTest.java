/*
 * Exercises the app's single activity through its manifest launch intent, with Robolectric shadows
 * standing in for the phone. Helpers set the state a test needs before launch: stored consent,
 * granted location permissions, an installed map app, or a simulated GPS fix. Tests then act
 * through dialog buttons, view clicks, WebView clients and the page's JavaScript bridge. They
 * check the effects that can be observed: dialogs, toasts, the next started intent and the
 * location manager's update listeners. Each test begins without consent or permissions, because
 * Robolectric gives every test a fresh application.
 */
package com.example.arnaviallmap;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected data of the intent that both privacy-policy links start.
     */
    private static final String POLICY = "https://maps.example/privacy.html";
    /**
     * Toast text expected whenever location permission ends up refused, whether by the system
     * prompt or by the rationale's negative button.
     */
    private static final String DENIED = "您拒绝了位置权限，部分功能将无法使用";
    /**
     * Order matters: it is compared with assertArrayEquals against the permissions the activity
     * requests.
     */
    private static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager =
            (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** Starts the app as its host does: the launch intent that the manifest gives. */
    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards the other tests against the manifest naming a different launcher activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private void acceptPrivacy() {
        // These are the preference file and key the activity reads, so a later launch skips the
        // consent dialog; apply() updates the in-memory copy at once.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).apply();
    }

    /** A later launch: consent stored, location granted, so the main screen comes straight up. */
    private MainActivity mainScreen() {
        acceptPrivacy();
        // Both permissions are granted before launch, so no rationale dialog or permission prompt
        // appears.
        shadowOf(app).grantPermissions(LOCATION);
        return launch().get();
    }

    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, so work the activity posted finishes
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dataOf(Intent intent) {
        // Every outbound link in these tests must be a VIEW intent; only its data string is then
        // compared.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private WebView webOf(MainActivity activity) {
        return activity.findViewById(R.id.web);
    }

    private void pickTarget(MainActivity activity, String value, String name) throws Exception {
        // Fetches the object the activity registered under the JavaScript name used by the page.
        Object bridge = shadowOf(webOf(activity)).getJavascriptInterface("Android");
        // Calls storeVariable(value, name) by reflection, as the page's script would, with value a
        // "lat,lng" string and name the label shown to the user.
        bridge.getClass().getMethod("storeVariable", String.class, String.class).invoke(bridge, value, name);
        idle();
    }

    /**
     * Registers a fake activity with a VIEW/DEFAULT filter on the baidumap scheme, so a baidumap:
     * intent resolves; without this call the directions button falls back to the market link.
     */
    private void installBaiduMap() {
        ComponentName component = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Navi");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("baidumap");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void fix(double lat, double lng) {
        // Advancing the main looper by one second also moves SystemClock, so each simulated fix
        // carries a later elapsed-realtime stamp than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to every listener registered for GPS; the activity only receives it if
        // it registered, as mainScreen() makes it do.
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    @Test
    public void privacyGateShowsDialogUntilAgreedThenMainScreen() {
        shadowOf(app).grantPermissions(LOCATION);
        // Permissions are granted but consent is not stored, so only the privacy gate decides what
        // appears.
        MainActivity activity = launch().get();
        AlertDialog dialog = shownDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.privacy_dialog_title), shadowOf(dialog).getTitle().toString());
        // The dialog cannot be dismissed with back or outside taps; only its buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        String policy = ((TextView) dialog.findViewById(R.id.privacy_content)).getText().toString();
        assertTrue(policy.startsWith("特别提示"));
        // The policy text is shown rendered, without raw HTML tags.
        assertFalse(policy.contains("<b>"));
        // The main layout is not inflated while consent is pending, so the WebView does not exist
        // yet.
        assertNull(activity.findViewById(R.id.web));

        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("privacy_accepted", false));
        assertFalse(dialog.isShowing());
        assertEquals("https://maps.example/map.php", shadowOf(webOf(activity)).getLastLoadedUrl());
        // Agreeing also starts location updates, with the activity itself as listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(activity));

        MainActivity later = launch().get();
        // The second launch shows no new dialog, so the latest dialog is still the first one.
        assertSame(dialog, shownDialog());
        assertNotNull(later.findViewById(R.id.baidu_map));
    }

    @Test
    public void exitFinishesAndEndsTheProcess() {
        // With no stored consent the gate dialog is up, which supplies the exit button.
        MainActivity activity = launch().get();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Left empty so other permission checks pass, including the call that restores the
            // previous manager.
            @Override
            public void checkPermission(Permission perm) { }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception, so the test JVM survives and the status
                // code can be read back.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shownDialog().findViewById(R.id.btn_exit).performClick();
            fail("the process was not ended");
        } catch (SecurityException e) {
            // The exit button ends the process with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // finish() ran before the exit call, since the exception cut the handler off at exit.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bothPolicyLinksOpenThePolicyPageAndTheGateIsBackAfterIt() {
        ActivityController<MainActivity> gate = launch();
        shownDialog().findViewById(R.id.privacy_link).performClick();
        assertEquals(POLICY, dataOf(shadowOf(gate.get()).getNextStartedActivity()));
        // Returning from the external policy page through pause and resume must leave the gate
        // showing.
        gate.pause().resume();
        assertTrue(shownDialog().isShowing());

        // On the main screen the second child of the bottom navigation is the policy link.
        MainActivity activity = mainScreen();
        ((ViewGroup) activity.findViewById(R.id.bottom_nav)).getChildAt(1).performClick();
        assertEquals(POLICY, dataOf(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void mapPageLoadsWithScriptsAndBridge() {
        WebView web = webOf(mainScreen());
        assertEquals("https://maps.example/map.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));

        // Feeds a page console message through the chrome client; the activity logs it under its
        // tag with a prefix, and it is the first log under that tag in this test.
        shadowOf(web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("ready", "map.php", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("WebView Console: ready", ShadowLog.getLogsForTag("ArNaviAllMap").get(0).msg);
    }

    @Test
    public void mapLinksStayInsideOnlyForHttpsOnTheMapHostOthersGoOut() {
        MainActivity activity = mainScreen();
        WebView web = webOf(activity);
        // Scheme and host match without regard to case, and the URL is loaded unchanged in the
        // WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "HTTPS://Maps.Example/route.php"));
        assertEquals("HTTPS://Maps.Example/route.php", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // These cover another host, plain http, a non-web scheme and a URL with no host; each is
        // handled by starting a VIEW intent outside the app.
        for (String url : new String[] {"https://other.example/a", "http://maps.example/a", "tel:123", "https:/no-host"}) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            assertEquals(url, dataOf(shadowOf(activity).getNextStartedActivity()));
        }
        // None of the outbound URLs changed what the WebView loaded.
        assertEquals("HTTPS://Maps.Example/route.php", shadowOf(web).getLastLoadedUrl());

        // Makes startActivity fail when nothing resolves, so the activity's failure path logs
        // instead of starting anything.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknown://x"));
        assertTrue(ShadowLog.getLogsForTag("ArNaviAllMap").stream().anyMatch(l -> l.msg.equals("No activity for unknown://x")));
    }

    @Test
    public void locationOffSendsUserToSettingsUpdatesFollowOnReturn() {
        // GPS is disabled before launch, so startup shows a toast and opens location settings
        // instead of registering for updates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        acceptPrivacy();
        shadowOf(app).grantPermissions(LOCATION);
        ActivityController<MainActivity> controller = launch();
        assertEquals("位置服务未开启，请在设置中启用位置服务", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        controller.pause();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Provider state is checked again on resume, so updates start once the user returns with
        // GPS on.
        controller.resume();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(controller.get()));
    }

    @Test
    public void withoutPermissionOneRationaleDialogThenThePrompt() {
        acceptPrivacy();
        // Consent is stored but no permission is granted, so a rationale dialog shows before any
        // system prompt.
        MainActivity activity = launch().get();
        AlertDialog rationale = shownDialog();
        assertEquals("请允许示例地图使用定位权限", shadowOf(rationale).getTitle().toString());
        activity.onProviderEnabled(LocationManager.GPS_PROVIDER);
        // A provider-enabled callback while the rationale is showing does not stack a second
        // dialog.
        assertSame(rationale, shownDialog());

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The permission request uses request code 1, which the result calls below repeat.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());

        // After a refusal, a later provider-enabled callback asks again with a new rationale.
        activity.onProviderEnabled(LocationManager.GPS_PROVIDER);
        ShadowToast.reset();
        // Declining the rationale gives the same refusal toast and starts no updates.
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // One granted permission out of the two is enough to start updates.
        activity.onRequestPermissionsResult(1, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(activity));
    }

    @Test
    public void pauseRemovesUpdatesAndDismissesDialogResumeAsksAgain() {
        acceptPrivacy();
        ActivityController<MainActivity> controller = launch();
        AlertDialog rationale = shownDialog();
        // Permissions are granted after the rationale is already up, and the provider callback
        // then starts updates without closing it.
        shadowOf(app).grantPermissions(LOCATION);
        controller.get().onProviderEnabled(LocationManager.GPS_PROVIDER);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        controller.pause();
        // Pausing dismisses any dialog and removes updates; resume registers the activity again.
        assertFalse(rationale.isShowing());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(controller.get()));
    }

    @Test
    public void pickedTargetIsKeptAndNamed() throws Exception {
        MainActivity activity = mainScreen();
        pickTarget(activity, "30.5,114.3", "江滩");
        // Storing a target through the bridge confirms it to the user with a toast carrying the
        // name.
        assertEquals("已选择目标: 江滩", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void directionsNeedATargetAndAFix() throws Exception {
        installBaiduMap();
        MainActivity activity = mainScreen();
        activity.findViewById(R.id.baidu_map).performClick();
        // The target is checked before the fix: with neither set, the toast asks for a target
        // first.
        assertEquals("请先在地图上点击目标点", ShadowToast.getTextOfLatestToast());
        pickTarget(activity, "30.5,114.3", "江滩");
        activity.findViewById(R.id.baidu_map).performClick();
        assertEquals("尚未获取到您的位置，请稍后再试", ShadowToast.getTextOfLatestToast());
        // Without a fix nothing is launched, even when a target has been picked.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void directionsGoToBaiduMapFromEachFix() throws Exception {
        installBaiduMap();
        MainActivity activity = mainScreen();
        pickTarget(activity, "30.5,114.3", "江滩 公园");
        // Two fixes in turn show that each click uses the latest fix, not one remembered from an
        // earlier click.
        for (double[] at : new double[][] {{30.1, 114.1}, {30.2, 114.2}}) {
            fix(at[0], at[1]);
            activity.findViewById(R.id.baidu_map).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.baidu.BaiduMap", intent.getPackage());
            // Origin is the fix's raw doubles as Java prints them, for example 30.1,114.1. The
            // destination name is URL-encoded with a space as %20, and the intent is pinned to the
            // map package.
            assertEquals("baidumap://map/direction?origin=latlng:" + at[0] + "," + at[1] + "|name:我的位置"
                    + "&destination=latlng:30.5,114.3|name:%E6%B1%9F%E6%BB%A9%20%E5%85%AC%E5%9B%AD&mode=walking",
                    dataOf(intent));
        }
    }

    @Test
    public void directionsWithoutBaiduMapGoToTheMarket() throws Exception {
        // installBaiduMap() is not called, so the baidumap: intent does not resolve and the market
        // link is started instead.
        MainActivity activity = mainScreen();
        pickTarget(activity, "30.5,114.3", "江滩");
        fix(30.1, 114.1);
        activity.findViewById(R.id.baidu_map).performClick();
        assertEquals("未安装百度地图", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.baidu.BaiduMap", dataOf(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void malformedTargetIsAnErrorAndStartsNothing() throws Exception {
        installBaiduMap();
        MainActivity activity = mainScreen();
        fix(30.1, 114.1);
        // One target has no comma and the other has a non-numeric longitude; each gives an error
        // toast and starts no intent.
        for (String target : new String[] {"30.5", "30.5,east"}) {
            pickTarget(activity, target, "江滩");
            activity.findViewById(R.id.baidu_map).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导航错误:"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
