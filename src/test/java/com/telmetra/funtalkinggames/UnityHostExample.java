/*
 * Drives UserPermisionsHelper from a script of steps read from the "calls" system property,
 * running on a Robolectric activity and printing each step and what follows from it. A step either
 * invokes a public helper method found by name through reflection, or answers a pending permission
 * request by setting the shadow application's grant state and delivering a result to the activity.
 * After every step, all activities started for result are drained from the shadow. A
 * permission-request intent found there becomes the pending dialog that the next answer word
 * replies to.
 */
package com.telmetra.funtalkinggames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part: creates the helper with an activity, calls its public methods by name
 * as Unity does, and answers the permission dialog as a person would. The steps come from the
 * system property "calls", separated by ';': "MethodName argument", or grant, deny or never.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output, including the lines logged under the "Unity" tag, to
        // standard output so the run shows them.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        UserPermisionsHelper helper = new UserPermisionsHelper(activity);
        Intent dialog = null;

        // With the property unset, "" splits to one empty step, which goes to call with an empty
        // name and prints "no such method or answer".
        for (String step : System.getProperty("calls", "").split(";")) {
            // The limit of 2 keeps everything after the first whitespace run as one argument, so
            // "RequestUserPermission 2001" gives ["RequestUserPermission", "2001"].
            String[] words = step.trim().split("\\s+", 2);
            System.out.println("> " + step.trim());
            // An answer word counts only while a dialog is pending; otherwise it is passed to call
            // as a method name.
            if (dialog != null && words[0].matches("grant|deny|never")) {
                // deny leaves Android to show a rationale next time; never ("don't ask again") does not.
                String[] permissions = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    if (words[0].equals("grant")) {
                        shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
                    } else {
                        shadowOf(activity.getApplication()).denyPermissions(permissions[i]);
                        shadowOf(activity.getPackageManager())
                                .setShouldShowRequestPermissionRationale(permissions[i], words[0].equals("deny"));
                    }
                    // Reading the state back gives PERMISSION_GRANTED or PERMISSION_DENIED for
                    // each name, so results match what was just set.
                    results[i] = activity.checkSelfPermission(permissions[i]);
                }
                // Replies to the stored request intent with the permission names and grant results
                // under the same extras the system permission screen returns.
                shadowActivity.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                // Once cleared, a second answer without a new request is treated as a method name.
                dialog = null;
            } else {
                call(helper, words);
            }

            IntentForResult started;
            // Empties the queue of activities started for result, so a step that starts several
            // reports them all; if more than one permission request appears, only the last stays
            // pending.
            while ((started = shadowActivity.getNextStartedActivityForResult()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                    dialog = started.intent;
                    System.out.println("  permission dialog for " + Arrays.toString(dialog.getStringArrayExtra(
                            PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " with request code " + started.requestCode);
                } else {
                    System.out.println("  started for result: " + started.intent.getAction() + " "
                            + started.intent.getData() + " with request code " + started.requestCode);
                }
            }
        }
    }

    /**
     * Invokes the first public method, inherited ones included, whose name equals words[0] in
     * getMethods order; overloads are not told apart.
     */
    private static void call(UserPermisionsHelper helper, String[] words) throws Exception {
        for (Method method : UserPermisionsHelper.class.getMethods()) {
            if (!method.getName().equals(words[0])) {
                continue;
            }
            Object[] arguments = new Object[method.getParameterCount()];
            if (arguments.length == 1) {
                // A missing argument becomes "", which Integer.valueOf rejects with a
                // NumberFormatException for an int parameter, while a boolean parameter gets
                // false.
                String argument = words.length > 1 ? words[1] : "";
                Class<?> type = method.getParameterTypes()[0];
                arguments[0] = type == int.class ? Integer.valueOf(argument)
                        : type == boolean.class ? Boolean.valueOf(argument) : argument;
            }
            Object result = method.invoke(helper, arguments);
            // Void methods print nothing after the call.
            if (method.getReturnType() != void.class) {
                System.out.println("  returned " + result);
            }
            return;
        }
        // Reached only when no public method has that name.
        System.out.println("  no such method or answer");
    }
}
