/*
 * Stand-in for the uni-app runtime (DCloud), which is not available here: only what the plug-ins call.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.content.Intent;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 页面实例：持有页面的 Context，把宿主的回调转给它创建的模块和组件 */
public class UniSDKInstance {
    private final Context mContext;
    private final List<Object> mChildren = new ArrayList<>();
    /** 已触发的事件（事件名, 参数），由扮演页面的一方读取 */
    public final List<Map.Entry<String, Map<String, Object>>> events = new ArrayList<>();

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** 创建模块：设置实例并登记，之后的页面回调会转给它 */
    public <M extends UniModule> M createModule(M module) {
        module.mUniSDKInstance = this;
        register(module);
        return module;
    }

    public void register(Object child) {
        mChildren.add(child);
    }

    /**
     * In the uni-app runtime this call delivers the event to the page's global event listeners;
     * this stub only appends it to events and notifies no one.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        events.add(new AbstractMap.SimpleEntry<>(eventName, params));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Object child : new ArrayList<>(mChildren)) {
            if (child instanceof UniModule) ((UniModule) child).onActivityResult(requestCode, resultCode, data);
            else ((UniComponent<?>) child).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Object child : new ArrayList<>(mChildren)) {
            if (child instanceof UniModule) ((UniModule) child).onRequestPermissionsResult(requestCode, permissions, grantResults);
            else ((UniComponent<?>) child).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResume() {
        for (Object child : mChildren) {
            if (child instanceof UniComponent) ((UniComponent<?>) child).onActivityResume();
        }
    }

    public void onActivityPause() {
        for (Object child : mChildren) {
            if (child instanceof UniComponent) ((UniComponent<?>) child).onActivityPause();
        }
    }

    public void onActivityDestroy() {
        for (Object child : mChildren) {
            if (child instanceof UniModule) ((UniModule) child).onActivityDestroy();
            else ((UniComponent<?>) child).onActivityDestroy();
        }
    }
}
