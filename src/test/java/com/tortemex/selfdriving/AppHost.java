/*
 * Drives app screens through their lifecycles in Robolectric tests, as Android would. It keeps
 * each shown activity's controller and which ones are stopped, so moving between screens pauses,
 * stops, restarts and resumes them in Android's order. It also advances main-looper time, delivers
 * activity results, waits for background pools before a new process, and reads a screen's fields
 * and visible views.
 */
package com.tortemex.selfdriving;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortemex.selfdriving.model.AbstractModel;
import com.tortemex.selfdriving.sina.SinaWeiboUtils;
import com.tortemex.selfdriving.tencent.TencentUtils;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.JBAsyncTask;
import com.tortemex.selfdriving.wechat.WechatUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What Android does for the app here: starts the activity that the manifest names as launcher,
 * lets time pass, and shows the activity that a screen starts.
 */
public final class AppHost {

    /** The screens shown, with what drives their lives. */
    private static final Map<Activity, ActivityController<? extends Activity>> sControllers =
            new WeakHashMap<Activity, ActivityController<? extends Activity>>();
    /** The screens that another one covers. */
    private static final Set<Activity> sStopped = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * Only static helpers; never instantiated.
     */
    private AppHost() {
    }

    /**
     * A new process for the app: lets an earlier test's background work end (image loads, AsyncTasks
     * such as the galleries' sync, and models), as its process would have ended it (a late one would
     * make a pool again on that test's files), then forgets the singletons that hold its application.
     */
    public static void newProcess() throws Exception {
        // The models' executor is private, so it is read through reflection.
        Field models = AbstractModel.class.getDeclaredField("sExecutor");
        models.setAccessible(true);
        // All three are read as ThreadPoolExecutor so their active count and queue can be checked.
        List<ThreadPoolExecutor> work = Arrays.asList((ThreadPoolExecutor) JBAsyncTask.DUAL_THREAD_EXECUTOR,
                (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR, (ThreadPoolExecutor) models.get(null));
        // Idle means no thread is running and nothing is queued in any of the three pools.
        BackendTestSupport.waitUntil(() -> work.stream().allMatch(
                running -> running.getActiveCount() == 0 && running.getQueue().isEmpty()));
        // These two singletons have public fields and are cleared directly.
        ImagePool.sInstance = null;
        GalleryPool.sInstance = null;
        for (Class<?> helper : new Class<?>[]{SinaWeiboUtils.class, TencentUtils.class, WechatUtils.class}) {
            // The three helpers keep sInstance private, so reflection clears it; the next
            // getInstance then builds one on the new application.
            Field instance = helper.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts the app as the launcher does. */
    public static Activity launch() throws Exception {
        // The package restriction keeps the resolve to the app's own launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // The intent is given the resolved class, so show can load it by name.
        return show(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
    }

    /** Starts the app, lets the splash pass (its longer wait, with a page) and returns the screen that follows it. */
    public static Activity afterSplash() throws Exception {
        Activity splash = launch();
        // 5000 ms of main-looper time runs the splash's delayed work before the next screen is
        // read.
        wait(5000);
        return next(splash);
    }

    /** Lets the given time pass on the main thread. */
    public static void wait(int millis) {
        // idleFor moves the main looper's clock forward and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Shows the screen that the given one started last, or returns null when it started none. The
     * given screen goes to the back as Android sends it: paused, then stopped once the new one
     * shows.
     */
    public static Activity next(Activity from) throws Exception {
        // Robolectric returns each started intent once, so a second call for the same start gives
        // the next one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // A screen that is already stopped is not paused again.
        ActivityController<? extends Activity> below = sStopped.contains(from) ? null : sControllers.get(from);
        if (below != null) {
            // Android pauses the old screen before the new one is created.
            below.pause();
        }
        Activity shown = show(intent);
        if (below != null) {
            // The old screen stops only after the new one is fully shown.
            below.stop();
            sStopped.add(from);
        }
        return shown;
    }

    /** Opens the given screen, as another screen of the app would. */
    public static Activity start(Class<? extends Activity> screen) throws Exception {
        // The intent names the class explicitly, so no resolve is needed.
        return start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Opens the screen that the intent names, with its extras. */
    public static Activity start(Intent intent) throws Exception {
        return show(intent);
    }

    /** Brings back the screen below one that finished without a result for it. */
    public static void back(Activity caller) {
        // A null request skips result delivery; the caller is still brought back to the front.
        bringBack(caller, null, 0, null);
    }

    /** Ends the screen as Android ends one that is left for good: paused, stopped, destroyed. */
    public static void close(Activity screen) {
        // The screen must have come from show; otherwise there is no controller for it.
        ActivityController<? extends Activity> controller = sControllers.get(screen);
        // A screen already stopped only needs destroying; removal here also forgets it as stopped.
        if (!sStopped.remove(screen)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /** Hands what a finished screen returns to the screen that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        // The finished screen's own intent is the one its caller started, so it identifies the
        // request the result answers.
        bringBack(caller, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Answers the outside screen (camera, crop) that the given one started last, as the device does. */
    public static Intent answer(Activity caller, int resultCode, Intent data) {
        // The request is taken off the caller's started list and returned, so a test can check its
        // extras.
        Intent request = shadowOf(caller).getNextStartedActivity();
        bringBack(caller, request, resultCode, data);
        return request;
    }

    /** The caller comes to the front again as Android brings it back: the result, then resumed. */
    private static void bringBack(Activity caller, Intent request, int resultCode, Intent data) {
        ActivityController<? extends Activity> controller = sControllers.get(caller);
        // A stopped caller restarts; one still in front, such as behind a dialog-like screen, is
        // only paused.
        if (sStopped.remove(caller)) {
            controller.restart();
        } else {
            controller.pause();
        }
        if (request != null) {
            // The result arrives before resume, as in Android, so the caller can act on it in
            // onResume.
            shadowOf(caller).receiveResult(request, resultCode, data);
        }
        controller.resume();
        // Runs the work that the result and resume posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and makes the window visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        // Keyed weakly by the activity, so the map does not keep dropped screens alive.
        sControllers.put(controller.get(), controller);
        // Lets work posted during start-up run before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** What the screen holds in its field of the given name, as a debugger shows it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Activity screen, String name) throws Exception {
        // getDeclaredField looks only at the screen's own class, not its superclasses.
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(screen);
    }

    /** Whether the screen's handler (its field of the given name) still has loading frames to show. */
    public static boolean showsLoadingFrames(Activity screen, String handler) throws Exception {
        // The message code is a static int, read without an instance.
        Field frame = screen.getClass().getDeclaredField("MSG_SHOW_LOADING");
        frame.setAccessible(true);
        return AppHost.<Handler>field(screen, handler).hasMessages(frame.getInt(null));
    }

    /** The views with the given id that the screen shows, in the order of its views. */
    public static List<View> views(Activity activity, int id) {
        List<View> views = new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), id, views);
        return views;
    }

    private static void collect(View view, int id, List<View> views) {
        // An invisible or gone view hides its whole subtree, so its children are not searched
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            views.add(view);
        }
        // Depth first, parent before children, so the list follows the view tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, views);
            }
        }
    }

    /** The texts the screen shows, in the order of its views. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit boxes are TextViews, so their text is collected too; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
