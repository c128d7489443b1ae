/*
 * Robolectric tests for the launch path: the splash with its delayed privacy dialog, and the home
 * menu. On the menu they cover its own storage dialog ahead of the system request, the recorded
 * refusals, the permission checks on its buttons, the quit dialog, and the recommendation and
 * legal pages. The helpers advance the main looper's fake clock by hand, so delayed tasks run only
 * when a test idles. The helper next() reads started intents in order and skips those without a
 * component. Each test starts from fresh preferences and sets the grants it needs.
 */
package com.syvolin.chuangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.ui.FinishDealActivity;
import com.syvolin.imageedit.activity.MainPuzzleActivity;
import com.syvolin.imageedit.activity.MainStylizeTensorActivity;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.utils.PermissionUtils;
import com.sotao.mengmanxiangji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Splash, privacy dialog, home menu, permissions, quit dialog, app recommend. */
@RunWith(RobolectricTestRunner.class)
public class StartMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Write comes before read. The arrays of grant results passed to onRequestPermissionsResult
     * below follow this same order.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The main looper is paused, so posted and delayed work runs only when this moves its clock
     * forward by ms.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // 600 ms is too short for the splash's privacy dialog, which the first test expects only
        // after idling 2000 ms more.
        idle(600);
        return activity;
    }

    /**
     * Returns the class of the next started screen, or null when nothing further was started,
     * which tests use to prove that nothing opened.
     */
    private static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) { // the system's permission request
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Searches depth first and returns the first TextView whose whole text equals the given text,
     * or null. It serves dialogs whose views have no ids to look up.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickSpan(TextView info, int index) {
        // The spans come back in text order. Index 0 opens the user protocol and index 1 opens the
        // privacy page.
        ClickableSpan[] spans = ((Spanned) info.getText()).getSpans(0, info.getText().length(), ClickableSpan.class);
        spans[index].onClick(info);
    }

    @Test
    public void firstLaunchShowsPrivacyDialogAndAgreeOpensMenu() {
        SplashActivity splash = start(SplashActivity.class);
        // The dialog must not exist yet after only 600 ms.
        assertNull(ShadowDialog.getLatestDialog());
        idle(2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView info = (TextView) dialog.findViewById(R.id.txt_info);
        // The dialog text is the four privacy strings joined with nothing in between.
        assertEquals(app.getString(R.string.msg_privacy_protocol1) + app.getString(R.string.msg_privacy_protocol2)
                + app.getString(R.string.msg_privacy_protocol3) + app.getString(R.string.msg_privacy_protocol4), info.getText().toString());
        clickSpan(info, 0);
        assertEquals(UserProtocolActivity.class, next(splash));
        clickSpan(info, 1);
        assertEquals(AboutPrivacyActivity.class, next(splash));

        // Agreeing must store the first-use flag, start the menu and finish the splash.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(MyPreferenceUtil.getFirstUse(app));
        assertEquals(MenuActivity.class, next(splash));
        assertTrue(splash.isFinishing());

        // A second launch in the same test starts the menu without any click on the dialog.
        SplashActivity second = start(SplashActivity.class);
        idle(2000);
        assertEquals(MenuActivity.class, next(second));
    }

    @Test
    public void refusingPrivacyClosesTheApp() {
        SplashActivity splash = start(SplashActivity.class);
        idle(2000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(splash.isFinishing());
        // Refusing finishes the splash and leaves the first-use flag false.
        assertTrue(!MyPreferenceUtil.getFirstUse(app));
    }

    @Test
    public void backOnSplashBeforeTheDelayOpensNothing() {
        // Sets the first-use preference, so the splash would go to the menu after its delay.
        MyPreferenceUtil.setFirstUse(app, 1);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is backed out of and destroyed before the delay runs out. After idling past
        // it, nothing may have been started.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        idle(2000);
        assertNull(next(splash.get()));
    }

    @Test
    public void writeDialogRefusalIsRecordedAndNotAskedAgain() {
        start(MenuActivity.class);
        // Without a storage grant, the menu shows its own dialog with the write explanation.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_privacy_write), ((TextView) dialog.findViewById(R.id.txt_info)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        // One refusal sets the stored count straight to PERMISSION_COUNT.
        assertEquals(MenuActivity.PERMISSION_COUNT, DongmanUtil.getPermissionCount(app));

        // Clears the record of dialogs, so a null result below means the second menu showed none.
        ShadowDialog.reset();
        start(MenuActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("您已经拒绝授权【存储】权限，软件可能无法正常运行。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantingStorageCreatesTheFoldersAndRefusalIsCounted() {
        MenuActivity menu = start(MenuActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Agreeing makes the menu send the system request with code 101.
        assertEquals(101, shadowOf(menu).getLastRequestedPermission().requestCode);

        // The denial is fed in directly. It must raise the stored failure count to 1.
        menu.onRequestPermissionsResult(101, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, PermissionUtils.getWritePermissionFailCount(app));

        // The grant is set before the granted result is delivered, so the menu's own checks also
        // see it when it creates the folders.
        shadowOf(app).grantPermissions(STORAGE);
        menu.onRequestPermissionsResult(101, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        for (String path : new String[] {AllConstanceData.RootPath, AllConstanceData.SavePath, AllConstanceData.VideoPath, MyConstance.ImageTempPath}) {
            assertTrue(path, new File(path).isDirectory());
        }

        // once refused, 同意授权 no longer asks but points to 【我的】
        ShadowDialog.reset();
        // With one failure recorded and storage denied again, agreeing must not ask the system and
        // only shows a toast.
        shadowOf(app).denyPermissions(STORAGE);
        MenuActivity again = start(MenuActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals("此前已经拒绝过授权，可到【我的】或系统设置授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyMenuButtonOpensItsScreen() {
        // Storage is granted so the menu shows no dialog and its buttons start screens.
        shadowOf(app).grantPermissions(STORAGE);
        MenuActivity menu = start(MenuActivity.class);
        // The two arrays run in parallel: button ids[i] must open screens[i].
        int[] ids = {R.id.app_recomend, R.id.picture_dongman_layout, R.id.video_dongman_layout, R.id.work_layout,
                R.id.about_layout, R.id.stylize_layout, R.id.edit_layout};
        Class<?>[] screens = {AppRecommendActivity.class, PictureDealActivity.class, VideoDealActivity.class,
                FinishDealActivity.class, AboutMeActivity.class, MainStylizeTensorActivity.class, MainPuzzleActivity.class};
        for (int i = 0; i < ids.length; i++) {
            menu.findViewById(ids[i]).performClick();
        idle(10);
            assertEquals(screens[i], next(menu));
        }
        // the camera asks for camera and audio first
        menu.findViewById(R.id.main_camera).performClick();
        idle(10);
        // Without camera and audio grants, nothing is started and a request with code 100 is sent
        // instead.
        assertNull(next(menu));
        assertEquals(100, shadowOf(menu).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        menu.findViewById(R.id.main_camera).performClick();
        idle(10);
        assertEquals(CameraVideoActivity.class, next(menu));

        // a refused camera request is counted, then the button only points to 【我的】
        menu.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        menu.findViewById(R.id.main_camera).performClick();
        idle(10);
        assertEquals("您已拒绝过授权相机和录音，请到【我的】打开权限。", ShadowToast.getTextOfLatestToast());

        // Once storage is revoked, the works button starts nothing and only shows a toast.
        shadowOf(app).denyPermissions(STORAGE);
        menu.findViewById(R.id.work_layout).performClick();
        idle(10);
        assertNull(next(menu));
        assertEquals("没有获取【存储读出】权限，无法获取内容，请到【我的】授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backShowsQuitDialog() {
        shadowOf(app).grantPermissions(STORAGE);
        MenuActivity menu = start(MenuActivity.class);
        // The back key goes through onKeyDown and opens a quit dialog instead of finishing.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        // The dialog shows the app name and version joined by "--".
        assertTrue(findText(decor, app.getString(R.string.app_name) + "--" + app.getString(R.string.app_version)) != null);

        // From here on, Robolectric throws when no activity can handle a started intent. A market
        // link then cannot open, and the screen shows no_market_installed.
        shadowOf(app).checkActivities(true);
        findText(decor, app.getString(R.string.dialog_comment)).performClick();
        idle(10);
        assertEquals(app.getString(R.string.no_market_installed), ShadowToast.getTextOfLatestToast());
        findText(decor, app.getString(R.string.dialog_exit)).performClick();
        idle(10);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void appRecommendOpensMarketOrToastsAndPagesGoBack() {
        AppRecommendActivity recommend = start(AppRecommendActivity.class);
        recommend.findViewById(R.id.image_title).performClick();
        idle(10);
        // This click comes before that check is turned on, so the market intent is recorded with
        // its details link.
        assertEquals("market://details?id=com.syvolin.moutianshuiyinwang",
                shadowOf(recommend).getNextStartedActivity().getData().toString());
        shadowOf(app).checkActivities(true);
        recommend.findViewById(R.id.kuaiqu_title).performClick();
        idle(10);
        assertEquals(app.getString(R.string.no_market_installed), ShadowToast.getTextOfLatestToast());
        recommend.findViewById(R.id.back_soft).performClick();
        idle(10);
        assertTrue(recommend.isFinishing());

        // Each legal page must finish when its return button is clicked.
        for (Class<? extends Activity> page : new Class[] {UserProtocolActivity.class, AboutPrivacyActivity.class}) {
            Activity activity = start(page);
            activity.findViewById(R.id.returnback).performClick();
        idle(10);
            assertTrue(activity.isFinishing());
        }
    }
}
