package com.dortetix.zww.tv.mitv.pjh.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.activity.LoginActivity;
import com.dortetix.zww.tv.mitv.pjh.data.UserInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.StatusBarUtils;
import com.dortetix.zww.tv.mitv.util.ViewUtils;

/**
 * Single shared dialog that sends the user back to login under "changeUser".
 */
public class ReminderDialog {
    private Dialog customDialog;
    private TextView enter ;
    private static Context mContext ;

    /**
     * Each call replaces the static context. showDialog builds the dialog again when it was built
     * on another one, and the button clears both once the dialog is closed.
     */
    public static ReminderDialog getInstance(Context context){
        mContext = context ;
        return DialogHolder.REMINDER_DIALOG;
    }

    /**
     * The holder class creates the instance the first time getInstance is called.
     */
    private static class DialogHolder{
        static final ReminderDialog REMINDER_DIALOG = new ReminderDialog();
    }

    private ReminderDialog(){}

    public void showDialog() {
        // The view and dialog are built once per activity. Later calls from it show the same
        // dialog again; a call from another activity builds a new one on that activity.
        if(customDialog == null || enter.getContext() != mContext){
            // One still up on a window that is still there is closed, so only one is shown.
            if(customDialog != null && customDialog.getWindow().getDecorView().isAttachedToWindow())customDialog.dismiss();
            // Falls back when getInstance was never given a context.
            if(mContext == null)mContext = ViewUtils.getContext();
            View vv = LayoutInflater.from(mContext).inflate(R.layout.dialog_reminder, null);
            enter = vv.findViewById(R.id.tv_cancel_reminder);

            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the current user before opening login.
                    BaseActivity.mUserInfo = new UserInfo() ;
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.putExtra("type","changeUser");
                    mContext.startActivity(intent);
                    customDialog.dismiss();
                    // Keeps no activity once the dialog is closed.
                    customDialog = null;
                    mContext = null;
                }
            });

            customDialog = new Dialog(mContext);
            StatusBarUtils.setWindowStatusBarColor(mContext, customDialog, R.color.color_word_red);
            // The dialog cannot be dismissed with Back, so the user has to press the button.
            customDialog.setCancelable(false);
            customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customDialog.show();
            customDialog.setContentView(vv);
        }else if(!customDialog.isShowing()) {
            Context context =  customDialog.getContext();
            if(context != null )customDialog.show();
        }

    }



}
