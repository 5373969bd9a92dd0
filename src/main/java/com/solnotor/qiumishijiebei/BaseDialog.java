/*
 * Base for the app's dialogs: each instance registers itself by name in a static pool when
 * constructed, logs its show and close events, and routes dismiss and key handling through
 * wrappers of its own. Subclasses size their content from the screen width through _initLayout.
 * They can close through the back key, the btn_ret_app button or the onClose callback, and each of
 * these ends in closeDialog. The static lookups answer by name from the pool, so a dialog counts
 * as present from construction until it is removed, whether or not it is showing.
 */
package com.solnotor.qiumishijiebei;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.solnotor.qiumishijiebei.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseDialog extends Dialog implements IDialogServer {
	/**
	 * Keyed by dialog name, so a new dialog with the same name replaces the older entry. Entries
	 * leave through _removeDialog, or when their dialog is closed.
	 */
	private static HashMap<String, BaseDialog> sDialogPool = new HashMap<String, BaseDialog>();
	protected String mDialogName = "";
	/**
	 * Holds the listener given to the overridden setOnDismissListener; the wrapper installed in
	 * the constructor calls it.
	 */
	private OnDismissListener mSubDismissListener = null;
	/**
	 * Gets the first chance at every key event; the back-key and swallowing rules apply only when
	 * it returns false.
	 */
	private OnKeyListener mSubOnKeyListener = null;
	private boolean mSupportLoadingAnimation = false;
	private boolean mSupportBackKeyForClose = false;
	private ArrayList<View> mNumberTextBuff = null;
	/**
	 * Logs name_show with the reason and registers the dialog in the pool before any content
	 * exists, so the static lookups can find it at once.
	 */
	public BaseDialog(Context context, String name, String reason, boolean supportLoading, boolean supportBackKey) {
		super(context, R.style.NobackDialog);
		UsageLog.instance().sendMessage(name + "_show", reason);
		setSupportLoadingAnimation(supportLoading);
		setSupportBackKeyForClose(supportBackKey);
		mDialogName = name;
		_addDialog(mDialogName, this);
		
		// The wrappers must be installed through super, because this class overrides both setters
		// to store a subclass listener instead.
		super.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mSubDismissListener != null) {
					mSubDismissListener.onDismiss(dialog);
				}
			}
		});
		super.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (mSubOnKeyListener != null) {
					ret = mSubOnKeyListener.onKey(dialog, keyCode, event);
				}
				// Back-key press with back-key support: the dialog closes and the key is consumed.
				// The matching key-up is not consumed and reaches the default handling.
				if (!ret) {
					if (mSupportBackKeyForClose) {
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
							ret = true;
							closeDialog("onBackKey");
						}
					}
				}
				// without back-key support every key is swallowed
				if (!ret && !mSupportBackKeyForClose) {
					ret = true;
				}
				return ret;
			}
		});
	}
	
	/**
	 * Must run after the content view is set, since the button is looked up inside it; without
	 * that button nothing is wired.
	 */
	protected void _setSupportCloseButton() {
		View b = findViewById(R.id.btn_ret_app);
		if (b != null) {
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeDialog("onButton");
				}
			});
		}
	}
	
	/**
	 * Sizes are in units of a 480-pixel-wide reference, multiplied before dividing in integer
	 * arithmetic. On a 1080x1920 screen, width 400 and height 300 give 1080*400/480 = 900 by
	 * min(1920, 1080*300/480 = 675) = 675. The height is capped at the screen height.
	 */
	protected DisplayMetrics _initLayout(float transparency, int width, int height, int layout_id, boolean supportCloseButton) {
		_setBackgroundTransparency(transparency);
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(dm.widthPixels * width/480, Math.min(dm.heightPixels, dm.widthPixels * height/480));
        setContentView(LayoutInflater.from(getContext()).inflate(layout_id, null), lay);
        // An optional main_list view in the layout is resized to the same box as the content.
        View bg = findViewById(R.id.main_list);
        if (bg != null) {
        	ViewGroup.LayoutParams layoutParam = bg.getLayoutParams();
			layoutParam.width = dm.widthPixels * width/480;
			layoutParam.height = Math.min(dm.heightPixels, dm.widthPixels * height/480);
			bg.setLayoutParams(layoutParam);
        }
        if (supportCloseButton) {
        	 _setSupportCloseButton();
        }
        return dm;
	}
	
	@Override
    public void setOnDismissListener(OnDismissListener listener) {
		mSubDismissListener = listener;
    }
    
	public void setSupportBackKeyForClose(boolean b) {
		mSupportBackKeyForClose = b;
	}
    
    @Override
    public void setOnKeyListener(OnKeyListener listener) {
    	mSubOnKeyListener = listener;
    }
	
	public void setSupportLoadingAnimation(boolean b) {
		mSupportLoadingAnimation = b;
	}

	public void stopLoadingAnimation() {
		
	}
	
	public void startLoadingAnimation() {
		
	}
	
	@Override
	public void onRefreshBegin() {
		startLoadingAnimation();
	}
	
	@Override
	public void onRefreshEnd() {
		stopLoadingAnimation();
	}
	
	/**
	 * An empty reason is logged as onServerClose.
	 */
	@Override
	public void onClose(String reason) {
		closeDialog(StringUtil.isEmpty(reason) ? "onServerClose" : reason);
	}
	
	@Override
	public void onItemSelected(int itemIndex) {
		
	}
	
	protected void addNumberText(View v) {
		
	}
	
	public static boolean hasDialogShowing() {
		// True while any dialog is still registered, that is created and not yet closed.
		return !sDialogPool.isEmpty();
	}
	
	/**
	 * A null or empty key returns null without touching the pool.
	 */
	public static BaseDialog getDialog(String key) {
		if (key == null || key.length() == 0) {
			return null;
		}
		return sDialogPool.get(key);
	}
	
	public static boolean dialogExists(String key) {
		return getDialog(key) != null;
	}
	
	public static boolean dialogIsShowing(String key) {
		BaseDialog dlg = getDialog(key);
		if (dlg != null) {
			return dlg.isShowing();
		}
		return false;
	}
	
	protected static void _removeDialog(String key) {
		if (key != null && key.length() > 0) {
			if (sDialogPool.containsKey(key)) {
				sDialogPool.remove(key);
			}
		}
	}
	
	/**
	 * A dialog that has an empty name, or is null, is never registered, so lookups and
	 * hasDialogShowing never see it.
	 */
	private static void _addDialog(String key, BaseDialog dlg) {
		if (key != null && key.length() > 0 && dlg != null) {
			sDialogPool.put(key, dlg);
		}
	}
	
	/**
	 * FLAG_DIM_BEHIND must be set for dimAmount to take effect; 0 leaves the background undimmed
	 * and 1 makes it fully dark.
	 */
	protected void _setBackgroundTransparency(float transparency) {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
		WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		lp.dimAmount = transparency;
		window.setAttributes(lp);
	}
	
	public void closeDialog(String reason) {
		// The close is logged even when the dialog is not showing. The dialog leaves the pool
		// unless a newer dialog has taken its name.
		UsageLog.instance().sendMessage(mDialogName + "_close", reason);
		stopLoadingAnimation();
		if (sDialogPool.get(mDialogName) == this) {
			_removeDialog(mDialogName);
		}
		if (isShowing()) {
			dismiss();
		}
	}
}
