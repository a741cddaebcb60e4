/*
 * Stand-in for the test-paper type of the Linktop health-monitor SDK (vendor SDK, served by no
 * registry): the strip the glucose measurement is told about. Only the type is used.
 */
package com.zendatro.constant;

public class TestPaper {
}
