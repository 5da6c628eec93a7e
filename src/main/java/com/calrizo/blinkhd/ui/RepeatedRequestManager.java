/*
 * Declares only an empty generic Listener interface, and neither type has any members.
 */
package com.calrizo.blinkhd.ui;

public class RepeatedRequestManager {
	public interface Listener<T> {
	}
}
