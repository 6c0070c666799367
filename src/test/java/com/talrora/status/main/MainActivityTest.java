/*
 * Runs MainActivity under Robolectric against real files in emulated external storage: the Status
 * tab reads WhatsApp/Media/.Statuses and saved copies land in SavedStatus. Each test writes its
 * files first, then start() builds the activity and flushes the main looper, and the helpers
 * switch tabs, find rows by title, tap views and idle again so each assertion sees settled UI.
 * Started intents are read back from the shadow activity, permission answers are fed in as an
 * activity result, and thumbnail decoding runs on the calling thread through RxJavaPlugins.
 */
package com.talrora.status.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talrora.status.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app from its launcher activity as a user would, on files under external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {

    private File statuses;
    /**
     * Not created by setUp, so tests can check that a download makes it and that its absence shows
     * the empty view.
     */
    private File saved;
    /**
     * Set by start(); every helper that reads the pager, intents or toasts needs it, so start()
     * must come first.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider keeps the roots it read in a static cache, but each test has its own
        // external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so access must be lifted before the map can be read and cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Thumbnails decode on the io scheduler; running it in place keeps the tests in step.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        saved = new File(Environment.getExternalStorageDirectory(), "SavedStatus");
        // mkdirs returns false when the folder already exists, so this also fails if storage was
        // not fresh.
        assertTrue(statuses.mkdirs());
    }

    @After
    public void tearDown() {
        // RxJavaPlugins handlers are static, so without this reset the trampoline or a queuing
        // executor would stay in place for later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void opensOnStatusAndDownloadsTabsUnderTheActionBar() {
        start(true);
        assertTrue(activity.getSupportActionBar().isShowing());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Status", pager.getAdapter().getPageTitle(0));
        assertEquals("Downloads", pager.getAdapter().getPageTitle(1));
    }

    @Test
    public void statusTabListsTheFolderButNomedia() throws IOException {
        // The test expects the title Status_photo, so the name is kept only up to its first dot.
        image(statuses, "photo.1.jpg");
        video(statuses, "clip.mp4", 95500);
        // .nomedia, the extensionless noext and the subfolder must not become rows, leaving 2 of
        // the 5 entries.
        file(statuses, ".nomedia", 0);
        file(statuses, "noext", 1);
        assertTrue(new File(statuses, "folder").mkdir());
        start(true);
        View tab = tab(0);
        // getChildCount counts only laid-out rows; the tall h1200dp screen from @Config lets every
        // row in these tests be laid out at once.
        assertEquals(2, list(tab).getChildCount());
        assertEquals(View.GONE, tab.findViewById(R.id.empty).getVisibility());

        View photo = row(tab, "Status_photo");
        assertTrue(text(photo, R.id.size).startsWith("Size: "));
        assertEquals(R.drawable.ic_image, badge(photo));
        assertEquals(View.GONE, photo.findViewById(R.id.duration).getVisibility());
        // The thumbnail is the decoded file, no longer the placeholder.
        ImageView icon = photo.findViewById(R.id.icon);
        // A drawable decoded from a file has no resource id, reported by the shadow as -1, while a
        // placeholder would report its R.drawable id.
        assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, photo.findViewById(R.id.share).getVisibility());

        View clip = row(tab, "Status_clip");
        // 95500 ms is 95.5 s; the half second is dropped and 95 s shows as 1 minute 35 seconds.
        assertEquals("1:35", text(clip, R.id.duration));
        assertEquals(R.drawable.ic_video, badge(clip));

        // The pager detaches a page and attaches it again with a new view; the rows stay single.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // A synchronous detach and attach destroys and recreates the fragment's view, so
        // onCreateView runs again on the same instance; the adapter count of 2 shows rows are not
        // appended a second time.
        activity.getSupportFragmentManager().beginTransaction().detach(page).attach(page).commitNow();
        assertEquals(2, list(tab(0)).getAdapter().getItemCount());
    }

    @Test
    public void aReboundRowShowsItsOwnThumbnail() throws IOException {
        image(statuses, "a.png");
        // b.png is 20 px wide against the 40 px of image(), so the final icon width tells whose
        // decode the row kept.
        try (FileOutputStream out = new FileOutputStream(new File(statuses, "b.png"))) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start(true);
        RecyclerView list = list(tab(0));
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(tab(0), "Status_a"));
        // The test reads a's position and uses 1 - a for b, the other of the only two rows.
        int a = holder.getAdapterPosition();
        // Scrolling binds the holder again before its first decode is done, which ends last.
        List<Runnable> decodes = new ArrayList<>();
        // Schedulers.from turns decodes::add into an executor, so each decode is queued instead of
        // run and the test picks their order.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(decodes::add));
        list.getAdapter().bindViewHolder(holder, a);
        list.getAdapter().bindViewHolder(holder, 1 - a);
        // Index 1 is b's decode from the second bind and 0 the stale one for a, so the stale
        // result finishes last; this assumes each bind queues exactly one decode.
        decodes.get(1).run();
        decodes.get(0).run();
        idle();
        ImageView icon = holder.itemView.findViewById(R.id.icon);
        // Width 20 means b's thumbnail stayed and a's late decode was not shown on the holder now
        // bound to b.
        assertEquals(20, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void emptyOrMissingFoldersShowTheEmptyView() {
        start(true);
        assertEquals(View.VISIBLE, tab(0).findViewById(R.id.empty).getVisibility());
        // Listing the Status tab must not create SavedStatus, so the Downloads tab below is opened
        // with the folder still missing.
        assertFalse(saved.exists());
        assertEquals(View.VISIBLE, tab(1).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void permissionIsAskedUntilGranted() throws IOException {
        image(statuses, "photo.jpg");
        start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the low 16 bits are compared, so a code the support library has combined with a
        // fragment index in the upper bits still matches 111.
        assertEquals(111, request.requestCode & 0xffff);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        // After a plain denial the system lets the app ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag true the denial is not final, and the test expects a toast
        // followed by a new request.
        answer(request, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.message_permission), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A different request object proves a second request was made, not the first one read
        // again.
        assertNotSame(request, again);
        // Until permission is granted the Status tab lists nothing, even though photo.jpg exists.
        assertEquals(0, list(tab(0)).getChildCount());

        answer(again, PackageManager.PERMISSION_GRANTED);
        // row throws when the row is missing, so this line alone checks that the list loads after
        // the grant.
        row(tab(0), "Status_photo");
    }

    @Test
    public void permissionDeniedForGoodIsNotAskedAgain() {
        start(false);
        // The rationale flag keeps its default false here, which the test treats as a denial for
        // good.
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.message_permission), ShadowToast.getTextOfLatestToast());
        // answer already took the first permission intent off the queue, so null means no second
        // request was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingARowOpensTheFileInBothTabs() throws IOException {
        image(statuses, "photo.jpg");
        // A file in SavedStatus keeps its name as title: Status_clip.mp4 shows as Status_clip with
        // no second prefix.
        video(saved, "Status_clip.mp4", 1000);
        start(true);
        tap(row(tab(0), "Status_photo"));
        assertView("image/*", "photo.jpg");
        tap(row(tab(1), "Status_clip"));
        assertView("video/*", "Status_clip.mp4");
    }

    @Test
    public void downloadButtonSavesACopy() throws IOException {
        File photo = image(statuses, "photo.jpg");
        start(true);
        tap(row(tab(0), "Status_photo").findViewById(R.id.download));
        // The copy is named Status_ plus the name before the first dot, with the original
        // extension.
        assertSameContent(photo, new File(saved, "Status_photo.jpg"));
        assertEquals(activity.getString(R.string.message_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickShowInStatusTabPlaysSavesAndShares() throws IOException {
        File clip = video(statuses, "clip.mp4", 1000);
        start(true);
        // Tapping the thumbnail opens the quick-show dialog.
        View dialog = quickShow(row(tab(0), "Status_clip"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.download).getVisibility());

        tap(dialog.findViewById(R.id.play));
        assertView("video/*", "clip.mp4");
        tap(dialog.findViewById(R.id.download));
        assertSameContent(clip, new File(saved, "Status_clip.mp4"));
        // Deleting the copy makes the next check prove that share itself saves the file again
        // before sharing it.
        assertTrue(new File(saved, "Status_clip.mp4").delete());
        tap(dialog.findViewById(R.id.share));
        assertSameContent(clip, new File(saved, "Status_clip.mp4"));
        // What is shared is the copy in SavedStatus, not the file under .Statuses.
        assertShared("Status_clip.mp4");
    }

    @Test
    public void quickShowInDownloadsTabSharesTheSavedFileWhole() throws IOException {
        File photo = image(saved, "Status_photo.jpg");
        // Read before start so the final comparison shows sharing left the saved file's bytes
        // whole.
        byte[] before = Files.readAllBytes(photo.toPath());
        start(true);
        View dialog = quickShow(row(tab(1), "Status_photo"));
        // For an image the dialog hides play, and in the Downloads tab it hides download too.
        assertEquals(View.GONE, dialog.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.download).getVisibility());
        tap(dialog.findViewById(R.id.share));
        assertArrayEquals(before, Files.readAllBytes(photo.toPath()));
        assertShared("Status_photo.jpg");
    }

    @Test
    public void downloadsTabListsTheSavedFilesEachTimeItShows() throws IOException {
        image(saved, "Status_photo.jpg");
        start(true);
        View photo = row(tab(1), "Status_photo");
        // In the Downloads tab the download button shows the remove drawable and asks to delete.
        assertEquals(R.drawable.remove, shadowOf(((ImageView) photo.findViewById(R.id.img_download))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.share).getVisibility());

        // Added after the tab was first listed, so only a reload can show it.
        image(saved, "Status_other.png");
        // Switching to the Status tab and back shows the Downloads tab again, which must reread
        // the folder.
        tab(0);
        assertEquals(2, list(tab(1)).getChildCount());
        row(tab(1), "Status_other");
    }

    @Test
    public void removeAsksThenDeletesTheFileAndRow() throws IOException {
        File photo = image(saved, "Status_photo.jpg");
        start(true);
        View tab = tab(1);
        tap(row(tab, "Status_photo").findViewById(R.id.download));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.question_delete), ask.getContentView().getText().toString());
        // Negative keeps both the file and its row.
        tap(ask.getActionButton(DialogAction.NEGATIVE));
        assertTrue(photo.exists());
        assertEquals(1, list(tab).getChildCount());

        tap(row(tab, "Status_photo").findViewById(R.id.download));
        // Positive deletes the file, drops the row, shows the empty view once none is left, and
        // toasts success.
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertFalse(photo.exists());
        assertEquals(0, list(tab).getChildCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty).getVisibility());
        assertEquals(activity.getString(R.string.message_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonSharesTheSavedFile() throws IOException {
        image(saved, "Status_photo.jpg");
        start(true);
        tap(row(tab(1), "Status_photo").findViewById(R.id.share));
        assertShared("Status_photo.jpg");
    }

    @Test
    public void durationsAreMinutesAndSecondsOrHoursFirst() throws IOException {
        // Each pair is a duration in ms and its text: 3725000 ms is 3725 s, or 1 h 2 min 5 s, so
        // 1:02:05; leading minutes and hours are not padded, as 65000 gives 1:05 and 36005000
        // gives 10:00:05.
        String[][] cases = {{"65000", "1:05"}, {"600000", "10:00"}, {"3725000", "1:02:05"},
                {"4210000", "1:10:10"}, {"3670000", "1:01:10"}, {"36005000", "10:00:05"}};
        for (String[] c : cases) {
            // Each video is named after its duration so its row, Status_v plus the millis, can be
            // found below.
            video(statuses, "v" + c[0] + ".mp4", Integer.parseInt(c[0]));
        }
        start(true);
        for (String[] c : cases) {
            assertEquals(c[1], text(row(tab(0), "Status_v" + c[0]), R.id.duration));
        }
    }

    @Test
    public void sizesTakeTheLargestUnitReached() throws IOException {
        file(statuses, "b.jpg", 1000);
        file(statuses, "k.jpg", 1536);
        start(true);
        View tab = tab(0);
        // 1000 bytes is under 1024, so it stays in bytes, shown with a grouping comma.
        assertEquals("Size: 1,000B", text(row(tab, "Status_b"), R.id.size));
        // 1536 / 1024 = 1.5, so it reaches kilobytes with one decimal.
        assertEquals("Size: 1.5KB", text(row(tab, "Status_k"), R.id.size));
    }

    private void start(boolean granted) {
        if (granted) {
            // Granted on the application before the activity is built, so the check at startup
            // already sees the permissions.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // setup() moves the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Answers the permission dialog the way the system does, through the activity's result.
     */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // A permission request starts the system's permission activity for a result, and the
        // activity reads the outcome from these two extras.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // getNextStartedActivity takes the permission intent off the queue, so each answer
        // consumes one request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
        idle();
    }

    private View tab(int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // false switches at once without a smooth scroll, so one idle is enough for the page to be
        // attached.
        pager.setCurrentItem(position, false);
        idle();
        // FragmentPagerAdapter tags its pages android:switcher: plus pager id and item id, which
        // defaults to the position.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static RecyclerView list(View tab) {
        return tab.findViewById(R.id.recycler_view);
    }

    /**
     * Returns the first laid-out row whose title matches exactly; a miss fails with the title in
     * the message.
     */
    private static View row(View tab, String title) {
        RecyclerView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private View quickShow(View row) {
        tap(row.findViewById(R.id.icon));
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int badge(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ic_state)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(View view) {
        // performClick is true only when a click listener ran, so a view without one fails here;
        // idle then runs what the click posted.
        assertTrue(view.performClick());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertView(String type, String name) {
        // Takes the next started intent off the queue, so each check covers one launch, in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertProvided(intent.getData(), name);
        // The read grant lets the receiving app open a content URI from this app's provider.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private void assertShared(String name) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertProvided(send.getParcelableExtra(Intent.EXTRA_STREAM), name);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static void assertProvided(Uri uri, String name) {
        assertEquals("content", uri.getScheme());
        // The package name plus .provider, as Utils.shareImage builds the authority.
        assertEquals("com.talrora.status.provider", uri.getAuthority());
        assertEquals(name, uri.getLastPathSegment());
    }

    private static void assertSameContent(File expected, File actual) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    private static File file(File folder, String name, int size) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        byte[] bytes = new byte[size];
        // Filler content; tests use only the size or compare copies byte for byte.
        Arrays.fill(bytes, (byte) name.length());
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static File image(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 40 x 30 PNG data whatever its extension, so .jpg names still decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File video(File folder, String name, int millis) throws IOException {
        // 100 bytes of filler; the duration comes only from the metadata registered below.
        File file = file(folder, name, 100);
        // The shadow returns this duration only for a data source equal to this one, built from
        // the path parsed as a Uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(file.getPath())), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        return file;
    }
}
