/*
 * Builds and styles the app's dialogs and views from pixel sizes that init derives from
 * screenFactor and keeps in static fields, so init must run before any other method. Callers fill
 * a vertical LinearLayout with the Add...ToDialog helpers, then pass it to ShowOkDialog or
 * ShowOkCancelDialog. Those methods append their own StandardButton controls, below the content in
 * portrait or in a right-hand column in landscape, and wrap the result in an AlertDialog. The
 * visible buttons forward clicks to the dialog's own positive or negative button, so caller
 * listeners get normal DialogInterface callbacks. Separate utilities change layout params through
 * a NO_CHANGE sentinel, recolour bitmaps, read and write plain-text clipboard content and detach
 * views from their parent.
 */
package mh.knoedelbart.metronomerous.util;

import static mh.knoedelbart.metronomerous.MetronomiconActivity.landscape;
import static mh.knoedelbart.metronomerous.MetronomiconActivity.screenFactor;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.StandardButton;

// collection helpers and tools for producing/changing appearance of UI elements, 
// especially for standard pop up dialogues and special purpose formatting needs
// uses screenFactor to account for various devices having varying screen resolutions
public class UIHelper {
	/**
	 * Sentinel meaning "leave this value as it is" for setViewHeightWidthWeight and the margin
	 * setters. -9 does not clash with MATCH_PARENT (-1) or WRAP_CONTENT (-2), but it does mean a
	 * real size or margin of -9 can never be set through them.
	 */
	public static final int NO_CHANGE = -9;

	/**
	 * Set only by init. The text-size setters and the Enter-key handler in AddEditTextToDialog
	 * read it, so they throw a NullPointerException if init has not run.
	 */
	private static MetronomiconActivity activity;

	/**
	 * Must run before any dialog is built, because every size field below holds a placeholder of 1
	 * or 12 until this converts the base values to pixels. For example, with screenFactor 1.5,
	 * defaultHeight becomes (int)(70 * 1.5) = 105 and padding becomes 15.
	 */
	public static void init(MetronomiconActivity localActivity) {
		activity = localActivity;

		defaultBottomMargin = (int) (20 * screenFactor);
		defaultHeight = (int) (70 * screenFactor);
		padding = (int) (10 * screenFactor);
		spaceAboveOkButton = (int) (30 * screenFactor);
		// In landscape the gap is a fixed 5 pixels and is not scaled.
		if (landscape)
			spaceAboveOkButton = 5;
		OkButtonWidth = (int) (300 * screenFactor);
		ButtonWidthLandscape = (int) (80 * screenFactor);
		OkCancelButtonWidth = (int) (200 * screenFactor);
		LayoutMinWidthLandscape = (int) (400 * screenFactor);

		textSizeTiny = 11f * screenFactor;
		textSizeSmall = 17f * screenFactor;
		textSizeMedium = 20f * screenFactor;
		textSizeLarge = 30f * screenFactor;

		// text is scaled on this device anyway, so use default size
		Resources r = localActivity.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float scaledDensity = metrics.density;

		// These assignments replace the scaled values set above, so the sizes later passed to
		// setTextSize are plain sp values, which the platform itself scales by display density and
		// the user's font setting.
		textSizeTiny = 11f;
		textSizeSmall = 17f;
		textSizeMedium = 20f;
		textSizeLarge = 30f;

		// keep font sizes from getting too small
		textSizeTiny = Math.max(textSizeTiny, 10);
		textSizeSmall = Math.max(textSizeSmall, 10);
		textSizeMedium = Math.max(textSizeMedium, 10);
		textSizeLarge = Math.max(textSizeLarge, 10);

	}

	// use of enum is somewhat cheating, since we don't have distinct styles for
	// particular elements but we have general tiny, small, medium, large
	// formatting hence use have wrap the options to make it clear what's what
	public static enum TextSizeEnum {
		Tiny, Small, Medium, Large
	}

