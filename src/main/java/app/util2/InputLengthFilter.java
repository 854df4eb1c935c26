package app.util2;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * A length filter that, when enabled, also drops what PrintableChars rejects (spaces and control
 * characters), as the name filters of ChangeDefaultPage and ChangePasswordDialog do. Input cut by
 * the length limit is returned as cut, unscreened.
 */
public class InputLengthFilter extends InputFilter.LengthFilter {

    private final boolean printableOnly;

    public InputLengthFilter(int max, boolean printableOnly) {
        super(max);
        this.printableOnly = printableOnly;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence lengthSource = super.filter(source, start, end, dest, dstart, dend);
        if (lengthSource != null || !printableOnly) {
            return lengthSource;
        }
        if (source instanceof SpannableStringBuilder) {
            // Deleting from the end keeps the indexes still to be visited, and the builder's spans.
            SpannableStringBuilder builder = (SpannableStringBuilder) source;
            for (int i = end - 1; i >= start; i--) {
                if (!PrintableChars.isPrintable(source.charAt(i))) {
                    builder.delete(i, i + 1);
                }
            }
            return source;
        }
        StringBuilder filtered = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (PrintableChars.isPrintable(c)) {
                filtered.append(c);
            }
        }
        return filtered.toString();
    }
}
