package com.tellelin.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.tellelin.android.R;
import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.login.LoginActivity;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Signs a user of the server stand-in in through LoginActivity and AppAuth, the test playing the
 * device's browser: it opens the authorization URL on the stand-in, posts the user's credentials
 * and hands the redirect to AppAuth's RedirectUriReceiverActivity, as Android would.
 */
public final class SignIn {
    private static final String BROWSER = "org.example.browser";

    /** Singletons that keep the context or state of an earlier test. */
    private static final String[] SINGLETONS = {
            "com.tellelin.android.appauth.AuthStateManager",
            "com.tellelin.android.login.UserManager",
            "com.tellelin.android.filters.FilterManager",
            "com.tellelin.android.ptz.PTZManager",
            "com.tellelin.android.push.PushManager",
            "com.tellelin.android.network.rest.RestClientManager",
            "com.tellelin.android.settings.PreferencesManager",
            "com.tellelin.android.player.managers.VideoPlayerManager",
            "com.tellelin.android.player.managers.DirectAccessManager",
            "com.tellelin.android.player.managers.VPAudioManager",
            "com.tellelin.android.player.pushtotalk.PushToTalkManager",
    };

    private SignIn() {
    }

    /**
     * Signs the user in; the returned LoginActivity has started HomeActivity (see startedHome) and
     * finished, or shown a message (refused sign-in) and stayed.
     */
    public static LoginActivity signIn(String user, String password) throws Exception {
        LoginActivity login = startLogin(user, password);
        idleUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    /** The HomeActivity intent the login screen started, or null. */
    public static Intent startedHome(Activity login) {
        return nextStarted(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith(".HomeActivity"));
    }

    /** The next started activity's intent that matches, skipping the others (one queue for the whole app). */
    public static Intent nextStarted(Predicate<Intent> matches) {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !matches.test(next));
        return next;
    }

    /** Clears the stored session and drops the app's singletons, for the next test. */
    public static void signOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AuthStateManager.getInstance(app).replace(new AuthState());
        app.getSharedPreferences("CurrentUser", 0).edit().clear().commit();
        restart();
    }

    /** Drops the app's singletons, as a new process would; the stored state stays. */
    public static void restart() throws Exception {
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException ignored) {
                // not written (yet)
            }
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    private static LoginActivity startLogin(String user, String password) throws Exception {
        registerBrowser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_server)).setText(StandIns.serverUrl());
        login.findViewById(R.id.login_button).performClick();

        ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        ActivityController<AuthorizationManagementActivity> manager =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, auth.intent).setup();
        Uri authUri = nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction())).getData();
        manager.pause().stop();

        String location = browse(authUri, user, password);
        if (location != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
            // the manifest's intent filter must send the redirect to AppAuth's receiver
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
            if (target == null || !RedirectUriReceiverActivity.class.getName().equals(target.activityInfo.name)) {
                throw new AssertionError("no receiver for " + location);
            }
            Robolectric.buildActivity(RedirectUriReceiverActivity.class, view).create();
            manager.newIntent(nextStarted(i -> location.equals(String.valueOf(i.getData()))));
        }
        // without a redirect the user gives up and goes back from the browser
        manager.restart().resume();
        shadowOf(login).receiveResult(auth.intent, shadowOf(manager.get()).getResultCode(),
                shadowOf(manager.get()).getResultIntent());
        return login;
    }

    /** The browser: the sign-in page, then the form posted; the redirect's Location, or null. */
    private static String browse(Uri authUri, String user, String password) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(authUri.toString()).openConnection();
        if (page.getResponseCode() != 200) throw new AssertionError("sign-in page: " + page.getResponseCode());
        page.disconnect();

        HttpURLConnection form = (HttpURLConnection) new URL(authUri.toString()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = form.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        int code = form.getResponseCode();
        String location = code / 100 == 3 ? form.getHeaderField("Location") : null;
        form.disconnect();
        return location;
    }

    /** A browser that AppAuth's BrowserSelector accepts: VIEW + BROWSABLE for http and https. */
    private static void registerBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BROWSER;
        info.signatures = new Signature[] {new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(BROWSER, BROWSER + ".Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