	/**
	 * Maps the enum onto the sizes set in init. A null argument throws in the switch, and the
	 * trailing return is there only for the compiler, since all four constants are handled.
	 */
	public static float getTextSize(TextSizeEnum textSizeEnum) {
		switch (textSizeEnum) {
		case Large:
			return textSizeLarge;
		case Medium:
			return textSizeMedium;
		case Small:
			return textSizeSmall;
		case Tiny:
			return textSizeTiny;
		}
		return 10f;
	}

	/**
	 * Each of these setters looks up a view by id in the stored activity and casts it to the named
	 * widget type. An id missing from the current layout gives null and then a
	 * NullPointerException; a view of another type gives a ClassCastException.
	 */
	public static void setSmallTextSizeToTextView(int viewResourceId) {
		TextView tv = (TextView) activity.findViewById(viewResourceId);
		tv.setTextSize(getTextSize(TextSizeEnum.Small));
	}

	public static void setMediumTextSizeToTextView(int viewResourceId) {
		TextView tv = (TextView) activity.findViewById(viewResourceId);
		tv.setTextSize(getTextSize(TextSizeEnum.Medium));
	}
	public static void setMediumTextSizeToRb(int viewResourceId) {
		RadioButton rb = (RadioButton) activity.findViewById(viewResourceId);
		rb.setTextSize(getTextSize(TextSizeEnum.Medium));
	}
	public static void setSmallTextSizeToRb(int viewResourceId) {
		RadioButton rb = (RadioButton) activity.findViewById(viewResourceId);
		rb.setTextSize(getTextSize(TextSizeEnum.Small));
	}
	public static void setSmallTextSizeToCheckbox(int viewResourceId) {
		CheckBox rb = (CheckBox) activity.findViewById(viewResourceId);
		rb.setTextSize(getTextSize(TextSizeEnum.Small));
	}
	public static void setMediumTextSizeToCheckbox(int viewResourceId) {
		CheckBox rb = (CheckBox) activity.findViewById(viewResourceId);
		rb.setTextSize(getTextSize(TextSizeEnum.Medium));
	}

	public static void setTinyTextSizeToTextView(int viewResourceId) {
		TextView tv = (TextView) activity.findViewById(viewResourceId);
		tv.setTextSize(getTextSize(TextSizeEnum.Tiny));
	}

	/**
	 * The pixel sizes below are placeholders until init overwrites them from screenFactor.
	 */
	private static int OkCancelButtonWidth = 1;

	private static int ButtonWidthLandscape = 1;
	private static int LayoutMinWidthLandscape = 1;

	public static int defaultBottomMargin = 1; // used to separate elements in Dialog

	private static int OkButtonWidth = 1;
	private static int spaceAboveOkButton = 1;

	private static int padding = 1;

	/**
	 * Standard row height in pixels for wheels, edit fields and landscape buttons; it is public so
	 * callers can size their own views to match.
	 */
	public static int defaultHeight = 1;

	/**
	 * Placeholder text sizes until init sets them.
	 */
	private static float textSizeSmall = 12.0F;
	private static float textSizeMedium = 12.0F;
	private static float textSizeTiny = 12.0F;
	private static float textSizeLarge = 12.0F;

	//
	// default methods for displaying a standard dialog with just a message
	// corresponding Ok and cancel buttons
	//

	public static void ShowOkDialog(int resourceIdTitle,
			LinearLayout layout,
			Context context,
			boolean showKeyboard,
			DialogInterface.OnClickListener onClickListener) {
		// The overloads chain toward the eight-argument version. The defaults they fill in are the
		// Ok string as button text, the keyboard not forced open, ScrollView unwrapping on and no
		// dismiss listener.
		ShowOkDialog(resourceIdTitle, layout, R.string.dialogButtonOK, context, showKeyboard, onClickListener);
	}

	public static void ShowOkDialog(int resourceIdTitle,
			LinearLayout layout,
			Context context,
			DialogInterface.OnClickListener onClickListener) {
		ShowOkDialog(resourceIdTitle, layout, R.string.dialogButtonOK, context, false, onClickListener, null);
	}

	public static void ShowOkDialog(int resourceIdTitle,
			LinearLayout layout,
			Context context,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnDismissListener onDismissListener) {
		ShowOkDialog(resourceIdTitle, layout, R.string.dialogButtonOK, context, false, onClickListener, onDismissListener);
	}

