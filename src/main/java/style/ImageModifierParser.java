/*
 * Turns a style modifier name into a BelsatroModifiableImageView flag using plain string
 * comparisons.
 */
package style;

import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * Reads a style modifier as the image modifier flags of ImageChooser.setImageModifier:
 * "circle_modifier" is 1, "square_modifier" 2, anything else 0.
 */
public final class ImageModifierParser {

    private ImageModifierParser() {
    }

    public static int parse(String modifier) {
        // Calling equals on the literal lets a null modifier fall through to no modifiers.
        if ("circle_modifier".equals(modifier)) {
            return BelsatroModifiableImageView.CIRCLE_MODIFIER;
        } else if ("square_modifier".equals(modifier)) {
            return BelsatroModifiableImageView.SQUARE_MODIFIER;
        }
        return BelsatroModifiableImageView.NO_MODIFIERS;
    }
}
