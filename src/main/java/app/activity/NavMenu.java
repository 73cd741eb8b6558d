/*
 * Builds the navigation drawer's entries and carries out the action for whichever entry is picked,
 * plus the dialogs some entries open. buildMenuItems and handleMenuItem share the integer codes
 * 100 to 107, so an item's code in the list decides its branch in the dispatcher. The
 * translation-status dialog and checkLicense both change locale state through LocaleManager and
 * then restart MainActivity so the new strings take effect. The about dialog builds its whole
 * layout in code, including a table of contact links driven by two parallel arrays.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

import java.util.LinkedList;
import java.util.List;

public class NavMenu
{
   
   /**
    * Parallel to menuUrls: entry i here is the bold label for link i there, so both arrays must
    * keep the same length and order; the about table loops over this array's length.
    */
   private static final String menuLabels[] =
      { "Website", "E-mail", "Google+" };
   private static final String menuUrls[] =
      { "https://www.appmaker.example", "mailto:support@appmaker.example", "https://google.com/+ExampleAuthor" };
   
   /**
    * Returns the drawer entries in display order, each with a code that handleMenuItem
    * understands, an icon and a localized label. The rate, share and translation entries appear
    * only when their conditions hold, so the list has six to eight items.
    */
   public static List<ItemInfo> buildMenuItems ( final Context context )
   {
      LinkedList<ItemInfo> list = new LinkedList<ItemInfo>();
      // Localized string 1 fills the "app_name" placeholder in the rate, share and about labels.
      String title = LocaleManager.getString2(context, 1);
      list.add(new ItemInfo(100, R.drawable.ic_nav_settings,
         LocaleManager.getString2(context, 610)));
      if (AppInfo.hasMarketUrl())
      {
         MessageBuilder message = new MessageBuilder(LocaleManager.getString2(context, 302));
         message.put("app_name", title);
         list.add(new ItemInfo(101, R.drawable.ic_nav_rate, message.build()));
      }
      if (AppInfo.hasWebUrl())
      {
         MessageBuilder message = new MessageBuilder(LocaleManager.getString2(context, 303));
         message.put("app_name", title);
         list.add(new ItemInfo(102, R.drawable.ic_nav_share, message.build()));
      }
      list.add(new ItemInfo(103, R.drawable.ic_nav_report,
         LocaleManager.getString2(context, 655)));
      if (LocaleManager.isTranslationToolEnabled(context))
      {
         list.add(new ItemInfo(104, R.drawable.ic_nav_translation,
            LocaleManager.getString2(context, 2)));
      }
      list.add(new ItemInfo(105, R.drawable.ic_nav_restart,
         LocaleManager.getString2(context, 306)));
      list.add(new ItemInfo(106, R.drawable.ic_nav_backup,
         LocaleManager.getString2(context, 601)));
      MessageBuilder message = new MessageBuilder(LocaleManager.getString2(context, 643));
      message.put("app_name", title);
      list.add(new ItemInfo(107, R.drawable.ic_nav_about, message.build()));
      return list;
   }
   
   /**
    * Dispatches a drawer code from buildMenuItems to its action and returns true if the code was
    * known. Any other code, including a negative one, does nothing and returns false, so the
    * caller can fall back to its own handling.
    */
   public static boolean handleMenuItem ( BaseActivity activity, int code )
   {
      boolean success = true;
      if (code == 100)
      {
         activity.startActivity(new Intent(activity, SettingsActivity.class));
      }
      else if (code == 101)
      {
         AppInfo.rateApp(activity);
      }
      else if (code == 102)
      {
         AppInfo.shareApp(activity);
      }
      else if (code == 103)
      {
         BugReport.reportBug(activity);
      }
      else if (code == 104)
      {
         showStatusDialog(activity);
      }
      else if (code == 105)
      {
         activity.startActivity(new Intent(activity, RestartActivity.class));
      }
      else if (code == 106)
      {
         activity.startActivity(new Intent(activity, BackupActivity.class));
      }
      else if (code == 107)
      {
         showAboutDialog(activity);
      }
      else
      {
         success = false;
      }
      return success;
   }
   
   /**
    * Restarts the main screen after a locale change. CLEAR_TOP closes any activities stacked above
    * an existing MainActivity, and NEW_TASK lets the call work from a Context that is not an
    * Activity.
    */
   private static void openMainActivity ( Context context )
   {
      Intent intent = new Intent(context, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }
   
   /**
    * Opens a URL or mailto link in whatever app handles ACTION_VIEW. CLEAR_WHEN_TASK_RESET keeps
    * that app's screen from staying in this task once the task is reset.
    */
   private static void openUrl ( final BaseActivity activity, final String url )
   {
      Uri uri = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      try
      {
         activity.startActivity(intent);
      }
      catch (ActivityNotFoundException ex)
      {
         activity.showAlertResId(21, (String) null, (CodedException) null);
      }
   }
   
   /**
    * Toggles the translation tool. On success it shows toast 15 (turned off) or 14 (turned on) and
    * restarts MainActivity. Toast 16 reports that the toggle failed, in either direction, and in
    * that case the main screen is not restarted.
    */
   public static void checkLicense ( final BaseActivity activity )
   {
      if (LocaleManager.isTranslationToolEnabled(activity))
      {
         if (LocaleManager.setTranslationToolEnabled(activity, false))
         {
            new ToastHelper(activity).showLong(15);
            openMainActivity(activity);
         }
         else
         {
            new ToastHelper(activity).showLong(16);
         }
      }
      else
      {
         if (LocaleManager.setTranslationToolEnabled(activity, true))
         {
            new ToastHelper(activity).showLong(14);
            openMainActivity(activity);
         }
         else
         {
            new ToastHelper(activity).showLong(16);
         }
      }
   }
   
   /**
    * Shows the translation-tool dialog: a status line and four buttons for exporting, translating,
    * loading and unloading string resources. Successful load and unload close the dialog and
    * restart MainActivity, while export stays in the dialog and only shows a toast.
    */
   private static void showStatusDialog ( final BaseActivity activity )
   {
      final PopupBuilder dialog = new PopupBuilder(activity);
      final MessageBuilder message = new MessageBuilder(LocaleManager.getString2(activity, 7));
      // When no strings are loaded, the status also names the current configuration locale, such
      // as "Unloaded (fr_FR)", so the user can see which language a load would target.
      if (LocaleManager.hasStrings())
      {
         message.put("status", "Loaded");
      }
      else
      {
         message.put("status", "Unloaded ("
            + LocaleManager.getConfigLocale(activity.getResources().getConfiguration()).toString() + ")");
      }
      // The title is localized string 2 with the fixed suffix " - 2.3" appended.
      dialog.setTitleAndMessage(
         LocaleManager.getString2(activity, 2) + " - 2.3",
         message.build());
      dialog.setGravity(Gravity.LEFT);
      dialog.setButtonText(0,
         LocaleManager.getString2(activity, 47));
      dialog.setButtonListener(new PopupBuilder.ButtonListener()
      {
         @Override
         public void onButtonClick ( PopupBuilder builder, int which )
         {
            builder.dismiss2();
         }
      });
      // Export writes the string resource and reports the result with toast 8 on success or 9 on
      // failure; the dialog stays open.
      Button exportLangRes = new Button(activity);
      exportLangRes.setText(LocaleManager.getString2(activity, 3));
      exportLangRes.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick ( View v )
         {
            if (LocaleManager.exportStringResource(activity))
            {
               new ToastHelper(activity).showShort(8);
            }
            else
            {
               new ToastHelper(activity).showShort(9);
            }
         }
      });
      Button translate = new Button(activity);
      translate.setText(LocaleManager.getString2(activity, 6));
      translate.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick ( View v )
         {
            openUrl(activity, "https://www.appmaker.example/photoeditor/changelog/lang.html");
         }
      });
      Button load = new Button(activity);
      load.setText(LocaleManager.getString2(activity, 4));
      load.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick ( View v )
         {
            // Reloading strings changes every screen's text, so on success the dialog is closed
            // and the main activity restarted to rebuild it.
            if (LocaleManager.loadStringResource(activity))
            {
               new ToastHelper(activity).showShort(10);
               dialog.dismiss2();
               openMainActivity(activity);
            }
            else
            {
               new ToastHelper(activity).showShort(11);
            }
         }
      });
      Button unload = new Button(activity);
      unload.setText(LocaleManager.getString2(activity, 5));
      unload.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick ( View v )
         {
            // Same flow as load, with toasts 12 for success and 13 for failure.
            if (LocaleManager.unloadStringResource(activity))
            {
               new ToastHelper(activity).showShort(12);
               dialog.dismiss2();
               openMainActivity(activity);
            }
            else
            {
               new ToastHelper(activity).showShort(13);
            }
         }
      });
      // Two horizontal rows of two buttons each, export/translate above and load/unload below. The
      // shared params give weight 1 and full width, so the buttons in a row split its width
      // evenly.
      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT,
         LinearLayout.LayoutParams.WRAP_CONTENT);
      params.weight = 1;
      int space = LocaleManager.dpToPx(activity, 8);
      LinearLayout layout2 = new LinearLayout(activity);
      layout2.setOrientation(LinearLayout.HORIZONTAL);
      layout.addView(layout2, params);
      // Bottom padding of 8 dp separates the first button row from the second.
      layout2.setPadding(0, 0, 0, space);
      layout2.addView(exportLangRes, params);
      layout2.addView(translate, params);
      layout2 = new LinearLayout(activity);
      layout2.setOrientation(LinearLayout.HORIZONTAL);
      layout.addView(layout2, params);
      layout2.addView(load, params);
      layout2.addView(unload, params);
      dialog.setCustomView(layout);
      dialog.show();
   }
   
   /**
    * Builds the about dialog from code: the AboutView on top, then a row with changelog and
    * translators buttons, a grid of contact links and a footer. Tapping the AboutView opens the
    * release notice popup, not another screen.
    */
   public static void showAboutDialog ( final BaseActivity activity )
   {
      final PopupBuilder dialog = new PopupBuilder(activity, true);
      // Views are created from the dialog's own context, so they take the dialog's theme; the
      // accent color and the item background are resolved from it.
      Context context = dialog.createContext();
      int fontSize = LocaleManager.getDimensionPx(context, R.dimen.base_text_small_size);
      int padding = LocaleManager.dpToPx(context, 4);
      int paddingInfo = LocaleManager.dpToPx(context, 8);
      LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Width 0 with weight 1, so the two buttons in the row share its width equally.
      LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
         0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      LinearLayout root = new LinearLayout(context);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setGravity(Gravity.CENTER);
      padding = LocaleManager.dpToPx(context, 4);
      root.setPadding(padding, padding, padding, padding);
      AboutView about = new AboutView(context);
      about.setOnEventListener(new AboutView.TapListener()
      {
         @Override
         public void onTap ()
         {
            new ReleaseNoticePopup(activity).showNotice(false);
         }
      });
      // Height 0 with weight 1 lets the AboutView take whatever vertical space the button row,
      // link table and footer leave.
      root.addView(about, new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      LinearLayout layout1 = new LinearLayout(context);
      layout1.setOrientation(LinearLayout.VERTICAL);
      root.addView(layout1, params2);
      LinearLayout layout2 = new LinearLayout(context);
      layout2.setOrientation(LinearLayout.HORIZONTAL);
      layout2.setGravity(Gravity.CENTER_VERTICAL);
      layout2.setPadding(padding, 0, padding, paddingInfo);
      layout1.addView(layout2, params1);
      Button button;
      button = WidgetUtils.newButton(context);
      button.setSingleLine(true);
      button.setText(LocaleManager.getString2(activity, 644));
      // Both buttons open AboutActivity and differ only in the Intent action, "changelog" or
      // "translators", which that activity reads to pick its content.
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick ( View view )
         {
            Intent intent = new Intent(activity, AboutActivity.class);
            intent.setAction("changelog"); //$NON-NLS-1$
            activity.startActivity(intent);
         }
      });
      layout2.addView(button, params3);
      button = WidgetUtils.newButton(context);
      button.setSingleLine(true);
      button.setText(LocaleManager.getString2(activity, 645));
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick ( View view )
         {
            Intent intent = new Intent(activity, AboutActivity.class);
            intent.setAction("translators"); //$NON-NLS-1$
            activity.startActivity(intent);
         }
      });
      layout2.addView(button, params3);
      // One listener serves every link; it reads the target from the clicked view's tag and
      // ignores views whose tag is not a String.
      View.OnClickListener openUrl = new View.OnClickListener()
      {
         @Override
         public void onClick ( View v )
         {
            Object tag = v.getTag();
            if (tag != null && tag instanceof String)
            {
               openUrl(activity, (String) tag);
            }
         }
      };
      GridLayout table = new GridLayout(context);
      layout1.addView(table, params1);
      // Column 0 holds the labels at their natural width; column 1 has weight 1, so the link text
      // takes the remaining width.
      GridLayout.Spec colSpec0 = GridLayout.spec(0);
      GridLayout.Spec colSpecWeight = GridLayout.spec(1, 1f);
      GridLayout.Spec rowSpec;
      for (int i = 0, count = menuLabels.length; i < count; i++)
      {
         rowSpec = GridLayout.spec(i);
         TextView label = new TextView(context);
         label.setText(menuLabels[i]);
         label.setTypeface(null, Typeface.BOLD);
         label.setPadding(padding, paddingInfo, padding, paddingInfo);
         table.addView(label, new GridLayout.LayoutParams(rowSpec, colSpec0));
         TextView text = new TextView(context);
         text.setSingleLine(true);
         text.setText(menuUrls[i].startsWith("mailto:") ? menuUrls[i].substring(7) :
            menuUrls[i].startsWith("https://") ? menuUrls[i].substring(8) : menuUrls[i]);
         text.setTextColor(LocaleManager.getThemeColor(context, R.attr.colorAccent));
         // The underline is OR-ed into the existing paint flags so the flags already set on the
         // TextView are kept.
         text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
         text.setPadding(padding, paddingInfo, padding, paddingInfo);
         text.setBackgroundResource(R.drawable.widget_item_bg);
         text.setTag(menuUrls[i]);
         text.setOnClickListener(openUrl);
         table.addView(text, new GridLayout.LayoutParams(rowSpec, colSpecWeight));
      }
      TextView footer = new TextView(context);
      footer.setGravity(Gravity.CENTER);
      WidgetUtils.setTextSizePx(footer, fontSize);
      footer.setText("Copyright \u00A9 2011-2017 developer@appmaker.example\nAll Rights Reserved");
      // A fresh params object is made here because params1 is already attached to layout2 and the
      // table; adding topMargin to the shared one would shift those too.
      params1 = new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params1.topMargin = paddingInfo;
      layout1.addView(footer, params1);
      dialog.setButtonText(0,
         LocaleManager.getString2(activity, 43));
      dialog.setButtonListener(new PopupBuilder.ButtonListener()
      {
         @Override
         public void onButtonClick ( PopupBuilder builder, int which )
         {
            builder.dismiss2();
         }
      });
      dialog.setCustomView(root);
      dialog.setPaddingMode(0);
      dialog.setMaxSize(480, 500);
      dialog.show();
   }
   
}
