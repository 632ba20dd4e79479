package org.melsavel.melsavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.media3.session.MediaSessionService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test harness: runs the app as Android runs it, inside Robolectric. The stub servers answer for
 * the outside ones, PlaybackService is created and its binder handed to whoever binds it, and the
 * activity is started from the manifest's launcher (or share) intent.
 */
final class App {
    static final String[] TABS = {"home", "search", "library"};
    private static final List<ServiceController<? extends Service>> bound = new ArrayList<>();

    private App() { }

    /**
     * Launches the app on the tab named (restored as Android restores a task) and, when share
     * is not empty, shares that text to it as ACTION_SEND; returns once the library has opened.
     */
    static ActivityController<? extends Activity> launch(String tab, String share) throws Exception {
        Stubs.start();
        Application app = RuntimeEnvironment.getApplication();
        bind(PlaybackService.class);
        Bundle saved = null;
        int index = tab.isEmpty() ? 0 : List.of(TABS).indexOf(tab);
        if (index < 0) throw new IllegalArgumentException("No tab " + tab);
        if (index > 0) {
            saved = new Bundle();
            saved.putInt("tab", index);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, share).setPackage(app.getPackageName());
        Intent intent = share.isEmpty() || saved != null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : send.setComponent(component(app, send));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        if (saved == null) controller.setup();
        else controller.setup(saved);
        settle(controller.get());
        // With a restored tab the activity is already running, so the share arrives as a new
        // intent to it (launchMode singleTop).
        if (!share.isEmpty() && saved != null) {
            controller.newIntent(send.setComponent(component(app, send)));
            settle(controller.get());
        }
        return controller;
    }

    /** Recreates the activity as a configuration change does and waits for its library. */
    static ActivityController<? extends Activity> recreate(ActivityController<? extends Activity> controller)
            throws Exception {
        controller.recreate();
        settle(controller.get());
        return controller;
    }

    /** Lets the main looper run, with the app's background threads, until the library is open. */
    static void settle(Activity activity) throws Exception {
        java.lang.reflect.Field ready = activity.getClass().getDeclaredField("ready");
        ready.setAccessible(true);
        run(() -> {
            try {
                return ready.getBoolean(activity);
            } catch (IllegalAccessException error) {
                throw new AssertionError(error);
            }
        });
        // Work that the open set off (the playlist reload, the player's connection) comes after.
        for (int i = 0; i < 20; i++) step();
    }

    /** Runs the main looper until done holds, for up to 20 seconds of real time. */
    static void run(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("The app did not get there");
            step();
        }
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /** The texts that the screen shows: the activity's window, then each open dialog. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) text = ((EditText) view).getHint();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Clicks the view that shows the text, in the top dialog or else the window, and lets the app
     * run until its screen stays the same for a second.
     */
    static void press(Activity activity, String text) throws InterruptedException {
        View view = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View found = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
            if (found != null) view = found;
        }
        View target = view != null ? view : find(activity.getWindow().getDecorView(), text);
        if (target == null) throw new AssertionError("Nothing shows " + text + ": " + texts(activity));
        if (target.isClickable()) target.performClick();
        else {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int at = list.getPositionForView(target);
            list.performItemClick(target, at, list.getItemIdAtPosition(at));
        }
        List<String> last = new ArrayList<>();
        int same = 0;
        while (same < 20) {
            List<String> now = texts(activity);
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            step();
        }
    }

    /** The clickable view that holds the text, such as a tab of the bar, or the item of a list. */
    static View find(View view, String text) {
        View label = find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        while (label != null && !label.isClickable() && !(label.getParent() instanceof AdapterView))
            label = (View) label.getParent();
        return label;
    }

    static View find(View view, Class<? extends View> type) {
        return find(view, v -> type.isInstance(v) && v.isShown());
    }

    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** Waits for the open dialog with the title given. */
    static AlertDialog dialog(String title) throws Exception {
        AlertDialog[] found = new AlertDialog[1];
        run(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs())
                if (shown.isShowing() && shown instanceof AlertDialog
                        && title.contentEquals(shadowOf((AlertDialog) shown).getTitle()))
                    found[0] = (AlertDialog) shown;
            return found[0] != null;
        });
        // Its show listener, which may set the buttons' own handlers, runs next.
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    /** Taps the shown view that has the description given, as an icon button. */
    static void tap(View root, String description) {
        find(root, view -> view.isShown() && description.equals(String.valueOf(view.getContentDescription()))).performClick();
    }

    /** A field of the activity, for what its screen does not show (such as the player). */
    static Object field(Activity app, String name) {
        try {
            java.lang.reflect.Field field = app.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(app);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** Whether the mini player's button offers to pause, as it does while a track plays. */
    static boolean playing(Activity app) {
        return "Пауза".contentEquals(((View) field(app, "miniPlay")).getContentDescription());
    }

    /** Taps the mini player, which opens the player screen, and gives that screen. */
    static View openPlayer(Activity app) {
        View open = (View) field(app, "miniTitle");
        while (!open.isClickable()) open = (View) open.getParent();
        open.performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Draws the window, and any open dialog centred over it, into a PNG file. */
    static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Runs each service that the app has started (a foreground one too), as Android does: the
     * bound one (PlaybackService) gets the start, any other is created for it.
     */
    static void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> running = bound.stream()
                    .filter(service -> service.get().getClass() == type).findFirst().orElse(null);
            if (running != null) running.startCommand(0, 1);
            else Robolectric.buildService(type, started).create().startCommand(0, 1);
        }
    }

    /** Ends the services that were bound, as Android does when the app's process ends. */
    static void close() {
        for (ServiceController<? extends Service> service : bound) service.destroy();
        bound.clear();
    }

    /** Creates a session service and hands its binder to whoever binds it, as Android does. */
    static <T extends Service> ServiceController<T> bind(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, type);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(service);
        ServiceController<T> controller = Robolectric.buildService(type, bind).create();
        bound.add(controller);
        IBinder binder = controller.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        return controller;
    }

    private static ComponentName component(Application app, Intent intent) {
        return new ComponentName(app, app.getPackageManager().queryIntentActivities(intent, 0)
                .get(0).activityInfo.name);
    }
}
