/*
 * Final class that declares no fields, methods or constructors.
 */
package org.norberix.flashlight_mini.utility;

public final class RateAppDialogs {
}
