/*
 * A game view that forwards touches, keys, pauses and size changes to the native renderer. Each
 * call is queued with queueEvent so it runs on the rendering thread. Multi-touch events also feed
 * a pinch tracker that sends scale ratios step by step. The last constructed view is kept in
 * static fields with a Handler and a text-input wrapper, so the static openIMEKeyboard and
 * closeIMEKeyboard can show or hide the soft keyboard through the attached GameEditField from any
 * thread.
 */
package org.elmetra.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameGLSurfaceView extends GLSurfaceView {
	private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
	private static final int HANDLER_CLOSE_IME_KEYBOARD = 3;
	private static final Logger msLogger = LoggerFactory.getLogger(GameGLSurfaceView.class);
	private static Handler msHandler = null;
	private static GameGLSurfaceView msGLSurfaceView = null;
	private static GameTextInputWrapper msTextInputWrapper = null;
	private GameRenderer mRenderer = null;
	private GameEditField mEditField = null;
	private boolean mZoom = false;
	/**
	 * Pinch state: mBeforeLength is the last finger distance, and mOX/mOY is the midpoint sent as
	 * the scale origin.
	 */
	private float mBeforeLength = 0;
	private float mAfterLength = 0;
	private float mOX = 0.5F, mOY = 0.5F;
	
	public GameGLSurfaceView(Context tContext) {
		super(tContext);
		initView();
	}
	
	public GameGLSurfaceView(Context tContext, AttributeSet tAttributeSet) {
		super(tContext, tAttributeSet);
		initView();
	}
	
	@Override
	public void onPause() {
		// Queued before super.onPause() pauses the rendering thread.
		queueEvent(new Runnable() {
			public void run() {
				GameRenderer.nativeOnPause();
			}
		});
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		queueEvent(new Runnable() {
			public void run() {
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent tMotionEvent) {
		final int pointerCount = tMotionEvent.getPointerCount();
		// Ids and coordinates are copied into arrays because the queued runnables run later on
		// another thread.
		final int[] ids = new int[pointerCount];
		final float[] xs = new float[pointerCount];
		final float[] ys = new float[pointerCount];
		for (int i = 0; i < tMotionEvent.getPointerCount(); i++) {
			ids[i] = tMotionEvent.getPointerId(i);
			xs[i] = tMotionEvent.getX(i);
			ys[i] = tMotionEvent.getY(i);
		}
		switch (tMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (tMotionEvent.getPointerCount() == 2) {
				final float dx = tMotionEvent.getX(0) - tMotionEvent.getX(0);
				final float dy = tMotionEvent.getY(0) - tMotionEvent.getY(1);
				mBeforeLength = (float) Math.sqrt(dx * dx + dy * dy);
				mOX = (tMotionEvent.getX(0) + tMotionEvent.getX(1)) * 0.5F;
				mOY = (tMotionEvent.getY(0) + tMotionEvent.getY(1)) * 0.5F;
			}
			// For ACTION_DOWN the index bits are zero, so this is the first pointer.
			final int downIndex = tMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final float x = tMotionEvent.getX(downIndex);
			final float y = tMotionEvent.getY(downIndex);
			queueEvent(new Runnable() {
				public void run() {
					GameRenderer.nativeTouchesBegin(downIndex, x, y);
				}
			});
			break;
		case MotionEvent.ACTION_UP:
			// Lifting the last finger ends any pinch.
			mZoom = false;
			final int upIndex = tMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final float upX = tMotionEvent.getX(upIndex);
			final float upY = tMotionEvent.getY(upIndex);
			queueEvent(new Runnable() {
				public void run() {
					GameRenderer.nativeTouchesEnd(ids[upIndex], upX, upY);
				}
			});
			break;
		case MotionEvent.ACTION_MOVE:
			if (mZoom && tMotionEvent.getPointerCount() >= 2) {
				final float dx = tMotionEvent.getX(0) - tMotionEvent.getX(1);
				final float dy = tMotionEvent.getY(0) - tMotionEvent.getY(1);
				final float length = (float) Math.sqrt(dx * dx + dy * dy);
				// Distances of 10 pixels or less are ignored. The ratio is previous over current,
				// so fingers spreading from 100 to 200 send 0.5. The baseline then moves to 200,
				// so each event sends only the change since the previous one.
				if (length > 10 && mBeforeLength > 10) {
					mAfterLength = length;
					final float scale = mBeforeLength / mAfterLength;
					queueEvent(new Runnable() {
						public void run() {
							// mOX and mOY are fields, read when the runnable runs rather than when
							// it is queued.
							GameRenderer.nativeScaleView(scale, scale, mOX, mOY);
						}
					});
					mBeforeLength = mAfterLength;
				}
			}
			// Moves are forwarded on every move event, zooming or not.
			queueEvent(new Runnable() {
				public void run() {
					GameRenderer.nativeTouchesMove(ids, xs, ys);
				}
			});
			break;
		case MotionEvent.ACTION_CANCEL:
			queueEvent(new Runnable() {
				public void run() {
					GameRenderer.nativeTouchesCancel(ids, xs, ys);
				}
			});
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (tMotionEvent.getPointerCount() == 2) {
				final float dx = tMotionEvent.getX(0) - tMotionEvent.getX(0);
				final float dy = tMotionEvent.getY(0) - tMotionEvent.getY(0);
				mBeforeLength = (float) Math.sqrt(dx * dx + dy * dy);
				mOX = (tMotionEvent.getX(0) + tMotionEvent.getX(1)) * 0.5F;
				mOY = (tMotionEvent.getY(0) + tMotionEvent.getY(1)) * 0.5F;
			}
			final float dx = tMotionEvent.getX(0) - tMotionEvent.getX(1);
			final float dy = tMotionEvent.getY(0) - tMotionEvent.getY(1);
			final float length = (float) Math.sqrt(dx * dx + dy * dy);
			// A second finger more than 10 pixels from the first turns pinch mode on, with that
			// distance as the baseline.
			if (length > 10) {
				mZoom = true;
				mBeforeLength = length;
			}
			// The pointer that went down, by its index in the upper bits of the action.
			final int pointerDownIndex = tMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			queueEvent(new Runnable() {
				public void run() {
					GameRenderer.nativeTouchesBegin(ids[pointerDownIndex], xs[pointerDownIndex], ys[pointerDownIndex]);
				}
			});
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any one finger ends pinch mode.
			mZoom = false;
			final int pointerUpIndex = tMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			queueEvent(new Runnable() {
				public void run() {
					GameRenderer.nativeTouchesEnd(ids[pointerUpIndex], xs[pointerUpIndex], ys[pointerUpIndex]);
				}
			});
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		final boolean result;
		// Volume keys keep their default handling; every other key is consumed and sent to native
		// code.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			result = super.onKeyDown(keyCode, keyEvent);
		} else {
			result = true;
			queueEvent(new Runnable() {
				public void run() {
					GameRenderer.nativeKeyDown(keyCode);
				}
			});
		}
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		final boolean result;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			result = super.onKeyUp(keyCode, keyEvent);
		} else {
			result = true;
			queueEvent(new Runnable() {
				public void run() {
					GameRenderer.nativeKeyUp(keyCode);
				}
			});
		}
		return result;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Skipped in layout editors; otherwise setGameRenderer must have run first.
		if (!isInEditMode()) {
			mRenderer.setScreenWidthAndHeight(w, h);
			msLogger.info(GameGLSurfaceView.class.getName() + "#onSizeChanged(" + w + ", " + h +")");
		}
	}
	
	public static GameGLSurfaceView getInstance() {
		return msGLSurfaceView;
	}
	
	/*
	 * Protected Method
	 */

	protected void initView() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Each new view replaces the static instance and handler. Handler() binds to the looper of
		// the thread that builds it, so the view should be built on the UI thread.
		msGLSurfaceView = this;
		msTextInputWrapper = new GameTextInputWrapper(this);
		msHandler = new GameGLSurfaceViewHandler();
	}
	
	/*
	 * Public Method
	 */
	
	public void setGameRenderer(GameRenderer tRender) {
		mRenderer = tRender;
		// GLSurfaceView requires setRenderer before setRenderMode.
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	public GameEditField getEditField() {
		return mEditField;
	}

	public void setEditField(GameEditField tEditField) {
		mEditField = tEditField;
		// The field is wired only when both it and the wrapper exist; focus then returns to this
		// view.
		if (mEditField != null && msTextInputWrapper != null) {
			mEditField.setOnEditorActionListener(msTextInputWrapper);
			mEditField.setGLSurfaceView(this);
			requestFocus();
		}
	}
	
	public void setEditText(final String text, final int rangeLocation, final int rangeLength) {
		queueEvent(new Runnable() {
			public void run() {
				GameRenderer.nativeSetEditText(text, rangeLocation, rangeLength);
			}
		});
	}
	
	/*
	 * Inner Class
	 */
	
	public static class GameGLSurfaceViewHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_OPEN_IME_KEYBOARD:
				// The text watcher is removed while setText loads the origin text and added back
				// afterwards, so loading is not reported as user input. The keyboard is shown only
				// if the field accepts focus.
				if (msGLSurfaceView.mEditField != null && msGLSurfaceView.mEditField.requestFocus()) {
					msGLSurfaceView.mEditField.removeTextChangedListener(msTextInputWrapper);
					final Object[] param = (Object[]) msg.obj;
					msGLSurfaceView.mEditField.setText((String) (param[0] == null ? "" : param[0]));
					msGLSurfaceView.mEditField.addTextChangedListener(msTextInputWrapper);
					final InputMethodManager inputMethod = (InputMethodManager) msGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethod.showSoftInput(msGLSurfaceView.mEditField, 0);
				}
				break;
			case HANDLER_CLOSE_IME_KEYBOARD:
				if (msGLSurfaceView.mEditField != null) {
					// Detaches the watcher so later edits in the field are not forwarded.
					msGLSurfaceView.mEditField.removeTextChangedListener(msTextInputWrapper);
					final InputMethodManager inputMethod = (InputMethodManager) msGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethod.hideSoftInputFromWindow(msGLSurfaceView.mEditField.getWindowToken(), 0);
					msGLSurfaceView.requestFocus();
				}
				break;
			}
		}
	}

	/**
	 * Callable from any thread because the work is posted to the handler, but a view must have
	 * been constructed first. The range values travel in the message, though the handler uses only
	 * the text.
	 */
	public static void openIMEKeyboard(String originText, int rangeLocation, int rangeLength) {
		final Message msg = new Message();
		msg.what = HANDLER_OPEN_IME_KEYBOARD;
		msg.obj = new Object[] {originText, rangeLocation, rangeLength};
		msHandler.sendMessage(msg);
	}
	
	public static void closeIMEKeyboard() {
		final Message msg = new Message();
		msg.what = HANDLER_CLOSE_IME_KEYBOARD;
		msHandler.sendMessage(msg);
	}
}
