/*
 * Stand-in for the uni-app runtime (DCloud), which is not available here: only what the plug-ins call.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.AbstractMap;
import java.util.Map;

/** 组件基类：宿主调用 createView() 把组件的视图放到页面上 */
public abstract class UniComponent<T extends View> {
    public UniSDKInstance mUniSDKInstance;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
        instance.register(this);
    }

    protected void onCreate() {
    }

    protected abstract T initComponentHostView(Context context);

    /** 创建组件视图（宿主调用） */
    public T createView() {
        T host = initComponentHostView(mUniSDKInstance.getContext());
        onCreate();
        return host;
    }

    /** 向页面上的组件触发事件 */
    public void fireEvent(String type, Map<String, Object> params) {
        // The uni-app runtime delivers this event to the page's handler; this stub only appends it
        // to the instance's events.
        mUniSDKInstance.events.add(new AbstractMap.SimpleEntry<>(type, params));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }
}
