/*
 * A TextView that always ellipsizes at its end, whichever constructor builds it. After the
 * platform has handled a context-menu action, a paste gets extra handling. When the text is not
 * editable, the first clipboard item is copied into the text. An optional listener is then told of
 * the paste. The listener is only ever called for the two paste ids, and only after the platform's
 * own handling has run.
 */
package com.sysabex.service.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows its text cut to the layout's maxLines with an ellipsis at the end. Only the drawn layout
 * is cut: getText() keeps the whole text, which the controllers hand on to the issue. A paste
 * from the text context menu is reported to the listener.
 */
public class EllipsizingTextView extends TextView {

	/**
	 * Set through setTextContextMenuListener. While it is null, pastes are not reported.
	 */
	private ITextContextMenuListener mTextContextMenuListener;

	public EllipsizingTextView(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setTextContextMenuListener(ITextContextMenuListener listener) {
		mTextContextMenuListener = listener;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// The platform handles the item first, and its result is returned whatever the paste
		// handling below does.
		boolean result = super.onTextContextMenuItem(id);
		if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
			// The platform pastes only into editable text, and editable text is never ellipsized.
			ClipData clip = ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
			// Only non-editable text is replaced. A null or empty clip leaves the text unchanged.
			// coerceToText turns an item that is not text, such as a URI, into text.
			if (!(getText() instanceof Editable) && clip != null && clip.getItemCount() > 0) {
				setText(clip.getItemAt(0).coerceToText(getContext()));
			}
			// The listener hears of every paste id, even when nothing was set, for example on an
			// empty clipboard.
			if (mTextContextMenuListener != null) {
				mTextContextMenuListener.onPaste(this);
			}
		}
		return result;
	}

	public interface ITextContextMenuListener {
		void onPaste(TextView target);
	}
}
