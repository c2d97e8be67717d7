/*
 * Shows a form to add a delivery address or edit a stored one, sends it to the server, then either
 * creates an order or closes. onCreate must run readIntent and setRegionPicker before bindViews
 * and setTitle, since those read addressId and the loaded address to choose between read-only
 * labels and editable fields. submitForm validates the input, copies it into address and sends an
 * add (code 18) or modify (code 23) request. apiHandler receives the replies on the main thread,
 * caches a region id and, when fromActivity is 0, chains createOrder (code 21), whose reply opens
 * the order details. canSubmit and the seven snapshot fields keep a pending or unchanged form from
 * being sent again.
 */
package com.dortetix.zww.tv.pjh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;

import com.squareup.picasso.Picasso;
import com.dortetix.zww.tv.BaseActivity;
import com.dortetix.zww.tv.R;
import com.dortetix.zww.tv.util.LogUtil;
import com.dortetix.zww.tv.pjh.model.AddressInfo;
import com.dortetix.zww.tv.pjh.model.OrderResult;
import com.dortetix.zww.tv.pjh.model.ToyItem;
import com.dortetix.zww.tv.pjh.db.AddressDao;
import com.dortetix.zww.tv.pjh.net.ApiClient;
import com.dortetix.zww.tv.pjh.net.ResponseParser;
import com.dortetix.zww.tv.pjh.util.AddressCache;
import com.dortetix.zww.tv.pjh.util.ScreenUtil;
import com.dortetix.zww.tv.pjh.view.RegionPicker;
import com.dortetix.zww.tv.pjh.view.SessionDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddPlaceActivity extends BaseActivity implements View.OnClickListener {
    private EditText edit_detail_place;
    private EditText edit_postcode_place;
    private EditText edit_name_place;
    private EditText edit_phone_place;
    private TextView tv_province;
    private TextView tv_city;
    private View view;
    private TextView tv_district;
    private RegionPicker regionPicker;
    private TextView right_textView;
    /**
     * Working address shared by the picker listener, submitForm, both save requests and
     * apiHandler; parseAddress writes the server reply into this same object.
     */
    private AddressInfo address;
    /**
     * Read-only labels in the same order as ets (name, phone, detail, postcode); bindViews and
     * onClick always show one list and hide the other.
     */
    private List<TextView> tvs = new ArrayList<>();
    private List<EditText> ets = new ArrayList<>();
    /**
     * Cleared once a save request is sent and set again when its reply arrives, so repeated clicks
     * while waiting send nothing.
     */
    private boolean canSubmit = true;
    /**
     * The value 1 with an empty addressId selects the add request; every other case sends a
     * modify.
     */
    private int addressType = 0;
    /**
     * Null means a new address; the handler fills it in from a successful save reply.
     */
    private String addressId = null;
    /**
     * 0 means a successful save goes on to create an order; any other value just closes the
     * screen.
     */
    private int fromActivity = 0;
    private TextView save_bg_selection;
    /**
     * Snapshot of the last submitted values, starting empty; submitForm skips a send when all
     * seven match the current input.
     */
    private String name = "";
    private String phone = "";
    private String detail = "";
    private String postcode = "";
    private String province = "";
    private String city = "";
    private String district = "";

    private void readIntent() {
        Intent intent = getIntent();
        // Defaults to 1, the add case, when the extra is absent.
        addressType = intent.getIntExtra("address_type", 1);
        addressId = intent.getStringExtra("address_id");
        fromActivity = intent.getIntExtra("from_activity", 0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Created during construction on the main thread, so replies are handled there. A what of 1
     * means the request failed, with obj as the message; otherwise arg1 matches the code given to
     * ApiClient (18, 23 or 21).
     */
    @SuppressLint("HandlerLeak")
    private Handler apiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String data = (String)msg.obj;
            if(msg.what == 1){
                Toast.makeText(AddPlaceActivity.this, "请求错误：" + data, Toast.LENGTH_SHORT).show();
                // A failed request may be sent again, even with the same input.
                canSubmit = true;
                // Clearing only name is enough, because the duplicate check needs all seven fields
                // to match, so the same input can be sent again.
                AddPlaceActivity.this.name = "";
                return;
            }
            switch (msg.arg1){
                // adding and modifying an address share the same response handling
                case 18:
                case 23:
                LogUtil.log("------ Player_AddAddress = " + data);
                    // Fills the existing address object, so the code and addressId below are read
                    // from it.
                    ResponseParser.parseAddress(data, address);
                    // Any non-"0" code is a failure. canSubmit and the snapshot are reset so the user
                    // can try again, even with the same input.
                    if (address.getCode() != null && !address.getCode().equals("0")) {
                        // A session error opens the session dialog instead of the generic failure
                        // message.
                        if ("ERR_SESSION_000001".equals(address.getCode())) {
                            SessionDialog.create(AddPlaceActivity.this).show();
                        } else {
                            Toast.makeText(AddPlaceActivity.this, "提交信息失败", Toast.LENGTH_SHORT).show();
                        }
                        canSubmit = true;
                        AddPlaceActivity.this.name = "";
                        return;
                    }

                    // Holding the returned id switches any later submit from add to modify.
                    addressId = address.getAddressId();
                    AddressInfo city = AddressDao.getInstance(AddPlaceActivity.this).findById(address.getCityId());
                    // fall back to the province when the city has no id
                    if (city == null || city.getId() == null || city.getId().isEmpty()) {
                        city = AddressDao.getInstance(AddPlaceActivity.this).findById(address.getProvinceId());
                    }
                    // Caches the city id, or the province id when the city lookup gave no usable
                    // id. With neither record found nothing is cached.
                    if (city != null) {
                        AddressCache.save(city.getId());
                    }
                    // The success message below shows in both branches, even after finish().
                    if (fromActivity == 0) {
                        createOrder();
                    } else {

                        finish();
                    }
                    Toast.makeText(AddPlaceActivity.this, "提交信息成功", Toast.LENGTH_SHORT).show();

                    // The snapshot stays set after a success, so resubmitting identical input does
                    // nothing.
                    canSubmit = true;

                    break;
                case 21:
                    LogUtil.log("--------- Player_CreateOrder = " + data);
                    // Example: a reply with an empty order id shows its message, and a null
                    // message shows as "null" because of the string concatenation.
                    OrderResult orderResult = ResponseParser.parseOrderResult(data);
                    // Details open only for an address with an id and a created order. Otherwise the
                    // server message is shown instead.
                    if(address != null && address.getAddressId() != null && !address.getAddressId().isEmpty()
                            && orderResult.getOrderId() != null && !orderResult.getOrderId().isEmpty()){
                        Intent intent = new Intent(AddPlaceActivity.this, OrderDetailActivity.class);
                        intent.putExtra("order_id", orderResult.getOrderId());
                        startActivity(intent);
                        finish();
                    }else{
                        Toast.makeText(AddPlaceActivity.this, "" + orderResult.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Checks the length first, then the pattern: a 1, a digit from 2 to 9 and nine more digits.
     * Example: "13812345678" passes, "11812345678" fails on the second digit and "1381234567"
     * fails on length; null returns false.
     */
    public static boolean isValidPhone(String phone) {
        if (phone == null || phone.length() != 11) {
            return false;
        } else {
            String pattern = "^1[2-9]\\d{9}$";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(phone);
            return m.matches();
        }
    }

    private void setRegionPicker(){
        // The picker listener and both save requests write into this loaded object rather than a
        // new one.
        address = AddressDao.getInstance(AddPlaceActivity.this).load();


        view = findViewById(R.id.include_region_spinner);
        regionPicker = new RegionPicker(this);
        // Copies both names and ids from the picked region; the save requests send the ids, and
        // the names only fill the labels.
        regionPicker.setListener(new RegionPicker.RegionPickerListener() {
            @Override
            public void onRegionSelected(AddressInfo info) {
                address.setProvinceName(info.getProvinceName());
                address.setProvinceId(info.getProvinceId());
                address.setCityName(info.getCityName());
                address.setCityId(info.getCityId());
                address.setDistrictName(info.getDistrictName());
                address.setDistrictId(info.getDistrictId());

                // Skips the labels while they are unassigned; bindViews assigns all three
                // together, so checking one covers the others.
                if (tv_province != null) {
                    tv_province.setText(address.getProvinceName());
                    tv_city.setText(address.getCityName());
                    tv_district.setText(address.getDistrictName());
                }

                view.setVisibility(View.GONE);
            }

            @Override
            public void onDismiss() {
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the modify request for the given id; typed text is URL-encoded, while region ids and
     * the session are appended as they are.
     */
    private void saveEditedAddress(String addressId) {
        String params = "action=Player.modifyAddress"
                + "&id=" + addressId
                + "&mobile=" + encode(address.getPhone())
                + "&zipcode=" + encode(address.getPostcode())
                + "&province=" + address.getProvinceId()
                + "&city=" + address.getCityId()
                + "&district=" + address.getDistrictId()
                + "&session=" + ApiClient.session
                + "&name=" + encode(address.getName())
                + "&address=" + encode(address.getDetail());
        ApiClient.request(apiHandler, 23, params, false);
        // The local copy is updated as soon as the request is issued, before the server answers.
        AddressDao.getInstance(AddPlaceActivity.this).update(address);
    }

    private void bindViews(){
        RelativeLayout rl_region_parent = (RelativeLayout) findViewById(R.id.rl_region_parent);
        LinearLayout ll_detail_tv = (LinearLayout) findViewById(R.id.ll_detail_tv);

        // Clicking this row opens the region picker in onClick; focus on it hides the keyboard.
        ll_detail_tv.setOnClickListener(this);
        ll_detail_tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    hintKeyboard();
                }
            }
        });
        rl_region_parent.setOnClickListener(this);
        TextView save_place = (TextView) findViewById(R.id.save_place);
        save_bg_selection = (TextView) findViewById(R.id.save_bg_selection);
        save_place.setOnClickListener(this);
        // save_bg_selection serves as the focus highlight for the save button and is shown only
        // while the button has focus.
        save_place.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    save_bg_selection.setVisibility(View.VISIBLE);
                    hintKeyboard();
                }else{
                    save_bg_selection.setVisibility(View.GONE);
                }
            }
        });
        edit_name_place = (EditText) findViewById(R.id.edit_name_place);
        edit_phone_place = (EditText) findViewById(R.id.edit_phone_place);
        edit_detail_place = (EditText) findViewById(R.id.edit_detail_place);
        edit_postcode_place = (EditText) findViewById(R.id.edit_postcode_place);
        ets.add(edit_name_place);
        ets.add(edit_phone_place);
        ets.add(edit_detail_place);
        ets.add(edit_postcode_place);

        tv_province = (TextView) findViewById(R.id.tv_province);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_district = (TextView) findViewById(R.id.tv_district);
        TextView tv_name_place1 = (TextView) findViewById(R.id.tv_name_place1);

        TextView tv_detail_phone = (TextView) findViewById(R.id.tv_phone_place1);
        TextView tv_detail_place1 = (TextView) findViewById(R.id.tv_detail_place1);
        TextView tv_postcode_place1 = (TextView) findViewById(R.id.tv_postcode_place1);
        tvs.add(tv_name_place1);
        tvs.add(tv_detail_phone);
        tvs.add(tv_detail_place1);
        tvs.add(tv_postcode_place1);

        // A new address shows empty input fields; an existing one shows its stored values as
        // labels until tv_right switches to editing.
        if(addressId == null){
            for(TextView textView : tvs){
                textView.setVisibility(View.GONE);
            }
            for(EditText editText : ets){
                editText.setVisibility(View.VISIBLE);
            }
        }else{
            tv_name_place1.setText(address.getName());
            tv_detail_phone.setText(address.getPhone());
            tv_detail_place1.setText(address.getDetail());
            tv_postcode_place1.setText(address.getPostcode());
            tv_province.setText(address.getProvinceName());
            tv_city.setText(address.getCityName());
            tv_district.setText(address.getDistrictName());
            for(TextView textView : tvs){
                textView.setVisibility(View.VISIBLE);
            }
            for(EditText editText : ets){
                editText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h_activity_add_place);
        // Set up before any reply can call AddressCache.save.
        AddressCache.init(this);
        readIntent();
        // Must come before bindViews, which reads the address loaded here.
        setRegionPicker();
        bindViews();
        setTitle();
    }

    private void setTitle() {
        TextView textView = (TextView) findViewById(R.id.tv_title_fragment);
        textView.setText("添加新地址");
        TextView left_textView = (TextView) findViewById(R.id.tv_left);
        left_textView.setVisibility(View.VISIBLE);
        ImageView right_imageView = (ImageView) findViewById(R.id.iv_right);
        right_imageView.setVisibility(View.GONE);
        TextView right_textView = (TextView) findViewById(R.id.tv_right);
        this.right_textView = right_textView;
        right_textView.setVisibility(View.VISIBLE);
        if(addressId == null){
            right_textView.setText("保存");
        }else{
            right_textView.setText("修改");
        }

        ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_left);
        // Loads the back icon resized to a 38 dp square.
        Picasso.with(this).load(R.mipmap.fragment_top_back).resize(ScreenUtil.dp(38), ScreenUtil.dp(38)).into(iv_left);
        relativeLayout.setOnClickListener(this);
        right_textView.setOnClickListener(this);
        relativeLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    hintKeyboard();
                }
            }
        });
        right_textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    hintKeyboard();
                }
            }
        });
    }

    /**
     * Hides the soft keyboard for the window of each input; called when focus or a click lands on
     * a control that takes no text.
     */
    private void hintKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        for(EditText editText : ets){
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Refills the input fields from a fresh DAO load into a local, leaving the address field
     * untouched; if nothing is stored the fields keep their text.
     */
    private void fillFromStore() {
        AddressInfo address = AddressDao.getInstance(AddPlaceActivity.this).load();
        if (address != null) {
            edit_phone_place.setText(address.getPhone());
            edit_name_place.setText(address.getName());
            edit_detail_place.setText(address.getDetail());
            edit_postcode_place.setText(address.getPostcode());
        }
    }
    /**
     * Returns early while a request is pending, for unchanged input, or on the first failed check;
     * only a full pass updates the snapshot, copies the text into address and sends.
     */
    private void submitForm(){
        if (!canSubmit) {
            return;
        }
        String name = edit_name_place.getText().toString().trim();
        String detail = edit_detail_place.getText().toString().trim();
        String postcode = edit_postcode_place.getText().toString().trim();
        String phone = edit_phone_place.getText().toString().trim();
        String province = tv_province.getText().toString().trim();
        String city = tv_city.getText().toString().trim();
        String district = tv_district.getText().toString().trim();
        // The snapshot fields are updated only after validation passes, and cleared when the save
        // fails. Input identical to the last sent values returns here without sending a request.
        if(name.equals(this.name) && detail.equals(this.detail)&&postcode.equals(this.postcode)&&phone.equals(this.phone)&&this.province.equals(province)&&this.city.equals(city)&&this.district.equals(district)){
            return;
        }else{
            if(name.isEmpty()){
                Toast.makeText(this, "收货人不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Uses the untrimmed text, so a leading or trailing space makes an otherwise valid
            // number fail; for example, " 13812345678" has 12 characters.
            if (!isValidPhone(edit_phone_place.getText().toString())) {
                Toast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
                return;
            }
            if (detail.isEmpty()) {
                Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (phone.isEmpty()) {
                Toast.makeText(this, "电话不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // A region label reading "空" counts as not chosen.
            if(province.equals("空") || city.equals("空") || district.equals("空")){
                Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            this.name = name;

            this.detail = detail;

            this.postcode = postcode;

            this.phone = phone;

            this.province = province;

            this.city = city;

            this.district = district;
            // Removes inner spaces from the shown text, e.g. "a b c" becomes "abc"; the values
            // already captured above stay as they were.
            for(EditText editext : ets){
                if(editext.getText().toString().contains(" ")){
                    String[] s = editext.getText().toString().split(" ");
                    String s1 = "";
                    for(int i = 0;i<s.length;i++){
                        s1+=s[i];
                    }
                    editext.setText(s1);
                }

            }
            address.setName(name);
            address.setDetail(detail);
            address.setPostcode(postcode);
            address.setPhone(phone);
            // Example: addressType 1 and no id sends add with code 18; an id, or any other type,
            // sends modify with code 23.
            if (addressType == 1 && (addressId == null || addressId.isEmpty())) {
                saveNewAddress();
            } else {
                saveEditedAddress(addressId);
            }

            // Set after the request call; the handler sets it back to true on each add or modify
            // reply.
            canSubmit = false;
        }
    }

    /**
     * URL-encodes a value the user typed, for the query string of the address requests.
     */
    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback below is not
            // expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void saveNewAddress() {
        String params = "action=Player.addAddress"
                + "&mobile=" + encode(address.getPhone())
                + "&zipcode=" + encode(address.getPostcode())
                + "&province=" + address.getProvinceId()
                + "&city=" + address.getCityId()
                + "&district=" + address.getDistrictId()
                + "&session=" + ApiClient.session
                + "&name=" + encode(address.getName())
                + "&address=" + encode(address.getDetail());
        ApiClient.request(apiHandler, 18, params, false);
        AddressDao.getInstance(AddPlaceActivity.this).save(address);
    }

    /**
     * Needs an address id from a successful save; otherwise no order is requested.
     */
    private void createOrder() {
        if (address == null || address.getAddressId() == null) {
            return;
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("action", "Player.createOrder");
        formBuilder.add("addressId", address.getAddressId());

        String ids = "";
        // Builds a comma list of the selected toy ids; e.g. ids 3 and 7 give "3,7,", trimmed below
        // to "3,7".
        for (Object item : OrderChooseActivity.selectedToys) {
            ids += ((ToyItem) item).getId() + ",";
        }
        // An empty selection skips the trim and sends an empty ids value.
        if(!ids.isEmpty()){
            ids = ids.substring(0, ids.length() - 1);
        }
        formBuilder.add("ids", ids);
        ApiClient.requestForm(apiHandler, 21, formBuilder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save_place:
                // Submits only while the input fields are shown, that is, for a new address or
                // after tv_right has switched to editing.
                if(edit_name_place.isShown()){
                    submitForm();
                }
                break;
            case R.id.tv_right:
                // For an existing address this button only switches to editing; saving then goes
                // through save_place, since addressId stays set.
                if(addressId == null){
                    submitForm();
                }else{
                    fillFromStore();
                    for(TextView textView : tvs){
                        textView.setVisibility(View.GONE);
                    }
                    for(EditText editText : ets){
                        editText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.rl_region_parent:
                hintKeyboard();
                break;
            case R.id.ll_detail_tv:
                hintKeyboard();
                // The picker container is shown here and hidden again by the picker listener on
                // selection or dismiss.
                view.setVisibility(View.VISIBLE);
                if (regionPicker != null) {
                    regionPicker.show();
                }
                break;
            case R.id.rl_left:
                finish();
                break;
        }
    }
}
