/*
 * Password or PIN field that stays masked except while its paired button shows it, and re-masks
 * when cleared, disabled or when the window loses focus. Copy and cut are refused, and the text is
 * left out of saved view state.
 */
package fun.bigone.app;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageButton;

final class NativeWalletCredentialInput extends EditText {
    private ImageButton toggle;
    private boolean visible;

    NativeWalletCredentialInput(Context context) {
        super(context);
        setSaveEnabled(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Clearing the field returns it to the masked state.
                if (text.length() == 0 && visible) mask();
            }
        });
    }

    void attachToggle(ImageButton button) {
        toggle = button;
        // Masking at once sets the button's icon and label to match the field.
        mask();
        toggle.setOnClickListener(view -> {
            if (isEnabled()) setCredentialVisible(!visible);
        });
    }

    void mask() {
        setCredentialVisible(false);
    }

    private void setCredentialVisible(boolean shown) {
        // The selection is saved here and restored after the transformation change, so toggling
        // keeps the cursor where it was.
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        visible = shown;
        setTransformationMethod(shown
                ? null
                : PasswordTransformationMethod.getInstance());
        if (selectionStart >= 0 && selectionEnd >= 0) {
            setSelection(selectionStart, selectionEnd);
        }
        if (toggle != null) {
            toggle.setImageResource(visible
                    ? R.drawable.ic_wallet_hide_credential
                    : R.drawable.ic_wallet_show_credential);
            // The label names a PIN for numeric input and a password otherwise.
            boolean numeric = (getInputType() & InputType.TYPE_MASK_CLASS)
                    == InputType.TYPE_CLASS_NUMBER;
            toggle.setContentDescription((visible ? "Hide " : "Show ")
                    .concat(numeric ? "PIN" : "password"));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (toggle != null) toggle.setEnabled(enabled);
        // A disabled field is always masked, and its button is disabled too.
        if (!enabled && visible) mask();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Returning false drops copy and cut, while paste and other actions still run.
        if (id == android.R.id.copy || id == android.R.id.cut) return false;
        return super.onTextContextMenuItem(id);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) mask();
    }
}
