/*
 * Checks, requests and explains two Android runtime permissions: storage writing and microphone.
 * Each permission is picked by an integer request code and passed to a Unity scene through
 * UnitySendMessage. RequestUserPermission chooses between the system permission dialog and two
 * custom Unity dialogs. It bases that choice on ActivityCompat's rationale flag and on a per-code
 * "refused once" boolean kept in the Activity's default SharedPreferences. The public methods that
 * take an ignored String can then show the system dialog again, or open the app's settings page,
 * for one permission.
 */
package com.telmetra.funtalkinggames;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class UserPermisionsHelper {

    /**
     * These codes are passed to requestPermissions and startActivityForResult, so results returned
     * to the Activity can be matched to the permission they concern.
     */
    public static final int sPERMISSIONS_WRITE_EXTERNAL_STORAGE_CONST = 2000;
    public static final int sPERMISSIONS_MICROPHONE_REQUEST_CONST = 2001;
    boolean explanationDialogShown = false;

    public boolean isExplanationDialogShown() {
        return explanationDialogShown;
    }

    public void setExplanationDialogShown(boolean explanationDialogShown) {
        this.explanationDialogShown = explanationDialogShown;
    }

    private Activity activityInstance = null;
    /**
     * The stored key is this prefix followed by the request code, for example the prefix plus
     * "2001" for the microphone. Each permission therefore keeps its own refused flag.
     */
    private String SP_KEY_USER_REFUSED_PERMISSION_ONCE_PREFIX = "SP_KEY_USER_REFUSED_PERMISSION_ONCE_PREFIX";
    SharedPreferences sp;

    /**
     * Sentinel for a request code that matches neither constant; both dispatching methods stop
     * when they see it.
     */
    private final String userPermissionNotFound = "USER_PERMISSION_NOT_FOUND";

    public UserPermisionsHelper(Activity activityInstance)
    {
        this.activityInstance = activityInstance;

        // Default SharedPreferences persist, so the refused flags survive app restarts.
        sp = PreferenceManager.getDefaultSharedPreferences(this.activityInstance );
    }

    /**
     * Returns false for an unknown code without asking the system. Otherwise it returns true only
     * when checkSelfPermission reports PERMISSION_GRANTED.
     */
    public boolean CheckIfUserPermmisionGranted(int requestCode)
    {
        String permissionName = "";

        if(requestCode == sPERMISSIONS_WRITE_EXTERNAL_STORAGE_CONST)
        {
            permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        else if(requestCode == sPERMISSIONS_MICROPHONE_REQUEST_CONST)
        {
            permissionName = Manifest.permission.RECORD_AUDIO;
        }else{

            permissionName = userPermissionNotFound;
        }

        if(permissionName.equals(userPermissionNotFound))
        {
            return false;
        }

        int permission = ContextCompat.checkSelfPermission( activityInstance, permissionName);

        return permission == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Decides which dialog, if any, to show. If the system asks for a rationale, the refusal is
     * stored and the first Unity dialog is shown. If it does not, an unset flag means a first
     * request and shows the system dialog, while a set flag shows the second Unity dialog.
     */
    public void RequestUserPermission (int requestCode)
    {


        String permissionName = "";

        Log.i("Unity", "mika: " + " RequestUserPermission1");

        if(requestCode == sPERMISSIONS_WRITE_EXTERNAL_STORAGE_CONST)
        {
            Log.i("Unity", "mika: " + " RequestUserPermission2");

            permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        else if(requestCode == sPERMISSIONS_MICROPHONE_REQUEST_CONST)
        {
            Log.i("Unity", "mika: " + " RequestUserPermission3");
            permissionName = Manifest.permission.RECORD_AUDIO;
        }else{

            permissionName = userPermissionNotFound;
        }

        // Unknown codes return here, so no dialog appears and no flag is written.
        if(permissionName.equals(userPermissionNotFound))
        {
            Log.i("Unity", "mika: " + " RequestUserPermission4");

            return;

        }

        //if the user has already seen the dialog once and still refused
        if ( ActivityCompat.shouldShowRequestPermissionRationale(activityInstance, permissionName) )
        {

            Log.i("Unity", "mika: " + " RequestUserPermission5");

            // Storing the flag here lets the else branch later tell a fresh request apart from a
            // permanently blocked one, once the rationale flag goes false again.
            sp.edit().putBoolean(SP_KEY_USER_REFUSED_PERMISSION_ONCE_PREFIX+Integer.toString(requestCode), true).apply();

            ShowBackupDialogIfUserRefused(permissionName, requestCode);

        }
        else
        {
            Log.i("Unity", "mika: " + " RequestUserPermission6");
            //If the user has never refused before, show the system dialog; otherwise "don't ask again" was chosen
            if(sp.getBoolean(SP_KEY_USER_REFUSED_PERMISSION_ONCE_PREFIX+Integer.toString(requestCode), false) == false)
            {
                Log.i("Unity", "mika: " + " RequestUserPermission7");

                ShowSystemDialogForPermission(permissionName, requestCode);

            }
            else
            {
                Log.i("Unity", "mika: " + " RequestUserPermission8");

                ShowBackupDialogIfNotShownAgainChoosen(requestCode);

            }

        }

    }

    /**
     * The request code is handed to the system so its result callback reports which permission was
     * answered.
     */
    private void ShowSystemDialogForPermission(String permissionName, int requestCode)
    {
        ActivityCompat.requestPermissions( activityInstance, new String[]{ permissionName }, requestCode);
    }

    private void ShowBackupDialogIfUserRefused(String permissionName, int requestCode)
    {
        // asks Unity to show the first custom dialog explaining why the permission is needed

       if(requestCode == sPERMISSIONS_WRITE_EXTERNAL_STORAGE_CONST)
        {
            
            // The string argument tells the receiving Unity method which permission the dialog
            // concerns. Any code other than the two constants sends nothing.
            UnityPlayer.UnitySendMessage("Komunikacija", "PrikaziPrviDijalog", "writeExternal");
        }
        else if(requestCode == sPERMISSIONS_MICROPHONE_REQUEST_CONST)
        {
            UnityPlayer.UnitySendMessage("Komunikacija", "PrikaziPrviDijalog", "microphone");
        }
    }

    /**
     * Goes straight to the system dialog, skipping the rationale and stored-flag checks; param1 is
     * ignored.
     */
    public void PozoviPermisijuExternalStorage(String param1)
    {
        Log.i("Unity", "mika: " + " PozoviPermisijuExternalStorage");

        ShowSystemDialogForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, sPERMISSIONS_WRITE_EXTERNAL_STORAGE_CONST);
    }

    /**
     * Same as the storage version, but for RECORD_AUDIO with the microphone code.
     */
    public void PozoviPermisijuMicrophone(String param1)
    {
        Log.i("Unity", "mika: " + " PozoviPermisijuMicrophone");

        ShowSystemDialogForPermission(Manifest.permission.RECORD_AUDIO, sPERMISSIONS_MICROPHONE_REQUEST_CONST);

    }
    private void ShowBackupDialogIfNotShownAgainChoosen(int requestCode)
    {
        // asks Unity to show the second custom dialog, used when the system dialog will no longer appear

        if(requestCode == sPERMISSIONS_WRITE_EXTERNAL_STORAGE_CONST)
        {
            // Same message scheme as the first dialog, sent to a different Unity method; unknown
            // codes send nothing.
            UnityPlayer.UnitySendMessage("Komunikacija", "PrikaziDrugiDijalog", "writeExternal");
        }
        else if(requestCode == sPERMISSIONS_MICROPHONE_REQUEST_CONST)
        {
            UnityPlayer.UnitySendMessage("Komunikacija", "PrikaziDrugiDijalog", "microphone");

        }

    }

    /**
     * Opens this app's details page in system settings so the user can grant the permission by
     * hand. The storage code is used as the request code for the return.
     */
    public void GoToSettingsExternalStorage(String param1)
    {
        Log.i("Unity", "mika: " + " GoToSettingsExternalStorage");

        Intent  appInfoIntent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:"+ activityInstance.getPackageName() );
        appInfoIntent.setData( uri );
        appInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);

        activityInstance.startActivityForResult(appInfoIntent, sPERMISSIONS_WRITE_EXTERNAL_STORAGE_CONST);

    }

    /**
     * Identical to the storage version except that the microphone code marks the activity result.
     */
    public void GoToSettingsMicrophone(String param1)
    {
        Log.i("Unity", "mika: " + " GoToSettingsMicrophone");

        Intent appInfoIntent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:"+ activityInstance.getPackageName() );
        appInfoIntent.setData( uri );
        appInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);

        activityInstance.startActivityForResult(appInfoIntent, sPERMISSIONS_MICROPHONE_REQUEST_CONST);

    }


}
