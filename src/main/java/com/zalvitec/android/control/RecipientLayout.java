/*
 * A custom ViewGroup that keeps one mail header row's recipients as TextView boxes. It has an
 * optional AutoCompleteTextView for typing, plus header buttons that call out to a
 * RecipientListener. setup must run first: it adds the header, the buttons and the input field as
 * children in that order. addEntry always inserts new boxes just before the field, which keeps the
 * field last. Typed text turns into boxes only through commitInput, called from the separator
 * watcher, Enter, the editor action and focus loss. onMeasure and onLayout walk the children in
 * the same order with the same flow rules, so both passes agree on line breaks.
 */
package com.zalvitec.android.control;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvitec.android.activity.mail.MailComposeActivity;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.mail.adapter.ContactAdapter;
import com.zalvitec.android.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One recipient row of a mail (To, Cc, Bcc or From): a header with the row's label, then one
 * small box per recipient, flowing over as many lines as needed. An editable row (compose) ends
 * with a field to type addresses into; what is typed becomes a box at ',' ';', Enter or when the
 * field loses focus, a tap on a box turns it back into text, and Delete in the empty field removes
 * the last box. The header's add button asks the listener for the address book, and the Cc row's
 * toggle button shows or hides the Bcc row through the listener.
 */
public class RecipientLayout extends ViewGroup implements View.OnClickListener,
		View.OnFocusChangeListener, TextView.OnEditorActionListener, View.OnKeyListener {

	/**
	 * Row kinds passed to setup. They pick the label, and From rows get no header buttons.
	 */
	public static final int TYPE_TO = 1;
	public static final int TYPE_CC = 2;
	public static final int TYPE_BCC = 3;
	public static final int TYPE_FROM = 4;

	/** Where a group stands among the addresses sent: "group:" + address book type + ":" + id. */
	private static final String GROUP_PREFIX = "group:";

	private int type = TYPE_TO;
	private boolean editable = false;
	private RecipientListener listener;
	private float density = 1f;
	/**
	 * Header column width in pixels; 0 or less lets the header take its own measured width.
	 */
	private int headerWidth = 0;
	private int fontSize = 15;
	/**
	 * Set when the row is activated or its field gains focus, and cleared by deactivate.
	 */
	private boolean active = false;

	private View header;
	private TextView labelView;
	private ImageButton addButton;
	private ImageButton toggleButton;
	private EditText inputView;
	/** The recipient boxes, in order; each box's tag is its String address or GroupInfo. */
	private final List<TextView> entryViews = new ArrayList<TextView>();

	/**
	 * Nothing is built here: until setup runs the row has no header or field, and the defaults
	 * above apply.
	 */
	public RecipientLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the row.
	 *
	 * @param headerWidthDp width of the header column, in dp
	 * @param density the screen density, to turn dp into pixels
	 * @param editable true on the compose screen
	 * @param headerLayout the header's layout
	 * @param type 1 To, 2 Cc, 3 Bcc, 4 From
	 * @param listener told about the header's buttons; may be null
	 * @param fontSize text size in sp
	 */
	public void setup(int headerWidthDp, float density, boolean editable, int headerLayout,
			int type, RecipientListener listener, int fontSize) {
		this.density = density;
		// dp to pixels, e.g. 60dp at density 1.5 gives 90px.
		this.headerWidth = (int) (headerWidthDp * density);
		this.editable = editable;
		this.type = type;
		this.listener = listener;
		this.fontSize = fontSize;

		// setup may run again, so every earlier child and reference is dropped first; typed text
		// and boxes are lost with them.
		removeAllViews();
		entryViews.clear();
		inputView = null;
		addButton = null;
		toggleButton = null;

		// Inflated without attaching and then added as the first child, ahead of the buttons, the
		// boxes and the field.
		header = LayoutInflater.from(getContext()).inflate(headerLayout, this, false);
		addView(header);
		labelView = (TextView) header.findViewById(R.id.recipient_label);
		// Used when the header layout is itself a TextView with no recipient_label inside.
		if (labelView == null && header instanceof TextView) {
			labelView = (TextView) header;
		}
		if (labelView != null) {
			labelView.setText(getLabel(type));
		}
		// The buttons stand in a column at the right of the first line.
		if (editable && type != TYPE_FROM) {
			// Only editable To, Cc and Bcc rows get an add button, and only Cc also gets the Bcc
			// toggle.
			addButton = createButton(android.R.drawable.ic_input_add);
			if (type == TYPE_CC) {
				toggleButton = createButton(R.drawable.icon_bcc_show);
			}
		}

		if (editable) {
			// Typing offers the matching phone and address book contacts.
			AutoCompleteTextView input = new AutoCompleteTextView(getContext());
			input.setAdapter(new ContactAdapter(getContext(), android.R.layout.simple_dropdown_item_1line));
			inputView = input;
			// With no background, the field shows no underline of its own among the boxes.
			inputView.setBackground(null);
			inputView.setSingleLine(true);
			inputView.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// The keyboard's action key reports through onEditorAction, which commits the typed
			// text.
			inputView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			inputView.setPadding(dp(4), dp(2), dp(4), dp(2));
			inputView.setOnFocusChangeListener(this);
			inputView.setOnEditorActionListener(this);
			inputView.setOnKeyListener(this);
			// The watcher commits as soon as a separator is typed or pasted.
			inputView.addTextChangedListener(new SeparatorWatcher());
			// Added after the buttons, so boxes inserted before it keep the field at the end of
			// the flow.
			addView(inputView);
		}
		setFontSize(fontSize);
	}

	private ImageButton createButton(int imageRes) {
		ImageButton button = new ImageButton(getContext());
		// The system add icon is drawn as the image on a clear background; any other icon fills
		// the button as its background.
		if (imageRes == android.R.drawable.ic_input_add) {
			button.setImageResource(imageRes);
			button.setBackground(null);
		} else {
			button.setBackgroundResource(imageRes);
		}
		button.setOnClickListener(this);
		// Each button is a 32dp square, and onMeasure measures it at exactly that size.
		addView(button, new LayoutParams(dp(32), dp(32)));
		return button;
	}

	private static int getLabel(int type) {
		switch (type) {
		case TYPE_CC:
			return R.string.recipient_label_cc;
		case TYPE_BCC:
			return R.string.recipient_label_bcc;
		case TYPE_FROM:
			return R.string.recipient_label_from;
		default:
			return R.string.recipient_label_to;
		}
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which gives 5.
		return (int) (value * density + 0.5f);
	}

	public int getType() {
		return type;
	}

	/**
	 * Adds one recipient box for the given address ("Name <mail@host>" or "mail@host"); blank
	 * text adds nothing.
	 */
	public void addRecipient(String address) {
		if (address == null || address.trim().length() == 0) {
			return;
		}
		addEntry(address.trim(), getDisplayName(address.trim()));
	}

	/**
	 * Adds a contact picked from the address book, unless that address is already in the row.
	 */
	public void addContact(String email) {
		if (email == null || email.trim().length() == 0) {
			return;
		}
		String address = getMailPart(email.trim());
		for (TextView entry : entryViews) {
			Object tag = entry.getTag();
			if (tag instanceof String && getMailPart((String) tag).equalsIgnoreCase(address)) {
				return;
			}
		}
		addRecipient(email);
	}

	/**
	 * Adds an address book group as one box.
	 */
	public void addGroup(GroupInfo group) {
		if (group == null) {
			return;
		}
		for (TextView entry : entryViews) {
			Object tag = entry.getTag();
			// A group matches on server id and address book type. An existing group whose server
			// id is null never matches.
			if (tag instanceof GroupInfo && ((GroupInfo) tag).getServerId() != null
					&& ((GroupInfo) tag).getServerId().equals(group.getServerId())
					&& ((GroupInfo) tag).getAbType() == group.getAbType()) {
				return;
			}
		}
		// The box shows the group name; its tag is the GroupInfo itself, which getAddresses turns
		// into the group form.
		addEntry(group, group.getName());
	}

	private void addEntry(Object value, String label) {
		TextView entry = new TextView(getContext());
		entry.setText(label);
		entry.setTag(value);
		entry.setSingleLine(true);
		entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		entry.setPadding(dp(6), dp(2), dp(6), dp(2));
		GradientDrawable box = new GradientDrawable();
		box.setCornerRadius(dp(4));
		box.setColor(0xFFE3EAF2);
		box.setStroke(1, 0xFFB0BCCB);
		entry.setBackground(box);
		// setOnClickListener also makes the view clickable, so setClickable must come after it; on
		// read-only rows the boxes then ignore taps.
		entry.setOnClickListener(this);
		entry.setClickable(editable);
		// Inserted before the field when there is one, else at the end, so the field stays the
		// last child.
		int index = inputView != null ? indexOfChild(inputView) : getChildCount();
		addView(entry, index);
		entryViews.add(entry);
	}

	/**
	 * Removes all recipient boxes and any typed text.
	 */
	public void clearRecipients() {
		for (TextView entry : entryViews) {
			// Only the boxes are removed; the header, buttons and field stay.
			removeView(entry);
		}
		entryViews.clear();
		if (inputView != null) {
			inputView.setText("");
		}
	}

	/**
	 * The recipients, joined by ','; text still being typed counts too. With mode 0 every entry
	 * is given, groups as "group:type:id"; with mode 1 only the mail addresses, to be checked.
	 */
	public String getAddresses(int mode) {
		List<String> list = new ArrayList<String>();
		for (TextView entry : entryViews) {
			Object tag = entry.getTag();
			if (tag instanceof GroupInfo) {
				if (mode == 0) {
					GroupInfo group = (GroupInfo) tag;
					list.add(GROUP_PREFIX + group.getAbType() + ":" + group.getServerId());
				}
			} else if (tag != null) {
				list.add(tag.toString());
			}
		}
		if (inputView != null) {
			// Typed text is split the same way commitInput splits it, with empty parts dropped,
			// but the field is left as it is.
			for (String part : inputView.getText().toString().split("[,;]")) {
				if (part.trim().length() > 0) {
					list.add(part.trim());
				}
			}
		}
		StringBuilder addresses = new StringBuilder();
		for (String address : list) {
			if (addresses.length() > 0) {
				addresses.append(",");
			}
			addresses.append(address);
		}
		return addresses.toString();
	}

	/**
	 * Applies the size to the label, every box and the field; boxes added later read it in
	 * addEntry.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		if (labelView != null) {
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}
		for (TextView entry : entryViews) {
			entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}
		if (inputView != null) {
			inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}
	}

	/**
	 * Makes this the row that typing and the address book go to (the field takes the focus), or,
	 * with false, deactivates it.
	 */
	public void setActive(boolean active) {
		if (!active) {
			deactivate();
			return;
		}
		this.active = true;
		if (inputView != null) {
			// If this moves the focus, onFocusChange runs too and calls onActivated as well.
			inputView.requestFocus();
		}
		onActivated();
	}

	/**
	 * Turns the typed text into boxes and lets go of the focus.
	 */
	public void deactivate() {
		this.active = false;
		// The text is committed before the focus is cleared, so the focus-loss commit that follows
		// finds the field empty.
		commitInput();
		if (inputView != null && inputView.hasFocus()) {
			inputView.clearFocus();
		}
	}

	/**
	 * Tells the compose screen which row is now the active one, and deactivates the others.
	 */
	private void onActivated() {
		Context context = getContext();
		// Outside the compose screen, activation only sets the flag.
		if (context instanceof MailComposeActivity) {
			((MailComposeActivity) context).setRecipientLayout(this);
			((MailComposeActivity) context).clearOtherRecipients(this);
		}
	}

	private void commitInput() {
		// Read-only rows have no field and nothing to commit.
		if (inputView == null) {
			return;
		}
		String text = inputView.getText().toString();
		if (text.trim().length() == 0) {
			return;
		}
		// The field is emptied before any boxes are added. Any nested commit, from the watcher
		// seeing the new empty text or from a focus change, then finds nothing and returns.
		inputView.setText("");
		for (String part : text.split("[,;]")) {
			addRecipient(part);
		}
	}

	/**
	 * The part to show: the name of "Name <mail>", else the address itself.
	 */
	private static String getDisplayName(String address) {
		int start = address.indexOf('<');
		if (start > 0) {
			String name = address.substring(0, start).trim();
			if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
				name = name.substring(1, name.length() - 1).trim();
			}
			if (name.length() > 0) {
				return name;
			}
		}
		return getMailPart(address);
	}

	/**
	 * The mail@host of "Name <mail@host>", else the text itself.
	 */
	private static String getMailPart(String address) {
		int start = address.indexOf('<');
		int end = address.indexOf('>', start + 1);
		if (start >= 0 && end > start) {
			return address.substring(start + 1, end).trim();
		}
		return address.trim();
	}

	@Override
	public void onClick(View view) {
		if (view == addButton) {
			if (listener != null) {
				// The row is activated first, so it is the compose screen's current row when the
				// address book is requested.
				setActive(true);
				listener.onAddressBookRequested(this);
			}
		} else if (view == toggleButton) {
			if (listener != null) {
				listener.onBccToggleClicked(this, view);
			}
		} else if (editable && entryViews.contains(view)) {
			// A tapped box goes back into the field to be corrected.
			Object tag = view.getTag();
			entryViews.remove(view);
			removeView(view);
			// A group box is only removed; only address boxes come back as text.
			if (tag instanceof String && inputView != null) {
				// Text already in the field is committed first, so setText does not overwrite it.
				commitInput();
				inputView.setText((String) tag);
				inputView.setSelection(inputView.length());
				setActive(true);
			}
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Gaining focus makes this the active row, and losing it commits the typed text.
		if (hasFocus) {
			active = true;
			onActivated();
		} else {
			commitInput();
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		commitInput();
		// Returning false lets the default action, moving the focus on, still run.
		return false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Acts only on key down, so one press removes one box. It removes the last box, group or
		// address, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
				&& inputView != null && inputView.length() == 0 && !entryViews.isEmpty()) {
			TextView last = entryViews.remove(entryViews.size() - 1);
			removeView(last);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Enter is consumed, so the single-line field never receives it.
			commitInput();
			return true;
		}
		return false;
	}

	/**
	 * A typed ',' or ';' closes the address before it.
	 */
	private class SeparatorWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			if (text.indexOf(',') >= 0 || text.indexOf(';') >= 0) {
				commitInput();
			}
		}
	}

	private boolean isButton(View child) {
		return child == addButton || child == toggleButton;
	}

	/**
	 * Width of the button column at the right; the buttons must be measured first.
	 */
	private int getButtonsWidth() {
		// Sums the visible buttons' measured widths: 32dp each, so 128px for both at density 2.
		int width = 0;
		if (addButton != null && addButton.getVisibility() != View.GONE) {
			width += addButton.getMeasuredWidth();
		}
		if (toggleButton != null && toggleButton.getVisibility() != View.GONE) {
			width += toggleButton.getMeasuredWidth();
		}
		return width;
	}

	/**
	 * Flow layout: the header in the first column of the first line and the buttons at its right
	 * end, then the boxes left to right from the header's right edge, wrapping to a new line when
	 * a box does not fit. The input field takes the rest of its line (or a new line when less than
	 * 80dp is left).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit the screen width is used, so boxes still wrap.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int lineHeight = 0;
		// Buttons are measured first because getButtonsWidth reads their measured widths.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isButton(child) && child.getVisibility() != View.GONE) {
				child.measure(MeasureSpec.makeMeasureSpec(dp(32), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(dp(32), MeasureSpec.EXACTLY));
				lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
			}
		}
		// The width left for the header and boxes after the padding and the button column, never
		// negative.
		int contentWidth = Math.max(0,
				width - getPaddingLeft() - getPaddingRight() - getButtonsWidth());
		// On every line, boxes start at the header's right edge, and the header width is capped to
		// the content width.
		int lineLeft = Math.min(headerWidth, contentWidth);
		if (header != null && header.getVisibility() != View.GONE) {
			// A fixed header width is measured exactly. With none, the header may take up to the
			// content width, and its measured width becomes the line start.
			header.measure(headerWidth > 0
					? MeasureSpec.makeMeasureSpec(lineLeft, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), unspecified);
			if (headerWidth <= 0) {
				lineLeft = header.getMeasuredWidth();
			}
			lineHeight = Math.max(lineHeight, header.getMeasuredHeight());
		}
		int x = lineLeft;
		int lineTop = 0;
		int gap = dp(2);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE || child == header || isButton(child)) {
				continue;
			}
			if (child == inputView) {
				// Example: content 600px, line start 100px, and 80dp = 160px at density 2. With x
				// at 480 only 120px remain, so the field moves to a new line and gets 500px. The
				// cap keeps the test meetable on a narrow row.
				int minWidth = Math.min(dp(80), contentWidth - lineLeft);
				if (contentWidth - x < minWidth) {
					lineTop += lineHeight + gap;
					lineHeight = 0;
					x = lineLeft;
				}
				// The field always fills exactly to the end of its line.
				child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth - x),
						MeasureSpec.EXACTLY), unspecified);
			} else {
				// A box is never measured wider than a full line, so alone on a line it always
				// fits.
				child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth - lineLeft),
						MeasureSpec.AT_MOST), unspecified);
				// Wrapping is skipped at the start of a line, where it would only add an empty
				// line.
				if (x + child.getMeasuredWidth() > contentWidth && x > lineLeft) {
					lineTop += lineHeight + gap;
					lineHeight = 0;
					x = lineLeft;
				}
			}
			// Every child is followed by a 2dp gap, and the same gap is used between lines.
			x += child.getMeasuredWidth() + gap;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// Lines are stacked with a gap between them but none after the last, and resolveSize then
		// applies the parent's height limit.
		int height = lineTop + lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		// The right edge inside the padding, where the button column ends.
		int buttonsRight = r - l - getPaddingRight();
		int contentWidth = Math.max(0, buttonsRight - left - getButtonsWidth());
		int lineLeft = Math.min(headerWidth, contentWidth);
		// The same line start as in onMeasure.
		if (headerWidth <= 0 && header != null && header.getVisibility() != View.GONE) {
			lineLeft = header.getMeasuredWidth();
		}
		int x = lineLeft;
		int lineTop = 0;
		int lineHeight = 0;
		int gap = dp(2);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// The header and buttons sit on the first line and raise its height before any box is
			// placed, since they come before the boxes among the children.
			if (child == header) {
				child.layout(left, top, left + w, top + h);
				lineHeight = Math.max(lineHeight, h);
				continue;
			}
			if (isButton(child)) {
				// The add button takes the left slot of the column and the toggle takes the slot
				// after it.
				int buttonLeft = buttonsRight - getButtonsWidth();
				if (child == toggleButton && addButton != null
						&& addButton.getVisibility() != View.GONE) {
					buttonLeft += addButton.getMeasuredWidth();
				}
				child.layout(buttonLeft, top, buttonLeft + w, top + h);
				lineHeight = Math.max(lineHeight, h);
				continue;
			}
			// The same wrap test as in onMeasure. The field, measured to fill its line exactly,
			// wraps here only when onMeasure moved it down.
			if (x + w > contentWidth && x > lineLeft) {
				lineTop += lineHeight + gap;
				lineHeight = 0;
				x = lineLeft;
			}
			// x and lineTop are offsets inside the padding.
			child.layout(left + x, top + lineTop, left + x + w, top + lineTop + h);
			x += w + gap;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
