package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.DatePicker;

import com.calnofen.evaluationcloud.ui.activity.ExamApplyActivity;
import com.calnofen.evaluationcloud.ui.activity.StudentInfoActivity;
import com.calnofen.evaluationcloud.ui.weight.NewEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class StudentInfoActivityTest extends ApplyTestBase {

    @Test
    public void studentDetailsReachTheApplication() throws Exception {
        ExamApplyActivity apply = openApply();
        StudentInfoActivity s = enterStudent(apply, "李小明");
        assertEquals(PHONE, ((NewEditText) s.findViewById(R.id.et_phone)).getText().toString());
        assertEquals("男", text(apply, R.id.tv_gender));
        assertEquals("中国", text(apply, R.id.tv_county));
        assertEquals("汉族", text(apply, R.id.tv_nation));
        assertEquals("身份证号码:", text(apply, R.id.tcardi));
        assertEquals("110101201205010011", text(apply, R.id.tv_cardi));
        assertEquals("2012.05.01", text(apply, R.id.tv_birthday));
        File photo = s.getFile();
        assertTrue(photo.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath() + "/Pic/"));
        assertTrue(photo.length() > 0);
        assertEquals(photo.getPath(), apply.getStudentInfoEntity().getPictureUrl());
        assertEquals(PHONE, apply.getStudentInfoEntity().getPhone());
        assertFalse(apply.findViewById(R.id.btn_pay).isEnabled());
    }

    @Test
    public void identityChecksFollowTheNationalityAndTheBirthdayPicker() {
        signIn();
        StudentInfoActivity s = launch(StudentInfoActivity.class, new Intent());
        NewEditText id = s.findViewById(R.id.et_id);
        s.findViewById(R.id.const2).performClick();
        pick("中国");
        id.setText("110101201299990011");
        assertTrue(id.isErroShowing());
        assertEquals("身份证号码输入错误", ((android.widget.TextView) id.findViewById(R.id.tv_erro)).getText().toString());
        id.setText("11010119991231002X");
        assertFalse(id.isErroShowing());
        assertEquals("1999.12.31", text(s, R.id.tvbirthday));
        id.setText("1101011999123100");
        assertEquals("", text(s, R.id.tvbirthday));

        s.findViewById(R.id.container4).performClick();
        pickDate(2011, 2, 9);
        assertEquals("2011.03.09", text(s, R.id.tvbirthday));

        s.findViewById(R.id.const2).performClick();
        pick("美国");
        assertEquals("护照", text(s, R.id.tvcardid));
        assertEquals("其他", text(s, R.id.tvnation));
        ShadowDialog.reset();
        s.findViewById(R.id.container3).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        id.setText("E1");
        assertEquals("护照输入错误", ((android.widget.TextView) id.findViewById(R.id.tv_erro)).getText().toString());
        id.setText("E12345678");
        assertFalse(id.isErroShowing());
        assertFalse(s.findViewById(R.id.btn_next).isEnabled());
    }

    private static void pickDate(int year, int month, int day) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.dp_date)).updateDate(year, month, day);
        d.findViewById(R.id.tv_date_confirm).performClick();
    }
}
