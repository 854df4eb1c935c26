/*
 * Contract over a source T with e.e_2 options: a yields a boolean, and b yields a nullable v_2<Z>
 * for a width and height.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import g.v_2;

import java.io.IOException;

public interface f_2<T, Z> {

    boolean a(@NonNull T source, @NonNull e.e_2 options) throws IOException;

    @Nullable
    v_2<Z> b(@NonNull T source, int width, int height, @NonNull e.e_2 options)
            throws IOException;
}
