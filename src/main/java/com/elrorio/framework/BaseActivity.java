package com.elrorio.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elrorio.framework.util.FinishActivityManager;

/**
 * onCreate runs, in order: initDataSource(), initParams(intent extras), setContentView(bindLayout()),
 * setView(savedInstanceState), doBusiness(this).
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 0x0B01;
    private static final int GRANTED = 1;
    private static final int DENIED = 2;
    private static final int DENIED_FOREVER = 3;

    /** The application context. */
    protected Context appContext;

    private requestPermissionListener permissionListener;
    private String pendingPermission;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        initDataSource();
        initParams(getIntent().getExtras());
        setContentView(bindLayout());
        setView(savedInstanceState);
        doBusiness(this);
    }

    public void initDataSource() {
    }

    /** @param bundle the intent extras, null when there are none */
    public abstract void initParams(Bundle bundle);

    public abstract int bindLayout();

    public void setView(Bundle savedInstanceState) {
    }

    public abstract void doBusiness(Context mContext);

    /**
     * Lays the content out under a transparent status bar. Call it before setContentView.
     */
    public void setStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * @param dark true for dark status bar icons (a light status bar), false for light icons
     */
    public void setStatusBarMode(boolean dark) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public void startActivity(Class<?> clz) {
        startActivity(clz, null);
    }

    /** @param bundle becomes the started activity's intent extras */
    public void startActivity(Class<?> clz, Bundle bundle) {
        Intent intent = new Intent(this, clz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void finishAllActivity() {
        FinishActivityManager.getManager().finishAllActivity();
    }

    /**
     * Asks for one permission. The listener gets onNext once with the outcome, then onComplet. A
     * permission already granted is reported at once without asking.
     */
    public void reqeustPermission(requestPermissionListener listener, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onNext(permission, GRANTED);
            listener.onComplet();
            return;
        }
        permissionListener = listener;
        pendingPermission = permission;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionListener == null) {
            return;
        }
        // Cleared first: onNext may ask for the next permission right away.
        requestPermissionListener listener = permissionListener;
        permissionListener = null;
        if (permissions.length == 0) {
            // The request was interrupted; nothing was decided, so it may be asked again.
            listener.onNext(pendingPermission, DENIED);
        }
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int done;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                done = GRANTED;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                done = DENIED;
            } else {
                done = DENIED_FOREVER;
            }
            listener.onNext(permission, done);
        }
        listener.onComplet();
    }

    public interface requestPermissionListener {
        /**
         * @param done 1 granted; 2 denied, may be asked again; 3 denied for good ("don't ask
         *             again"), only the app settings can grant it now
         */
        void onNext(String currentPermission, int done);

        void onComplet();
    }
}
