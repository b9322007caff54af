/*
 * Drives HomeActivity under Robolectric for users signed in through SignIn, and checks what the
 * camera and record pages show and which activities they start. Each test gets its screen from
 * home(), which waits until the camera page has an adapter or shows a snackbar. The helpers
 * page(), rows() and snackbars() then read the live view tree, and waitFor() advances the main
 * looper until asynchronous loads settle. Filter choices go through the shared FilterManager
 * instance, so the filter test saves its selection before home() and the first load already sees
 * it.
 */
package com.tellelin.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.player.PlayerActivity;
import com.tellelin.android.testing.SignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The home screen through HomeActivity, signed in against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Row icons that rows() checks, in this order. Each visible one is reported by its resource
     * entry name without "_enabled", so R.id.ptz_enabled adds " ptz". This order fixes the order
     * of icons in the expected row strings.
     */
    private static final int[] ICONS = {R.id.ptz_enabled, R.id.audio_output_enabled, R.id.audio_input_enabled,
            R.id.output_enabled, R.id.heatmap_enabled, R.id.people_counter_enabled};
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Ends the session after every test, so no test inherits the previous one's login or user.
        SignIn.signOut();
    }

    @Test
    public void operatorSeesCamerasWithStatusAndCapabilitiesAndPullsToRefresh() throws Exception {
        HomeActivity home = home("operator");
        ListView list = page(home, 0);
        // Each entry is the camera name, then " grey" if its name is drawn in R.color.gray, "
        // thumb" if a thumbnail URL was set, then its visible icons; Parking is grey and has no
        // thumbnail.
        assertEquals("[Entrance thumb ptz audio_output audio_input output people_counter, "
                + "Checkout thumb audio_input heatmap, Parking grey ptz, Hall thumb output heatmap people_counter]", rows(list));

        refresh(home);
        // A pull drops the current adapter at once, so the list is empty until the reload arrives;
        // the wait needs both a new adapter and the spinner stopped.
        assertNull(list.getAdapter());
        SwipeRefreshLayout swipe = home.findViewById(R.id.camera_swipe_refresh_layout);
        waitFor(() -> list.getAdapter() != null && !swipe.isRefreshing());
        assertEquals(4, list.getAdapter().getCount());

        // Position and id 3 pick the fourth row. getNextStartedActivityForResult only sees
        // activities started for a result, so a plain startActivity would not be found here.
        list.performItemClick(null, 3, 3);
        Intent player = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(4L, player.getLongExtra("BUNDLE_TAG_CAMERA_ID", -1));
        assertEquals(Csts.MediaType.CAMERA, player.getSerializableExtra("BUNDLE_TAG_MEDIATYPE"));
    }

    @Test
    public void vspAdminGetsNoRightsInsteadOfVideo() throws Exception {
        HomeActivity home = home("vspadmin");
        // The camera is parsed from JSON holding only cameraId 4, so the no-rights check must not
        // depend on other camera fields.
        home.onCameraSelected(new Gson().fromJson("{\"cameraId\":4}", CameraTO.class));
        waitFor(() -> snackbars(home).equals(Collections.singletonList(home.getString(R.string.no_rights_for_viewing_images))));
        // The lookup returns null when no started intent targets PlayerActivity, so the user's
        // role blocks playback entirely.
        assertNull(SignIn.nextStarted(i -> PlayerActivity.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void liveViewerHasOnlyCamerasWithoutCapabilityIcons() throws Exception {
        HomeActivity home = home("viewer");
        // The viewer's pager has a single page, so there is no record tab.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.homeViewPager)).getAdapter().getCount());
        // The same four cameras as for the operator, with names, grey state and thumbnails
        // unchanged, but no icon is visible on any row.
        assertEquals("[Entrance thumb, Checkout thumb, Parking grey, Hall thumb]", rows(page(home, 0)));
    }

    @Test
    public void emptyFilteredListOffersTheFilterAndNoNetworkStaysToldUntilAListComes() throws Exception {
        FilterManager filter = FilterManager.getInstance(app);
        // Selecting only the CUSTOMER_SITE node 211 leaves the operator with no cameras, so the
        // empty-with-filter snackbar appears instead of a list.
        filter.saveSelectedGroups(Collections.singletonList(node(211, "CUSTOMER_SITE")), Collections.emptyList());
        HomeActivity home = home("operator");
        assertEquals(Collections.singletonList(app.getString(R.string.camera_list_empty_with_filter)), snackbars(home));
        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The snackbar's action opens the filter screen for a result with request code 100.
        assertEquals(100, shadowOf(home).getNextStartedActivityForResult().requestCode);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network is kept so that it can be restored later; setting it to null makes
        // the shadowed device look offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The filter is cleared first, so the load after the network returns brings the full list
        // rather than another empty one.
        filter.restoreDefaultSettings();
        refresh(home);
        waitFor(() -> snackbars(home).equals(Collections.singletonList(app.getString(R.string.no_network_connection))));

        // Restoring the network and broadcasting CONNECTIVITY_ACTION must make the screen reload
        // on its own, with no second pull, and drop the no-network snackbar.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> page(home, 0).getAdapter() != null && snackbars(home).isEmpty());
        assertEquals(4, page(home, 0).getAdapter().getCount());
    }

    @Test
    public void operatorOpensARecordAndAFilterWithoutRecordsIsTold() throws Exception {
        HomeActivity home = home("operator");
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(1).select();
        // Page 1 has its own list, which loads only after its tab is selected, hence the wait.
        ListView records = page(home, 1);
        waitFor(() -> records.getAdapter() != null);
        assertEquals(3, records.getAdapter().getCount());
        records.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult player = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        assertEquals(Csts.MediaType.RECORD, player.intent.getSerializableExtra("BUNDLE_TAG_MEDIATYPE"));
        // The record travels in the intent as a serialized RecordTO, not as an id.
        assertEquals("Intrusion at the entrance", ((RecordTO) player.intent.getSerializableExtra("BUNDLE_TAG_RECORDDTO")).getName());

        // Saving a filter does not reload the list by itself. The filter screen is opened from the
        // menu, and its result returned as RESULT_OK with null data, so that the record page
        // reloads under the new filter.
        FilterManager.getInstance(app).saveSelectedGroups(Collections.singletonList(node(211, "CUSTOMER_SITE")), Collections.emptyList());
        shadowOf(home).clickMenuItem(R.id.action_filter);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> snackbars(home).equals(Collections.singletonList(app.getString(R.string.record_list_empty))));
    }

    // ---- helpers

    private static OrganizationGroupTreeTO node(long id, String type) {
        // Builds a tree node with only organizationId and type set; Gson leaves all other fields
        // unset.
        return new Gson().fromJson("{\"organizationId\":" + id + ",\"type\":\"" + type + "\"}", OrganizationGroupTreeTO.class);
    }

    /** A pull on the camera list. */
    private static void refresh(HomeActivity home) throws Exception {
        SwipeRefreshLayout swipe = home.findViewById(R.id.camera_swipe_refresh_layout);
        // setRefreshing(true) does not notify the refresh listener, so both steps of a real pull
        // are done here. The listener comes from SwipeRefreshLayout's private mListener, which has
        // no getter.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
    }

    /** HomeActivity as the login screen opens it for the user, once the camera page has loaded. */
    public static HomeActivity home(String user) throws Exception {
        // The password is the user name plus "-pw". startedHome gives the intent with which
        // LoginActivity started HomeActivity.
        Intent intent = SignIn.startedHome(SignIn.signIn(user, user + "-pw"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The wait accepts either an adapter or a snackbar, because a load may end in a message
        // alone, as with the empty filter or no network.
        waitFor(() -> page(home, 0) != null && (page(home, 0).getAdapter() != null || !snackbars(home).isEmpty()));
        return home;
    }

    /** The list of the pager's page (0 cameras, 1 records), null before its view exists. */
    public static ListView page(HomeActivity home, int position) {
        // page() is called again on every waitFor round, so each check sees the fragment's current
        // view.
        ListFragment fragment = (ListFragment) ((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.homeViewPager)).getAdapter()).getItem(position);
        // The fragment's view is null before it has been created.
        return fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** Each camera row as shown: name, grey when disconnected, thumbnail requested, visible icons. */
    public static String rows(ListView list) throws Exception {
        List<String> rows = new ArrayList<>();
        int gray = list.getResources().getColor(R.color.gray);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so no
            // recycled row keeps state from another camera.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.name);
            StringBuilder s = new StringBuilder(name.getText());
            s.append(name.getCurrentTextColor() == gray ? " grey" : "");
            // The thumbnail view's private mUrl is read by reflection; a non-null value means a
            // URL was set for the row.
            s.append(field(row.findViewById(R.id.thumbnail), "mUrl") != null ? " thumb" : "");
            for (int id : ICONS) {
                if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                    s.append(" ").append(row.getResources().getResourceEntryName(id).replace("_enabled", ""));
                }
            }
            rows.add(s.toString());
        }
        // List.toString joins the rows as "[a, b]", the form the expected strings use.
        return rows.toString();
    }

    /** Texts of the Snackbars on screen. */
    public static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Walks the whole window from the decor view, because snackbars are attached outside the
        // activity's content layout.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also requires every ancestor to be visible, so a snackbar still attached but
        // hidden is not counted. With no snackbar the list is empty.
        if (view.getId() == android.support.design.R.id.snackbar_text && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper, its clock going on (layouts, animations), until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round runs 10 ms of main-looper time and then sleeps 10 ms of real time, so that
        // background threads such as network calls can progress. At most 1000 rounds cap the wait
        // at about 10 seconds, and a condition that already holds runs nothing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that becomes true on the last
        // round still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting");
    }

    public static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
