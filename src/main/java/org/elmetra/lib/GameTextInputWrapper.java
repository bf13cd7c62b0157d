/*
 * Keeps the native game's copy of the edited text in step with the EditText owned by the
 * GameGLSurfaceView. It listens to text changes and editor actions and pushes the text and
 * selection range through setEditText. In normal mode each change is pushed as it happens; while
 * the input method is in fullscreen mode, the text is pushed only when an editor action fires.
 */
package org.elmetra.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class GameTextInputWrapper implements TextWatcher, TextView.OnEditorActionListener {

    private final GameGLSurfaceView mGlSurfaceView;

    public GameTextInputWrapper(GameGLSurfaceView view) {
        mGlSurfaceView = view;
    }

    /**
     * Asks the InputMethodManager whether the input method currently shows its own fullscreen
     * editor, in which case edits land there rather than in the EditText.
     */
    private boolean isFullscreenEdit() {
        EditText editField = mGlSurfaceView.getEditField();
        InputMethodManager imm = (InputMethodManager) editField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isFullscreenMode();
    }

    /*
     * text changes notification
     */

    @Override
    public void afterTextChanged(Editable s) {
        // Skipped in fullscreen mode; onEditorAction syncs the text in that case instead.
        if (!isFullscreenEdit()) {
            EditText editField = mGlSurfaceView.getEditField();
            mGlSurfaceView.setEditText(editField.getText().toString(), editField.getSelectionStart(),
                editField.getSelectionEnd());
        }
    }
    /*
    * 全屏输入时在编辑动作后同步文本
    */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        if ( mGlSurfaceView.getEditField()==v && isFullscreenEdit() ) {
            mGlSurfaceView.setEditText(v.getText().toString(), v.getSelectionStart(), v.getSelectionEnd());
        }
        // Done returns focus to the GL view; returning false still lets TextView run its default
        // handling for the action.
        if (actionId == EditorInfo.IME_ACTION_DONE){
            mGlSurfaceView.requestFocus();
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
