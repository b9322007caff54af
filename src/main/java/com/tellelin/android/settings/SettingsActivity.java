package com.tellelin.android.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.tellelin.android.R;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.push.PushManager;

import java.util.Calendar;

/**
 * Pantalla de ajustes de la aplicacion; aloja un {@link SettingsFragment}.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();


    private SettingsFragment mSettingsFragment;

    // managers
    private UserManager userManager;
    private PushManager pushManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        userManager = UserManager.getInstance(getApplicationContext());
        // PushManager keeps the context from its first getInstance call only, so the application
        // context is handed over rather than this activity.
        pushManager = PushManager.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        boolean autologinEnabled = getResources().getBoolean(R.bool.autologin_enabled);
        // Push settings are usable only when the push build flag is on, autologin is off, and the
        // roles allow push or push is already enabled. The last case keeps push settings usable
        // when push is on but the roles do not allow it.
        boolean isPushFeatureEnabled = getResources().getBoolean(R.bool.push_enabled) && !autologinEnabled &&
                (PushManager.isAllowedForPush(userManager.getRoles()) || pushManager.isPushEnabled());
        String descriptor = getApplicationContext().getString(getApplicationInfo().labelRes);

        String copyright = String.format(getResources().getString(R.string.copyright), descriptor, Calendar.getInstance().get(Calendar.YEAR));
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, version stays empty and the footer shows no version
            // text.
            version = String.format(getResources().getString(R.string.app_version), pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mSettingsFragment = SettingsFragment.newInstance(pushManager.isPushEnabled(),
                isPushFeatureEnabled, userManager, copyright, version);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, mSettingsFragment, SettingsFragment.TAG).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment reads this flag in its own onResume to pick the push summary.
        mSettingsFragment.setIsPushActivated(pushManager.isPushEnabled());
    }
}
