/*
 * Builds a footer of equal-width clickable tabs in code; buildButtons rebuilds them from the label
 * and id arrays kept in the fields. The listener, text colour and height setters each store their
 * value, so a later rebuild reuses it, and also apply it to the tabs already present. The two
 * static fields are shared by every bar. soundTab is written while a chat bar is built and
 * tabWidth on each size change, so the bar that ran last wins.
 */
package com.zalvitec.android.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.ChatSoundSettings;

/**
 * A row of equal tabs built in code. Each tab is a RelativeLayout with the id given for it,
 * holding a centred "tabMain" layout with the label "textViewTab". The tab whose index is given
 * as the arrow index gets a "rate_arrow" image. In a chat (jid other than "-1") the tab with id
 * tab_sound_on_off shows the chat's sound setting with an "imageSoundOnOff" icon and is kept in
 * soundTab. The bar itself takes the container id, so callers find and replace it by that id.
 */
public class FooterBar extends LinearLayout {

	/**
	 * The sound tab of the last bar built for a chat; null until then.
	 */
	public static RelativeLayout soundTab;

	/**
	 * Width in pixels of one tab of the last bar laid out.
	 */
	public static int tabWidth;

	private String[] labels;
	private int[] tabIds;
	/**
	 * -1 matches no index, so by default no tab gets the arrow.
	 */
	private int arrowIndex = -1;
	private int textSizeRes;
	private int dividerWidth;
	private int backgroundRes;
	private int dividerColorRes;
	private String jid;
	private ColorStateList textColors;
	private int tabHeight;
	private View.OnClickListener tabListener;

