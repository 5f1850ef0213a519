/*
 * Fills a ProgressHolder with the loading indicator. The host view is made transparent and given a
 * centred 150dp container that holds a Fresco image view, which auto-plays the loading mipmap.
 */
package com.rensavia.rensavia.object.progress;

import android.net.Uri;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.rensavia.rensavia.R;

import app.ui.DeviceUtils;

public class ProgressBuilder {
    void build2(ProgressController.ProgressHolder holder) {
        // Starts transparent; ProgressController's posted runnable later applies the bg_progress
        // colour.
        holder.progressView.setBackgroundColor(ContextCompat.getColor(holder.context, android.R.color.transparent));

        holder.container = new RelativeLayout(holder.context);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(150, holder.context), DeviceUtils.dpToPx(150, holder.context));
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.progressView.addView(holder.container, containerParams);

        DraweeView<com.facebook.drawee.generic.GenericDraweeHierarchy> imageContainer = new SimpleDraweeView(holder.context);
        RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(
                DeviceUtils.dpToPx(150, holder.context),
                DeviceUtils.dpToPx(150, holder.context));
        holder.container.addView(imageContainer, imageContainerParams);
        // A res URI whose path is the resource id lets Fresco load the packaged mipmap.
        Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.loading)).build();
        com.facebook.drawee.controller.AbstractDraweeControllerBuilder dicConfig = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri);
        dicConfig.setAutoPlayAnimations(true);
        // The cast matches the builder type that Fresco.newDraweeControllerBuilder returns, and
        // its build produces the controller attached to the image view.
        imageContainer.setController(((PipelineDraweeControllerBuilder) dicConfig).build());
    }
}
