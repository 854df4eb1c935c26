/*
 * Supplies one string value on request, and that value may be null.
 */
package app.data2;

import androidx.annotation.Nullable;

public interface Provider {
    @Nullable
    String getValue();
}
