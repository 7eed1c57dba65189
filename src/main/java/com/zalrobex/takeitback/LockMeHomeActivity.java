/*
 * Lets the user set a start delay and a repeat interval, saves them as one settings row, and
 * starts or stops a repeating alarm through the notification receiver. Each resume first checks
 * whether the app is an active device admin and, if not, opens the system activation screen. That
 * result comes back to onActivityResult, which closes the screen on cancel and otherwise attaches
 * range checks to the two input fields. Resume then reads the saved row and shows either the input
 * fields with the start button or a progress message with the stop button, depending on the stored
 * running status. The start and stop handlers write the row, call the receiver and swap the same
 * set of views, so they rely on the dbHelper and receiver fields that onResume creates.
 */
package com.zalrobex.takeitback;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrobex.takeitback.db.DBHelper;
import com.zalrobex.takeitback.receivers.NotificationEventReceiver;
import com.zalrobex.takeitback.validators.TextFieldValidator;

public class LockMeHomeActivity extends AppCompatActivity {

    static final int ACTIVATION_REQUEST = 47;
    /**
     * Settings store, recreated on each resume and closed at its end; the button handlers still
     * use it, and the helper reopens the database on their next read or write.
     */
    private DBHelper dbHelper;
    /**
     * Alarm helper used by the start and stop buttons; it stays null until onResume or
     * onActivityResult creates it.
     */
    private NotificationEventReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockme_home);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request code 1 is the device admin activation started in onResume; results for any other
        // code are ignored.
        if (requestCode == 1) {
            // Declining activation closes this screen.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
            // Any other result, including success, goes on to set up the field checks.
            if (resultCode != Activity.RESULT_CANCELED) {
                dbHelper = new DBHelper(this);
                receiver = new NotificationEventReceiver();

                EditText startAfter = (EditText) findViewById(R.id.startAfter);
                // Parses the whole field text and flags values outside 1 to 60; for example 0 or
                // 75 gets the range error, while empty or non-numeric text makes Integer.valueOf
                // throw and gets the generic error instead.
                startAfter.addTextChangedListener(new TextFieldValidator(startAfter) {
                    @Override
                    public void validate(TextView textView, String text) {
                        try {
                            int startAfterInt = Integer.valueOf(textView.getText().toString());
                            if (startAfterInt < 1) {
                                startAfter.setError("Value should be between 1- 60.");
                            }
                            if (startAfterInt > 60) {
                                startAfter.setError("Value should be between 1- 60.");
                            }
                        } catch (Exception ex) {
                            startAfter.setError("Enter proper value.");
                        }
                    }
                });

                EditText repeatAfter = (EditText) findViewById(R.id.repeatInterval);
                // Same check for the repeat field with the range 1 to 10, so 12 is flagged but 10
                // is accepted.
                repeatAfter.addTextChangedListener(new TextFieldValidator(repeatAfter) {
                    @Override
                    public void validate(TextView textView, String text) {
                        try {
                            int repeatAfterInt = Integer.valueOf(textView.getText().toString());
                            if (repeatAfterInt < 1) {
                                repeatAfter.setError("Value should be between 1- 10.");
                            }
                            if (repeatAfterInt > 10) {
                                repeatAfter.setError("Value should be between 1- 10.");
                            }
                        } catch (Exception ex) {
                            repeatAfter.setError("Enter proper value.");
                        }
                    }
                });

                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so the activation prompt is launched whenever this component is
        // not an active admin.
        ComponentName cn  = new ComponentName(this, AdminReceiver.class);
        DevicePolicyManager mgr =(DevicePolicyManager) getSystemService( Context.DEVICE_POLICY_SERVICE );
        if (!mgr.isAdminActive(cn)) {
            // Invoke system activity to register the app...
            int stringId = getApplicationContext().getApplicationInfo().labelRes;
            // The app's own label is read so that the explanation text names the app.
            String appName = getApplicationContext().getString(stringId);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "" +
                "1. Users must deactivate " + appName + " app to resume normal functioning of the device. The app does not automatically deactivate by itself." +
                " \n\n2. Users of " + appName + " app are solely responsible for any annonyance or frustration caused by the app during both emergency and " +
                        "non-emergency situations and Example Software Co. team is not responsible for any damages or losses incurred as a result." +
                "\n\n3. Users are requested to use proper judgment while activating " + appName + " app.");
            // Returns at once; the outcome arrives later in onActivityResult with request code 1,
            // and this method goes on to load the settings below.
            startActivityForResult(intent, 1);
        }

        EditText startAfter = (EditText) findViewById(R.id.startAfter);
        EditText repeatInterval = (EditText) findViewById(R.id.repeatInterval);

        // A fresh helper and receiver on each resume replace any earlier instances held in the
        // fields.
        dbHelper = new DBHelper(this);
        receiver = new NotificationEventReceiver();

        // Reads at most one row; when the table is empty, the views keep their layout state and
        // the fields are not filled.
        Cursor rs = dbHelper.getFirstSetting();
        if (rs != null && rs.moveToFirst()) {
            int after = rs.getInt(rs.getColumnIndex(DBHelper.SETTINGS_COLUMN_START_AFTER));
            int interval = rs.getInt(rs.getColumnIndex(DBHelper.SETTINGS_COLUMN_REPEAT_INTERVAL));
            // Status 1 is written by the start handler and 0 by the stop handler, so 1 means an
            // alarm was started and not yet stopped.
            int status = rs.getInt(rs.getColumnIndex(DBHelper.SETTINGS_COLUMN_RUNNING_STATUS));

            // All three values are copied out first, because the cursor cannot be read once it is
            // closed.
            if (!rs.isClosed())  {
                rs.close();
            }

            // Status 1 shows the stop button and progress message and hides the inputs; any other
            // value shows the inputs and the start button.
            if (status == 1) {
                Button startButton = (Button) findViewById(R.id.sendNotifications);
                startButton.setVisibility(View.GONE);
                Button stopButton = (Button) findViewById(R.id.stopNotifications);
                stopButton.setVisibility(View.VISIBLE);

                int stringId = getApplicationContext().getApplicationInfo().labelRes;
                String appName = getApplicationContext().getString(stringId);
                TextView inprogressMsg = (TextView) findViewById(R.id.inprogress);
                // Uses the saved interval, so the text matches what the start handler showed when
                // the alarm was set.
                inprogressMsg.setText("The device will repeat locking every " + interval + " minute(s). \n\nClick on \"Disable\" button to stop " + appName + ".");
                inprogressMsg.setVisibility(View.VISIBLE);
                TextView startAfterTxt = (TextView) findViewById(R.id.startAfterTxt);
                TextView repeatIntervalTxt = (TextView) findViewById(R.id.repeatIntervalTxt);
                startAfterTxt.setVisibility(View.GONE);
                repeatIntervalTxt.setVisibility(View.GONE);
                startAfter.setVisibility(View.GONE);
                repeatInterval.setVisibility(View.GONE);
            } else {
                Button startButton = (Button) findViewById(R.id.sendNotifications);
                startButton.setVisibility(View.VISIBLE);
                Button stopButton = (Button) findViewById(R.id.stopNotifications);
                stopButton.setVisibility(View.GONE);
                TextView inprogressMsg = (TextView) findViewById(R.id.inprogress);
                inprogressMsg.setVisibility(View.GONE);
                TextView startAfterTxt = (TextView) findViewById(R.id.startAfterTxt);
                TextView repeatIntervalTxt = (TextView) findViewById(R.id.repeatIntervalTxt);
                startAfterTxt.setVisibility(View.VISIBLE);
                repeatIntervalTxt.setVisibility(View.VISIBLE);
                startAfter.setVisibility(View.VISIBLE);
                repeatInterval.setVisibility(View.VISIBLE);
            }

            // Update the values on screen also.
            startAfter.setText(String.valueOf(after));
            // Fields are refilled in both layouts, so the saved values are ready when the inputs
            // become visible again.
            repeatInterval.setText(String.valueOf(interval));
        }
        // Covers the empty-table path, where the cursor was opened but not closed above.
        if (rs != null && !rs.isClosed()) {
            rs.close();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Saves both values with running status 1, starts the alarm and switches to the running
     * layout. On bad input it only sets an error on the field at fault and saves nothing.
     */
    public void onSendNotificationsButtonClick(View view) {
        // Hides the soft keyboard first so the swapped layout is not covered; skipped when no view
        // has focus.
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = this.getCurrentFocus();
        if(inputManager != null && focusedView != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        EditText startAfter = (EditText) findViewById(R.id.startAfter);
        EditText repeatInterval = (EditText) findViewById(R.id.repeatInterval);

        // Blank fields are reported together, so if both are empty, both get an error in the same
        // press.
        if (startAfter.getText() == null || "".equals(startAfter.getText().toString()) ||
                repeatInterval.getText() == null || "".equals(repeatInterval.getText().toString())) {

            if (startAfter.getText() == null || "".equals(startAfter.getText().toString())) {
                startAfter.setError("Please enter proper number.");
            }

            if (repeatInterval.getText() == null || "".equals(repeatInterval.getText().toString())) {
                repeatInterval.setError("Please enter proper number.");
            }
        } else {
            int startInterval = Integer.valueOf(startAfter.getText().toString());
            int repeatAt = Integer.valueOf(repeatInterval.getText().toString());

            // Same ranges as the field validators, with start checked first; with start 0 and
            // repeat 20, only the start error is shown.
            if (startInterval >= 1 && startInterval <= 60) {
                if (repeatAt >=1 && repeatAt <= 10) {

                    Cursor rs = dbHelper.getFirstSetting();
                    // Stays -1 when the table is empty, which selects the insert branch below.
                    int settingID = -1;
                    if (rs != null && rs.moveToFirst()) {
                        settingID = rs.getInt(rs.getColumnIndex(DBHelper.SETTINGS_COLUMN_ID));

                        if (!rs.isClosed()) {
                            rs.close();
                        }
                    }
                    if (rs != null && !rs.isClosed()) {
                        rs.close();
                    }

                    // If no settings found, insert the setting into the table by comparing default ID.
                    if (settingID > -1) {
                        // Example: start 5 and repeat 2 with a saved row id of 1 gives
                        // updateSetting(5, 2, 1, 1), and status 1 makes the next onResume show the
                        // running layout.
                        dbHelper.updateSetting(startInterval, repeatAt, 1, settingID);
                    } else {
                        // The insert leaves out the id, so SQLite assigns one, and later presses
                        // find this row and update it instead.
                        dbHelper.insertSetting(startInterval, repeatAt, 1);
                    }

                    // The alarm is set only after the row is saved, and it is given the
                    // application context rather than the activity.
                    receiver.setupAlarm(getApplicationContext(), startInterval, repeatAt);

                    Button startButton = (Button) findViewById(R.id.sendNotifications);
                    startButton.setVisibility(View.GONE);
                    Button stopButton = (Button) findViewById(R.id.stopNotifications);
                    stopButton.setVisibility(View.VISIBLE);

                    // Change text message and make visible.
                    TextView inprogressMsg = (TextView) findViewById(R.id.inprogress);
                    int stringId = getApplicationContext().getApplicationInfo().labelRes;
                    String appName = getApplicationContext().getString(stringId);
                    inprogressMsg.setText("The device will repeat locking every " + repeatAt + " minute(s). \n\nClick on \"Disable\" button to stop " + appName + ".");
                    inprogressMsg.setVisibility(View.VISIBLE);

                    // Now, make the text fields invisible.
                    startAfter.setVisibility(View.GONE);
                    repeatInterval.setVisibility(View.GONE);
                    TextView startAfterTxt = (TextView) findViewById(R.id.startAfterTxt);
                    TextView repeatIntervalTxt = (TextView) findViewById(R.id.repeatIntervalTxt);
                    startAfterTxt.setVisibility(View.GONE);
                    repeatIntervalTxt.setVisibility(View.GONE);

                } else {
                    // Start was valid, so only the repeat field is flagged, and nothing is saved.
                    repeatInterval.setError("Value should be between 1-10.");
                }
            } else {
                startAfter.setError("Value should be between 1-60.");
            }
        }
    }

    /**
     * Cancels the alarm, reloads the saved values into the fields, marks the row as stopped with
     * status 0 and restores the input layout.
     */
    public void onStopNotificationsButtonClick(View view) {
        Context context = getApplicationContext();
        // A null receiver only produces a toast; the database and views are left unchanged.
        if (receiver != null) {
            // Cancelling comes before the database work, so the alarm is cancelled even when no
            // settings row is found.
            receiver.cancelAlarm(context);

            EditText startAfter = (EditText) findViewById(R.id.startAfter);
            EditText repeatInterval = (EditText) findViewById(R.id.repeatInterval);

            // Load the saved settings from database.
            Cursor rs = dbHelper.getFirstSetting();
            // With no saved row the id stays -1, and the status update below then matches no row.
            int settingID = -1;
            if (rs != null && rs.moveToFirst()) {
                settingID = rs.getInt(rs.getColumnIndex(DBHelper.SETTINGS_COLUMN_ID));
                int after = rs.getInt(rs.getColumnIndex(DBHelper.SETTINGS_COLUMN_START_AFTER));
                int interval = rs.getInt(rs.getColumnIndex(DBHelper.SETTINGS_COLUMN_REPEAT_INTERVAL));

                if (!rs.isClosed())  {
                    rs.close();
                }

                // Update the values on screen also.
                startAfter.setText(String.valueOf(after));
                repeatInterval.setText(String.valueOf(interval));
            }

            // Status 0 makes the next onResume show the input layout instead of the running one.
            dbHelper.updateStatus(0, settingID);

            Button startButton = (Button) findViewById(R.id.sendNotifications);
            startButton.setVisibility(View.VISIBLE);
            Button stopButton = (Button) findViewById(R.id.stopNotifications);
            stopButton.setVisibility(View.GONE);

            // Set editTexts back to visible.
            TextView inprogressMsg = (TextView) findViewById(R.id.inprogress);
            inprogressMsg.setVisibility(View.GONE);

            startAfter.setVisibility(View.VISIBLE);
            repeatInterval.setVisibility(View.VISIBLE);
            TextView startAfterTxt = (TextView) findViewById(R.id.startAfterTxt);
            TextView repeatIntervalTxt = (TextView) findViewById(R.id.repeatIntervalTxt);
            startAfterTxt.setVisibility(View.VISIBLE);
            repeatIntervalTxt.setVisibility(View.VISIBLE);

        } else {
            Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
        }
    }
}
