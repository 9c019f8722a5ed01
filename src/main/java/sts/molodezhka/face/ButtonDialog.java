/*
 * Shows a title, a body text and a row of equally wide buttons built from ButtonParam entries in a
 * styled dialog with no window title. setButtonParams must be called before the dialog is first
 * created, because onCreate loops over that array to build the buttons. Each button keeps its
 * 1-based position as its tag. Its touch handler uses that position to draw a left, right, middle
 * or single-button shape while pressed.
 */
package sts.molodezhka.face;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaVolley;

public class ButtonDialog extends Dialog
{
	Context context;
	String titleText;
	String contentText;
	ButtonParam buttonParams[];

	public static class ButtonParam
	{
		String text;
		/**
		 * When null, the button dismisses the dialog instead.
		 */
		View.OnClickListener clickListener;

		public ButtonParam(String text, View.OnClickListener clickListener)
		{
			this.text = text;
			this.clickListener = clickListener;
		}
	}

	public ButtonDialog(Context activityContext, String title, String content)
	{
		super(activityContext, R.style.DialogTheme);
		context = activityContext;
		titleText = title;
		contentText = content;
	}

	public void setButtonParams(ButtonParam[] theButtonParams)
	{
		buttonParams = theButtonParams;
	}

	/** Sets the button background according to its position and pressed state */
	private void setPressedButton(int position, View view, boolean isPressed)
	{
		// The shape depends on the position among buttonParams.length. Example with three buttons:
		// 1 gets the left shape, 2 the middle shape and 3 the right shape. A lone button gets the
		// one-button shape, and releasing clears the background.
		if (isPressed) {
			if ((position == 1) && (buttonParams.length > 1)) {
				setBackgroundSDK(view, R.drawable.dialog_background_left_button_shape);
			} else if ((position == 1) && (buttonParams.length == 1)) {
				setBackgroundSDK(view, R.drawable.dialog_background_one_button_shape);
			} else if (position == buttonParams.length) {
				setBackgroundSDK(view, R.drawable.dialog_background_right_button_shape);
			} else setBackgroundSDK(view, R.drawable.dialog_background_middle_button_shape);
		} else setBackgroundSDK(view, 0);
	}

	/**
	 * Sets the background drawable of the view with the method available on the running SDK version.
	 * A drawable id of 0 clears the background.
	 */
	private void setBackgroundSDK(View view, int drawable)
	{
		// If SDK lower 16
		if (Build.VERSION.SDK_INT < 16) {
			if (drawable != 0) {
				view.setBackgroundDrawable(view.getContext().getResources().getDrawable(drawable));
			} else view.setBackgroundDrawable(null);
		} else {
			if (drawable != 0) {
				view.setBackground(view.getContext().getResources().getDrawable(drawable));
			} else view.setBackground(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside the dialog are ignored rather than cancelling it.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.custom_dialog);

		// Set title
		TextView title = (TextView) findViewById(R.id.textViewTitle);
		title.setText(titleText);
		title.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());

		// Set the content
		TextView content = (TextView) findViewById(R.id.textViewContent);
		content.setText(contentText);
		content.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());

		LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
		// Clears whatever the layout holds so the row contains only the buttons built from
		// buttonParams.
		buttonContainer.removeAllViews();

		// Init buttons
		int cnt = 0;
		for (ButtonParam param : buttonParams) {
			Button button = new Button(context);
			// FILL_PARENT width with weight 1 splits the row's width evenly among the buttons.
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1.0f));

			// Set listener
			if (param.clickListener != null) {
				button.setOnClickListener(param.clickListener);
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						dismiss();
					}
				});
			}

			button.setText(param.text);
			button.setTextSize(20.0f);

			button.setTextColor(getContext().getResources().getColor(R.color.dialog_text_new));

			// A value of position buttons
			int index = buttonContainer.getChildCount() + 1;

			// The position is the child count before this button is added, plus one. The first
			// button is therefore 1 and the last equals buttonParams.length, and each button
			// starts with no background.
			setPressedButton(index, button, false);

			button.setTag(index);

			// Set touch event button
			button.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					// Reads back the position stored in the tag when the button was built.
					Integer position = (Integer) view.getTag();

					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
							motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
						// DOWN and MOVE show the pressed shape; UP, CANCEL and any other action
						// clear it.
						setPressedButton(position, view, true);
					} else setPressedButton(position, view, false);

					// Returning false leaves the event unconsumed, so the button's click listener
					// still fires.
					return false;
				}
			});

			button.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());
			buttonContainer.addView(button);

			++cnt;
		}
	}
}
