/*
 * Runs the app from the command line: main passes its arguments through a system property into a
 * single JUnit test, which launches the chosen screen on an AppHost and replays the steps in
 * order. After every step the test pumps and follows the host, makes the host's top activity the
 * current screen, prints that screen, prints and clears the intents the host collected for the
 * system, and reports each default sound whose description changed. The helpers find views by a
 * depth-first walk of the view tree, find menu items by title including submenus, and resolve ids
 * by name in the app package before the android one.
 */
package com.evtedor.tamilsongs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start: launches the app under Robolectric, its host here, as Android does (the
 * Application from the manifest, then a launcher screen), runs the given user steps, and prints
 * what the screen shows after each; the last screen is written to target/<screen>.png.
 * Arguments: [screen] [step ...], the screen being Audio550368 (default), Audio550370 or
 * AndromoAboutActivity; steps are row:N (tap row N), hold:N:TITLE (long-press row N, choose
 * TITLE), click:ID, menu:ID (options menu item, by id name), seek:MS (drag the seek bar),
 * wait:MS (let MS of time pass), back, up (the toolbar's Up arrow), tap:TEXT (tap the view showing TEXT, on the open dialog
 * or the screen) and allow (allow the permissions that the screen is asking for). It also prints
 * each intent handed to the system, and a default sound that a step changed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Exits with 0 only when the run had no failures, after printing each failure's trace, so a
     * calling script can test the exit code.
     */
    public static void main(String[] arguments) {
        // The test runs in Robolectric's own class loader: the arguments reach it as a property.
        System.setProperty("start.args", String.join("\n", arguments));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // An empty property means no arguments; otherwise the newlines joined in main split them
        // back apart.
        String[] args = System.getProperty("start.args", "").isEmpty() ? new String[0]
                : System.getProperty("start.args").split("\n");
        // The first argument counts as the screen only when it starts with an upper-case letter;
        // steps start lower-case, so "row:0" alone still launches Audio550368.
        String screen = args.length > 0 && Character.isUpperCase(args[0].charAt(0)) ? args[0] : "Audio550368";
        AppHost host = AppHost.start();
        // The name is resolved as a class in this test's package, and asSubclass throws
        // ClassCastException if it is not an Activity.
        Activity activity = host.launch(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class));
        show(activity, "start " + screen);
        // The last permission request this run answered, so allow refuses to answer the same
        // prompt twice.
        ShadowActivity.PermissionsRequest answered = null;
        for (String step : args) {
            // Taken before the step, so the comparison after it reports only changes the step
            // caused.
            String[] sounds = defaultSounds(activity);
            // The screen argument already served for the launch; any step string equal to it is
            // skipped too.
            if (step.equals(screen)) {
                continue;
            }
            // At most three parts, so a hold title keeps its colons: "hold:1:Set as: ringtone"
            // keeps "Set as: ringtone" whole.
            String[] part = step.split(":", 3);
            switch (part[0]) {
                case "row":
                    row(activity, Integer.parseInt(part[1])).performClick();
                    break;
                case "hold":
                    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                    row(activity, Integer.parseInt(part[1])).createContextMenu(menu);
                    // find throws when no entry has the title, so an unknown title stops the run
                    // instead of selecting nothing.
                    activity.onContextItemSelected(find(menu, part[2]));
                    break;
                case "click":
                    // The id name is looked up in the app first and then among android ids.
                    activity.findViewById(id(activity, part[1])).performClick();
                    break;
                case "menu":
                    // The toolbar's menu is tried first; when it lacks the item or the activity
                    // does not handle it, the shadow's options menu is clicked instead.
                    Toolbar toolbar = first(activity.getWindow().getDecorView(), Toolbar.class);
                    MenuItem item = toolbar == null ? null : toolbar.getMenu().findItem(id(activity, part[1]));
                    if (item == null || !activity.onOptionsItemSelected(item)) {
                        shadowOf(activity).clickMenuItem(id(activity, part[1]));
                    }
                    break;
                case "seek":
                    SeekBar bar = first(activity.getWindow().getDecorView(), SeekBar.class);
                    SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                    // The listener calls follow a user drag: start tracking, a change reported as
                    // from the user, then stop.
                    listener.onStartTrackingTouch(bar);
                    bar.setProgress(Integer.parseInt(part[1]));
                    listener.onProgressChanged(bar, bar.getProgress(), true);
                    listener.onStopTrackingTouch(bar);
                    break;
                case "wait":
                    host.advance(Long.parseLong(part[1]));
                    break;
                case "back":
                    activity.onBackPressed();
                    break;
                case "up":
                    // Up is taken to be the first ImageButton inside the toolbar, its navigation
                    // button.
                    first(first(activity.getWindow().getDecorView(), Toolbar.class), ImageButton.class).performClick();
                    break;
                case "tap":
                    // Only shown TextViews whose whole text equals the step text, ignoring case,
                    // match.
                    Predicate<View> shows = view -> view.isShown() && view instanceof TextView
                            && part[1].equalsIgnoreCase(((TextView) view).getText().toString());
                    Dialog open = ShadowDialog.getLatestDialog();
                    // An open dialog is searched first, so its button wins over screen text with
                    // the same words; the screen is searched only when the dialog has no match.
                    View shown = open != null && open.isShowing() ? find(open.getWindow().getDecorView(), shows) : null;
                    shown = shown != null ? shown : find(activity.getWindow().getDecorView(), shows);
                    if (shown == null) {
                        throw new IllegalArgumentException("nothing shows " + part[1]);
                    }
                    // The match may be a label inside a clickable row or button, so the click goes
                    // to the nearest clickable ancestor, or to the topmost view when none is
                    // clickable.
                    while (!shown.isClickable() && shown.getParent() instanceof View) {
                        shown = (View) shown.getParent();
                    }
                    shown.performClick();
                    break;
                case "allow":
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    // A request that was already answered counts as no prompt, so a second allow
                    // for one prompt fails.
                    if (request == null || request == answered) {
                        throw new IllegalStateException("no permission prompt is open");
                    }
                    answered = request;
                    // The grant is recorded before the callback runs, so permission checks made
                    // inside it see the permission as granted.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                    // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for
                    // every requested permission.
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[request.requestedPermissions.length]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            host.pump();
            host.follow();
            // Reassigned so the next step acts on whatever screen this step left on top.
            activity = host.top();
            show(activity, step);
            for (Intent intent : host.handedToSystem) {
                System.out.println("  to the system: " + intent.getAction() + (intent.getType() == null ? "" : " " + intent.getType())
                        + (intent.hasExtra(Intent.EXTRA_TEXT) ? " \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
            }
            // Cleared so each intent prints once, under the step that produced it.
            host.handedToSystem.clear();
            // Compared slot by slot with the snapshot, with Objects.equals so an unset default,
            // printed as "null", compares safely.
            String[] now = defaultSounds(activity);
            for (int i = 0; i < now.length; i++) {
                if (!java.util.Objects.equals(sounds[i], now[i])) {
                    System.out.println("  default " + SOUNDS[i] + ": " + now[i]);
                }
            }
        }
        // Only the final screen is saved, named after its activity class, so a second run
        // overwrites the same file.
        screenshot(activity.getWindow().getDecorView(), new File("target", activity.getClass().getSimpleName() + ".png"));
    }

    /**
     * Labels in the same order as defaultSounds' types, used to name a changed entry.
     */
    private static final String[] SOUNDS = {"ringtone", "notification sound", "alarm sound"};

    /** The system's default ringtone, notification and alarm sound, each as its uri and the file and title it stands for. */
    private static String[] defaultSounds(Activity activity) {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] sounds = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            // Only media uris are looked up in AppHost.MediaStoreStandIn.rows; other uris print as
            // their string, and an unset default prints as "null".
            if (uri != null && "media".equals(uri.getAuthority())) {
                ContentValues row = AppHost.MediaStoreStandIn.row(uri);
                sounds[i] = uri + " (" + row.getAsString(MediaStore.MediaColumns.DATA) + ", \""
                        + row.getAsString(MediaStore.MediaColumns.TITLE) + "\")";
            } else {
                sounds[i] = String.valueOf(uri);
            }
        }
        return sounds;
    }

    private static int id(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // getIdentifier returns 0 for an unknown name, so the android package is tried next, which
        // covers ids such as home; 0 again means no such id.
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = first(activity.getWindow().getDecorView(), RecyclerView.class);
        // The measure and layout at the list's current size bind the scrolled-to row now, so
        // findViewHolderForAdapterPosition finds its holder.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MenuItem find(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            // An item with a submenu has that submenu searched once its own title fails to match.
            if (item.hasSubMenu() && find(item.getSubMenu(), title) != null) {
                return find(item.getSubMenu(), title);
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        // The given view is tested before its children, so the outermost match wins; when nothing
        // matches, the cast passes null through.
        return type.cast(find(view, type::isInstance));
    }

    /** The first view, the given one or one under it, that matches. */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // Children are searched in index order, depth-first; the first subtree holding a match
        // wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the visible texts of the screen, of a dialog on it, and the latest toast. */
    private static void show(Activity activity, String step) {
        System.out.println("== " + step + " -> " + activity.getClass().getSimpleName());
        Toolbar toolbar = first(activity.getWindow().getDecorView(), Toolbar.class);
        if (toolbar != null) {
            System.out.println("  title: " + toolbar.getTitle());
        }
        print(activity.getWindow().getDecorView(), "  ");
        // ShadowDialog keeps the latest dialog after it is dismissed, so isShowing decides whether
        // it is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        // A toast stays the latest until another is shown, so the same toast can print after
        // several steps.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, because the return also skips the
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews print nothing; buttons are TextViews, so their labels print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof SeekBar) {
            // e.g. a bar at 30000 of 240000 prints "[seek 30000/240000]".
            System.out.println(indent + "[seek " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void screenshot(View view, File file) throws Exception {
        // Each side is at least 1, because createBitmap rejects a zero size, which a view never
        // laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target folder is created first, so it need not exist before the run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument; 100 is passed only to fill it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
