/*
 * A clickable text span that, when tapped, asks a ClickHandler to perform a fixed action id and
 * tells it which span was hit.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class ClickableSpanAction extends ClickableSpan {

    public final int spanId;

    public final ClickHandler clickHandler;

    public final int actionId;

    public ClickableSpanAction(int spanId, ClickHandler clickHandler, int action) {
        this.spanId = spanId;
        this.clickHandler = clickHandler;
        this.actionId = action;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View view) {
        // A new Bundle per click carries the span id under a fixed key, so the handler can tell
        // apart spans that share one action.
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.clickHandler.performAction(this.actionId, bundle);
    }
}
