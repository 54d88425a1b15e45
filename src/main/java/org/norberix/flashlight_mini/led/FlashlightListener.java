/*
 * Empty interface in the led package; it declares no methods.
 */
package org.norberix.flashlight_mini.led;

public interface FlashlightListener {
}