	public static void ShowOkDialog(int resourceIdTitle,
			LinearLayout layout,
			int resourceIdButton,
			Context context,
			DialogInterface.OnClickListener onClickListener) {
		ShowOkDialog(resourceIdTitle, layout, resourceIdButton, context, false, onClickListener);
	}

	public static void ShowOkDialog(int resourceIdTitle,
			LinearLayout layout,
			int resourceIdButton,
			Context context,
			boolean showKeyboard,
			DialogInterface.OnClickListener onClickListener) {
		ShowOkDialog(resourceIdTitle, layout, resourceIdButton, context, showKeyboard, onClickListener, null);
	}

	public static void ShowOkDialog(int resourceIdTitle,
			LinearLayout layout,
			int resourceIdButton,
			Context context,
			boolean showKeyboard,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnDismissListener onDismissListener) {
		ShowOkDialog(resourceIdTitle, layout, resourceIdButton, context, showKeyboard, false, onClickListener, onDismissListener);
	}

	/**
	 * Takes a caller-filled layout, appends a spacer and a centred Ok button, then hands off to
	 * OkDialogLogic. In landscape it goes to ShowOkRightDialog instead, which does not receive
	 * dontUseScrollView. The layout is changed in place, so calling again with the same layout
	 * would add a second spacer and button.
	 */
	public static void ShowOkDialog(int resourceIdTitle,
			LinearLayout layout,
			int resourceIdButton,
			Context context,
			boolean showKeyboard,
			boolean dontUseScrollView,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnDismissListener onDismissListener) {
		Resources res = context.getResources();
		// The background is set before the orientation branch so both variants get it.
		layout.setBackgroundColor(res.getColor(R.color.dialogBackground));

		if (landscape) {
			ShowOkRightDialog(resourceIdTitle, layout, resourceIdButton, context, showKeyboard, onClickListener, onDismissListener);
			return;
		}

		LinearLayout linearLayout;
		// If the only child is exactly a ScrollView (getClass is compared, so subclasses do not
		// match), the buttons go inside its first child so they scroll with the content; that
		// child must then be a LinearLayout. With dontUseScrollView they are appended to the outer
		// layout instead.
		if (!dontUseScrollView && layout.getChildCount() == 1 && layout.getChildAt(0).getClass() == ScrollView.class)
			linearLayout = (LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0);

		else
			linearLayout = layout;

		// add "spacer" button
		Button btDummy = new Button(context, null);
		// An invisible button still takes up layout space, which is how it opens a gap of
		// spaceAboveOkButton pixels above Ok.
		btDummy.setVisibility(View.INVISIBLE);
		linearLayout.addView(btDummy);

		// Layout params exist only after addView, and they are LinearLayout.LayoutParams because
		// the parent is a LinearLayout; reading them before adding would return null.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btDummy.getLayoutParams();
		layoutParams.height = spaceAboveOkButton;
		btDummy.setLayoutParams(layoutParams);

		// add Ok button
		final StandardButton btOk = new StandardButton(context, null);
		btOk.setText(res.getString(resourceIdButton));
		linearLayout.addView(btOk);
		btOk.setWidth(OkButtonWidth);
		layoutParams = (LinearLayout.LayoutParams) btOk.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		btOk.setLayoutParams(layoutParams);

		OkDialogLogic(layout, resourceIdTitle, btOk, showKeyboard, onClickListener, onDismissListener, context);

	}

