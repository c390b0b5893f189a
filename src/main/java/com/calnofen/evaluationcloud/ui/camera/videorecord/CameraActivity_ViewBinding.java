/*
 * Connects CameraActivity's view fields to views looked up by id, and sends clicks on the back and
 * record controls to the activity's onViewClicked. The constructor finds each required view, casts
 * it to the field's type and stores it on the activity. It keeps the two clickable views in its
 * own fields so their listeners can be detached later. unbind undoes all of this exactly once,
 * clearing the activity's fields and then this object's view references.
 */
package com.calnofen.evaluationcloud.ui.camera.videorecord;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnofen.evaluationcloud.R;

public class CameraActivity_ViewBinding implements Unbinder {
    /**
     * Activity that receives the views; unbind sets it to null, and that null is how a second
     * unbind call is detected.
     */
    private CameraActivity target;

    /**
     * Back-button view, held only so unbind can remove its click listener.
     */
    private View view2131296355;
    private View view2131296360;

    /**
     * Searches the activity's window decor view, so any id in the window content can be found.
     */
    public CameraActivity_ViewBinding(CameraActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public CameraActivity_ViewBinding(final CameraActivity target, View source) {
        this.target = target;

        View view;
        // If the id is missing or the view has another type, the lookup fails; the quoted text
        // names the field in that error.
        target.liContiner = Utils.findRequiredViewAsType(source, R.id.li_continer, "field 'liContiner'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'onViewClicked'");
        target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", Button.class);
        view2131296355 = view;
        // The debouncing listener ignores repeated clicks that arrive before the previous one has
        // been handled, so a quick double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_record, "field 'btnRecord' and method 'onViewClicked'");
        target.btnRecord = Utils.castView(view, R.id.btn_record, "field 'btnRecord'", RelativeLayout.class);
        view2131296360 = view;
        // Both listeners call the same onViewClicked, which has to tell back and record apart by
        // the view it receives.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
        target.tvTips = Utils.findRequiredViewAsType(source, R.id.tv_tips, "field 'tvTips'", TextView.class);
        target.ivBg = Utils.findRequiredViewAsType(source, R.id.iv_bg, "field 'ivBg'", ImageView.class);
        target.ivRestate = Utils.findRequiredViewAsType(source, R.id.iv_restate, "field 'ivRestate'", ImageView.class);
        target.tvCountDown = Utils.findRequiredViewAsType(source, R.id.tv_countdown, "field 'tvCountDown'", TextView.class);
        target.reBtn = Utils.findRequiredViewAsType(source, R.id.re_btn, "field 'reBtn'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        CameraActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.liContiner = null;
        target.btnBack = null;
        target.btnRecord = null;
        target.tvCount = null;
        target.tvTips = null;
        target.ivBg = null;
        target.ivRestate = null;
        target.tvCountDown = null;
        target.reBtn = null;

        // Listeners are detached so the views no longer keep a reference to the activity through
        // the anonymous listeners.
        view2131296355.setOnClickListener(null);
        view2131296355 = null;
        view2131296360.setOnClickListener(null);
        view2131296360 = null;
    }
}
