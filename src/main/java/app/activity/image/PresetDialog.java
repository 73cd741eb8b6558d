/*
 * Shows a popup listing the presets stored in AppDatabase under one key, and lets the user pick,
 * delete or add presets. The constructor loads the presets once into a list. That same list
 * instance is handed to every PresetAdapter, so row deletions and reloads change the data that
 * addPreset later checks. Tapping a row passes its Preset to the listener and closes the popup.
 * Edit mode shows per-row remove buttons. Button 0 calls addPreset, which rejects duplicates and a
 * full list. It then asks for a name, inserts the new preset and runs a callback that reloads the
 * list and rebinds it.
 */
package app.activity.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.activity.BackupActivity;
import app.activity.BaseActivity;

import app.database.AppDatabase;
import app.database.AppDatabase.Preset;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.util.text.MessageBuilder;
import lib.ui.widget.CheckableLinearLayout;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

public class PresetDialog {

	public interface PresetListener {
		void onSelect(Preset preset);
	}

	private final BaseActivity activity;
	private final List<Preset> presets;
	private final String presetKey;

	/**
	 * Reads the presets for presetKey from the database once; later refreshes reuse this list
	 * object instead of replacing it.
	 */
	public PresetDialog(BaseActivity activity, String presetKey) {
		this.activity = activity;
		this.presetKey = presetKey;
		presets = AppDatabase.getInstance().getPresets(this.presetKey);
	}

	/**
	 * The preset argument is the current one offered for saving through button 0; listener may be
	 * null, in which case a tap only dismisses.
	 */
	public void showPresets(PresetListener listener, final Preset preset) {
		final PopupBuilder builder = new PopupBuilder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.preset_popup, null);
		// Wraps the shared presets list, not a copy, so a row removed in the adapter is also gone
		// from presets.
		final PresetAdapter adapter = new PresetAdapter(presets);

		LocaleManager.setViewStrings(activity, view, new int[] { R.id.button_backup, R.id.button_edit, R.id.button_done },
			new int[] { 601, 61, 71 });

