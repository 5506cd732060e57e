/*
 * Routes a click to one of several targets, chosen by the kind code given at construction, and
 * casts the target to the type that kind expects. Kinds 0 and 5 act on text fields directly, while
 * the others hand the click to the target or to a static handler. Any kind outside 0 to 5 falls
 * through to PlayerControlView.
 */
package app.bridge;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.ui.PlayerControlView;

import com.fx.player.media.Media3PlayerActivity;
import com.fx.player.media.Media3pAct;

public final class ClickListener implements View.OnClickListener {
    /**
     * Must match the runtime type of target; a mismatch fails with ClassCastException on the first
     * click.
     */
    public final int kind;
    public final Object target;

    public ClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                SearchField searchField = (SearchField) target;
                EditText editText = searchField.editText;
                // With no EditText attached the click does nothing, not even a refresh.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    searchField.refresh();
                    return;
                }
                return;
            case 1:
                ((DropdownEndIconDelegate) target).toggleDropdownState();
                return;
            case 2:
                ((ThrowingAction) target).perform();
                throw null;
            case 3:
                Media3PlayerActivity.onBackButtonClicked((Media3PlayerActivity) target, view);
                return;
            case 4:
                int initialZero = Media3pAct.initialZero;
                ((Media3pAct) target).finish();
                return;
            case 5:
                PasswordToggleField passwordToggleField = (PasswordToggleField) target;
                TextView textView = passwordToggleField.textView;
                if (textView != null) {
                    // The caret end is read before the transformation is swapped and put back
                    // afterwards; getSelectionEnd returns -1 when there is no selection, which the
                    // check below skips.
                    int selectionEnd = textView.getSelectionEnd();
                    TextView currentTextView = passwordToggleField.textView;
                    // A masked field is shown as plain text and any other state is masked, so each
                    // click flips visibility.
                    if (currentTextView != null && (currentTextView.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        passwordToggleField.textView.setTransformationMethod(null);
                    } else {
                        passwordToggleField.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        passwordToggleField.textView.setSelection(selectionEnd);
                    }
                    passwordToggleField.refresh();
                    return;
                }
                return;
            default:
                PlayerControlView.b((PlayerControlView) target, view);
                return;
        }
    }
}
