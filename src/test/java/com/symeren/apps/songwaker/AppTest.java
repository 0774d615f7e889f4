package com.symeren.apps.songwaker;

import android.app.Application;
import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Base of the tests: each starts with a fresh application, so the singletons that ClassUtils and
 * MySqliteDb keep are cleared after every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();

    protected MySqliteDb db() {
        return MySqliteDb.getInstance(app);
    }

    protected long addPlaylist(String name) {
        ContentValues cv = new ContentValues();
        cv.put(ClassUtils.PL_NM, name);
        return db().getWritableDatabase().insert(ClassUtils.PLAYL_TB, null, cv);
    }

    @Before
    public void runTasksInPlace() {
        // AsyncTask work runs when it is started; its results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void clearSingletons() throws Exception {
        db().close();
        clear(MySqliteDb.class, "sInstance");
        clear(ClassUtils.class, "clsInstance");
        clear(ClassUtils.class, "sharedPref");
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
