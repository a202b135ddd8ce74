/*
 * A progress dialog that locks its activity to the current portrait or landscape orientation while
 * it is shown, and returns control of orientation to the sensor on dismiss. The context must be an
 * Activity, or both methods throw ClassCastException.
 */
package usb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class OrientationLockDialog extends ProgressDialog {

    public Context activityContext;

    public OrientationLockDialog(Context context) {
        super(context);
        this.activityContext = context;
    }

    @Override // android.app.Dialog
    public void dismiss() {
        super.dismiss();
        ((Activity) this.activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override // android.app.Dialog
    public void show() {
        int orientation = this.activityContext.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, locks to landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((Activity) this.activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            ((Activity) this.activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.show();
    }
}
