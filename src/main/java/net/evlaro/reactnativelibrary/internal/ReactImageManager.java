/*
 * Exposes a Fresco-backed React Native image view to JavaScript under the name RCTImageView; React
 * calls createViewInstance for each element and then routes its src, resizeMode and borderRadius
 * props to the matching setters.
 */
package net.evlaro.reactnativelibrary.internal;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.image.ImageResizeMode;
import com.facebook.react.views.image.ReactImageView;

public class ReactImageManager extends SimpleViewManager<ReactImageView> {
    public static final String REACT_CLASS = "RCTImageView";

    /**
     * Kept from construction and handed to every view created, so all image views share one caller
     * context.
     */
    ReactApplicationContext mCallerContext;

    public ReactImageManager(ReactApplicationContext reactContext) {

        super();
        mCallerContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "src")
    public void setSrc(ReactImageView view, ReadableArray sources) {
        view.setSource(sources);
    }

    @ReactProp(name = "resizeMode")
    public void setResizeMode(ReactImageView view, String resizeMode) {
        // Maps the prop's string onto a Fresco scale type before applying it.
        view.setScaleType(ImageResizeMode.toScaleType(resizeMode));
    }

    @Override
    @ReactProp(name = "borderRadius", defaultFloat = 0f)
    public void setBorderRadius(ReactImageView view, float borderRadius) {
        view.setBorderRadius(borderRadius);
    }

    @Override
    public ReactImageView createViewInstance(ThemedReactContext context) {
        // Each view gets its own fresh Fresco controller builder.
        return new ReactImageView(context, Fresco.newDraweeControllerBuilder(), null, mCallerContext);
    }
}
