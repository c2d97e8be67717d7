/*
 * Builds and toggles a single AlertDialog that serves three popups: an image loaded from mUrl, a
 * first-login welcome and a low-balance notice. Whichever show method runs first while
 * customDialog is null inflates its layout and creates the dialog. Any later show call, from any
 * of the three methods, only toggles that existing dialog between shown and hidden, so dismiss()
 * must clear it before a different popup can be built. Clicks and dismissals reach the caller
 * through the OnDismissCallBack given to setDismissCall, and the low-balance popup hands off to a
 * PayDialog through mHandler.
 */
package com.dortetix.zww.tv.mitv.pjh.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.common.framework.BaseApplication;
import com.dortetix.zww.tv.mitv.pjh.data.PagerInfo;
import com.dortetix.zww.tv.mitv.pjh.data.UserInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.MyTransformation;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.StatusBarUtils;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;

public class ReminderDialog1 {


    /**
     * Shared by all three show methods; a non-null value makes every show call toggle this dialog
     * instead of building a new one.
     */
    private AlertDialog customDialog;

    /**
     * Created only when showDialogPay builds its dialog, and read by mHandler when a PLAY_DIALOG
     * message arrives.
     */
    private PayDialog mPayDialog;

    /**
     * Message code that mHandler reacts to; any other what value is ignored.
     */
    private final int PLAY_DIALOG = 1000;
    /**
     * Must be set before showImgDialog, which does nothing while it is null.
     */
    public String mUrl = null;
    /**
     * Passed to onClickIV when the image is tapped, and cleared when the close button is pressed.
     */
    public PagerInfo mPagerInfo = null;

    /**
     * Assigned only by showImgDialog; the local iv_img in showFirstLogin shadows this field and
     * leaves it unchanged.
     */
    private ImageView iv_img = null, iv_dis = null;

    private Context mContext;

