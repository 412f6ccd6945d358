/*
 * Checks under Robolectric that the C2D_MESSAGE constant names a permission declared by the app's
 * own package with signature protection, which limits holders to apps signed with the same
 * certificate.
 */
package com.pushwoosh;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void c2dMessageIsTheSignaturePermissionTheManifestDeclares() throws PackageManager.NameNotFoundException {
        final Context context = RuntimeEnvironment.getApplication();
        // If the manifest does not declare the permission, this call throws NameNotFoundException
        // and the test fails.
        final PermissionInfo info = context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);

        assertEquals(context.getPackageName(), info.packageName);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
    }
}
