/*
 * A span's click arrives here as an action plus its argument bundle.
 */
package accessibility;

import android.os.Bundle;

/**
 * Receives the action of a clicked span; the span's creator hands it in.
 */
public interface ClickHandler {
    void performAction(int action, Bundle arguments);
}