    private OnDismissCallBack mDismissCallBack;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (PLAY_DIALOG == msg.what)
                mPayDialog.showDialog();
        }
    };


    public ReminderDialog1(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * Toggles the image dialog once built; the dialog is not cancelable, so the close button, a
     * repeat call or dismiss() are the ways it closes.
     */
    public void showImgDialog() {
        if (mUrl != null) {

            if (customDialog == null) {
                // Only this method falls back to the application context when mContext is null.
                if (mContext == null) {
                    mContext = BaseApplication.Companion.getContext();
                }
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View rootView = inflater.inflate(R.layout.dialog_banner_img, null);
                iv_dis = (ImageView) rootView.findViewById(R.id.iv_img_close_dialog);
                iv_img = (ImageView) rootView.findViewById(R.id.iv_img_dialog);
                iv_img.requestFocus();
                // The Picasso resize uses the target width and height that MyTransformation
                // computes from P.toPix2(300).
                MyTransformation transformation = new MyTransformation(P.toPix2(300));
                Picasso.with(mContext).load(mUrl).
                        resize(transformation.targetWidth, transformation.targetHeight)
                        .into(iv_img);
                // The dialog is dismissed but kept, so the next showImgDialog shows it again
                // without reloading the image.
                iv_dis.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDismissCallBack != null)
                            mDismissCallBack.onDismiss();
                        if (mPagerInfo != null)
                            mPagerInfo = null;
                        customDialog.dismiss();
                    }
                });

                // Forwards the current page info and leaves the dialog open; the caller decides
                // what to do next.
                iv_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        log.d("------ onclick  = " + mDismissCallBack);
                        if (mDismissCallBack != null)
                            mDismissCallBack.onClickIV(mPagerInfo);
                    }
                });


                customDialog = new AlertDialog.Builder(mContext).create();
                StatusBarUtils.setWindowStatusBarColor(mContext, customDialog, R.color.color_word_red);
                customDialog.setCancelable(false);
                // A transparent window background lets only the inflated layout show.
                customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // show() comes before setContentView because AlertDialog installs its own content
                // when first shown and would replace a view set earlier; requestWindowFeature has
                // to come before either.
                customDialog.show();
                customDialog.setContentView(rootView);
            } else {
                if (customDialog.isShowing()) {
                    customDialog.dismiss();
                } else {
                    Context context = customDialog.getContext();
                    if (context != null) {
                        customDialog.show();
                    }
                }
            }

        }
    }

    /**
     * Builds a cancelable welcome dialog that closes through the OK button, a click on the outer
     * layout, or the back key.
     */
    public void showFirstLogin() {
        if (customDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View vv = inflater.inflate(R.layout.dialog_reminder_first, null);
            RelativeLayout rl = (RelativeLayout) vv.findViewById(R.id.rl_outside_content);

            TextView content = (TextView) vv.findViewById(R.id.tv_content_dialog_first);
            final TextView ok_dis = (TextView) vv.findViewById(R.id.tv_ok_dialog);
            final ImageView iv_img = (ImageView) vv.findViewById(R.id.iv_top_img_dialog);
            final LinearLayout ll = (LinearLayout) vv.findViewById(R.id.ll_content_dialog);
            final View bg_ok = vv.findViewById(R.id.bg_view_dialog);

            ok_dis.setVisibility(View.VISIBLE);
            setTextForeColor(content);

            ok_dis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            // Gives the OK button its focused look for remote or D-pad navigation: the background
            // view appears and the text turns yellow, then reverts to white when focus leaves.
            ok_dis.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        bg_ok.setVisibility(View.VISIBLE);
                        ok_dis.setTextColor(mContext.getResources().getColor(R.color.color_bg_yellow));
                    } else {
                        bg_ok.setVisibility(View.GONE);
                        ok_dis.setTextColor(mContext.getResources().getColor(R.color.white));
                    }
                }
            });
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });

            customDialog = new AlertDialog.Builder(mContext).create();


            // Both the image and the content block get 320 by 200 in P.toPix2 units; a negative
            // top margin of 40 moves the block up, and 55 of top padding pushes its children down.
            RelativeLayout.LayoutParams rlP = (RelativeLayout.LayoutParams) iv_img.getLayoutParams();
            rlP.height = P.toPix2(200);
            rlP.width = P.toPix2(320);
            rlP.addRule(RelativeLayout.CENTER_HORIZONTAL);

            RelativeLayout.LayoutParams rlP1 = (RelativeLayout.LayoutParams) ll.getLayoutParams();
            rlP1.width = P.toPix2(320);
            rlP1.height = P.toPix2(200);
            rlP1.setMargins(0, P.toPix2(-40), 0, 0);
            ll.setPadding(0, P.toPix2(55), 0, 0);

            rl.setPadding(0, 0, 0, P.toPix2(30));

            StatusBarUtils.setWindowStatusBarColor(mContext, customDialog, R.color.color_word_red);
            customDialog.setCancelable(true);
            customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customDialog.show();
            customDialog.setContentView(vv);
            // Focus is requested after setContentView, once the button is attached to the dialog
            // window.
            ok_dis.requestFocus();

            // Fires on every dismissal of this dialog, including toggles and dismiss(), so
            // onDismiss can be called more than once.
            customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mDismissCallBack != null)
                        mDismissCallBack.onDismiss();
                }
            });
        } else {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
            } else {
                customDialog.show();
            }
        }
    }

    /**
     * Shows the low-balance notice; AlertDialog stays cancelable by default here, so back also
     * closes it.
     */
    public void showDialogPay() {
        if (customDialog == null) {
            mPayDialog = new PayDialog(mContext);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View vv = inflater.inflate(R.layout.dialog_reminder1, null);
            TextView cancel = (TextView) vv.findViewById(R.id.tv_cancel_reminder1);
            TextView enter = (TextView) vv.findViewById(R.id.tv_enter_reminder1);
            TextView content = (TextView) vv.findViewById(R.id.tv_content_reminder1);
            content.setText("余额不足，请充值!");

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the shared static user info with a fresh UserInfo before starting
                    // BaseActivity with the stored context.
                    BaseActivity.mUserInfo = new UserInfo();
                    Intent intent = new Intent(mContext, BaseActivity.class);
                    mContext.startActivity(intent);
                    customDialog.dismiss();
                }
            });

            //打开播放抓娃娃弹窗
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is queued, so mPayDialog.showDialog() runs after dismiss() and
                    // destroy() below.
                    mHandler.sendEmptyMessage(PLAY_DIALOG);
                    customDialog.dismiss();
                    mPayDialog.destroy();
                }
            });
            customDialog = new AlertDialog.Builder(mContext).create();
            StatusBarUtils.setWindowStatusBarColor(mContext, customDialog, R.color.color_word_red);
            customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customDialog.show();
            customDialog.setContentView(vv);
        } else {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
            } else {
                customDialog.show();
            }
        }
    }

    /**
     * Clears the dialog. The context is kept, as it is the activity that holds this object, so a
     * later show call builds the dialog on it again.
     */
    public void dismiss() {
        // Does nothing when no dialog has been built. After this, iv_img and iv_dis still refer to
        // the old views until showImgDialog runs again.
        if (customDialog != null) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    /**
     * Has an effect only after showImgDialog built the views, and moves focus to the image only
     * when neither the image nor the close button holds it.
     */
    public void setImgFocus() {
        if (iv_img != null && iv_dis != null) {
            if (!iv_img.isFocused() && !iv_dis.isFocused()) {
                iv_img.setFocusable(true);
                iv_img.requestFocus();

            }
        }
    }

    private void setTextForeColor(TextView t) {
        // The span range 17 to 22 (end exclusive) is counted on this text: ten characters and a
        // newline fill indices 0 to 10, six more reach 16, so the red span covers "15枚代币", the
        // coin count and its unit.
        SpannableStringBuilder b = new SpannableStringBuilder("欢迎来到疯狂抓娃娃！" + "\n" + "萌萌兔送给您15枚代币，马上" + "\n" + "开始行动吧！");
        ForegroundColorSpan redS = new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_word_red2));
        b.setSpan(redS, 17, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setText(b);
    }


    /**
     * onClickIV comes from the image tap; onDismiss comes from the image close button and from the
     * first-login dismiss listener, never from the low-balance dialog.
     */
    public interface OnDismissCallBack {

        void onClickIV(PagerInfo pagerInfo);

        void onDismiss();

    }

    /**
     * Replaces any earlier callback; listeners read the field at event time, so a callback set
     * after showing still takes effect.
     */
    public void setDismissCall(OnDismissCallBack call) {
        mDismissCallBack = call;
    }

}
