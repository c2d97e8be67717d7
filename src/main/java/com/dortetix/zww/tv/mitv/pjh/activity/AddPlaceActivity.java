/*
 * Lets the user enter or change one shipping address on a landscape screen: four text fields plus
 * a province, city and district chosen through a region picker. The stored record from
 * DataHelper.queryUser is loaded into mInfo. With an address id the screen opens read-only and the
 * button reads "修改", and pressing it turns on the edit fields. Saving validates the input, copies
 * it into mInfo, sends an add or modify request through HttpThread and writes the local record,
 * and mHandler reads the reply. The isSend flag and the old* values together decide when a save
 * may be sent.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.FocusChangeStyle;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.view.MySpinner;
import com.dortetix.zww.tv.mitv.pjh.view.ReminderDialog;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the region row, the region parent layout, the save button and the
 * back area; onClick tells them apart by view id.
 */
public class AddPlaceActivity extends BaseActivity implements View.OnClickListener {



    private int mType;//来源,为0时提交成功后进入确认订单界面

    /**
     * Shared record written by the region picker callback, by getInputData and by the reply
     * handling. Its region ids go into the request, and its name, phone, address and postcode are
     * taken from the fields at save time.
     */
    private RegionInfo mInfo;
    private TextView tv_province, tv_city, tv_district;
    private View include_spinner;
    private MySpinner spinner;
    /**
     * Read-only labels in the same order as etList (name, phone, detail, postcode), so each mode
     * switch can flip the two lists together.
     */
    private List<TextView> tvList = new ArrayList<>();
    private TextView save_info,//保存/修改
            save_bg;
    /**
     * Edit fields, also walked by hideSotfKeyBoard and by the space stripping in getInputData.
     */
    private List<EditText> etList = new ArrayList<>();
    private EditText edit_name, //收货人
            edit_phone, //联系电话
            edit_detail, //详细地址
            edit_postcode; //邮政编码
    private boolean isSend = true;
    /**
     * Defaults to 1 when the intent has no such extra. Only the value 1 together with an empty
     * address id leads to addAddress; every other case calls updateAddress.
     */
    private int mAddressType = 0;
    /**
     * Null means a new address: the button reads "保存" and the edit fields show. After a successful
     * reply it takes the id returned in the parsed record.
     */
    private String mAddressId = null;//地址的id

