/*
 * Empty receiver registered with the system as this app's device admin component.
 */
package com.zalrobex.takeitback;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}
