/*
 * Exercises the home screen end to end under Robolectric. Each test launches the launcher
 * activity, types into its two number fields and clicks its buttons. It then checks views, toasts,
 * the settings row read through DBHelper, and the alarm recorded by the shadow AlarmManager.
 * Device-admin state is set on the shadow DevicePolicyManager before launch, and it decides
 * whether the screen asks for activation first. The alarm tests deliver the scheduled broadcast,
 * then read the keyguard to see whether the device locked and where the next alarm was placed.
 */
package com.zalrobex.takeitback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrobex.takeitback.db.DBHelper;
import com.zalrobex.takeitback.receivers.NotificationEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockMeHomeActivityTest {

    private Context context;
    private ComponentName admin;
    private DevicePolicyManager policy;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // This must name the same receiver class the app uses, because the activation extra and
        // the manifest lookup are compared against it.
        admin = new ComponentName(context, AdminReceiver.class);
        policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The shadow wraps the AlarmManager the app gets from the same context, so alarms the app
        // schedules can be inspected and fired here.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This builds the MAIN/LAUNCHER intent a home screen sends, limited to this package, so
        // the test follows the manifest instead of naming an activity class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        // If no launcher activity resolves, info is null and this line throws.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so the admin check and the
        // form setup have already run when it returns.
        return Robolectric.buildActivity(type, main).setup().get();
    }

    private Activity adminActivity() throws Exception {
        // Marking the receiver active before launch means the screen starts with the app already a
        // device admin.
        shadowOf(policy).setActiveAdmin(admin);
        return launch();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private static void enable(Activity activity, String startAfter, String repeatInterval) {
        ((EditText) activity.findViewById(R.id.startAfter)).setText(startAfter);
        ((EditText) activity.findViewById(R.id.repeatInterval)).setText(repeatInterval);
        // Setting the text also fires the field watchers, so typing-time errors can be set before
        // the click runs the submit checks.
        activity.findViewById(R.id.sendNotifications).performClick();
    }

    private int[] savedRow() {
        // Both the helper and the cursor are closed. Exactly one row is expected, and its columns
        // 1 to 3 hold start delay, repeat interval and status; for example, enabling with 5 and 2
        // gives {5, 2, 1}.
        try (DBHelper db = new DBHelper(context); Cursor rs = db.getFirstSetting()) {
            assertEquals(1, rs.getCount());
            rs.moveToFirst();
            return new int[] {rs.getInt(1), rs.getInt(2), rs.getInt(3)};
        }
    }

    /**
     * The form and the running view exclude each other. When form is true, the labels, both fields
     * and Enable must be visible, with Disable and the progress text hidden; when it is false, the
     * reverse holds.
     */
    private static void assertForm(Activity activity, boolean form) {
        assertEquals(form, shown(activity, R.id.startAfterTxt));
        assertEquals(form, shown(activity, R.id.repeatIntervalTxt));
        assertEquals(form, shown(activity, R.id.startAfter));
        assertEquals(form, shown(activity, R.id.repeatInterval));
        assertEquals(form, shown(activity, R.id.sendNotifications));
        assertEquals(!form, shown(activity, R.id.stopNotifications));
        assertEquals(!form, shown(activity, R.id.inprogress));
    }

    @Test
    public void opensTheFormAndReadsBackSavedSettings() throws Exception {
        Activity activity = adminActivity();
        assertForm(activity, true);
        assertTrue(text(activity, R.id.startAfterTxt).contains("1-60"));
        assertTrue(text(activity, R.id.repeatIntervalTxt).contains("1-10"));
        assertEquals("Enable", text(activity, R.id.sendNotifications));

        // This seeds a stopped row with status 0, so the relaunch refills both fields from it.
        new DBHelper(context).insertSetting(7, 3, 0);
        activity = launch();
        assertForm(activity, true);
        assertEquals("7", text(activity, R.id.startAfter));
        assertEquals("3", text(activity, R.id.repeatInterval));

        // Status 1 marks locking as running, so the next launch shows only the progress text and
        // the Disable button.
        new DBHelper(context).updateStatus(1, 1);
        activity = launch();
        assertForm(activity, false);
        assertEquals("The device will repeat locking every 3 minute(s). \n\nClick on \"Disable\" button to stop LockMe.",
                text(activity, R.id.inprogress));
    }

    @Test
    public void asksForDeviceAdminAndValidatesWhileTyping() throws Exception {
        Activity activity = launch();
        // Without an active admin, launching starts the system activation screen for a result with
        // request code 1, carrying the receiver and an explanation.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION).contains("deactivate LockMe app"));

        // RESULT_OK keeps the screen open, while the next test shows that RESULT_CANCELED finishes
        // it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.startAfter)).setText("61");
        // Typing runs the watcher checks, whose messages differ from the submit-time ones asserted
        // further down: "1- 60" versus "1-60", and "Enter proper value." versus "Please enter
        // proper number.".
        assertEquals("Value should be between 1- 60.", error(activity, R.id.startAfter).toString());
        ((EditText) activity.findViewById(R.id.startAfter)).setText("");
        assertEquals("Enter proper value.", error(activity, R.id.startAfter).toString());
        ((EditText) activity.findViewById(R.id.repeatInterval)).setText("0");
        assertEquals("Value should be between 1- 10.", error(activity, R.id.repeatInterval).toString());
    }

    @Test
    public void cancellingActivationClosesTheScreen() throws Exception {
        Activity activity = launch();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enableSavesSettingsAndSetsTheAlarm() throws Exception {
        Activity activity = adminActivity();
        // The time is taken before the click, so the expected trigger of 5 × 60000 = 300000 ms
        // later is compared with a 1000 ms tolerance.
        long before = System.currentTimeMillis();
        enable(activity, "5", "2");

        assertArrayEquals(new int[] {5, 2, 1}, savedRow());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(before + 5 * 60000, alarm.triggerAtTime, 1000);
        // The alarm's PendingIntent must target NotificationEventReceiver, which the firing tests
        // rely on.
        assertEquals(NotificationEventReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" 5 minutes"));
        assertForm(activity, false);
        assertTrue(text(activity, R.id.inprogress).contains("every 2 minute(s)"));

        // A second enable updates the one row.
        activity.findViewById(R.id.stopNotifications).performClick();
        // Disable keeps the row with status 0, and enabling again overwrites it, so savedRow still
        // finds one row, now {9, 4, 1}.
        enable(activity, "9", "4");
        assertArrayEquals(new int[] {9, 4, 1}, savedRow());
    }

    @Test
    public void enableRefusesEmptyAndOutOfRangeValues() throws Exception {
        Activity activity = adminActivity();
        // Empty input sets an error on both fields at once.
        enable(activity, "", "");
        assertEquals("Please enter proper number.", error(activity, R.id.startAfter).toString());
        assertEquals("Please enter proper number.", error(activity, R.id.repeatInterval).toString());

        enable(activity, "61", "2");
        assertEquals("Value should be between 1-60.", error(activity, R.id.startAfter).toString());
        enable(activity, "5", "11");
        assertEquals("Value should be between 1-10.", error(activity, R.id.repeatInterval).toString());

        // None of the three refused attempts scheduled an alarm, changed the view or saved a row.
        assertNull(alarms.peekNextScheduledAlarm());
        assertForm(activity, true);
        try (DBHelper db = new DBHelper(context); Cursor rs = db.getFirstSetting()) {
            assertEquals(0, rs.getCount());
        }
    }

    @Test
    public void disableCancelsTheAlarmAndShowsTheForm() throws Exception {
        Activity activity = adminActivity();
        enable(activity, "5", "2");
        activity.findViewById(R.id.stopNotifications).performClick();

        // Disable cancels the pending alarm and sets the status to 0 but keeps the saved values,
        // which refill the form.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("LockMe is being disabled.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedRow()[2]);
        assertForm(activity, true);
        assertEquals("5", text(activity, R.id.startAfter));
        assertEquals("2", text(activity, R.id.repeatInterval));
    }

    /** Delivers the scheduled alarm to its receiver and tells whether the device got locked. */
    private boolean fireNextAlarm() {
        // Firing only queues the broadcast. Idling the main looper runs the receiver before the
        // keyguard is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked();
    }

    @Test
    public void alarmLocksTheDeviceAndRepeatsAtTheSavedInterval() throws Exception {
        enable(adminActivity(), "5", "2");
        assertTrue(fireNextAlarm());
        // After firing, the receiver schedules the next alarm at the saved interval, 2 × 60000 =
        // 120000 ms from now, within 1000 ms.
        assertEquals(System.currentTimeMillis() + 2 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
    }

    @Test
    public void alarmDoesNotLockWithoutDeviceAdmin() throws Exception {
        enable(adminActivity(), "5", "2");
        policy.removeActiveAdmin(admin);
        // With the admin removed, the receiver does not lock, yet it still reschedules at the same
        // interval.
        assertFalse(fireNextAlarm());
        assertEquals(System.currentTimeMillis() + 2 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
    }

    @Test
    public void adminReceiverIsDeclaredToForceLock() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin);
        // This looks up the receiver declared for the admin-enabled broadcast, with its meta-data,
        // which DeviceAdminInfo reads to get the declared policies.
        ResolveInfo info = context.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
        // The platform binds a device admin receiver only when it is guarded by BIND_DEVICE_ADMIN.
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, info.activityInfo.permission);
        assertTrue(new DeviceAdminInfo(context, info).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }
}
