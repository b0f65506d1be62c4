// Stand-in for the phone's storage, a Robolectric shadow of android.os.Environment. External
// storage reads "mounted", as on a phone. getDataDirectory() is
// laid out as on a phone, so that getDataDirectory() + "/data/<package>/files" is the app's files
// dir: a folder whose data/<package> links to the app's data dir.
package com.meltator.tattoocam.stubs;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class PhoneEnvironment extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }

    /**
     * Returns a folder beside the app's data, not /data as on a phone.
     */
    @Implementation
    protected static File getDataDirectory() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File appData = app.getFilesDir().getParentFile();
        File data = new File(appData.getParentFile(), "phone-data");
        File link = new File(data, "data/" + app.getPackageName());
        if (!Files.isSymbolicLink(link.toPath())) {
            link.getParentFile().mkdirs();
            Files.createSymbolicLink(link.toPath(), appData.toPath());
        }
        return data;
    }
}
