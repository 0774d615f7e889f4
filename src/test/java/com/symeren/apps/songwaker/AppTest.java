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
 * Base of the tests: each starts with a fresh application, so the singletons and player state that
 * the app keeps in static fields are cleared after every test.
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
        reset(MySqliteDb.class, "sInstance", null);
        reset(ClassUtils.class, "clsInstance", null);
        reset(ClassUtils.class, "sharedPref", null);
        reset(MyCallService.class, "mMediaPlayer", null);
        reset(MyCallService.class, "telMgr", null);
        reset(MyCallService.class, "playListId", -1);
        reset(MusicPlayerActivity.class, "mReceiver", null);
        reset(MusicPlayerActivity.class, "repeatState", -1);
        reset(com.google.firebase.remoteconfig.FirebaseRemoteConfig.class, "instance", null);
        java.lang.reflect.Constructor<?> permiso = com.greysonparrelli.permiso.Permiso.class.getDeclaredConstructor();
        permiso.setAccessible(true);
        reset(com.greysonparrelli.permiso.Permiso.class, "sInstance", permiso.newInstance());
        // JobIntentService keeps each service's enqueuer, with the JobScheduler of its first app.
        ((java.util.Map<?, ?>) field(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
    }

    private static void reset(Class<?> cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
