/*
 * A text field that gives focus back to the GL surface view when Back is pressed, both with and
 * without an active input method.
 */
package org.elmetra.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class GameEditField extends EditText {
	private final Context mContext;
	private GameGLSurfaceView mGLSurfaceView;
	
	public GameEditField(Context tContext) {
		super(tContext);
		mGLSurfaceView = null;
		mContext = tContext;
	}
	
	public GameEditField(Context tContext, AttributeSet tAttributeSet) {
		super(tContext, tAttributeSet);
		mGLSurfaceView = null;
		mContext = tContext;
	}
	
	public void setGLSurfaceView(GameGLSurfaceView surfaceView) {
		mGLSurfaceView = surfaceView;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// setGLSurfaceView must be called before any Back key reaches this field.
			mGLSurfaceView.requestFocus();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Runs before the input method handles the key, so Back moves focus even when the keyboard
		// would otherwise consume it.
		final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mGLSurfaceView.requestFocus();
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
