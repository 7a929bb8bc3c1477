/*
 * Checks that the package hands the host exactly two modules, found under the names
 * RNPayPalManager and RNReUpUpdater.
 */
package com.fentatia.demello;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNModulesPackageTest {
    @Test
    public void packageGivesBothModulesByName() {
        Host host = new Host();
        assertEquals("RNPayPalManager", host.payPal().getName());
        assertEquals("RNReUpUpdater", host.updater().getName());
        // The count of two also shows that neither name overwrote the other.
        assertEquals(2, host.modules.size());
    }
}
