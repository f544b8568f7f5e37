/*
 * Switches a password EditText between masked and readable text when an icon is clicked. It flips
 * the password variation bits of the field's input type, swaps in an animated eye icon, and
 * optionally tints that icon for each state. Both views are held weakly, and a click does nothing
 * once either view has been collected. The cursor position and the sans-serif typeface are
 * restored after each switch.
 */
package com.belsatro.sdk.util.click;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;

import java.lang.ref.WeakReference;

public class OnTogglePasswordVisibilityClick implements View.OnClickListener {

    private final WeakReference<ImageView> weakIconImageView;
    private final WeakReference<EditText> weakPasswordEditText;

    private Integer colorVisible;
    private Integer colorProtected;


    public OnTogglePasswordVisibilityClick(ImageView iconImageView, EditText passwordEditText) {
        // The default constructor uses the same light gray tint for both states.
        this(
                iconImageView,
                passwordEditText,
                ContextCompat.getColor(passwordEditText.getContext(), R.color.belsatro_light_gray),
                ContextCompat.getColor(passwordEditText.getContext(), R.color.belsatro_light_gray));
    }

    public OnTogglePasswordVisibilityClick(ImageView iconImageView, EditText passwordEditText, Integer visible, Integer protectedColor) {
        this.weakIconImageView = new WeakReference<>(iconImageView);
        this.weakPasswordEditText = new WeakReference<>(passwordEditText);
        this.colorVisible = visible;
        this.colorProtected = protectedColor;
    }


    @Override
    public void onClick(View view) {

        ImageView iconImageView = weakIconImageView.get();
        EditText passwordEditText = weakPasswordEditText.get();

        if (iconImageView == null || passwordEditText == null) {
            return;
        }

        // setInputType can move the cursor, so the selection end is saved here and restored at the
        // end.
        int selection = passwordEditText.getSelectionEnd();
        // Together the two bits form TYPE_TEXT_VARIATION_VISIBLE_PASSWORD for a text field, so
        // this branch runs only when the text is readable. XOR clears both bits and the OR puts
        // back the masked password bit: 0x91 becomes 0x01 and then 0x81.
        if ((passwordEditText.getInputType() & (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            // hide typing
            passwordEditText.setInputType((passwordEditText.getInputType() ^ (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Both icon resources must inflate to an AnimationDrawable, because the drawable is
            // cast and started right after it is set.
            iconImageView.setImageResource(R.drawable.belsatro_ic_animated_visibility_on);
            if (colorVisible != null) {
                iconImageView.setColorFilter(colorVisible);
            }
            ((AnimationDrawable)iconImageView.getDrawable()).start();
        } else {
            // show typing
            passwordEditText.setInputType(passwordEditText.getInputType() | (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_NUMBER_VARIATION_PASSWORD));
            // OR-ing both bits turns a masked field into a readable one: 0x81 becomes 0x91, and a
            // field with neither bit also becomes 0x91.
            iconImageView.setImageResource(R.drawable.belsatro_ic_animated_visibility_off);
            ((AnimationDrawable)iconImageView.getDrawable()).start();
            if (colorProtected != null) {
                iconImageView.setColorFilter(colorProtected);
            }
        }
        // Set again after each switch so that the masked and readable states draw in the same
        // typeface, whatever face the input type change selected.
        passwordEditText.setTypeface(Typeface.SANS_SERIF);
        // Puts the cursor back where it was before the input type changed.
        passwordEditText.setSelection(selection);
    }

    /**
     * Returns this so calls can be chained; null leaves the icon tint unchanged when the field
     * becomes masked.
     */
    public OnTogglePasswordVisibilityClick setColorProtected(Integer colorProtected) {
        this.colorProtected = colorProtected;
        return this;
    }

    /**
     * Returns this so calls can be chained; null leaves the icon tint unchanged when the field
     * becomes readable.
     */
    public OnTogglePasswordVisibilityClick setColorVisible(Integer colorVisible) {
        this.colorVisible = colorVisible;
        return this;
    }
}
