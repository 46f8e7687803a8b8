/*
 * Shows a map web page in a WebView after a one-time privacy consent, tracks the device location,
 * and launches walking directions in an external navigation app. On first launch onCreate only
 * shows the consent dialog. Agreeing stores a flag in SharedPreferences, then inflates the layout
 * and runs initViews, which sets up location updates and the WebView. The page reports a chosen
 * target through the JavaScript bridge into targetCoordinates and targetName, location callbacks
 * fill latitude and longitude, and the button handler combines both into a navigation intent.
 * onPause dismisses the dialogs and stops updates, and onResume restores them.
 */
package com.example.arnaviallmap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Acts as its own click listener for the navigation button and as its own LocationListener, so the
 * same instance is registered with and removed from LocationManager.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, LocationListener {

    private static final String TAG = "ArNaviAllMap";
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request sent from the
     * permission dialog.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private static final String PREFS_NAME = "AppPrefs";
    private static final String PRIVACY_ACCEPTED_KEY = "privacy_accepted";
    /**
     * Used both as the first page loaded and as the host compared in isMapPage, so changing it
     * changes which links stay inside the WebView.
     */
    private static final String MAP_URL = "https://maps.example/map.php";

    private LocationManager locationManager;
    /**
     * Chosen once in initLocationService and reused by every later registration, including the one
     * in onResume.
     */
    private String locationProvider;
    private Button baidu_map;
    private WebView webView;
    private double latitude, longitude;
    /**
     * Set only by WebAppInterface.storeVariable; onClick expects a latitude and longitude
     * separated by a comma, and refuses to navigate while this is null.
     */
    private String targetCoordinates;
    private String targetName;
    /**
     * Kept as a field so the agree lambda, onPause and onResume reach the same dialog; it is
     * non-null only when consent was asked in this activity instance.
     */
    private AlertDialog privacyDialog;

    private static final String PERMISSION_RATIONALE = "当您开启地理位置服务时，才能使用我们地图查看、定位和导航等相关功能。\n\n为了提供更贴近您兴趣的本地资讯及您所在区域的信息服务，我们需要获取您设备的所在区域信息。\n\n不授权会影响定位和导航等相关功能。";

    /**
     * Held so showPermissionDialog can skip a second copy and onPause can dismiss it.
     */
    private AlertDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before consent no layout is set and initViews does not run, so locationManager and
        // webView stay null until the agree button runs the same two steps.
        if (!isPrivacyAccepted()) {
            showPrivacyPolicyDialog();
        } else {
            setContentView(R.layout.activity_main);
            initViews();
        }
    }

    private boolean isPrivacyAccepted() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to false, so a fresh install or cleared app data shows the consent dialog
        // again.
        return prefs.getBoolean(PRIVACY_ACCEPTED_KEY, false);
    }

    private void setPrivacyAccepted() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // isPrivacyAccepted check in onResume already sees true.
        prefs.edit().putBoolean(PRIVACY_ACCEPTED_KEY, true).apply();
    }

    private void showPrivacyPolicyDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_privacy_policy, null);
        TextView privacyContent = dialogView.findViewById(R.id.privacy_content);
        TextView privacyLink = dialogView.findViewById(R.id.privacy_link);
        Button btnAgree = dialogView.findViewById(R.id.btn_agree);
        Button btnExit = dialogView.findViewById(R.id.btn_exit);

        String privacyText = "<b>特别提示</b><br><br>" +
                "我们（指示例合作社及其关联公司）深知用户个人隐私和及信息的重要性，" +
                "并非常重视用户个人隐私和信息的保护，我们将按照法律法规的要求，采取相应的措施保护你个人信息的安全可控。" +
                "基于前述的理念和目的，我们制定《示例地图隐私政策》（以下简称\"本隐私政策\"）并对你做出如下提示：<br><br>" +
                "本隐私政策适用于示例地图提供的所有产品和服务，你在使用我们的产品与/或服务时，我们可能会收集和使用你的个人信息。" +
                "我们通过本隐私政策向你说明，在使用我们的产品与/或服务时，我们如何收集、使用、管理、共享、转让、披露、保护、保存你的个人信息；" +
                "以及我们为你提供的访问、更正、补充、删除、复制这些信息的方式。本隐私政策主要内容如下：<br><br>" +
                "我们将逐一说明我们收集你的个人信息类型及其对应的用途，以便你了解我们针对某一特定功能所收集的具体个人信息的类别、使用理由及收集方式。<br>" +
                "当你使用一些功能时，我们会在获得你的同意后，收集你的一些敏感信息，除非按照相关法律法规要求必须收集，拒绝提供这些信息仅会使你无法使用相关特定功能，但不影响你正常使用我们产品或服务的其他功能。<br>" +
                "我们不会主动共享或转让你的个人信息至第三方，如存在其他共享或转让你的个人信息或你需要我们将你的个人信息共享或转让至第三方情形时，我们会直接征得或确认第三方征得你对上述行为的明示同意，但法律法规另有规定或因维护社会公共利益、用户权益的需要除外。<br>" +
                "你可以通过本隐私政策所列途径访问、更正、补充、删除你的个人信息，设置个性化广告等隐私功能，也可以改变授权范围、投诉举报或注销帐号。<br>" +
                "为了在本隐私政策下收集你的信息，或者向你提供服务、优化我们的服务以及保障你的帐号安全，我们将需要向你索取相关的权限；其中的敏感权限例如：地理位置、摄像头、麦克风、相册均不会默认开启，只有在你明确同意后才会向我们授权。<br>" +
                "需要特别说明的是，获得敏感权限是我们收集特定信息的必要而非充分条件。我们获得具体某一项敏感权限并不代表我们必然会收集你的相关信息；即使我们已经获得敏感权限，也仅在必要时、根据本隐私政策来收集你的相关信息。<br><br>" +
                "本隐私政策所适用的产品和服务由示例合作社及其关联公司运营，示例合作社注册地址为示例省示例市示例路1号。";

        privacyContent.setText(Html.fromHtml(privacyText, Html.FROM_HTML_MODE_LEGACY));

        privacyLink.setOnClickListener(v -> {
            String url = "https://maps.example/privacy.html";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        });

        // Not cancelable, so back presses and outside touches cannot close it and only the two
        // buttons leave it. It is built before the button listeners so the agree lambda dismisses
        // this instance.
        privacyDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_dialog_title)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        btnAgree.setOnClickListener(v -> {
            setPrivacyAccepted();
            privacyDialog.dismiss();
            // The layout must be set before initViews, because its findViewById calls would
            // otherwise return null.
            setContentView(R.layout.activity_main);
            initViews();
        });

        btnExit.setOnClickListener(v -> {
            // Closes every activity in the task and then ends the process.
            finishAffinity();
            System.exit(0);
        });

        privacyDialog.show();
    }

    private void initViews() {
        baidu_map = findViewById(R.id.baidu_map);
        baidu_map.setOnClickListener(this);
        initLocationService();
        initWebView();
    }

    /**
     * Takes a View, so its signature fits an android:onClick layout attribute; it opens the same
     * policy page as the link in the consent dialog.
     */
    public void openPrivacyPolicy(View view) {
        String url = "https://maps.example/privacy.html";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
    private void initLocationService() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With an empty Criteria and enabledOnly true, this returns an enabled provider, or null
        // when none is enabled; null falls back to GPS.
        locationProvider = locationManager.getBestProvider(criteria, true);

        if (locationProvider == null) {
            locationProvider = LocationManager.GPS_PROVIDER;
        }

        // When GPS and network are both off, the user is sent to the system location settings and
        // nothing is registered here; onResume registers on return if permission is held.
        if (!isLocationEnabled()) {
            Toast.makeText(this, "位置服务未开启，请在设置中启用位置服务", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            requestLocationUpdates();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.web);
        // JavaScript must be on for page scripts to call the Android bridge added below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages on MAP_URL's host load in this WebView; anything else is handed to
                // whichever app handles it, and if none does, the link is only logged. Returning
                // true in both branches stops the WebView from loading the URL itself.
                Uri uri = Uri.parse(url);
                if (isMapPage(uri)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No activity for " + url, e);
                    }
                }
                return true;
            }
        });

        WebView.setWebContentsDebuggingEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the message as handled, so page console output shows up
                // only under this log tag.
                Log.d(TAG, "WebView Console: " + consoleMessage.message());
                return true;
            }
        });

        // Exposes WebAppInterface to page scripts as Android, and only methods marked
        // @JavascriptInterface are callable. It is added before loadUrl so the first page already
        // sees it.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.loadUrl(MAP_URL);
    }

    private boolean isMapPage(Uri uri) {
        // Example: a link on MAP_URL's host with an uppercase HTTPS scheme matches, while the same
        // host over http does not. A link with no host makes getHost return null, and
        // equalsIgnoreCase then gives false.
        Uri mapUri = Uri.parse(MAP_URL);
        return "https".equalsIgnoreCase(uri.getScheme())
                && mapUri.getHost().equalsIgnoreCase(uri.getHost());
    }

    @SuppressLint("MissingPermission")
    private boolean isLocationEnabled() {
        // Tests GPS and network whatever locationProvider holds; either one being enabled counts.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // Without permission the rationale dialog comes first; updates then start from
        // onRequestPermissionsResult once the system request is granted.
        if (!hasLocationPermission()) {
            showPermissionDialog();
        } else {
            // Asks for at most one update per 1000 ms, and only after a move of at least 1 metre.
            locationManager.requestLocationUpdates(locationProvider, 1000, 1, this);
        }
    }

    private boolean hasLocationPermission() {
        // Either permission suffices, so an approximate-only grant still lets updates start.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void showPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return; // 窗口已经在显示，不再重复显示
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_permission, null);

        TextView permissionMessage = dialogView.findViewById(R.id.permission_message);
        permissionMessage.setText(PERMISSION_RATIONALE);

        permissionDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle("请允许示例地图使用定位权限")
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requests both permissions in one prompt; results come back in this array
                        // order, fine first and coarse second, which onRequestPermissionsResult
                        // relies on.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                LOCATION_PERMISSION_REQUEST_CODE);
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only shows a toast; the dialog returns the next time
                        // requestLocationUpdates runs without permission, for example from
                        // onProviderEnabled.
                        Toast.makeText(MainActivity.this, "您拒绝了位置权限，部分功能将无法使用", Toast.LENGTH_LONG).show();
                    }
                })
                .setCancelable(false)
                .create();

        permissionDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, leaving the last coordinates in place.
        if (location != null) {
            // Both stay 0.0 until the first fix arrives here.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Log.d(TAG, "位置更新: " + latitude + ", " + longitude);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // && binds tighter than ||, so each index is read only after its length check. An empty
        // array falls through to the toast. Example: an approximate-only grant gives denied then
        // granted, so the second test passes.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Either result, fine or coarse (approximate only), is enough.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Re-checks permission before registering with the provider chosen earlier.
                requestLocationUpdates();
            } else {
                Toast.makeText(this, "您拒绝了位置权限，部分功能将无法使用", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (permissionDialog != null && permissionDialog.isShowing()) {
            // onResume brings back the consent dialog if it is still unanswered, while the
            // permission dialog reappears only when requestLocationUpdates runs again.
            permissionDialog.dismiss();
        }

        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }

        if (locationManager != null) {
            // locationManager is null when consent was never given, hence the check.
            locationManager.removeUpdates(this);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // What onPause ended comes back: the consent dialog until agreed, and the updates once
        // location is on and permitted.
        if (privacyDialog != null && !isPrivacyAccepted()) {
            privacyDialog.show();
        }
        // This also runs right after onCreate, so on a launch with permission already granted, the
        // registration made in initLocationService is requested again here.
        if (locationManager != null && isLocationEnabled() && hasLocationPermission()) {
            locationManager.requestLocationUpdates(locationProvider, 1000, 1, this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) {
        // A provider switched on while this listener is registered re-runs the permission check
        // and the registration.
        requestLocationUpdates();
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.baidu_map) {
            if (targetCoordinates == null) {
                Toast.makeText(this, "请先在地图上点击目标点", Toast.LENGTH_SHORT).show();
                return;
            }
            // Without a fix the origin would be 0,0.
            if (latitude == 0 && longitude == 0) {
                Toast.makeText(this, "尚未获取到您的位置，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Example: "31.2, 121.5" splits into "31.2" and " 121.5", and trim lets both
                // parse. A value without a comma throws ArrayIndexOutOfBoundsException and a
                // non-number throws NumberFormatException; both reach the catch below as a toast.
                String[] coords = targetCoordinates.split(",");
                double targetLatitude = Double.parseDouble(coords[0].trim());
                double targetLongitude = Double.parseDouble(coords[1].trim());

                // Origin and destination are both written latitude then longitude.
                String url = "baidumap://map/direction?" +
                        "origin=latlng:" + latitude + "," + longitude + "|name:我的位置" +
                        "&destination=latlng:" + targetLatitude + "," + targetLongitude + "|name:" + Uri.encode(targetName) +
                        "&mode=walking";

                // The target name is URI-encoded because it sits inside the query string and may
                // contain separators.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // setPackage limits the intent to that one app, so resolveActivity returns null
                // when it is not installed instead of picking another handler.
                intent.setPackage("com.baidu.BaiduMap");

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "未安装百度地图", Toast.LENGTH_LONG).show();
                    // If nothing handles the market link either, the exception lands in the catch
                    // below.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.baidu.BaiduMap")));
                }
            } catch (Exception e) {
                Toast.makeText(this, "导航错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "导航错误", e);
            }
        }
    }

    public class WebAppInterface {
        @JavascriptInterface
        public void storeVariable(String value, String name) {
            targetCoordinates = value;
            targetName = name;
            Log.d(TAG, "Received from Web: " + value + ", " + name);
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "已选择目标: " + name, Toast.LENGTH_SHORT).show());
        }
    }
}
