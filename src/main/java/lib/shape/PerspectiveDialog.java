/*
 * Opens a full-screen popup for editing the perspective quad of ip in a CurveView, with a preset
 * picker and three buttons. The quad is snapshotted with save() on opening and the dismiss
 * listener calls restore(), so edits persist only when button 0 saves them first; button 2 closes
 * without saving and button 1 resets to the unit square while the dialog stays open. Button 0 also
 * copies the result into sip when it is not null, and the dismiss listener reports ip to scb.
 */
package lib.shape;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.activity.BaseActivity;
import app.activity.image.PresetDialog;
import app.database.AppDatabase.Preset;
import lib.ui.widget.PopupBuilder;

public class PerspectiveDialog
{
	public static void show(final Context context, final EditableItem ip, final EditableItem sip, final TextObjectCallback scb)
	{
		final PopupBuilder pop = new PopupBuilder(context);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		// -1 is MATCH_PARENT, and weight 1 gives the curve view the height left over by the preset
		// button below it.
		LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(-1,-1); lll.weight = 1;
		final CurveView curveView = new CurveView(context);
		ip.getPerspective().save();
		curveView.setObject(ip);
		ll.addView(curveView,lll);

		Button btnSelectPreset = new Button(context);
		btnSelectPreset.setText(app.locale.LocaleManager.getString2(context, 579));
		btnSelectPreset.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Preset preset = new Preset();
				preset.putString("data",ip.getPerspective().serialize());
				// context must be a BaseActivity or this cast throws; the current quad goes in
				// serialized so it can be stored as a new preset.
				PresetDialog pd = new PresetDialog((BaseActivity)context,"Object.Text.Perspective");
				pd.showPresets(new PresetDialog.PresetListener()
				{
					@Override
					public void onSelect(Preset p)
					{
						ip.getPerspective().deserialize(p.getString("data",""));
						curveView.postInvalidate();
					}
				},preset);
			}
		});
		lll = new LinearLayout.LayoutParams(-2,-2); lll.gravity = Gravity.RIGHT;
		ll.addView(btnSelectPreset,lll);

		pop.setButtonText(2,app.locale.LocaleManager.getString2(context,46));
		pop.setButtonText(1,app.locale.LocaleManager.getString2(context,51));
		pop.setButtonText(0,app.locale.LocaleManager.getString2(context,48));

		pop.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder pop,int id)
			{
				if (id == 2) {
					pop.dismiss2();
				} else
				if (id == 1) {
					ip.getPerspective().reset();
					curveView.postInvalidate();
				} else
				if (id == 0) {
					ip.getPerspective().save();
					if(sip != null)sip.getPerspective().copyFrom(ip.getPerspective());
					pop.dismiss2();
				}
			}
		});
		pop.setCustomView(ll);
		pop.setDismissListener(new PopupBuilder.DismissListener()
		{
			@Override
			public void onDismiss2(PopupBuilder pop)
			{
				// The view is detached before the quad is restored, and exceptions from the
				// callback are printed and swallowed.
				curveView.setObject(null);
				ip.getPerspective().restore();
				try {
					scb.onObjectChanged(ip);
				} catch(Throwable th) {
					th.printStackTrace();
				}
			}
		});
		pop.setPercentSize(100,100);
		pop.show();
	}
}
