package stubs;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the assets an app packs into its APK (the kit reads server.conf from them): the
 * file goes under assets/ in a package of its own, which the app's AssetManager takes as it takes
 * an installed APK. Robolectric gives each test a new application, and with it new assets.
 */
public final class AppAssets {

    private AppAssets() {
    }

    public static void add(Context app, String name, String text) throws IOException {
        File apk = File.createTempFile("assets", ".apk", app.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        app.getAssets().addAssetPath(apk.getPath());
    }
}
