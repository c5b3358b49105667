package com.quaderio.kicauan_pleci_gacor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through the {@link #setContentView()} hook,
 * shows the action bar with the screen's title and colours, and offers up navigation to the
 * screen's parent.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells which platform features a screen may use. */
    public static class FeatureChecker {
        /** "material" is the Material design of Android 5.0 and higher. */
        public boolean isEnabled(Context context, String feature) {
            return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
            } else {
                actionBar.hide();
            }
        }
        // Ads load once the screen is up.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    /** Colours the toolbar once the screen has its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int foreground = toolbarTheme != 0 ? ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme)) : -1;
        if (background == 0) {
            background = -1;
        } else if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(background));
        }
        onToolbarSwatchReady(background, foreground);
    }

    /** Lays out the screen; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Told the toolbar's background and foreground colours; -1 when the theme has none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Loads the screen's ads, once it is up. */
    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The class names of the screens that up navigation leads to, nearest first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The screen has inflated its menu; the base adds nothing and shows it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home && parents.length > 0) {
            Intent intent = new Intent().setClassName(this, parents[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen hands to its next instance across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
