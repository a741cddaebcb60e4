/*
 * Lists three tutorial states: waiting, preparing and measuring.
 */
package com.dorsaza.app.digistatgateway.ui.helper;

public enum TutorialStep { WAITING, PREPARING, MEASURING }
