/*
 * Stand-in for the uni-app runtime (DCloud), which is not available here: the page that the runtime shows.
 */
package io.dcloud.feature.uniapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

/** 页面：持有页面实例，把结果、权限和生命周期转给实例创建的模块和组件 */
public class UniPageActivity extends Activity {
    private UniSDKInstance mInstance;
    private FrameLayout mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = new UniSDKInstance(this);
        mRoot = new FrameLayout(this);
        setContentView(mRoot);
    }

    public UniSDKInstance getInstance() {
        return mInstance;
    }

    /** 页面的根视图，组件的视图放在这里 */
    public FrameLayout getRoot() {
        return mRoot;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInstance.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInstance.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        mInstance.onActivityDestroy();
        super.onDestroy();
    }
}