	/**
	 * @param arrowIndex index of the tab that shows the arrow, as text ("0", "2"); null, blank or
	 *            any other text gives no arrow
	 * @param containerId id of the bar itself
	 * @param textSizeRes dimension resource of the label size
	 * @param dividerWidth width in pixels of the line between tabs; 0 gives 1
	 * @param backgroundRes background drawable of each tab
	 * @param dividerColorRes colour of the line between tabs
	 * @param jid the chat whose sound setting the sound tab shows, or "-1" outside a chat
	 */
	public FooterBar(Context context, String[] labels, int[] tabIds,
			String arrowIndex, int containerId, int textSizeRes,
			int dividerWidth, int backgroundRes, int dividerColorRes,
			String jid) {
		super(context);
		this.labels = labels;
		this.tabIds = tabIds;
		// Spaces are trimmed first, so " 2 " gives 2, while "two" falls into the catch and gives
		// -1.
		try {
			if (arrowIndex != null)
				this.arrowIndex = Integer.parseInt(arrowIndex.trim());
		} catch (NumberFormatException e) {
			this.arrowIndex = -1;
		}
		this.textSizeRes = textSizeRes;
		// Kept at least 1, so onSizeChanged always subtracts a divider width of 1 or more.
		this.dividerWidth = dividerWidth > 0 ? dividerWidth : 1;
		this.backgroundRes = backgroundRes;
		this.dividerColorRes = dividerColorRes;
		this.jid = jid;
		setId(containerId);
		setOrientation(HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// No listener, colours or height are set yet, so the first tabs use the defaults until the
		// setters run.
		buildButtons();
	}

	/**
	 * Builds the tabs again from the labels and ids; the listener, text colours and height set so
	 * far are kept.
	 */
	public void buildButtons() {
		// A rebuild drops the old tabs and dividers together.
		removeAllViews();
		Context context = getContext();
		// A null jid counts as outside a chat too.
		boolean inChat = jid != null && !"-1".equals(jid);
		for (int i = 0; i < tabIds.length; i++) {
			// One divider goes before each tab but the first, so n tabs get n - 1 dividers, the
			// count onSizeChanged takes off.
			if (i > 0) {
				View divider = new View(context);
				// With colour 0 the divider keeps its width but gets no background colour.
				if (dividerColorRes != 0)
					divider.setBackgroundColor(getResources().getColor(dividerColorRes));
				addView(divider, new LayoutParams(dividerWidth,
						LayoutParams.MATCH_PARENT));
			}
			RelativeLayout tab = new RelativeLayout(context);
			tab.setId(tabIds[i]);
			if (backgroundRes != 0)
				tab.setBackgroundResource(backgroundRes);
			tab.setClickable(true);

			LinearLayout main = new LinearLayout(context);
			main.setId(R.id.tabMain);
			main.setOrientation(HORIZONTAL);
			main.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mainParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			tab.addView(main, mainParams);

			TextView label = new TextView(context);
			label.setId(R.id.textViewTab);
			label.setGravity(Gravity.CENTER);
			label.setSingleLine(true);
			// Ids beyond the end of the labels array get an empty label.
			label.setText(i < labels.length ? labels[i] : "");
			// Pixel units, because getDimension already returns pixels.
			if (textSizeRes != 0)
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(textSizeRes));
			if (textColors != null)
				label.setTextColor(textColors);

			if (inChat && tabIds[i] == R.id.tab_sound_on_off) {
				// The setting is read again on every build, so a rebuild shows the current state.
				boolean soundOn = new ChatSoundSettings(context).isSoundOn(jid);
				ImageView soundImage = new ImageView(context);
				soundImage.setId(R.id.imageSoundOnOff);
				soundImage.setImageResource(soundOn ? R.drawable.icon_sound_on
						: R.drawable.icon_sound_off);
				label.setText(context.getString(soundOn ? R.string.tab_sound_on
						: R.string.tab_sound_off));
				main.addView(soundImage);
				// Reassigned only when a sound tab is built, so a later bar without one leaves
				// this pointing at the earlier tab.
				soundTab = tab;
			}
			main.addView(label);

			// The arrow follows the label inside the centred row.
			if (i == arrowIndex) {
				ImageView arrow = new ImageView(context);
				arrow.setId(R.id.rate_arrow);
				arrow.setImageResource(R.drawable.rate_arrow_down);
				main.addView(arrow);
			}
			if (tabListener != null)
				tab.setOnClickListener(tabListener);
			// Width 0 with weight 1 gives each tab an equal share. The height comes from
			// setTabHeight, or wraps the content when none was set.
			addView(tab, new LayoutParams(0, tabHeight > 0 ? tabHeight
					: LayoutParams.WRAP_CONTENT, 1.0F));
		}
	}

	/**
	 * The listener goes to every tab, which report their own ids.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Kept so that tabs built later by buildButtons get it too; the bar itself gets no click
		// listener.
		this.tabListener = listener;
		for (int id : tabIds) {
			View tab = findViewById(id);
			if (tab != null)
				tab.setOnClickListener(listener);
		}
	}

	/**
	 * @param colorRes a colour or colour selector resource for the labels
	 */
	public void setTextColor(int colorRes) {
		// Stored for later rebuilds, and each existing tab's label is updated in place.
		this.textColors = getResources().getColorStateList(colorRes);
		for (int id : tabIds) {
			View tab = findViewById(id);
			if (tab != null)
				((TextView) tab.findViewById(R.id.textViewTab))
						.setTextColor(textColors);
		}
	}

	/**
	 * @param height tab height in dp
	 */
	public void setTabHeight(int height) {
		// dp turned into pixels, e.g. 48 at density 2 gives 96.
		this.tabHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, height, getResources()
						.getDisplayMetrics());
		for (int id : tabIds) {
			View tab = findViewById(id);
			if (tab != null)
				tab.getLayoutParams().height = tabHeight;
		}
		// The layout params were changed in place, so a new layout pass is requested.
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The bar width less the dividers, split evenly: 720px, 4 tabs and 1px dividers give (720
		// - 3) / 4 = 179.
		if (tabIds.length > 0)
			tabWidth = (w - (tabIds.length - 1) * dividerWidth) / tabIds.length;
	}
}
