/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorsaza.app.digistatgateway.ui.dialog;

public class Base {
}
