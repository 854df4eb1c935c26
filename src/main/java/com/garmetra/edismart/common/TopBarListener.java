/*
 * Callbacks that BaseFragment fires for its top bar left, edit and right buttons.
 */
package com.garmetra.edismart.common;

public interface TopBarListener {

    void onLeftClick();

    void onEditClick();

    void onRightClick();
}
