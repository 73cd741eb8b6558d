/*
 * Builds the Android controls for editing a MetadataOptions value. That value holds a bit set of
 * metadata parts (XMP and its sub-schemas, ICC, GPano, IPTC), a mode number and a JPEG density. It
 * can be saved to and loaded from an "&"-joined key=value string. createOptionRow is the entry
 * point: it builds a DPI button, a mode button and an option icon, and each one opens a popup that
 * writes back into the same MetadataOptions instance and refreshes its button label. The opt
 * argument picks which mode numbers the mode button labels and offers.
 */
package app.activity;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.image.exif.XmpTagSet;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class PhotoOptionViews {
	/**
	 * Mutable state shared by every view built from it: the listeners capture this instance and
	 * change flags, mode and dpi in place, so the views stay bound to it for as long as they
	 * exist.
	 */
	public static class MetadataOptions {
		// mode is one of 0, 1, 2, 4; flags is a bit set of the metadata parts named in encode()
		public int mode = 1;
		/**
		 * The default holds only the GPano bit. decode resets flags to this same value before it
		 * applies any tokens.
		 */
		public long flags = 4096L;
		/**
		 * Zero or less means no density is set; the DPI label then shows "-".
		 */
		public int dpi = 0;

		/**
		 * A single snapshot slot: each saveFlags overwrites it, and restoreFlags before any save
		 * sets flags to 0.
		 */
		private long savedFlags;
		public void saveFlags() {
			savedFlags = flags;
		}
		public void restoreFlags() {
			flags = savedFlags;
		}
		
		/**
		 * For example, with flags 4096 and flag 4096 this returns "GPano=1".
		 */
		private String flagToken(String key, long flag) {
			return key + "=" + (((flags & flag) != 0) ? "1" : "0");
		}
		/**
		 * Emits the 14 flag tokens in a fixed order, then the density. With the defaults the
		 * output ends "&Icc=0&GPano=1&Iptc=0&Iptc.Preserve=0&Jpeg.Density=0".
		 */
		public String encode() {
			String s;
			s = ""                   + flagToken("Xmp",              1L);
			s += "&" + flagToken("Xmp.Dc",          2L);
			s += "&" + flagToken("Xmp.XmpBasic",    4L);
			s += "&" + flagToken("Xmp.XmpRights",   8L);
			s += "&" + flagToken("Xmp.XmpMedia",    16L);
			s += "&" + flagToken("Xmp.Exif",        32L);
			s += "&" + flagToken("Xmp.Photoshop",   64L);
			s += "&" + flagToken("Xmp.CameraRaw",   128L);
			s += "&" + flagToken("Xmp.Iptc",        256L);
			s += "&" + flagToken("Xmp.EtcAll",      512L);
			s += "&" + flagToken("Icc",             2048L);
			s += "&" + flagToken("GPano",           4096L);
			s += "&" + flagToken("Iptc",            8192L);
			s += "&" + flagToken("Iptc.Preserve",   16384L);
			s += "&" + "Jpeg.Density=" + dpi;
			return s;
		}

		/**
		 * Only the exact text "1" sets the bit; any other value, including "" or "true", clears
		 * it.
		 */
		private void setFlag(String value, long flag) {
			if (value.equals("1"))
				flags |= flag;
			else
				flags &= ~flag;
		}
		/**
		 * Tokens are trimmed. Empty tokens, tokens without "=" and unknown keys are skipped, and
		 * dpi keeps its old value when no Jpeg.Density key appears. Example: "Xmp=1 & Icc=0 &
		 * Jpeg.Density=20000" gives flags 4096|1 = 4097 and dpi 9999.
		 */
		public void decode(String s) {
			// Flags start from the default, so a key missing from the string leaves GPano set and
			// every other bit cleared.
			flags = 4096L;
			String[] nameValues = s.split("&");
			for (String nameValue : nameValues) {
				nameValue = nameValue.trim();
				if (nameValue.length() > 0) {
					int idx = nameValue.indexOf("=");
					// idx > 0 also rejects a token that starts with "=", because its key would be
					// empty.
					if (idx > 0) {
						String key = nameValue.substring(0,idx).trim(),
							   val =nameValue.substring(idx+1).trim();
						if (key.equals("Xmp"))
							setFlag(val, 1L);
						else if (key.equals("Xmp.Dc"))
							setFlag(val, 2L);
						else if (key.equals("Xmp.XmpBasic"))
							setFlag(val, 4L);
						else if (key.equals("Xmp.XmpRights"))
							setFlag(val, 8L);
						else if (key.equals("Xmp.XmpMedia"))
							setFlag(val, 16L);
						else if (key.equals("Xmp.Exif"))
							setFlag(val, 32L);
						else if (key.equals("Xmp.Photoshop"))
							setFlag(val, 64L);
						else if (key.equals("Xmp.CameraRaw"))
							setFlag(val, 128L);
						else if (key.equals("Xmp.Iptc"))
							setFlag(val, 256L);
						else if (key.equals("Xmp.EtcAll"))
							setFlag(val, 512L);
						else if (key.equals("Icc"))
							setFlag(val, 2048L);
						else if (key.equals("GPano"))
							setFlag(val, 4096L);
						else if (key.equals("Iptc"))
							setFlag(val, 8192L);
						else if (key.equals("Iptc.Preserve"))
							setFlag(val, 16384L);
						else if (key.equals("Jpeg.Density")) {
							// A value that is not a number prints the stack trace and keeps the
							// earlier dpi. The 0..9999 clamp is the same range the DPI dialog
							// enforces.
							try {
								dpi = Integer.parseInt(val);
								dpi = Math.max(dpi, 0);
								dpi = Math.min(dpi, 9999);
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		/**
		 * Pairs one XMP sub-schema bit with the checkbox that shows and edits it.
		 */
		private static class FlagEntry {
			public String label;
			public CheckBox checkBox;
			public long bit;

			public FlagEntry(Context context, String label, long bit) {
				this.label = label;
				this.bit = bit;
				this.checkBox = WidgetUtils.newCheckBox(context);
				this.checkBox.setText(label);
				this.checkBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
		}
		
		/**
		 * The caller must pass a labels array of length at least 1, because slot 0 receives the
		 * layout's iptc_text view. The checkbox drives the Iptc bit and enables the two radio
		 * buttons; only the preserve button has a listener, so the Iptc.Preserve bit follows that
		 * button's checked state.
		 */
		public View createIptcView(final Context context, TextView[] labels) {
			LayoutInflater lif = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = lif.inflate(R.layout.iptc_option, null);
			LocaleManager.setViewStrings(
				context, view,
				new int[] {R.id.iptc,               R.id.iptc_create,               R.id.iptc_preserve},
				new int[] {396,                     397,                            398}
			);
			final CheckBox    iptcCheck    = (CheckBox)    view.findViewById(R.id.iptc);
			final RadioButton iptcCreate   = (RadioButton) view.findViewById(R.id.iptc_create);
			final RadioButton iptcPreserve = (RadioButton) view.findViewById(R.id.iptc_preserve);
			labels[0] = (TextView)view.findViewById(R.id.iptc_text);

			// 0x2000 and 0x4000 are the same bits as "Iptc" (8192) and "Iptc.Preserve" (16384) in
			// encode.
			boolean iptcEnable = (flags & 0x2000L) != 0;
			boolean iptcPreserveValue = (flags & 0x4000L) != 0;
			iptcCheck.setChecked(iptcEnable);
			iptcCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton view, boolean checked) {
					iptcCreate.setEnabled(checked);
					iptcPreserve.setEnabled(checked);
					if (checked) flags |= 0x2000L;
					else         flags &= ~0x2000L;
				}
			});
			iptcCreate.setEnabled(iptcEnable);
			iptcPreserve.setEnabled(iptcEnable);
			// Exactly one button is checked at the start, so the preserve button's state matches
			// the bit before any change.
			if (iptcPreserveValue) iptcPreserve.setChecked(true);
			else                   iptcCreate.setChecked(true);
			// Registered after the first setChecked, so building the view does not trigger it.
			iptcPreserve.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton view, boolean checked) {
					if (checked) flags |= 0x4000L;
					else		 flags &= ~0x4000L;
				}
			});
			return view;
		}

		/**
		 * Adds a two-column grid of checkboxes for XMP sub-schema bits 2 through 512 to the
		 * inflated layout's xmp_options container. The master xmp checkbox (bit 1) enables or
		 * disables all of them. Turning the master off keeps the sub-bits, so turning it back on
		 * brings back the earlier choices.
		 */
		public View createXmpView(final Context context) {
			LayoutInflater lif = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = lif.inflate(R.layout.xmp_option, null);
			LocaleManager.setViewStrings(
				context, view,
				new int[] {R.id.xmp},
				new int[] {399}
			);
			final FlagEntry[] entryList = new FlagEntry[] {
				new FlagEntry(context, "Dublin Core",    2L            ),
				new FlagEntry(context, "XMP Basic",      4L            ),
				new FlagEntry(context, "XMP Rights",     8L            ),
				new FlagEntry(context, "XMP Media",      16L           ),
				new FlagEntry(context, "EXIF",           32L           ),
				new FlagEntry(context, "Photoshop",      64L           ),
				new FlagEntry(context, "Camera Raw",     128L          ),
				new FlagEntry(context, "IPTC",           256L          ),
				new FlagEntry(context, LocaleManager.getString2(context,402), 512L         )
			};
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView textView = new TextView(context);
			textView.setText(LocaleManager.getString2(context,400));
			layout.addView(textView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			param.weight = 1;
			// The nine entries fill rows of two: four full rows, then a last row with one checkbox
			// and one empty TextView as filler.
			final int nCol = 2;
			int N = 0;
			LinearLayout row = null;
			for (final FlagEntry entry : entryList) {
				// Starts a new row at the first entry and whenever the current row already holds
				// nCol checkboxes.
				if (row == null || N==nCol) {
					N = 0;
					row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setGravity(Gravity.CENTER_VERTICAL);
					layout.addView(row);
				}
				// Each box takes its checked state from flags at build time; its click listener
				// then sets or clears only its own bit.
				entry.checkBox.setChecked((flags & entry.bit) != 0);
				entry.checkBox.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (entry.checkBox.isChecked()) flags |=  entry.bit;
						else                       flags &= ~entry.bit;
					}
				});
				// All cells share one params object with weight 1, so the two columns get equal
				// widths.
				row.addView(entry.checkBox, param);
				++N;
			}
			// fill remaining cell in the last row
			for (; N<nCol; ++N) row.addView(new TextView(context), param);
			
			LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.xmp_options);
			linearLayout.addView(layout);

			final CheckBox xmpCheckBox = (CheckBox)view.findViewById(R.id.xmp);
			boolean xmpEnable = (flags & 1L) != 0;
			xmpCheckBox.setChecked(xmpEnable);
			// The sub-schema boxes start enabled only when the Xmp bit is already set.
			for (FlagEntry entry : entryList)
				entry.checkBox.setEnabled(xmpEnable);
			xmpCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					boolean enable = xmpCheckBox.isChecked();
					for (FlagEntry entry : entryList)
						entry.checkBox.setEnabled(enable);
					if (enable) flags |=  1L;
					else   		flags &= ~1L;
				}
			});
			return view;
		}
	}
	
	/**
	 * Offers checkboxes for ICC (0x800 = 2048) and GPano (0x1000 = 4096), filled from the current
	 * flags. Both bits are written only when button 0 is pressed; button 2 closes the dialog and
	 * leaves flags unchanged.
	 */
	private static void showFlagDialog(final BaseActivity activity, final MetadataOptions options) {
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.weight = 1; // fill
		final CheckBox iccBox = WidgetUtils.newCheckBox(activity);
		iccBox.setText(LocaleManager.getString2(activity, 395));
		iccBox.setChecked((options.flags & 0x800L) != 0);
		linearLayout.addView(iccBox, param);
		
		final CheckBox gpanoBox = WidgetUtils.newCheckBox(activity);
		gpanoBox.setText(LocaleManager.getString2(activity,401));
		gpanoBox.setChecked((options.flags & 0x1000L) != 0);
		linearLayout.addView(gpanoBox, param);
		
		final PopupBuilder popup = new PopupBuilder(activity);
		popup.setTitleAndMessage(LocaleManager.getString2(activity,394),null);
		// button 0 accepts, button 2 dismisses
		popup.setButtonText(2,LocaleManager.getString2(activity,46));
		popup.setButtonText(0,LocaleManager.getString2(activity,43));
		popup.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dlg, int id) {
				// Closes the dialog for either button before it applies anything.
				dlg.dismiss2();
				if (id == 0) {
					if (iccBox.isChecked())
						options.flags |= 0x800L;
					else
						options.flags &= ~0x800L;
					if (gpanoBox.isChecked())
						options.flags |= 0x1000L;
					else
						options.flags &= ~0x1000L;
				}
			}
		});
		popup.setCustomView(linearLayout);
		popup.show();
	}
	
	/**
	 * For example, dpi 300 gives "DPI: 300" and dpi 0 gives "DPI: -".
	 */
	private static void updateDpiLabel(Button button, MetadataOptions options) {
		button.getContext();
		String dpiText = "DPI: "
				+ (options.dpi <= 0 ? "-" : options.dpi);
		button.setText(dpiText);		
	}
	
	/**
	 * The edit field starts with the current dpi and accepts at most four digits. The preset
	 * buttons only write their value into the field; options.dpi and the button label change only
	 * on button 0.
	 */
	private static void showDpiDialog(BaseActivity activity, final Button button, final MetadataOptions options) {
		final PopupBuilder popup = new PopupBuilder(activity);
		popup.setTitleAndMessage("DPI", null);
		popup.setButtonText(2,LocaleManager.getString2(activity, 46));
		popup.setButtonText(0,LocaleManager.getString2(activity, 48));
		
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setFocusableInTouchMode(true);
		
		final EditText dpiEditText = WidgetUtils.newEditText(activity);
		dpiEditText.setText("" + options.dpi);
		WidgetUtils.moveCursorToEndLater(dpiEditText);
		dpiEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		dpiEditText.setFilters(new InputFilter[] {new LengthFilter(4)});
		linearLayout.addView(dpiEditText);
		
		final int[] dpiArray = new int[]{
			0, 72, 96, 100, 120, 144, 150, 160, 170, 180, 200, 240, 300, 320, 350, 400, 500, 600, 800, 1000, 1200
		};
		String auto = LocaleManager.getString2(activity,98);
		LinearLayout row = null;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.weight = 1; // fill
		for (int j=0; j<dpiArray.length; j++) {
			// A new row starts at j = 0 and then at j = 1, 5, 9, 13 and 17. Preset 0 therefore
			// sits alone on the first row, and the other 20 presets fill five rows of four.
			if (row == null || j % 4 == 1) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.addView(row);
			}
			final int value = dpiArray[j];
			Button b  = new Button(activity);
			// The 0 preset shows the text held in auto instead of "0".
			b.setText(value<=0 ? auto : ""+value);
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View view_) {
					dpiEditText.setText("" + value);
					WidgetUtils.moveCursorToEnd(dpiEditText);
				}
			});
			row.addView(b, param);
		}
		popup.setCustomView(linearLayout);
	
		popup.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dlg, int id) {
				dlg.dismiss2();
				if (id == 0) {
					// Input that is empty or cannot be parsed becomes 0. The clamp keeps the
					// result in decode's 0..9999 range.
					int dpi = WidgetUtils.parseIntOrDefault(dpiEditText, 0);
					dpi = Math.max(dpi,0);
					dpi = Math.min(dpi,9999);
					options.dpi = dpi;
					updateDpiLabel(button, options);
				}
			}
		});
		popup.show();
	}
	
	/**
	 * Writes the label and also normalizes options.mode to a value this opt offers. For opt 1, any
	 * mode other than 2 or 4 becomes 1. For opt 2, any mode other than 0, 2 or 4 becomes 1. For
	 * any other opt, every mode except 0 becomes 4. Example: opt 3 with the default mode 1 changes
	 * mode to 4 as soon as the row is built.
	 */
	private static void updateModeLabel(int opt, Button button, MetadataOptions options) {
		Context context = button.getContext();
		String modeText = LocaleManager.getString2(context,77) + ": ";;
		if (opt == 1) {
			if (options.mode == 2)
				modeText += LocaleManager.getString2(context,363);
			else if (options.mode == 4)
				modeText += LocaleManager.getString2(context,364);
			else {
				options.mode = 1;
				modeText += LocaleManager.getString2(context,362);
			}
		}
		else if (opt == 2) {
			if (options.mode == 0)
				modeText += LocaleManager.getString2(context,361) + " & " + LocaleManager.getString2(context,363);
			else if (options.mode == 2)
				modeText += LocaleManager.getString2(context,363);
			else if (options.mode == 4)
				modeText += LocaleManager.getString2(context,364);
			else {
				options.mode = 1;
				modeText += LocaleManager.getString2(context,362);
			}
		}
		else {
			if (options.mode == 0)
				modeText += LocaleManager.getString2(context,361);
			else {
				options.mode = 4;
				modeText += LocaleManager.getString2(context,360);
			}
		}
		button.setText(modeText);		
	}
	
	/**
	 * Lists the same mode sets that updateModeLabel accepts: opt 1 offers {1, 2, 4}, opt 2 offers
	 * {1, 0, 2, 4}, and any other opt offers {4, 0}. The arrays are sized for the four-entry case,
	 * and nMode counts the slots in use.
	 */
	private static void showModeDialog(BaseActivity activity, final int opt,
		final Button button, final XmpTagSet tagSet, final MetadataOptions options)
	{
		final DropDownPopup popup = new DropDownPopup(activity);
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		int[] modeList = new int[4];			
		String[] modeTextList = new String[4];
		int nMode;

		// This suffix is added only to the text of the mode 0 and mode 2 entries; every entry
		// still marks the current mode through setSelected.
		String curMode = " (" + LocaleManager.getString2(activity,61) + ")";
		if (opt == 1) {
			modeList[0]     = 1;
			modeTextList[0] = LocaleManager.getString2(activity,362);
			modeList[1]     = 2;
			modeTextList[1] = LocaleManager.getString2(activity,363) + (options.mode==2 ? curMode : "");
			modeList[2]     = 4;
			modeTextList[2] = LocaleManager.getString2(activity,364);
			nMode = 3;
		}
		else if (opt == 2) {
			modeList[0]     = 1;
			modeTextList[0] = LocaleManager.getString2(activity,362);
			modeList[1]     = 0;
			modeTextList[1] = LocaleManager.getString2(activity,361) + " & " + LocaleManager.getString2(activity,363) +  (options.mode==0 ? curMode : "");
			modeList[2]     = 2;
			modeTextList[2] = LocaleManager.getString2(activity,363) + (options.mode==2 ? curMode : "");
			modeList[3]     = 4;
			modeTextList[3] = LocaleManager.getString2(activity,364);
			nMode = 4;
		}
		else {
			modeList[0]     = 4;
			modeTextList[0] = LocaleManager.getString2(activity,360);
			modeList[1]     = 0;
			modeTextList[1] = LocaleManager.getString2(activity,361) + (options.mode==0 ? curMode : "");
			nMode = 2;
		}
		
		int minWidth = LocaleManager.dpToPx(activity, 160);
		for (int i=0; i<nMode; ++i) {
			final int mode = modeList[i];
			Button button_ = new Button(activity);
			button_.setText(modeTextList[i]);
			button_.setMinimumWidth(minWidth);
			button_.setSelected(mode==options.mode);
			button_.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					popup.hidePopup();
					// Choosing an entry stores its mode and relabels the mode button. Modes 0 and
					// 2 also open a MetadataEditor panel on the shared tagSet and options.
					options.mode = mode;
					updateModeLabel(opt, button, options);
					if (options.mode == 0 || options.mode == 2)
						new MetadataEditor(activity).buildPanel(tagSet,options);
				}
			});
			linearLayout.addView(button_);
		}
		popup.setContentView(linearLayout);
		// Makes the list at least as wide as the mode button is at the moment it opens.
		linearLayout.setMinimumWidth(button.getWidth());
		
		popup.showCentered(button);
	}
	
	/**
	 * opt is passed unchanged to both the label and the mode dialog. Building the row sets both
	 * labels at once, which can already change options.mode through updateModeLabel. The mode
	 * button has weight 1 and takes the width left over by the 100dp-minimum DPI button and the
	 * icon.
	 */
	public static View createOptionRow(final BaseActivity activity, final int opt,
		final XmpTagSet tagSet, final MetadataOptions options)
	{
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.weight = 1; // fill

		final Button dpiButton = new Button(activity);
		dpiButton.setSingleLine(true);
		dpiButton.setMinimumWidth(LocaleManager.dpToPx(activity, 100));
		updateDpiLabel(dpiButton, options);
		dpiButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showDpiDialog(activity, dpiButton, options);
			}
		});
		linearLayout.addView(dpiButton);
		
		final Button modeButton = new Button(activity);
		modeButton.setSingleLine(true);
		updateModeLabel(opt, modeButton, options);
		modeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showModeDialog(activity, opt, modeButton, tagSet, options);
			}
		});
		linearLayout.addView(modeButton, param);

		ImageButton optionButton = new ImageButton(activity);
		optionButton.setImageDrawable(LocaleManager.getTintedIcon(activity, R.drawable.ic_option));
		optionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showFlagDialog(activity, options);
			}
		});
		// The icon button wraps its width and matches the row's height.
		linearLayout.addView(optionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		return linearLayout;
	}
}