    /**
     * These hold the last values that passed validation; getInputData compares against them to
     * skip unchanged resubmits. A failed save clears oldName, so the same input can be sent again.
     */
    private String oldName = "", oldPhone = "", oldAddress = "", oldPostCode = "", province = "", city = "", district = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_activity_add_place);
        // getIntentData and initSpinnerData must run before initView, which reads mAddressId to
        // pick the mode and writes mInfo's values into the labels when an id is present.
        getIntentData();
        initSpinnerData();
        initView();
        initTopFragment();

    }

    private void getIntentData() {
        Intent intent = getIntent();
        mAddressType = intent.getIntExtra("address_type", 1);
        mAddressId = intent.getStringExtra("address_id");
        // Defaults to 0, so without this extra a successful save also opens HOrderChooseActivity.
        mType = intent.getIntExtra("from_activity", 0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void initSpinnerData() {
        // The picker callback writes straight into this object, so it has to be non-null before a
        // region is chosen.
        mInfo = DataHelper.getInstance(this).queryUser();

        include_spinner = findViewById(R.id.include_region_spinner);
        spinner = new MySpinner(AddPlaceActivity.this);
        // On a pick, all six region names and ids are copied into mInfo and shown, then the picker
        // area hides. Cancel only hides it.
        spinner.setCallBack(new MySpinner.RegionCallBack() {
            @Override
            public void getRegion(RegionInfo info) {
                AddPlaceActivity.this.mInfo.setProvince(info.getProvince());
                AddPlaceActivity.this.mInfo.setProvinceId(info.getProvinceId());
                AddPlaceActivity.this.mInfo.setCity(info.getCity());
                AddPlaceActivity.this.mInfo.setCityId(info.getCityId());
                AddPlaceActivity.this.mInfo.setDistrict(info.getDistrict());
                AddPlaceActivity.this.mInfo.setDistrictId(info.getDistrictId());
                // This callback is set up before initView assigns the region text views, so the
                // check keeps a pick from touching views that are not yet found.
                if (tv_province != null) {
                    tv_province.setText(AddPlaceActivity.this.mInfo.getProvince());
                    tv_city.setText(AddPlaceActivity.this.mInfo.getCity());
                    tv_district.setText(AddPlaceActivity.this.mInfo.getDistrict());
                }
                include_spinner.setVisibility(View.GONE);
            }

            @Override
            public void clickCancel() {
                include_spinner.setVisibility(View.GONE);
            }
        });


    }

    //初始化页面
    private void initView() {


        RelativeLayout rl_parent = (RelativeLayout) findViewById(R.id.rl_region_parent);


        LinearLayout ll_tv = (LinearLayout) findViewById(R.id.ll_detail_tv);
        ll_tv.setOnClickListener(this);
        // Moving focus onto the region row hides any open keyboard; the back area and the save
        // button do the same.
        ll_tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideSotfKeyBoard();
                }
            }
        });
        rl_parent.setOnClickListener(this);
        save_info = (TextView) findViewById(R.id.save_place);
        save_bg = (TextView) findViewById(R.id.save_bg_selection);
        // The label also marks the mode: onClick compares it with "保存" to decide whether the
        // region row may open the picker.
        if (mAddressId == null) {
            save_info.setText("保存");
        } else {
            save_info.setText("修改");
        }
        save_info.setOnClickListener(this);
        FocusChangeStyle style = new FocusChangeStyle(save_info);
        // When the save button gains focus, the background view behind it is shown and scaled to
        // 105 percent. Losing focus scales it back to 100 percent and hides it.
        style.setOnFocusChange(new FocusChangeStyle.OnFocusChangeCallBack() {
            @Override
            public void OnFocus(View v, boolean hasFocus) {
                //焦点发生改变
                if (hasFocus) {
                    save_bg.animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .start();
                    save_bg.setVisibility(View.VISIBLE);
                    hideSotfKeyBoard();
                } else {
                    save_bg.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .start();
                    save_bg.setVisibility(View.GONE);
                }
            }
        });

        edit_name = (EditText) findViewById(R.id.edit_name_place);//收货人
        edit_phone = (EditText) findViewById(R.id.edit_phone_place);//联系电话
        edit_detail = (EditText) findViewById(R.id.edit_detail_place);//详细地址
        edit_postcode = (EditText) findViewById(R.id.edit_postcode_place);//邮政编码
        etList.add(edit_name);
        etList.add(edit_phone);
        etList.add(edit_detail);
        etList.add(edit_postcode);

        tv_province = (TextView) findViewById(R.id.tv_province);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_district = (TextView) findViewById(R.id.tv_district);

        TextView tv_name = (TextView) findViewById(R.id.tv_name_place1);//收货人
        TextView tv_phone = (TextView) findViewById(R.id.tv_phone_place1);//联系电话
        TextView tv_detail = (TextView) findViewById(R.id.tv_detail_place1);//详细地址
        TextView tv_postcode = (TextView) findViewById(R.id.tv_postcode_place1);//邮政编码
        tvList.add(tv_name);
        tvList.add(tv_phone);
        tvList.add(tv_detail);
        tvList.add(tv_postcode);

        // New address: only the empty edit fields show. Existing address: stored values go into
        // the labels and region texts, and the edit fields stay hidden until the save button is
        // pressed.
        if (mAddressId == null) {
            for (TextView tv : tvList) {
                tv.setVisibility(View.GONE);
            }
            for (EditText et : etList) {
                et.setVisibility(View.VISIBLE);
            }
        } else {
            tv_name.setText(mInfo.getUserName());
            tv_phone.setText(mInfo.getPhone());
            tv_detail.setText(mInfo.getAddress());
            tv_postcode.setText(mInfo.getPostCode());

            tv_province.setText(mInfo.getProvince());
            tv_city.setText(mInfo.getCity());
            tv_district.setText(mInfo.getDistrict());

            for (TextView tv : tvList) {
                tv.setVisibility(View.VISIBLE);
            }
            for (EditText et : etList) {
                et.setVisibility(View.GONE);
            }
        }


    }

    private void initTopFragment() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title_fragment);
        tv_title.setText("添加新地址");
        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        tv_left.setVisibility(View.VISIBLE);
        ImageView iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setVisibility(View.GONE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_left);
        // The back icon is loaded at a size of 38 converted through P.toPix2 for both width and
        // height.
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(P.toPix2(38), P.toPix2(38)).into(iv_back);
        rl_back.setOnClickListener(this);
        rl_back.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideSotfKeyBoard();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_region_parent:
                hideSotfKeyBoard();
                break;
            case R.id.ll_detail_tv:
                hideSotfKeyBoard();
                // The picker opens only in edit mode, which the button label marks with "保存". In
                // read-only mode a click on the region row only hides the keyboard.
                if (TextUtils.equals("保存", save_info.getText().toString())) {
                    include_spinner.setVisibility(View.VISIBLE);
                    if (spinner != null) {
                        spinner.setFocus();
                    }
                }
                break;
            case R.id.save_place://保存/更改
                // Whether edit_name is shown tells the two modes apart. In read-only mode the
                // first press does not save: it fills the fields from the stored record, swaps
                // labels for edit fields and relabels the button, so the next press goes through
                // getInputData.
                if (edit_name.isShown()) {
                    getInputData();
                } else {
                    getDefaultData();
                    for (TextView view : tvList) {
                        view.setVisibility(View.GONE);
                    }
                    for (EditText et : etList) {
                        et.setVisibility(View.VISIBLE);
                    }
                    save_info.setText("保存");
                }
                break;
            case R.id.rl_left:
                // Leaving by this button and releasing the back key both set this static flag on
                // HOrderChooseActivity before the screen closes.
                HOrderChooseActivity.isFinish = true;
                finish();
                break;
        }

    }

    private void hideSotfKeyBoard() {
        // The input method is asked to hide once for each edit field's window token, so the call
        // works no matter which field holds focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        for (EditText et : etList) {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }

    }

    //获取上次输入的默认信息
    private void getDefaultData() {
        // A fresh query into a local variable that shadows the field, so mInfo itself is left as
        // it is. When no record exists, the fields are not filled.
        RegionInfo mInfo = DataHelper.getInstance(AddPlaceActivity.this).queryUser();
        if (mInfo != null) {
            edit_phone.setText(mInfo.getPhone());
            edit_name.setText(mInfo.getUserName());
            edit_detail.setText(mInfo.getAddress());
            edit_postcode.setText(mInfo.getPostCode());
        }
    }

    //获取数据
    private void getInputData() {
        // isSend blocks a second submission while one is in flight. It is cleared after a request
        // starts and set back to true when its reply or its failure arrives.
        if (isSend) {
            // Values are trimmed, so leading or trailing spaces are ignored both in the change
            // check and in what is copied into mInfo.
            String curName = edit_name.getText().toString().trim();
            String curAddress = edit_detail.getText().toString().trim();
            String curPostCode = edit_postcode.getText().toString().trim();
            String curPhone = edit_phone.getText().toString().trim();

            String curProvince = tv_province.getText().toString().trim();
            String curCity = tv_city.getText().toString().trim();
            String curDistrict = tv_district.getText().toString().trim();


            // This only goes ahead when some field differs from the last values that passed
            // validation. Those start empty, so the first valid attempt always goes through, and
            // pressing save again with identical input does nothing unless that save failed.
            if (!curName.equals(oldName) || !curAddress.equals(oldAddress) || !curPostCode.equals(oldPostCode)
                    || !curPhone.equals(oldPhone) || !province.equals(curProvince) || !city.equals(curCity)
                    || !district.equals(curDistrict)) {


                // Checks run in order, and the first failure shows its toast and stops. A failed
                // check leaves the old* values untouched, so a corrected retry is compared against
                // the last valid save.
                if (curName.isEmpty()) {
                    Toast.makeText(this, "收货人不能为空", Toast.LENGTH_SHORT).show();
                } else if (!isTelPhoneNumber(edit_phone.getText().toString())) {
                    Toast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
                } else if (curAddress.isEmpty()) {
                    Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
                } else if (curPhone.isEmpty()) {
                    Toast.makeText(this, "电话不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(curPostCode) || curPostCode.length() != 6) {
                    Toast.makeText(this, "邮编错误", Toast.LENGTH_SHORT).show();
                } else if (curProvince.equals("空") || curCity.equals("空") || curDistrict.equals("空")) {
                    Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    oldName = curName;
                    oldAddress = curAddress;
                    oldPostCode = curPostCode;
                    oldPhone = curPhone;
                    province = curProvince;
                    city = curCity;
                    district = curDistrict;
                    //去掉输入框中的空格
                    for (EditText et : etList) {
                        // Example: "138 1234 5678" splits into "138", "1234" and "5678" and is set
                        // back as "13812345678". This runs after the cur values were read, so it
                        // changes what the fields show, not the values copied into mInfo below.
                        if (et.getText().toString().contains(" ")) {
                            String[] parts = et.getText().toString().split(" ");
                            String joined = "";
                            for (int i = 0; i < parts.length; i++) {
                                joined = joined + parts[i];
                            }
                            et.setText(joined);
                        }

                    }
                    mInfo.setUserName(curName);
                    mInfo.setAddress(curAddress);
                    mInfo.setPostCode(curPostCode);
                    mInfo.setPhone(curPhone);
                    if (mAddressType == 1 && TextUtils.isEmpty(mAddressId)) {
                        addAddress();
                    } else {
                        updateAddress(mAddressId);
                    }
                    // isSend is cleared only after the request has been started and the local
                    // record written.
                    isSend = false;

                }
            }
        }
    }

    //验证手机号是否成立
    public static boolean isTelPhoneNumber(String phoneNumber) {
        // Accepts only 11 characters: a leading 1, a second character from the bracket class, then
        // nine digits. "13812345678" passes, "12345" fails the length check, "23812345678" fails
        // on the first digit, and null returns false.
        boolean bool = false;
        if (phoneNumber != null && phoneNumber.length() == 11) {
            Pattern p = Pattern.compile("^1[2|3|4|5|6|7|8][0-9]\\d{8}$");
            Matcher m = p.matcher(phoneNumber);
            bool = m.matches();
        }
        return bool;
    }

    private void addAddress() {
        // Phone, postcode, name and address go through HttpThread.encode, while the three region
        // ids are appended as they are.
        String param = "action=Player.addAddress&" +
                "mobile=" + HttpThread.encode(mInfo.getPhone()) + "&" + "zipcode=" + HttpThread.encode(mInfo.getPostCode())
                + "&province=" + mInfo.getProvinceId() + "&city=" + mInfo.getCityId()
                + "&district=" + mInfo.getDistrictId() +
                "&name=" + HttpThread.encode(mInfo.getUserName()) + "&address=" + HttpThread.encode(mInfo.getAddress());
        // The code must match the case in mHandler. The local record is inserted as soon as the
        // request starts, not after the reply.
        HttpThread.startPayPostReq(mHandler, ReqType.Player_AddAddress, param, false);
        DataHelper.getInstance(this).insertUser(mInfo);

    }

    private void updateAddress(String id) {
        // Builds the same fields as addAddress, with the address id placed first after the action.
        String param = "action=Player.modifyAddress&" + "id=" + id + "&" +
                "mobile=" + HttpThread.encode(mInfo.getPhone()) + "&" + "zipcode=" + HttpThread.encode(mInfo.getPostCode())
                + "&province=" + mInfo.getProvinceId() + "&city=" + mInfo.getCityId()
                + "&district=" + mInfo.getDistrictId() +
                "&name=" + HttpThread.encode(mInfo.getUserName()) + "&address=" + HttpThread.encode(mInfo.getAddress());
        // The code must match the case in mHandler. As with adding, the local record is updated
        // before the server answers.
        HttpThread.startPayPostReq(mHandler, ReqType.Player_ModifyAddress, param, false);
        DataHelper.getInstance(this).updateUserInfo(mInfo);

    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is cast to a String in both outcomes: the error text or the reply body.
            String result = (String) msg.obj;
            // what == 1 marks a failed request. Its text is shown, and arg1 is not examined; the
            // save may be pressed again, with the same input too.
            if (msg.what == ReqType.HTTP_RESPONSE_ERROR) {
                Toast.makeText(AddPlaceActivity.this, "请求错误：" + result, Toast.LENGTH_SHORT).show();
                isSend = true;
                oldName = "";
            } else {
                // Add and modify replies share one branch, and other arg1 values fall through with
                // nothing done.
                switch (msg.arg1) {
                    case ReqType.Player_AddAddress:
                    case ReqType.Player_ModifyAddress:
                        log.d("------ Player_AddAddress = " + result);
                        // JsonParse.getAddAddress is given the reply together with mInfo, and
                        // mInfo's error code then decides the outcome: null or "0" counts as
                        // success.
                        JsonParse.getAddAddress(result, mInfo);

                        if ((mInfo.getErrCode() == null || mInfo.getErrCode().equals("0"))) {
                            //存入的id
                            mAddressId = mInfo.getId();
                            //存入邮费,城市没有价格时取省份的价格
                            RegionInfo pInfo = DataHelper.getInstance(AddPlaceActivity.this).queryRegionsSelf(mInfo.getCityId());
                            if (pInfo == null || pInfo.getPrice() == null || pInfo.getPrice().isEmpty()) {
                                pInfo = DataHelper.getInstance(AddPlaceActivity.this).queryRegionsSelf(mInfo.getProvinceId());
                            }
                            CacheConfig.setRegionPrice(pInfo.getPrice());

                            // With mType 0 the order confirmation screen is started before this
                            // one finishes. Any other value only closes this screen.
                            if (mType == 0) {//0-确认订单界面
                                Intent intent1 = new Intent(AddPlaceActivity.this, HOrderChooseActivity.class);
                                startActivity(intent1);
                            }
                            Toast.makeText(AddPlaceActivity.this, "提交信息成功", Toast.LENGTH_SHORT).show();

                            finish();
                        } else {
                            // A refused save may be sent again unchanged.
                            oldName = "";
                            // This one error code shows the ReminderDialog in place of the failure
                            // toast.
                            if ("ERR_SESSION_000001".equals(mInfo.getErrCode())) {
                                ReminderDialog.getInstance(AddPlaceActivity.this).showDialog();
                            } else {
                                Toast.makeText(AddPlaceActivity.this, "提交信息失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Reached after both success and refusal, so the button accepts presses
                        // again either way.
                        isSend = true;
                        break;
                }
            }
        }

    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Releasing the back key sets the same flag as the back button, and the default key
        // handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HOrderChooseActivity.isFinish = true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
