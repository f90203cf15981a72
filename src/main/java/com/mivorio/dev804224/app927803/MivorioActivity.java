package com.mivorio.dev804224.app927803;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of every screen: the subclass supplies its layout through setContentView(), and this class
 * puts a Toolbar above it as the action bar, with Up to the first reachable parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Called inside onCreate; the subclass sets its layout here.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass onCreate has run, so its views exist. No swatch is taken from the toolbar.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Wraps the layout in a vertical bar: the Toolbar (themed by toolbar_theme) above the content.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        toolbar = new Toolbar(toolbarTheme != 0 ? ThemeUtils.getThemeContext(this, toolbarTheme) : this);
        toolbar.setBackgroundColor(ThemeUtils.getColor(this, R.attr.colorPrimary));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View content = LayoutInflater.from(this).inflate(layoutResID, root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);
        setSupportActionBar(toolbar);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means "none" for either colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Ad reload hook; the ad stand-in loads nothing.
     */
    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ReachabilityChecker.findReachable(this);
            if (parent != null) {
                Intent up = new Intent().setClassName(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a parent screen named by getParentClassNamesArray() exists and can be started.
     * Holds no Activity, so one checker can be shared by all instances of a screen.
     */
    public static class ReachabilityChecker {
        public boolean isReachable(Activity activity, String variant) {
            return findReachable(activity) != null;
        }

        static String findReachable(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (Exception e) {
                    // not in this build: try the next one
                }
            }
            return null;
        }
    }
}
