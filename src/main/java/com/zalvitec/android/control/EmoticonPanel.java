/*
 * Builds a grid of emoticon icons from drawables looked up by name at run time, and inserts the
 * tapped one into the focused EditText as an ImageSpan. Each icon's tag carries its drawable name
 * from fill to onClick. onClick looks the resource up again and builds the span's source from that
 * name.
 */
package com.zalvitec.android.control;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Fills a container with the emoticons, in rows of COLUMNS. The emoticons are the drawables
 * ico_01, ico_02 and on, up to the first number that has none. A tap puts the emoticon into the
 * text field that has the focus, at the cursor, as an image whose source
 * "./images/editor/ico_NN.png" is what Html.toHtml writes and what EmoticonImageGetter reads
 * back.
 */
public class EmoticonPanel implements View.OnClickListener {

	public static final int COLUMNS = 7;

	public static final String SOURCE_PREFIX = "./images/editor/";

	private final Activity activity;

	public EmoticonPanel(Activity activity, LinearLayout container) {
		this.activity = activity;
		if (container != null)
			fill(container);
	}

	private void fill(LinearLayout container) {
		container.removeAllViews();
		container.setOrientation(LinearLayout.VERTICAL);
		String packageName = activity.getPackageName();
		// 40dp in pixels, e.g. 80 at density 2, for each icon's height.
		int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
		LinearLayout row = null;
		// There is no upper bound: the loop stops at the first number with no drawable, so a gap
		// in the numbering hides every emoticon after it.
		for (int n = 1;; n++) {
			String name = emoticonName(n);
			int resId = activity.getResources().getIdentifier(name, "drawable",
					packageName);
			if (resId == 0)
				break;
			// A new row starts at the first icon and after every COLUMNS icons, e.g. 10 icons give
			// a full row of 7 and a row of 3.
			if (row == null || row.getChildCount() == COLUMNS) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				container.addView(row);
			}
			ImageView icon = new ImageView(activity);
			icon.setImageResource(resId);
			icon.setTag(name);
			icon.setOnClickListener(this);
			// Width 0 with weight 1 gives each cell a seventh of the row.
			row.addView(icon, new LinearLayout.LayoutParams(0, size, 1.0F));
		}
		// Pad the last row so its icons keep the same width as the others.
		if (row != null) {
			// With 10 icons the last row gets 4 blank views.
			while (row.getChildCount() < COLUMNS)
				row.addView(new View(activity), new LinearLayout.LayoutParams(0, size, 1.0F));
		}
	}

	static String emoticonName(int n) {
		// Two digits below 10: 7 gives ico_07 and 12 gives ico_12. From 100 on the name simply has
		// three digits.
		return n < 10 ? "ico_0" + n : "ico_" + n;
	}

	@Override
	public void onClick(View v) {
		View focus = activity.getWindow().getDecorView().findFocus();
		// A tap does nothing when no text field has the focus.
		if (!(focus instanceof EditText))
			return;
		EditText edit = (EditText) focus;
		String name = (String) v.getTag();
		int resId = activity.getResources().getIdentifier(name, "drawable",
				activity.getPackageName());
		Drawable drawable = activity.getResources().getDrawable(resId);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());

		Editable text = edit.getText();
		// Selection indices are -1 when there is no selection, so they are raised to 0 and then
		// ordered; a backwards selection is replaced as well.
		int start = Math.max(edit.getSelectionStart(), 0);
		int end = Math.max(edit.getSelectionEnd(), 0);
		if (start > end) {
			int swap = start;
			start = end;
			end = swap;
		}
		// U+FFFC is the object replacement character that Html.toHtml expects under an image.
		text.replace(start, end, "\uFFFC");
		text.setSpan(new ImageSpan(drawable, SOURCE_PREFIX + name + ".png"),
				start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The cursor moves to just after the inserted character.
		edit.setSelection(start + 1);
	}
}
