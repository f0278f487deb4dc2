/*
 * Checks the module's data binding mapper directly, with no activity. BR id 0 maps to _all and
 * other ids to null, layout lookups give 0 or null, and its only dependency is the base adapters
 * mapper.
 */
package com.callator.youyizhuan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.databinding.DataBinderMapper;

import com.callator.youyizhuan.DataBinderMapperImpl;
import com.callator.yyz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The module's binding mapper has no layouts; BR id 0 is "_all"; the base adapters are its one
 * dependency.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperTest {

    @Test
    public void answersNoLayoutsAndAllForIdZero() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        assertEquals("_all", mapper.convertBrIdToString(0));
        assertNull(mapper.convertBrIdToString(1));
        // A tag for activity_main maps to 0, and a null tag gives 0 as well.
        assertEquals(0, mapper.getLayoutId("layout/activity_main_0"));
        assertEquals(0, mapper.getLayoutId(null));
        View view = new View(RuntimeEnvironment.getApplication());
        // Both the single-view and the array overloads return null even for an existing layout id.
        assertNull(mapper.getDataBinder(null, view, R.layout.activity_main));
        assertNull(mapper.getDataBinder(null, new View[0], R.layout.activity_main));
        List<DataBinderMapper> dependencies = mapper.collectDependencies();
        // Exactly one dependency, identified by its class.
        assertEquals(1, dependencies.size());
        assertEquals(androidx.databinding.library.baseAdapters.DataBinderMapperImpl.class,
                dependencies.get(0).getClass());
    }
}
