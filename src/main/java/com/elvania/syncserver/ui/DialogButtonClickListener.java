/*
 * Callbacks for the buttons of POSAlertDialog; default empty bodies let implementers override only
 * what they need.
 */
package com.elvania.syncserver.ui;

public interface DialogButtonClickListener {
    default void onDialogPositiveButtonClicked(int dialogAction) { }
    default void onDialogNegativeButtonClicked( int dialogAction) { }
    default void onDialogSecondPositiveButtonClicked( int dialogAction) { }

}
