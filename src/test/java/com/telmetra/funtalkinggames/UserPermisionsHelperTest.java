/*
 * Checks UserPermisionsHelper on a Robolectric activity, with request code 2000 paired with
 * WRITE_EXTERNAL_STORAGE and 2001 with RECORD_AUDIO, as the assertions show. Each test sets grant
 * and rationale state through the shadows, calls the helper, then reads back the last permission
 * request, activities started for result, and the messages UnityPlayer logged under the "Unity"
 * tag. JUnit creates a new instance per test method, so the field initializers give each test its
 * own activity and helper.
 */
package com.telmetra.funtalkinggames;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserPermisionsHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowActivity shadowActivity = shadowOf(activity);
    private final UserPermisionsHelper helper = new UserPermisionsHelper(activity);

    /** The messages that reached the game, as the UnityPlayer stand-in logs them. */
    private static List<String> sentToUnity() {
        // substring(17) drops the 17-character "UnitySendMessage " prefix, leaving "gameObject
        // method message" as each expected entry is written.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("UnitySendMessage ")).map(msg -> msg.substring(17)).toList();
    }

    private void assertAsked(String permission, int requestCode) {
        // Both checks read only the most recent request, so earlier ones are not examined here.
        assertArrayEquals(new String[] {permission}, shadowActivity.getLastRequestedPermission().requestedPermissions);
        assertEquals(requestCode, shadowActivity.getLastRequestedPermission().requestCode);
    }

    @Test
    public void checksEachPermissionByItsCode() {
        assertFalse(helper.CheckIfUserPermmisionGranted(2001));
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertTrue(helper.CheckIfUserPermmisionGranted(2001));
        assertFalse(helper.CheckIfUserPermmisionGranted(2000));
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(helper.CheckIfUserPermmisionGranted(2000));
        // Even with both permissions granted, a code other than 2000 or 2001 yields false.
        assertFalse(helper.CheckIfUserPermmisionGranted(1999));
    }

    @Test
    public void requestAsksSystemThenExplainsRefusalThenDontAskAgain() {
        helper.RequestUserPermission(2001);
        assertAsked(RECORD_AUDIO, 2001);
        // Kept so the end of the test can show that no later call made another system request.
        Object asked = shadowActivity.getLastRequestedPermission();

        // The user refused: Android shows a rationale now.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // With a rationale due for both permissions, the expected result is a message to the game
        // for each instead of a new system request.
        helper.RequestUserPermission(2001);
        helper.RequestUserPermission(2000);
        // The key is "SP_KEY_USER_REFUSED_PERMISSION_ONCE_PREFIX" followed by the request code,
        // here 2001.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("SP_KEY_USER_REFUSED_PERMISSION_ONCE_PREFIX2001", false));

        // "Don't ask again": no rationale, and the stored flag tells it from a first request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        // A fresh helper still finds the flag in the default shared preferences, so the stored
        // state outlives the instance that wrote it.
        new UserPermisionsHelper(activity).RequestUserPermission(2001);
        // Code 1999 adds no message to the list checked below.
        helper.RequestUserPermission(1999);
        assertEquals(List.of("Komunikacija PrikaziPrviDijalog microphone", "Komunikacija PrikaziPrviDijalog writeExternal",
                "Komunikacija PrikaziDrugiDijalog microphone"), sentToUnity());
        // The same request object as after the first call means none of the later calls reached
        // the system dialog.
        assertSame(asked, shadowActivity.getLastRequestedPermission());
    }

    @Test
    public void askSystemDirectlyEvenAfterRefusal() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // This call expects a message to the game rather than a system request, and the following
        // calls still ask the system directly with their matching codes.
        helper.RequestUserPermission(2001);
        helper.PozoviPermisijuMicrophone("x");
        assertAsked(RECORD_AUDIO, 2001);
        helper.PozoviPermisijuExternalStorage("x");
        assertAsked(WRITE_EXTERNAL_STORAGE, 2000);
    }

    private void assertOpenedSettings(int requestCode) {
        // Each call takes the oldest queued start, so assertions must follow the order of the
        // settings calls.
        IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The data URI names this app's own package, "package:" plus getPackageName().
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(requestCode, started.requestCode);
    }

    @Test
    public void goToSettingsOpensThisAppsDetailsForResult() {
        helper.GoToSettingsExternalStorage("x");
        assertOpenedSettings(2000);
        helper.GoToSettingsMicrophone("x");
        assertOpenedSettings(2001);
    }
}
