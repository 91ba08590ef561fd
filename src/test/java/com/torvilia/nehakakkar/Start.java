/*
 * Drives the app as one test. The taps property is split on '|', and each step is resolved first
 * as a menu entry, then as a view found by text or content description in the topmost window.
 * After each step, idle() settles the host and, if the step started an activity, builds it so
 * later steps act on it; print() then dumps the visible text and the latest toast. A long press
 * opens a context menu that stays open only for the next step. Finally the topmost window is drawn
 * into a bitmap and written as a PNG.
 */
package com.torvilia.nehakakkar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): opens the launcher under Robolectric, taps the views named in -Dtaps by their
 * visible text or description ('|' between them; "hold " before a row's text long-presses it), or
 * the options or context menu entry with that title, prints the text on screen after each step and
 * saves a screenshot of the last one to -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	private Activity activity;
	private AppHost host;
	/**
	 * Non-null only between a hold step and the step after it; it is reset after every completed
	 * step, so later titles are searched in the options menu.
	 */
	private ContextMenuBuilder contextMenu;

	@Test
	public void run() throws Exception
	{
		host = new AppHost();
		activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		print("start");
		String taps = System.getProperty("taps", "");
		// An empty property yields no steps, whereas splitting an empty string would give one
		// empty step.
		for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\|"))
		{
			MenuItem item = menuItem(tap);
			// While a context menu is open, a matching entry goes to onContextItemSelected;
			// otherwise it goes to the options menu handler.
			if (item != null && contextMenu != null)
				activity.onContextItemSelected(item);
			else if (item != null)
				activity.onOptionsItemSelected(item);
			else
			{
				boolean hold = tap.startsWith("hold ");
				// "hold " is five characters, and stripping them leaves the text to find.
				View view = find(root(), hold ? tap.substring(5) : tap);
				if (view == null)
					throw new AssertionError("Nothing on screen shows \"" + tap + "\"");
				if (hold)
				{
					// A long press opens the row's context menu; its entries are tapped next.
					while (!(view.getParent() instanceof RecyclerView))
						view = (View) view.getParent();
					// Keeping the builder in contextMenu lets the next step's title search find
					// its entries.
					view.createContextMenu(contextMenu = new ContextMenuBuilder(activity));
					for (int i = 0; i < contextMenu.size(); i++)
						System.out.println("  menu: " + contextMenu.getItem(i).getTitle());
					// Skips the reset and printing below, so the menu stays open for the next
					// step.
					continue;
				}
				click(view);
			}
			contextMenu = null;
			idle();
			print("tap " + tap);
		}
		View root = root();
		// Sized from the root view, so while a dialog is showing the screenshot covers only the
		// dialog's window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "screen.png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The entry of the open context menu, else of the options menu and its submenus, with this title. */
	private MenuItem menuItem(String title)
	{
		// An entry with a submenu is never returned itself; only its children are matched, one
		// level deep.
		Menu menu = contextMenu != null ? contextMenu : shadowOf(activity).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle()) && !item.hasSubMenu())
				return item;
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				if (title.contentEquals(item.getSubMenu().getItem(j).getTitle()))
					return item.getSubMenu().getItem(j);
		}
		return null;
	}

	private View root()
	{
		// The latest dialog is used only while it is showing; a dismissed one falls back to the
		// activity window.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			return dialog.getWindow().getDecorView();
		return activity.getWindow().getDecorView();
	}

	private static void click(View view)
	{
		// A list row is tapped through its list; anything else through its first clickable ancestor.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
		{
			if (v.getParent() instanceof AdapterView)
			{
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable())
			{
				v.performClick();
				return;
			}
		}
		// Reached only when no ancestor is clickable or sits in an AdapterView.
		view.performClick();
	}

	/** Follows a started activity the way the system would. */
	private void idle() throws Exception
	{
		host.settle();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// An intent without a component, such as a chooser, cannot be built into an activity, so
		// it is only printed.
		if (intent != null && intent.getComponent() == null)
			System.out.println("  sent: " + intent.getAction() + " " + intent.getExtras());
		else if (intent != null)
		{
			Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// Later steps and print() act on this new activity.
			activity = Robolectric.buildActivity(next, intent).setup().get();
			host.settle();
		}
	}

	/**
	 * Searches depth-first and returns the first match in child order; a hidden view hides its
	 * whole subtree from the search.
	 */
	private static View find(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (text.contentEquals(String.valueOf(view.getContentDescription())))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private void print(String step)
	{
		List<String> lines = new ArrayList<>();
		collect(root(), lines);
		System.out.println("== " + step + " (" + activity.getClass().getSimpleName() + ")");
		for (String line : lines)
			System.out.println("  " + line);
		if (ShadowToast.getLatestToast() != null)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void collect(View view, List<String> lines)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A text view prints its text. A view that is not a group and has no text but has a
		// description prints the description in brackets, so icon-only views still appear.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			lines.add(((TextView) view).getText().toString());
		else if (view.getContentDescription() != null && !(view instanceof ViewGroup))
			lines.add("[" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), lines);
	}
}
