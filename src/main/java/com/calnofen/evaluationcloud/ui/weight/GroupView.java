/*
 * A row that shows a group's name in a single TextView inflated from layout_groupview. The code
 * constructor stores the GroupVo and shows its name as a hint, so the text itself stays empty
 * until setText is called. The XML constructor sets no GroupVo, so getGroupVo returns null for
 * views built from a layout.
 */
package com.calnofen.evaluationcloud.ui.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calnofen.evaluationcloud.R;
import com.calnofen.evaluationcloud.ui.pojo.GroupVo;

public class GroupView extends ConstraintLayout {
    TextView tvName;
    View view;
    GroupVo groupVo;

    public GroupView(Context context,GroupVo groupVo) {
        super(context);
        this.groupVo = groupVo;
        view = LayoutInflater.from(context).inflate(R.layout.layout_groupview, this);
        tvName = view.findViewById(R.id.tvname);
        // The name is a placeholder shown only while the text is empty, so getText does not return
        // it.
        tvName.setHint(groupVo.getName());
    }

    public GroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = LayoutInflater.from(context).inflate(R.layout.layout_groupview, this);
        tvName = view.findViewById(R.id.tvname);
    }

    public CharSequence getText() {
        return tvName.getText();
    }

    public void setText(String text) {
        tvName.setText(text);
    }

    public GroupVo getGroupVo() {
        return groupVo;
    }
}
