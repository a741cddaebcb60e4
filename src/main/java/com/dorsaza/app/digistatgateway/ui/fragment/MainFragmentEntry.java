/*
 * Declares an empty final class with no fields or methods.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

public final class MainFragmentEntry {
}
