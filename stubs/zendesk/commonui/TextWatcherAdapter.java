// Stand-in for Zendesk's commonui library (Zendesk support is not served by the registry):
// a TextWatcher whose methods do nothing, for subclasses that override only what they need.
package zendesk.commonui;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
