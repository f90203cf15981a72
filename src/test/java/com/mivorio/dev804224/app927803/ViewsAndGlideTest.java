/*
 * Robolectric tests for three pieces of the app: AspectRatioImageView sizing itself from its
 * drawable within a width cap taken from a named parent, DetachingRecyclerView clearing its
 * adapter when taken off the window, and Glide finding GlideConfiguration as the only module
 * declared in the manifest.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    @Test
    public void aspectRatioImageViewFitsTheDrawableInsideTheCappedParent() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "3")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        FrameLayout parent = new FrameLayout(context);
        // The id must match the parentViewId attribute so the view can find this parent when it
        // measures.
        parent.setId(R.id.recycler);
        // The parent's width of 400 is what widthRatio scales into the cap.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        parent.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 400 by 300 drawable gives the 4:3 ratio that the expected height comes from.
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(300);
        view.setImageDrawable(drawable);

        // An AT_MOST limit of 1000 is well above the 200 cap, so the measured width shows the cap
        // and not the spec.
        int atMost = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(atMost, atMost);
        // width capped at 400 * 0.5 = 200; the 4:3 drawable then gives 200 x 150
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // A fully set up activity has a window, so views added to its content get attached.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(recycler);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item, so the adapter holds something when the view is detached.
                return 1;
            }
        });
        // Checking the attach first shows that the null adapter below comes from the detach.
        assertTrue(recycler.isAttachedToWindow());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module is expected, so any second manifest entry would fail here.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Building the Glide singleton runs the parsed modules, so this fails if the configuration
        // throws.
        assertNotNull(Glide.get(context));
    }
}