		final ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// While editing, row taps are ignored so the user can use the remove buttons
				// without selecting a preset.
				if (!((PresetAdapter) listView.getAdapter()).isEditing()) {
					if (listener != null) {
						// Any exception from the cast or the listener is swallowed, and the popup
						// is still dismissed below.
						try {
							Preset item = (Preset) arg0.getAdapter().getItem(position);
							listener.onSelect(item);
						} catch (Exception e) {}
					}
					builder.dismiss2();
				}
			}
		});
		listView.setAdapter(adapter);

		final Button backup = (Button) view.findViewById(R.id.button_backup);
		final Button editButton = (Button) view.findViewById(R.id.button_edit);
		final Button doneButton = (Button) view.findViewById(R.id.button_done);
		// Edit and done swap visibility in each handler so only one of them shows at a time; done
		// starts hidden because editing starts off.
		doneButton.setVisibility(View.GONE);

		backup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, BackupActivity.class);
				activity.startActivity(intent);
			}
		});

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PresetAdapter) listView.getAdapter()).setEditing(true);
				editButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PresetAdapter) listView.getAdapter()).setEditing(false);
				editButton.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.GONE);
			}
		});
		doneButton.setSelected(true);

		// Labels are localized strings looked up by numeric id; button 0 starts the add flow and
		// button 2 falls to the default branch, which dismisses.
		builder.setTitleAndMessage(LocaleManager.getString2(activity, 579), null);
		builder.setButtonText(2, LocaleManager.getString2(activity, 46));
		builder.setButtonText(0, LocaleManager.getString2(activity, 580));
		builder.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder popupBuilder, int buttonId) {
				// Button 0 keeps this popup open under the add popup and first leaves edit mode so
				// the button state matches the fresh adapter created on refresh.
				switch (buttonId) {
					case 0:
						((PresetAdapter) listView.getAdapter()).setEditing(false); // turn off editing mode
						editButton.setVisibility(View.VISIBLE);
						doneButton.setVisibility(View.GONE);

						addPreset(preset, new Runnable() {
							@Override
							public void run() {
								// Refills the same list from the database and binds a new adapter,
								// whose editing flag starts false.
								presets.clear();
								presets.addAll(AppDatabase.getInstance().getPresets(presetKey));
								listView.setAdapter(new PresetAdapter(presets));
							}
						});

						break;
					default:
						popupBuilder.dismiss2();
						break;
				}
			}
		});
		builder.setDismissListener(new PopupBuilder.DismissListener() {
			@Override
			public void onDismiss2(PopupBuilder dialog) {
				// Recycles the adapter created when the popup opened.
				adapter.recycle();
			}
		});
		builder.setCustomView(view);
		builder.show();

	}

	/**
	 * Checks for a duplicate only when the preset has no extras, by comparing serialize() strings.
	 * For example, if it serializes the same as a stored preset named "A", an alert naming "A" is
	 * shown and no popup opens.
	 */
	public void addPreset(final Preset preset, final Runnable runnable) {
		boolean showProfile = true;
		HashMap<String, String> profiles = preset.getExtras();
		if (profiles == null) {
			final String serialized = preset.serialize();
			for (Preset item : presets) {
				if (serialized.equals(item.serialize())) {
					MessageBuilder mb = new MessageBuilder(LocaleManager.getString2(activity, 586));
					mb.setParameter("name", item.name);
					activity.showAlert(mb.build(), null, null);
					showProfile = false;
					break;
				}
			}
		}

		if (showProfile) {
			// The limit counts what is currently in the list; with 30 presets stored, an alert
			// with max 30 appears instead of the name popup.
			if (presets.size() >= 30) {
				MessageBuilder mb = new MessageBuilder(LocaleManager.getString2(activity, 587));
				mb.setParameter("max", "30");
				activity.showAlert(mb.build(), null, null);
			} else {
				final PopupBuilder popupBuilder = new PopupBuilder(activity);
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.preset_add_popup, null);
				LocaleManager.setViewStrings(activity, view, new int[] { R.id.preset_name_text }, new int[] { 582 });

				final EditText nameEdit = (EditText) view.findViewById(R.id.preset_name);
				nameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
				LinearLayout selectLayout = (LinearLayout) view.findViewById(R.id.preset_select_layout);
				final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

				// Each extras entry maps a preset key to a label. A checkbox is added only when
				// the preset holds a value for that key, and it starts checked when that value is
				// not blank. For example, a key with value "" gives an unchecked box, and a
				// missing key gives no box.
				if (profiles != null) {
					TextView selectText = new TextView(activity);
					selectText.setText(LocaleManager.getString2(activity, 583));
					selectLayout.addView(selectText);

					ScrollView scrollView = new ScrollView(activity);
					selectLayout.addView(scrollView);

					LinearLayout profileLayout = new LinearLayout(activity);
					profileLayout.setOrientation(LinearLayout.VERTICAL);
					scrollView.addView(profileLayout);

					for (Map.Entry<String, String> entry : profiles.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						String current = preset.getString(key, null);
						if (current != null) {
							CheckBox checkBox = WidgetUtils.newCheckBox(activity);
							// The tag keeps the preset key so the save handler knows which value
							// to drop.
							checkBox.setTag(key);
							if (current.trim().length() > 0) {
								checkBox.setChecked(true);
								checkBox.setText(value);
							} else {
								checkBox.setText(value);
							}
							profileLayout.addView(checkBox);
							checkBoxes.add(checkBox);
						}
					}
				}

				popupBuilder.setTitleAndMessage(LocaleManager.getString2(activity, 580), null);
				popupBuilder.setButtonText(2, LocaleManager.getString2(activity, 46));
				popupBuilder.setButtonText(0, LocaleManager.getString2(activity, 43));

				popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
					@Override
					public void onButtonClick(PopupBuilder dialog, int buttonId) {
						switch (buttonId) {
							case 0:
								// The name is trimmed; a blank name shows a toast and returns
								// before the fall-through, leaving the popup open for another try.
								String name = nameEdit.getText().toString().trim();
								if (name.length() > 0) {
									Preset newpreset = new Preset();
									// Works on a copy so the caller's preset is untouched;
									// unchecked keys are removed, so the stored preset keeps only
									// the checked extras.
									newpreset.copyFrom(preset);
									newpreset.name = name;
									for (CheckBox checkBox : checkBoxes) {
										if (!checkBox.isChecked()) {
											newpreset.remove((String) checkBox.getTag());
										}
									}
									AppDatabase.getInstance().insertPreset(presetKey, newpreset);
									if (runnable != null) {
										// Exceptions from the refresh callback are swallowed so
										// the popup is still dismissed by the fall-through.
										try {
											runnable.run();
										} catch (Exception e) {}
									}
								} else {
									ToastHelper toastHelper = new ToastHelper(activity);
									toastHelper.showShort(585);
									return;
								}
								// falls through to dismiss the popup
							default:
								dialog.dismiss2();
								break;
						}

					}
				});
				popupBuilder.setCustomView(view);
				popupBuilder.show();
			}
		}
	}

	/**
	 * Row adapter over the shared preset list; the editing flag only controls whether each row
	 * shows its remove button.
	 */
	private static class PresetAdapter extends RecyclingAdapter {

		private final List<Preset> items;
		private boolean editing = false;

		public PresetAdapter(List<Preset> presets) {
			items = presets;
		}

		/**
		 * Rebinds the visible rows so remove buttons appear or hide at once.
		 */
		public void setEditing(boolean enable) {
			editing = enable;
			notifyDataSetChanged();
		}

		public boolean isEditing() {
			return editing;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Ids are positions, so they shift when a preset above is removed.
			return index;
		}

		@Override
		public View getView(final int position, View itemView, ViewGroup group) {
			// Rows are built once and then reused. The title must be child 0 and the remove button
			// child 1, matching the addView order below, because the reuse branch finds them by
			// index.
			CheckableLinearLayout rowLayout = (CheckableLinearLayout) itemView;
			ImageButton removeButton;
			TextView titleText;
			if (rowLayout == null) {
				Context context = group.getContext();
				rowLayout = new CheckableLinearLayout(context);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setGravity(Gravity.CENTER_VERTICAL);
				rowLayout.setBackgroundResource(R.drawable.widget_item_bg);
				int uniformPadding = LocaleManager.getDimensionPx(context, R.dimen.preset_row_padding);
				rowLayout.setPadding(uniformPadding, 0, uniformPadding, 0);
				rowLayout.setMinimumHeight(LocaleManager.getDimensionPx(context, R.dimen.preset_row_min_height));
				titleText = new TextView(context);
				titleText.setGravity(Gravity.CENTER_VERTICAL);
				titleText.setSingleLine(true);
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				textParams.weight = 1;
				rowLayout.addView(titleText, textParams);
				removeButton = new ImageButton(context);
				removeButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_remove));
				removeButton.setPadding(0, 0, 0, 0);
				removeButton.setBackgroundColor(Color.TRANSPARENT);
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tag is reset to the row's current preset on every bind, so one
						// listener serves whichever preset a reused row shows. The preset is
						// removed from the list only if the database delete succeeds.
						Preset item = (Preset) view.getTag();
						if (item != null) {
							if (AppDatabase.getInstance().deletePreset(item.rowId)) {
								items.remove(item);
								notifyDataSetChanged();
							}
						}
					}
				});
				rowLayout.addView(removeButton);
				trackView(removeButton);
			} else {
				titleText = (TextView) rowLayout.getChildAt(0);
				removeButton = (ImageButton) rowLayout.getChildAt(1);
			}
			Preset item = (Preset) getItem(position);
			removeButton.setTag(item);
			removeButton.setVisibility(editing ? View.VISIBLE : View.GONE);
			// Numbers rows from 1; for example position 0 with name "Warm" shows "1. Warm".
			titleText.setText("" + (position + 1) + ". " + item.name);
			return rowLayout;
		}

	}
}