	/**
	 * Landscape variant. It puts the caller's layout on the left with weight 4 and a button column
	 * on the right with weight 1, so the row's width is shared between them by those weights. The
	 * content keeps at least LayoutMinWidthLandscape, and the column is based on
	 * ButtonWidthLandscape.
	 */
	private static void ShowOkRightDialog(int resourceIdTitle,
			LinearLayout layout,
			int resourceIdButton,
			Context context,
			boolean showKeyboard,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnDismissListener onDismissListener) {

		Resources res = context.getResources();
		// The layout must already have at least one child. The last child loses its bottom margin
		// and is bottom-aligned so it lines up with the Ok button, which sits at the bottom of the
		// right column.
		View lastChild = layout.getChildAt(layout.getChildCount() - 1);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
		layoutParams.bottomMargin = 0;
		layoutParams.gravity = Gravity.BOTTOM;
		lastChild.setLayoutParams(layoutParams);

		LinearLayout horizontalLayout = new LinearLayout(context);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		// layout becomes a child of the new row, so it must not already have a parent, or addView
		// throws.
		horizontalLayout.addView(layout);
		horizontalLayout.setBackgroundColor(res.getColor(R.color.dialogBackground));

		setViewHeightWidthWeight(layout, NO_CHANGE, 0, 4);
		layout.setMinimumWidth(LayoutMinWidthLandscape);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		horizontalLayout.addView(buttonLayout);

		setViewHeightWidthWeight(buttonLayout, NO_CHANGE, ButtonWidthLandscape, 1);
		setViewLayoutGravity(buttonLayout, Gravity.BOTTOM);

		final StandardButton cOk = new StandardButton(context, null);
		cOk.setText(res.getString(resourceIdButton));

		buttonLayout.addView(cOk);

		// Ok fills the column's width at the standard height.
		setViewHeightWidthWeight(cOk, defaultHeight, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		OkDialogLogic(horizontalLayout, resourceIdTitle, cOk, showKeyboard, onClickListener, onDismissListener, context);
	}

	/**
	 * Shared tail of both Ok variants. It builds the AlertDialog around the layout, registers the
	 * caller's listener on the dialog's own positive button and routes the custom btOk to it. The
	 * title, padding, dismiss listener and keyboard mode are applied only here.
	 */
	private static void OkDialogLogic(
			LinearLayout layout,
			int resourceIdTitle,
			final StandardButton btOk,
			boolean showKeyboard,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnDismissListener onDismissListener, Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// A title id of 0 means no title bar, as showMessageDialog uses.
		if (resourceIdTitle != 0)
			setDialogTitle(resourceIdTitle, context, alertDialogBuilder);

		layout.setPadding(padding, padding, padding, padding);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		// Zero view spacing makes the padding set above the only inset.
		alertDialog.setView(layout, 0, 0, 0, 0);

		if (onClickListener != null) {
			// The positive button gets an empty label. It exists so that btOk has something to
			// click through, which lets caller listeners receive the usual callback with
			// BUTTON_POSITIVE.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "", onClickListener); // Ok
		} else {
			// Without a caller listener a no-op is registered, so Ok runs no caller code.
			DialogInterface.OnClickListener btnOkClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			};

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "", btnOkClickListener); // Ok
		}

		if (onDismissListener != null) {
			alertDialog.setOnDismissListener(onDismissListener);
		}

		// Requests the soft keyboard when the dialog window gets focus, for layouts with edit
		// fields. It is set before show so it applies from the first display.
		if (showKeyboard)
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		alertDialog.show();

