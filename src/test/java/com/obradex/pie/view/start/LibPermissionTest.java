package com.obradex.pie.view.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity's start-up permission request, through the library's PermissionHelper, and the
 * app's exit through AppManager when storage is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LibPermissionTest {

    private static final int DENIED = android.content.pm.PackageManager.PERMISSION_DENIED;
    private static final int GRANTED = android.content.pm.PackageManager.PERMISSION_GRANTED;

    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean hasPermission(MainActivity activity) {
        return ReflectionHelpers.<Boolean>getField(activity, "hasPermission");
    }

    @Test
    public void allGrantedSucceedsWithoutAsking() {
        shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE, permission.ACCESS_COARSE_LOCATION,
                permission.ACCESS_FINE_LOCATION, permission.READ_PHONE_STATE, permission.RECORD_AUDIO,
                permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(hasPermission(activity));
        controller.pause().stop().destroy();
    }

    @Test
    public void refusalFailsAndStorageRefusalExitsTheApp() {
        shadowOf(app).grantPermissions(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION,
                permission.READ_PHONE_STATE, permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Only the missing ones are asked for, under MainActivity's own request code.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(20001, request.requestCode);
        String[] asked = request.requestedPermissions;
        assertArrayEquals(new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA}, asked);

        activity.onRequestPermissionsResult(20001, asked, new int[]{GRANTED, GRANTED});
        assertTrue(hasPermission(activity));

        // Camera refused while storage is held: a failure, but the app stays.
        shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(20001, asked, new int[]{GRANTED, DENIED});
        assertFalse(hasPermission(activity));
        assertFalse(activity.isFinishing());

        // Results for another request code are not ours.
        shadowOf(app).denyPermissions(permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, asked, new int[]{GRANTED, GRANTED});
        assertFalse(hasPermission(activity));

        // An interrupted request (an empty answer) is no grant: storage is missing, so every screen
        // is finished and the process is ended.
        activity.onRequestPermissionsResult(20001, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        controller.pause().stop().destroy();
    }
}
