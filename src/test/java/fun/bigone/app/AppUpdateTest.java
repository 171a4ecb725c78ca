package fun.bigone.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.incremental.IncrementalManager;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The platform's own archive parser checks the update's package, versionCode and v2/v3 signature.
 * Two host gaps of Robolectric are filled for it: the verifier reads the archive through pread
 * (the JVM cannot map it the way MemoryMappedFileDataSource does), and SigningInfo reports its
 * real signing details instead of Robolectric's empty shadow.
 */
@Config(shadows = {AppUpdateTest.ReadArchive.class, AppUpdateTest.RealSigningInfo.class})
public class AppUpdateTest extends StandInTest {
    // Both failure cases in the failure test expect this exact toast text, and they compare it
    // with equals, so any change to the app's wording must also be made here.
    private static final String FAILED = "Could not download or verify the update. Your installed version is still available.";

    // IncrementalManager is outside the public SDK stubs, which is why isInAndroidSdk is false.
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class ReadArchive {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            // The answer is true for every descriptor, whatever file it belongs to, so every
            // archive parsed under these tests is read this way.
            return true;
        }
    }

    // Declaring an empty shadow replaces Robolectric's default SigningInfo shadow, so the real
    // constructor and getters run; signedBy relies on this when it builds a SigningInfo.
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {}

    @Before
    public void installedSigner() throws Exception {
        signedBy("target/update/signer.p12", "update");
    }

    @After
    public void withdraw() {
        // Withdrawing keeps a published update from leaking into the next test;
        // theSameVersionCodeIsUpToDate never publishes and expects no offer.
        backend.updates.withdraw();
    }

    @Test
    public void exploreCheckOffersTheUpdateThenDownloadsVerifiesAndHandsItToTheInstaller() throws Exception {
        // launched() waits out the automatic check made at launch. That check runs before publish,
        // so only the explicit check below finds the update.
        NativeHomeActivity activity = launched();
        backend.updates.publish();
        // Granting install permission up front sends the download straight to
        // ACTION_INSTALL_PACKAGE instead of the settings detour covered by the last test.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        checkFromExplore(activity);
        AlertDialog offer = offer();
        assertEquals("Version 1.1 is available. BigOne will download it here, then Android will ask you to install it.",
                shadowOf(offer).getMessage().toString());
        download(offer);
        Intent install = started();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The data URI comes from the app's own provider, so the installer can open it only with
        // the read grant; the provider must also report the package-archive MIME type.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("fun.bigone.app.updates", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(install.getData()));
        try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
            // A byte-for-byte match with what the backend served shows the installer gets the
            // downloaded file unchanged.
            assertArrayEquals(backend.updates.served, apk.readAllBytes());
        }
    }

    @Test
    public void theSameVersionCodeIsUpToDate() {
        NativeHomeActivity activity = launched();
        checkFromExplore(activity);
        // No update is published here, so the check finds the installed versionCode and the result
        // is only a toast, with no dialog.
        waitFor(() -> "BigOne is up to date.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWrongChecksumOrAnotherSignerEndsInTheFailureToastAndDeletesTheFile() throws Exception {
        NativeHomeActivity activity = launched();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File updates = new File(activity.getCacheDir(), NativeAppUpdater.DIRECTORY);
        backend.updates.publish();
        // Flipping the low bit of byte 100 after publishing corrupts the served archive, for
        // example 0x41 becomes 0x40, so verification of the download has to fail.
        backend.updates.served[100] ^= 1;
        checkFromExplore(activity);
        download(offer());
        // The wait needs both the toast and a cleared BUSY flag. The directory listing below
        // relies on the file being gone by the time the task ends.
        waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()) && !busy());
        assertEquals(0, updates.list().length);

        backend.updates.publish();
        signedBy("target/standin-tls.p12", "standin");
        // Clearing the toasts stops the FAILED toast from the first case from satisfying the next
        // wait.
        ShadowToast.reset();
        checkFromExplore(activity);
        download(offer());
        waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()) && !busy());
        assertEquals(0, updates.list().length);
        // Neither failure may start the installer or any other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionSettingsOpenAndTheDownloadResumesOnReturn() throws Exception {
        // Publishing before launch lets the automatic launch check show the offer itself. Install
        // permission is left ungranted.
        backend.updates.publish();
        ActivityController<NativeHomeActivity> controller = launch();
        // Without install permission, tapping Download shows the permission dialog instead of
        // starting the installer.
        download(offer());
        AlertDialog permission = showing("Allow BigOne to install its update");
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The package: URI opens this app's own entry in the unknown-sources settings.
        assertEquals(Uri.parse("package:fun.bigone.app"), settings.getData());
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands in for the return from settings; the pending download
        // carries on after resume and ends in the install intent.
        controller.pause().resume();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started().getAction());
    }

    /** Launches the app and waits for its automatic update check to end. */
    private static NativeHomeActivity launched() {
        NativeHomeActivity activity = launch().get();
        waitFor(() -> !busy());
        return activity;
    }

    /** Reports the certificate in the key store as the installed package's signer. */
    private static void signedBy(String store, String alias) throws Exception {
        // Both stores used by the tests open with the password "standin"; the alias picks the
        // certificate inside.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, "standin".toCharArray());
        }
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        // Replacing signingInfo on the package info that the shadow PackageManager keeps for
        // fun.bigone.app sets the signer that the downloaded archive is compared against.
        shadowOf(manager).getInternalMutablePackageInfo("fun.bigone.app").signingInfo = new SigningInfo(3,
                List.of(new Signature(keys.getCertificate(alias).getEncoded())), null, null);
    }

    /** Explore (the page answers its event with /app/native-settings), then Check for updates. */
    private static void checkFromExplore(NativeHomeActivity activity) {
        View window = activity.getWindow().getDecorView();
        ((View) withText(window, "Explore").getParent()).performClick();
        explore(activity, 4);
    }

    /** The offer dialog, once a check has shown it. */
    private static AlertDialog offer() {
        return showing("Update BigOne");
    }

    private static AlertDialog showing(String title) {
        // All three conditions are needed: a dialog exists, it is showing, and it has the given
        // title. The title check keeps an earlier dialog that is still the latest from matching.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void download(AlertDialog offer) {
        // An offer can show while the check that produced it still holds BUSY, so the click waits
        // for the flag to clear.
        waitFor(() -> !busy());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Intent started() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each intent, so the one-element array keeps the intent
        // the wait found instead of fetching it a second time.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** NativeAppUpdater's one-task-at-a-time flag: a check or download still running. */
    private static boolean busy() {
        try {
            // BUSY is a private static AtomicBoolean. A failed lookup becomes an AssertionError,
            // so renaming the field fails the tests instead of making busy() quietly answer false.
            Field busy = NativeAppUpdater.class.getDeclaredField("BUSY");
            busy.setAccessible(true);
            return ((AtomicBoolean) busy.get(null)).get();
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
