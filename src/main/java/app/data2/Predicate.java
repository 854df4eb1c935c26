/*
 * A yes-or-no test on any object, null included.
 */
package app.data2;

import androidx.annotation.Nullable;

public interface Predicate {

    boolean test(@Nullable Object object);

}
