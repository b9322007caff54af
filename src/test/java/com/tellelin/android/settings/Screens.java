package com.tellelin.android.settings;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.testing.SignIn;

import org.robolectric.RuntimeEnvironment;

/** Steps of the settings and push tests: a signed-in user, a tap on a preference row. */
public final class Screens {
    private Screens() {
    }

    /** Signs the user in and loads the user's profile, as the home screen does. */
    public static void signIn(String user, String password) throws Exception {
        SignIn.signIn(user, password);
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        users.retrieveCurrentUser(new UserChangedListener() {
            @Override
            public void onUserInfoUpdated() {
            }

            @Override
            public void onUserInfoUnavailable(int message) {
            }
        });
        SignIn.idleUntil(() -> users.getCurrentUser() != null);
    }

    /** Taps the row of the preference with this key, as the user would. */
    public static void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
