/*
 * Grants storage permission before the activity starts and checks that the activity then asks for
 * no permission.
 */
package com.renlelix.mobile;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

public class NativeUtilsPermissionTest extends AppTestBase {

    @Override
    protected void beforeStart() {
        // beforeStart runs before the activity is created, so the grant is in place at start.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void storagePermissionIsNotAskedWhenGranted() {
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
