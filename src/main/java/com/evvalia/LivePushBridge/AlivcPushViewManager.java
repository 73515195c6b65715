/*
 * Exposes AlivcPushView to JS under the name "AlivcPushView" with one command, bindPusher (id 1),
 * which posts attachPusher onto the view's message queue. Both the integer and the string
 * receiveCommand overloads route to that same action, and dropping a view releases its preview
 * binding.
 */
package com.evvalia.LivePushBridge;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

public class AlivcPushViewManager extends SimpleViewManager<AlivcPushView> {
    public static final String REACT_CLASS = "AlivcPushView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected AlivcPushView createViewInstance(ThemedReactContext reactContext) {
        return new AlivcPushView(reactContext);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // Gives the integer-id overload its id, 1.
        return MapBuilder.of("bindPusher", 1);
    }

    @Override
    public void receiveCommand(AlivcPushView root, int commandId, ReadableArray args) {
        if (commandId == 1) {
            // Posting defers attachPusher to the view's UI-thread queue, after the work already
            // queued there.
            root.post(new Runnable() {
                @Override
                public void run() {
                    root.attachPusher();
                }
            });
        }
    }

    // 兼容新版本 RN 的全字符串命令格式
    @Override
    public void receiveCommand(
            @androidx.annotation.NonNull AlivcPushView view,
            @androidx.annotation.NonNull String commandId,
            @androidx.annotation.Nullable ReadableArray args) {
        // 同时匹配 "1" (整数ID形式) 和 "bindPusher" (命令名形式)
        if (commandId.equals("1") || commandId.equals("bindPusher")) {
            view.post(() -> view.attachPusher());
        }
    }

    @Override
    public void onDropViewInstance(AlivcPushView view) {
        // The preview binding is released before the base class drops the view.
        view.release();
        super.onDropViewInstance(view);
    }
}
