/*
 * Checks that ll.a puts its argument into a new mg held in field a, and that a second call with
 * the same argument returns a different object.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class llTest {

    @Test
    public void buildsANewMgFromTheArgumentOnEveryCall() {
        uf u = new uf();
        ll factory = new ll();
        md first = factory.a(u);
        assertSame(u, ((mg) first).a);
        assertNotSame(first, factory.a(u));
    }
}
