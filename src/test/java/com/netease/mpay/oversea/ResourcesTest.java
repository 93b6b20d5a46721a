/*
 * Checks that every R constant whose name resolves at runtime through getIdentifier equals the id
 * the resource table gives it.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.*;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyShippedResourceHasItsRId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int found = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                int id = context.getResources().getIdentifier(f.getName(), type.getSimpleName(), context.getPackageName());
                // getIdentifier returns 0 for names it cannot find, so those fields are skipped.
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                    found++;
                }
            }
        }
        // The lower bound of 70 keeps the test from passing when almost nothing resolves.
        assertTrue(found + " found", found >= 70);
    }
}
