/*
 * Tints an edit text's cursor and a TextView's selection handles with one colour, choosing the
 * approach by API level. On Q and later it uses the public TextView drawable getters. Below Q it
 * writes private fields of TextView and of its internal editor object through reflection. The two
 * tint overloads only delegate, and the argument's static type picks which part gets tinted. A
 * failure on the reflective path is logged for the cursor and ignored for the handles, so the view
 * keeps its default look instead of crashing.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.scheduling.ColorHelper;

import java.lang.reflect.Field;

public final class ViewTintUtils {
	/**
	 * On Q and later the edit text's cursor drawable is tinted (material 1.4 has no cursor-colour
	 * setter); below Q the cursor is taken from the SDK's own cursor drawable, not from textColor.
	 */
	public static void setCursorTint(TextInputLayout textInputLayout, int textColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// A solid colour state list gives the cursor the same colour in every view state.
			textInputLayout.getEditText().getTextCursorDrawable().setTintList(ColorHelper.createSolidColorStateList(textColor));
		} else {
			try {
				// Point mCursorDrawableRes at the SDK's cursor drawable
				Field cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
				// The field is private, and any reflection failure here, such as the field not
				// existing, lands in the catch below.
				cursorDrawableResField.setAccessible(true);
				cursorDrawableResField.set(textInputLayout.getEditText(), R.drawable.crisp_sdk_textview_cursor);
			} catch (Throwable exception) {
				// The failure is logged rather than rethrown, so the caller can continue with the
				// default cursor.
				Crisp.logException("Crisp", exception);
			}
		}
	}
	
	public static void setSelectHandleTint(TextView textView, int textColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Drawable textSelectHandle = textView.getTextSelectHandle();
			// Each handle is checked and tinted on its own, so a missing one doesn't stop the
			// others.
			if (textSelectHandle != null) {
				textSelectHandle.setTint(textColor);
			}
			
			Drawable textSelectHandleLeft = textView.getTextSelectHandleLeft();
			if (textSelectHandleLeft != null) {
				textSelectHandleLeft.setTint(textColor);
			}
			
			Drawable textSelectHandleRight = textView.getTextSelectHandleRight();
			if (textSelectHandleRight != null) {
				textSelectHandleRight.setTint(textColor);
			}
		} else {
			try {
				Context context = textView.getContext();
				// The handle resource ids are stored on TextView, but the drawables that get shown
				// are cached on this editor object, so both are reached.
				Field mEditorField = TextView.class.getDeclaredField("mEditor");
				mEditorField.setAccessible(true);
				
				Object editor = mEditorField.get(textView);
				Class<?> editorClass = editor.getClass();
				
				// Left select handle
				Field selectLeftResField = TextView.class.getDeclaredField("mTextSelectHandleLeftRes");
				selectLeftResField.setAccessible(true);
				
				// The stored resource id is turned into a drawable and tinted, then written into
				// the editor's left-handle field so that tinted drawable is used.
				Drawable leftDrawable = AppCompatResources.getDrawable(context, selectLeftResField.getInt(textView));
				leftDrawable.setTint(textColor);
				
				Field selectLeftField = editorClass.getDeclaredField("mSelectHandleLeft");
				selectLeftField.setAccessible(true);
				selectLeftField.set(editor, leftDrawable);
				
				// Right select handle
				Field selectRightResField = TextView.class.getDeclaredField("mTextSelectHandleRightRes");
				selectRightResField.setAccessible(true);
				
				Drawable rightDrawable = AppCompatResources.getDrawable(context, selectRightResField.getInt(textView));
				rightDrawable.setTint(textColor);
				
				Field selectRightField = editorClass.getDeclaredField("mSelectHandleRight");
				selectRightField.setAccessible(true);
				selectRightField.set(editor, rightDrawable);
				
				// Center select handle
				Field selectField = TextView.class.getDeclaredField("mTextSelectHandleRes");
				selectField.setAccessible(true);
				
				// The same steps are repeated for the centre handle, using the centre resource id
				// and the mSelectHandleCenter field.
				Drawable cursorDrawable = AppCompatResources.getDrawable(context, selectField.getInt(textView));
				cursorDrawable.setTint(textColor);
				
				Field selectHandleCenterField = editorClass.getDeclaredField("mSelectHandleCenter");
				selectHandleCenterField.setAccessible(true);
				selectHandleCenterField.set(editor, cursorDrawable);
			} catch (Throwable ignored) {
				// Best effort: the default handles stay on failure
			}
		}
	}
	
	/**
	 * TextInputLayout is not a TextView, so this overload tints only the cursor.
	 */
	public static void tint(TextInputLayout textInputLayout, int textColor) {
		setCursorTint(textInputLayout, textColor);
	}

	/**
	 * Plain TextViews get only their selection handles tinted.
	 */
	public static void tint(TextView textView, int textColor) {
		setSelectHandleTint(textView, textColor);
	}
}