		// The click handler is attached after show because getButton returns the dialog's button
		// only once the dialog has been created, which show does.
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling first means a quick second tap cannot forward a second click to the
				// dialog.
				btOk.setEnabled(false);
				Button btOkButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btOkButton.performClick();
			}
		});
	}

	/**
	 * Builds a custom title view so the title uses the app's colours, bold small text and padding.
	 * The horizontal padding is a fixed 15 pixels, while the vertical padding follows the scaled
	 * padding field.
	 */
	private static void setDialogTitle(int resourceIdTitle, Context context, AlertDialog.Builder alertDialogBuilder) {
		Resources res = context.getResources();
		TextView tvTitle = new TextView(context);
		tvTitle.setText(context.getResources().getString(resourceIdTitle));
		tvTitle.setPadding(15, padding, 15, padding);
		tvTitle.setTextSize(getTextSize(TextSizeEnum.Small));
		tvTitle.setBackgroundColor(res.getColor(R.color.dialogTitleBackground));
		tvTitle.setTextColor(res.getColor(R.color.dialogTitlForeground));
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		alertDialogBuilder.setCustomTitle(tvTitle);
	}

	/**
	 * Two-button dialog with no title. Ok and Cancel share a row after the caller's content in
	 * portrait, or are stacked in a right column in landscape. The caller's listener is attached
	 * only to Ok; Cancel has a no-op listener.
	 */
	public static void ShowOkCancelDialog(LinearLayout layout,
			Context context,
			boolean showKeyboard,
			DialogInterface.OnClickListener onClickListener) {

		Resources res = context.getResources();
		layout.setBackgroundColor(res.getColor(R.color.dialogBackground));

		if (landscape) {
			ShowOkCancelRightDialog(layout, context, showKeyboard, onClickListener);
			return;
		}

		// The row is added last, so it sits below all existing content; unlike ShowOkDialog there
		// is no spacer and no ScrollView unwrapping.
		LinearLayout linearLayoutButtons = new LinearLayout(context);
		linearLayoutButtons.setOrientation(LinearLayout.HORIZONTAL);

		layout.addView(linearLayoutButtons);

		StandardButton btOk = new StandardButton(context, null);
		btOk.setText(res.getString(R.string.dialogButtonOK));
		btOk.setWidth(OkCancelButtonWidth);
		linearLayoutButtons.addView(btOk);
		// Width 0 with weight 1 on each button splits the row evenly between Ok and Cancel.
		setViewHeightWidthWeight(btOk, NO_CHANGE, 0, 1);

		StandardButton btCancel = new StandardButton(context, null);
		btCancel.setText(res.getString(R.string.dialogButtonCancel));
		btCancel.setWidth(OkCancelButtonWidth);

		linearLayoutButtons.addView(btCancel);
		setViewHeightWidthWeight(btCancel, NO_CHANGE, 0, 1);

		CancelDialogLogic(layout, btOk, onClickListener, btCancel, showKeyboard, context);
	}

	private static void ShowOkCancelRightDialog(LinearLayout layout,
			Context context,
			boolean showKeyboard,
			DialogInterface.OnClickListener onClickListener) {

		Resources res = context.getResources();

		LinearLayout horizontalLayout = new LinearLayout(context);
		// A minimum height of two standard rows gives the stacked Ok and Cancel room for one
		// standard height each.
		horizontalLayout.setMinimumHeight(2 * defaultHeight);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

		horizontalLayout.setBackgroundColor(res.getColor(R.color.dialogBackground));
		horizontalLayout.addView(layout);

		setViewHeightWidthWeight(layout, NO_CHANGE, 0, 4);
		layout.setMinimumWidth(LayoutMinWidthLandscape);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		horizontalLayout.addView(buttonLayout);

		setViewHeightWidthWeight(buttonLayout, NO_CHANGE, ButtonWidthLandscape, 1);
		setViewLayoutGravity(buttonLayout, Gravity.BOTTOM);

		final StandardButton cOk = new StandardButton(context, null);
		cOk.setText(res.getString(R.string.dialogButtonOK));
		buttonLayout.addView(cOk);
		// Height 0 with weight 1 on both buttons divides the column's height equally between Ok
		// and Cancel.
		setViewHeightWidthWeight(cOk, 0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		final StandardButton cCancel = new StandardButton(context, null);
		cCancel.setText(res.getString(R.string.dialogButtonCancel));
		buttonLayout.addView(cCancel);
		setViewHeightWidthWeight(cCancel, 0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		CancelDialogLogic(horizontalLayout, cOk, onClickListener, cCancel, showKeyboard, context);
	}

	/**
	 * Same forwarding scheme as OkDialogLogic, but for two buttons: each custom button clicks the
	 * dialog's matching empty-label button. A null onClickListener is passed straight to
	 * setButton, in which case Ok runs no caller code.
	 */
	private static void CancelDialogLogic(LinearLayout layout, final StandardButton btOk, DialogInterface.OnClickListener onClickListener,
			final StandardButton btCancel, boolean showKeyboard, Context context) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		layout.setPadding(padding, padding, padding, padding);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setView(layout, 0, 0, 0, 0);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "", onClickListener); // Ok

		DialogInterface.OnClickListener btnCancelClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		};

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", btnCancelClickListener); // Cancel

		if (showKeyboard)
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		alertDialog.show();

		// Listeners are wired after show so that getButton finds the created buttons.
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btOkButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btOkButton.performClick();
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btCancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				btCancelButton.performClick();
			}
		});

	}

	public static void ShowOkCancelDialog(LinearLayout layout,
			Context context,
			DialogInterface.OnClickListener onClickListener) {

		ShowOkCancelDialog(layout, context, false, onClickListener);
	}

	/**
	 * Convenience for a plain message with Ok and Cancel; the message is shown in medium text in a
	 * fresh vertical layout.
	 */
	public static void ShowOkCancelDialog(String message,
			Context context,
			DialogInterface.OnClickListener onClickListener) {

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		AddTextViewToDialog(layout, message);
		ShowOkCancelDialog(layout, context, onClickListener);
	}

	//
	// methods for building dialogs
	//

	public static void AddHorizontalLayoutToDialog(LinearLayout layout, LinearLayout newLayout) {
		// Orientation is forced to horizontal and the row gets the standard bottom margin. The
		// params are read after addView so they belong to the LinearLayout parent.
		newLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(newLayout);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) newLayout.getLayoutParams();
		layoutParams.bottomMargin = defaultBottomMargin;
		newLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Lays out a wheel and its label side by side in a new row. At width 0, the wheel gets weight
	 * 5 and the label 6, so in portrait the wheel takes 5/11 of the row; in landscape the weights
	 * are 3 and 6, giving the wheel one third. Both use the given height and the standard bottom
	 * margin, and the row is attached to layout last.
	 */
	public static void AddWheelToDialog(LinearLayout layout, HorizSlideWheel widget, String description, int height) {

		Context context = layout.getContext();

		LinearLayout newLayout = new LinearLayout(context);
		newLayout.setOrientation(LinearLayout.HORIZONTAL);
		newLayout.addView(widget);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) widget.getLayoutParams();
		layoutParams.height = height;
		layoutParams.width = 0;
		layoutParams.weight = 5;
		if (landscape)
			layoutParams.weight = 3;
		layoutParams.bottomMargin = defaultBottomMargin;
		widget.setLayoutParams(layoutParams);

		TextView textView = new TextView(context, null);
		textView.setText(description);
		// Labels longer than 15 characters drop to the small size, so a 16-character description
		// uses textSizeSmall.
		textView.setTextSize(textSizeMedium);
		if (description.length() > 15)
			textView.setTextSize(textSizeSmall);
		newLayout.addView(textView);

		layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
		layoutParams.height = height;
		layoutParams.width = 0;
		layoutParams.weight = 6;

		layoutParams.bottomMargin = defaultBottomMargin;
		textView.setLayoutParams(layoutParams);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		// A left padding of twice the standard padding separates the label from the wheel.
		textView.setPadding(2 * padding, 0, 0, 0);

		layout.addView(newLayout);
	}

	public static void AddWheelToDialog(LinearLayout layout, HorizSlideWheel widget, String description) {
		AddWheelToDialog(layout, widget, description, defaultHeight);
	}

	public static void AddWheelToDialog(LinearLayout layout, HorizSlideWheel widget, int resourceIdDescription,
			int height) {
		AddWheelToDialog(layout, widget, layout.getResources().getString(resourceIdDescription), height);
	}

	public static void AddWheelToDialog(LinearLayout layout, HorizSlideWheel widget, int resourceIdDescription) {
		AddWheelToDialog(layout, widget, layout.getResources().getString(resourceIdDescription));
	}

	/**
	 * Adds edit as a full-width, single-line field of standard height. The key handler relies on
	 * init having stored the activity, which it uses to reach the input method service.
	 */
	public static void AddEditTextToDialog(LinearLayout layout, final EditText edit) {
		layout.addView(edit);

		edit.setTextSize(textSizeMedium);

		edit.setSingleLine(true);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edit.getLayoutParams();
		layoutParams.height = defaultHeight;
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.bottomMargin = defaultBottomMargin;
		edit.setLayoutParams(layoutParams);

		// hide the soft keyboard when enter is pressed
		edit.setOnKeyListener(new View.OnKeyListener() {
			// Only the key-down of Enter is consumed: the keyboard is hidden, and returning true
			// keeps the EditText from handling Enter itself. Every other key and action returns
			// false and is handled normally.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit.getApplicationWindowToken(), 0);

						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Every text view created here goes through AddViewToDialog, so it spans the layout's width
	 * and takes the height of its content.
	 */
	public static TextView AddTextViewToDialog(LinearLayout layout, String description, TextSizeEnum textSizeEnum) {
		Context context = layout.getContext();
		TextView textView = new TextView(context);
		textView.setText(description);
		textView.setTextSize(getTextSize(textSizeEnum));
		return (TextView) AddViewToDialog(layout, textView);
	}

	public static TextView AddTextViewToDialog(LinearLayout layout, String description) {
		return AddTextViewToDialog(layout, description, TextSizeEnum.Medium);
	}

	/**
	 * Resolves the string through the layout's context, then uses medium text.
	 */
	public static TextView AddTextViewToDialog(LinearLayout layout, int resourceIdDescription) {
		return AddTextViewToDialog(layout, layout.getContext().getResources().getString(resourceIdDescription));
	}

	/**
	 * Descriptions over 80 characters get a minimum height of two standard rows, for example 2 *
	 * 105 = 210 pixels when screenFactor is 1.5.
	 */
	public static void AddCheckBoxToDialog(LinearLayout layout, CheckBox checkBox, String description, TextSizeEnum textSizeEnum) {

		checkBox.setText(description);
		checkBox.setTextSize(getTextSize(textSizeEnum));
		CheckBox checkBoxOut = (CheckBox) AddViewToDialog(layout, checkBox);
		if (description.length() > 80)
			checkBoxOut.setMinimumHeight(2 * defaultHeight);
	}

	/**
	 * Same sizing rule as AddCheckBoxToDialog, applied to buttons.
	 */
	public static void AddButtonToDialog(LinearLayout layout, Button button, String description, TextSizeEnum textSizeEnum) {

		button.setText(description);
		button.setTextSize(getTextSize(textSizeEnum));
		Button buttonOut = (Button) AddViewToDialog(layout, button);
		if (description.length() > 80)
			buttonOut.setMinimumHeight(2 * defaultHeight);
	}

	/**
	 * Core append step. The view is added first so that getLayoutParams returns LinearLayout
	 * params from this parent; it is then set to full width, content height and the standard
	 * bottom margin. It returns the same view so callers can cast it back.
	 */
	public static View AddViewToDialog(LinearLayout layout, View view) {
		layout.addView(view);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

		layoutParams.bottomMargin = defaultBottomMargin;
		view.setLayoutParams(layoutParams);
		return view;
	}

	//
	// higher level methods for commonly used types of dialogs
	//

	// for simple text-only .. has to be cancelled with OK button
	public static void showMessageDialog(int resourceId, Context context) {
		// Title id 0 and a null listener give an untitled dialog whose Ok button runs no caller
		// code.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		AddTextViewToDialog(layout, resourceId);
		ShowOkDialog(0, layout, context, null);
	}

	public static void showMessageDialog(String description, Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		AddTextViewToDialog(layout, description);
		ShowOkDialog(0, layout, context, null);
	}

	//
	// utility methods
	//

	public static void setViewHeightWidthWeight(View view, int height, int width, int weight) {

		// Works only for views whose parent is a LinearLayout, because of the cast. Pass NO_CHANGE
		// for any value to keep it; for example, (view, NO_CHANGE, 0, 1) keeps the height and sets
		// width 0 with weight 1.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		if (height != NO_CHANGE)
			layoutParams.height = height;
		if (width != NO_CHANGE)
			layoutParams.width = width;
		if (weight != NO_CHANGE)
			layoutParams.weight = weight;

		view.setLayoutParams(layoutParams);
	}

	// -9 == no change
	public static void setViewMargin(View view, int marginLeft, int marginTop, int marginRight,
			int marginBottom) {

		// The cast accepts the params of any parent whose layout params extend MarginLayoutParams.
		// Each side given as NO_CHANGE keeps its current margin.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		layoutParams.setMargins(
				(marginLeft == NO_CHANGE) ? layoutParams.leftMargin : marginLeft,
				(marginTop == NO_CHANGE) ? layoutParams.topMargin : marginTop,
				(marginRight == NO_CHANGE) ? layoutParams.rightMargin : marginRight,
				(marginBottom == NO_CHANGE) ? layoutParams.bottomMargin : marginBottom);
		view.setLayoutParams(layoutParams);
	}

	// -9 == no change
	// marginLayoutAware means the margin parameter is magically enlarged or shrunk depending on the device
	public static void setViewMarginLayoutAware(View view, int marginLeft, int marginTop,
			int marginRight, int marginBottom) {

		// Each value other than NO_CHANGE is multiplied by screenFactor and truncated; for
		// example, 7 with screenFactor 1.5 gives (int) 10.5 = 10 pixels.
		setViewMargin(view,
				(marginLeft == NO_CHANGE) ? NO_CHANGE : (int) (marginLeft * screenFactor),
				(marginTop == NO_CHANGE) ? NO_CHANGE : (int) (marginTop * screenFactor),
				(marginRight == NO_CHANGE) ? NO_CHANGE : (int) (marginRight * screenFactor),
				(marginBottom == NO_CHANGE) ? NO_CHANGE : (int) (marginBottom * screenFactor));
	}

	/**
	 * Sets the view's gravity within its LinearLayout parent, not the gravity of its own content.
	 */
	public static void setViewLayoutGravity(View view, int gravity) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.gravity = gravity;
		view.setLayoutParams(layoutParams);
	}

	public static void setDefaultPadding(LinearLayout layout) {
		layout.setPadding(padding, padding, padding, padding);
	}

	/**
	 * Returns a recoloured mutable copy and leaves the input bitmap as it is. Pixels whose red,
	 * green and blue equal those of colorFrom take colorTo's red, green and blue but keep their
	 * own alpha, so a half-transparent pixel of colorFrom becomes a half-transparent colorTo. The
	 * alpha of colorFrom and colorTo is ignored, and every other pixel, even a near match, is
	 * unchanged.
	 */
	public static Bitmap colorizeBitmap(Bitmap bitmap, int colorFrom, int colorTo) {
		Bitmap hsBitmap = bitmap.copy(bitmap.getConfig(), true);

		// Holds every pixel at once, width * height ints, with the row stride equal to the width.
		int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int redFrom = Color.red(colorFrom);
		int greenFrom = Color.green(colorFrom);
		int blueFrom = Color.blue(colorFrom);
		int redTo = Color.red(colorTo);
		int greenTo = Color.green(colorTo);
		int blueTo = Color.blue(colorTo);
		for (int i = 0; i < pixels.length; i++) {
			if (Color.red(pixels[i]) == redFrom
					&& Color.green(pixels[i]) == greenFrom
					&& Color.blue(pixels[i]) == blueFrom)
				pixels[i] = Color.argb(Color.alpha(pixels[i]), redTo, greenTo, blueTo);
		}
		hsBitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return hsBitmap;
	}

	public static void clipBoardWrapSetText(String copyText, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// Stores the text as plain text under a fixed label, replacing whatever the clipboard
		// held.
		ClipData clip2 = ClipData.newPlainText("metronomerous", copyText);
		clipboard.setPrimaryClip(clip2);
	}

	// returns the plain text clipboard content, or an empty string
	public static String clipBoardWrapGetText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		String clipData = "";
		if (clipboard.hasPrimaryClip()) {
			android.content.ClipDescription description = clipboard.getPrimaryClipDescription();
			android.content.ClipData data = clipboard.getPrimaryClip();

			// Only the first item is read, and only from a clip whose description includes plain
			// text; any other clip leaves the empty string.
			if (data != null && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
				clipData = String.valueOf(data.getItemAt(0).getText());
		}
		return clipData;
	}

	/**
	 * Does nothing when the view has no parent or its parent is not a ViewGroup.
	 */
	public static void removeViewFromItsParent(View view) {
		ViewParent vp = view.getParent();
		if (vp instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) vp;
			// Clearing the layout transition makes the removal happen without an animation; the
			// parent keeps no transition afterwards.
			vg.setLayoutTransition(null);
			vg.removeView(view);
		}
	}

}
