/*
 * Declares a public class with no fields or methods.
 */
package com.pelvatix.verizonidauth.ui.dialogbox;

public class ProgressDialogBox {
}
