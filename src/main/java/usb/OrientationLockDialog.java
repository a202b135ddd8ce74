package usb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Holds the screen in its current orientation while shown and returns it to the sensor on dismiss.
 * The context must be an Activity, or the casts throw.
 */
public class OrientationLockDialog extends ProgressDialog {

    public Context activityContext;

    public OrientationLockDialog(Context context) {
        super(context);
        this.activityContext = context;
    }

    @Override // android.app.Dialog
    public void dismiss() {
        super.dismiss();
        ((Activity) this.activityContext).setRequestedOrientation(4);
    }

    @Override // android.app.Dialog
    public void show() {
        int orientation = this.activityContext.getResources().getConfiguration().orientation;
        // Configuration orientation 1 is portrait. Requested values 1 and 0 are portrait and
        // landscape, and 4 on dismiss is sensor.
        if (orientation == 1) {
            ((Activity) this.activityContext).setRequestedOrientation(1);
        } else {
            ((Activity) this.activityContext).setRequestedOrientation(0);
        }
        super.show();
    }
}
