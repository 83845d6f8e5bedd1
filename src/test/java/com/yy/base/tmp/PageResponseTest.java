/*
 * Tests PageResponse's delays for low-end phones and its feature flags, which it reads through an
 * IPageResponseAdapter. setUp installs a dynamic proxy as the adapter whose methods answer true
 * exactly when their name is in the on set, so each test turns flags on by method name. Because
 * flags are cached once read, setUp also nulls by reflection every field whose name ends in
 * "Cache". tearDown removes the adapter and restores the RuntimeContext phone fields that tests
 * change.
 */
package com.yy.base.tmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.base.env.RuntimeContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

/** Feature flags from the app's adapter, delays for low-end phones. */
public class PageResponseTest {
    /**
     * Names of adapter methods that answer true; any other method answers false.
     */
    private final Set<String> on = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        // The flags are cached once read: start each test from unread flags.
        for (Field f : PageResponse.class.getDeclaredFields()) {
            // f.set(null, null) only works on static fields, so every field ending in "Cache" has
            // to be static.
            if (f.getName().endsWith("Cache")) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        PageResponse.INSTANCE.setAdapter((IPageResponseAdapter) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IPageResponseAdapter.class},
                (proxy, method, args) -> on.contains(method.getName())));
    }

    @After
    public void tearDown() {
        PageResponse.INSTANCE.setAdapter(null);
        RuntimeContext.sPhoneType = RuntimeContext.PHONE_LOW;
        RuntimeContext.sPhoneSuperLow = false;
    }

    @Test
    public void delaysLowEndPhonesByRiskType() {
        // On a low-end phone with both flags on, NORMAL and RISK wait 3000 ms, SUPER_RISK and the
        // unknown type 7 wait 0, and RISK's long delay is 5000 ms. Super-low raises NORMAL to 5000
        // and 10000 ms; a high-end phone waits 0 and is not hit.
        on.add("isBusinessOpEnable");
        on.add("isBusinessOpRiskEnable");
        RuntimeContext.sPhoneType = RuntimeContext.PHONE_LOW;
        assertEquals(3000L, PageResponse.getDelay(PageResponse.NORMAL));
        assertEquals(3000L, PageResponse.getDelay(PageResponse.RISK));
        assertEquals(0L, PageResponse.getDelay(PageResponse.SUPER_RISK));
        assertEquals(5000L, PageResponse.getLongDelay(PageResponse.RISK));
        assertEquals(0L, PageResponse.getDelay(7));
        RuntimeContext.sPhoneSuperLow = true;
        assertEquals(5000L, PageResponse.getDelay(PageResponse.NORMAL));
        assertEquals(10000L, PageResponse.getLongDelay(PageResponse.NORMAL));
        RuntimeContext.sPhoneType = RuntimeContext.PHONE_HIGH;
        assertEquals(0L, PageResponse.getDelay(PageResponse.NORMAL));
        assertFalse(PageResponse.isHitLowPhoneBusinessOpEnable(PageResponse.NORMAL));
    }

    @Test
    public void dependentFlagsNeedTheirParentAndAreReadOnce() {
        // Three of these read false although their adapter method answers true, because their
        // parent flag is off; isHookOneThreadEnable needs no parent here.
        on.add("isBusinessOpRiskEnable");
        on.add("isUseBgTimerHandlerEnable");
        on.add("isUseOurExecutorEnable");
        on.add("isHookOneThreadEnable");
        assertFalse(PageResponse.isBusinessOpRiskEnable());
        assertFalse(PageResponse.isUseBgTimerHandlerEnable());
        assertFalse(PageResponse.isUseOurExecutorEnable());
        assertTrue(PageResponse.isHookOneThreadEnable());
        // The hook flag stays true after on is cleared because the first read was cached;
        // isNewTaskExecuteEnable reads false although it is now on.
        on.clear();
        on.add("isNewTaskExecuteEnable");
        assertTrue(PageResponse.isHookOneThreadEnable());
        assertFalse(PageResponse.isNewTaskExecuteEnable());
    }
}
