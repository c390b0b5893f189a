package com.calnofen.evaluationcloud;

import static com.calnofen.evaluationcloud.OrderDetailActivityTest.open;
import static com.calnofen.evaluationcloud.OrderDetailActivityTest.reviewedOrder;
import static com.calnofen.evaluationcloud.OrderDetailActivityTest.shown;
import static com.calnofen.evaluationcloud.OrderDetailActivityTest.student;
import static com.calnofen.evaluationcloud.OrderDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.calnofen.evaluationcloud.api.AutoConfigDataRepository;
import com.calnofen.evaluationcloud.ui.activity.AddressActivity;
import com.calnofen.evaluationcloud.ui.activity.ImageActivity;
import com.calnofen.evaluationcloud.ui.activity.OrderDetailActivity;
import com.calnofen.evaluationcloud.ui.weight.NewEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddressActivityTest extends AppTestBase {
    /**
     * Certificate image URL the backend issues; expected both as ImageActivity's "url" extra and
     * as the "certUrl" extra once an address is saved.
     */
    private static final String CERT = "https://api.app.example/gateway/files/cert-1.png";

    /** A graded order with its e-certificate issued (status 6). */
    private static String certifiedOrder() {
        String id = reviewedOrder();
        backend.issueCertificate(id, CERT);
        return id;
    }

    /** Opens the order's detail and taps "电子证书 & 证书邮寄"; returns the intent it starts. */
    private static Intent certificateIntent(String orderId) {
        // The detail screen must finish loading the order before btn2 means the certificate
        // action, so open is used rather than a bare launch.
        OrderDetailActivity detail = open(orderId);
        detail.findViewById(R.id.btn2).performClick();
        return waitForStart(detail, AddressActivity.class);
    }

    private static NewEditText field(AddressActivity a, int id) {
        return a.findViewById(id);
    }

    /** Taps the area row and returns the picker's wheels (province, city, county) once it shows. */
    private static List<NumberPicker> openPicker(AddressActivity a) {
        // Clearing first makes getLatestAlertDialog null until this tap's dialog shows, so the
        // wait below cannot be satisfied by a dialog from an earlier open.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.li_city).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        List<NumberPicker> wheels = new ArrayList<>();
        // Depth-first order puts the wheels in layout order, which callers read as index 0
        // province, 1 city, 2 county.
        collect(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), wheels);
        return wheels;
    }

    private static void collect(View v, List<NumberPicker> out) {
        // NumberPicker is itself a ViewGroup, so it is tested first; the walk then stops there
        // instead of descending into the wheel's own children.
        if (v instanceof NumberPicker) {
            out.add((NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String shownOn(NumberPicker wheel) {
        // getValue() is used as an index into the labels, which gives the shown label only while
        // the wheel's minimum value is 0.
        return wheel.getDisplayedValues()[wheel.getValue()];
    }

    private static void turn(NumberPicker wheel, String to) {
        // to must be one of the wheel's labels; its position in getDisplayedValues becomes the new
        // value.
        int old = wheel.getValue(), now = java.util.Arrays.asList(wheel.getDisplayedValues()).indexOf(to);
        wheel.setValue(now);
        // NumberPicker.setValue does not notify the listener, so it is called here with the old
        // and new values; that call is what refills the next wheel, e.g. turning the province to
        // 广东省 makes the city wheel show 广州市.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, now);
    }

    private static void confirmPicker() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handler posts its work, so the looper is idled before tv_city is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void certifiedOrderShowsItsCertificateAndTakesTheMailingAddress() {
        signIn();
        String id = certifiedOrder();
        Intent intent = certificateIntent(id);
        // 0 means no mailing address is saved for this order yet; the read-only test expects 1.
        assertEquals(0, intent.getIntExtra("resutlOk", -1));
        AddressActivity a = launch(AddressActivity.class, intent);
        assertEquals("北京音乐考级委员会", text(a, R.id.tv_comity));
        assertEquals("钢琴 钢琴一级", text(a, R.id.tv_subject));
        // The date shown is the order's inspectionEndDate as the backend returns it, compared
        // verbatim.
        assertEquals(backend.orderDetail(id).get("inspectionEndDate"), text(a, R.id.tv_time));
        a.findViewById(R.id.iv_cert).performClick();
        assertEquals(CERT, waitForStart(a, ImageActivity.class).getStringExtra("url"));

        List<NumberPicker> wheels = openPicker(a);
        // With no saved address the picker opens on 山东省 青岛市 市北区, and confirming joins the three
        // names with "-".
        assertEquals("山东省 青岛市 市北区", shownOn(wheels.get(0)) + " " + shownOn(wheels.get(1)) + " " + shownOn(wheels.get(2)));
        confirmPicker();
        assertEquals("山东省-青岛市-市北区", text(a, R.id.tv_city));
        field(a, R.id.et_name).setText("张三");
        field(a, R.id.et_phone).setText("13900001111");
        // Leading and trailing spaces are typed on purpose: the backend must receive the address
        // trimmed, as "辽宁路100号".
        field(a, R.id.et_address).setText(" 辽宁路100号 ");
        assertTrue(a.findViewById(R.id.btn_submit).isEnabled());
        a.findViewById(R.id.btn_submit).performClick();
        waitForDialog(R.id.dialog_content, "提交后邮寄地址无法修改，请确保邮寄地址正确之后再提交。")
                .findViewById(R.id.dialog_confirm).performClick();
        // The activity closes itself after the backend accepts the address, so waiting for
        // isFinishing also waits for the submit call to answer.
        waitFor(a::isFinishing);
        Map<String, String> want = new LinkedHashMap<>();
        want.put("address", "辽宁路100号");
        want.put("city", "山东省-青岛市-市北区");
        want.put("name", "张三");
        want.put("orderId", id);
        want.put("phone", "13900001111");
        // Exactly these five fields reach the backend; the map equality also fails on any extra
        // key.
        assertEquals(want, backend.mailing(id));
        // Saving the mailing address moves the order from status 6 to 7.
        assertEquals(7, backend.orderStatus(id));
    }

    @Test
    public void areaPickerFollowsTheWheelsAndReopensOnThePickedArea() {
        signIn();
        AddressActivity a = launch(AddressActivity.class, certificateIntent(certifiedOrder()));
        List<NumberPicker> wheels = openPicker(a);
        turn(wheels.get(0), "广东省");
        assertEquals("广州市", shownOn(wheels.get(1)));
        turn(wheels.get(1), "深圳市");
        // The county wheel feeds no other wheel, so setting its value without the listener is
        // enough; confirming reads the wheels' current values, as 广东省-深圳市-南山区 below shows.
        wheels.get(2).setValue(java.util.Arrays.asList(wheels.get(2).getDisplayedValues()).indexOf("南山区"));
        confirmPicker();
        assertEquals("广东省-深圳市-南山区", text(a, R.id.tv_city));

        // Reopening starts on the area picked last time rather than the default one.
        wheels = openPicker(a);
        assertEquals("广东省 深圳市 南山区", shownOn(wheels.get(0)) + " " + shownOn(wheels.get(1)) + " " + shownOn(wheels.get(2)));
    }

    @Test
    public void submitWaitsForAMobileNumberAndARealName() {
        signIn();
        AddressActivity a = launch(AddressActivity.class, certificateIntent(certifiedOrder()));
        // Accepting the default area leaves the button to depend on name, phone and address alone.
        openPicker(a);
        confirmPicker();
        View submit = a.findViewById(R.id.btn_submit);
        field(a, R.id.et_address).setText("辽宁路100号");
        // A one-character name shows the name field's error.
        field(a, R.id.et_name).setText("张");
        assertTrue(field(a, R.id.et_name).isErroShowing());
        field(a, R.id.et_name).setText("张三");
        // Ten digits, and eleven digits not starting with 1: each keeps submit disabled and shows
        // the phone error text.
        for (String wrong : new String[]{"1390000111", "23900001111"}) {
            field(a, R.id.et_phone).setText(wrong);
            assertFalse(wrong, submit.isEnabled());
            assertEquals("手机号码输入错误", text(a.findViewById(R.id.et_phone), R.id.tv_erro));
        }
        field(a, R.id.et_phone).setText("13900001111");
        assertFalse(field(a, R.id.et_phone).isErroShowing());
        assertTrue(submit.isEnabled());
    }

    @Test
    public void mailedOrderShowsTheSavedAddressReadOnly() {
        signIn();
        String id = certifiedOrder();
        // The saved address is a JSON string with the same five fields the submit sends.
        student(AutoConfigDataRepository.getInstance().setAddressDetail("{\"address\":\"辽宁路100号\",\"city\":\"山东省-青岛市-市北区\","
                + "\"name\":\"张三\",\"orderId\":\"" + id + "\",\"phone\":\"13900001111\"}"));
        Intent intent = certificateIntent(id);
        // A saved address changes the intent: the flag becomes 1 and the certificate URL is passed
        // along with it.
        assertEquals(1, intent.getIntExtra("resutlOk", -1));
        assertEquals(CERT, intent.getStringExtra("certUrl"));
        AddressActivity a = launch(AddressActivity.class, intent);
        // The fields fill only after the saved address loads, so the test waits on the name before
        // reading the rest.
        waitFor(() -> "张三".contentEquals(field(a, R.id.et_name).getText()));
        assertEquals("13900001111", field(a, R.id.et_phone).getText().toString());
        assertEquals("山东省-青岛市-市北区", text(a, R.id.tv_city));
        assertEquals("辽宁路100号", field(a, R.id.et_address).getText().toString());
        assertFalse(shown(a, R.id.btn_submit));
        // In a NewEditText the typing happens in its inner R.id.et view, so that view is the one
        // checked for being disabled.
        assertFalse(a.findViewById(R.id.et_name).findViewById(R.id.et).isEnabled());
        ShadowAlertDialog.reset();
        a.findViewById(R.id.li_city).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Tapping the area row on a mailed order opens no picker dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
