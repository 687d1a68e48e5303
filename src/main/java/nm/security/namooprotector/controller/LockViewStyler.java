/*
 * Reads lock-screen theme values from the "NewTheme" section of ActivationManager, falls back to
 * built-in defaults, and applies them to the views inside a lock panel. A string value is either a
 * color in #AARRGGBB form or a file path containing "/", and each background takes one of these
 * two forms. Sizes and offsets come from integer keys. applyTheme looks up each view by id, then
 * sets backgrounds, text colors, text sizes and positions. In preview mode it also sets the
 * ThemeActivity's bar styling from the base background.
 */
package nm.security.namooprotector.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ssomai.android.scalablelayout.ScalableLayout;

import java.io.File;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.widget.MaterialLockView;
import nm.security.namooprotector.ui.ThemeActivity;

public class LockViewStyler {
    Context context;
    /**
     * Backing store for every theme key; all reads and writes use the "NewTheme" section with the
     * key name as given.
     */
    ActivationManager themeStore;
    public  LockViewStyler(Context context){
        this.context = context;
        themeStore = new ActivationManager(context);
    }

    /**
     * Computes perceived luminance as 0.299 R + 0.587 G + 0.114 B, divides it by 255 and subtracts
     * the result from one; a darkness of 0.5 or more counts as dark. For #ff3e3e3e each channel is
     * 62, so darkness is 1 - 62/255 ≈ 0.76 and the color is dark. For #ffffffff darkness is 0, so
     * the color is light. Alpha is ignored.
     */
    private boolean isDarkColor(int color) {
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }

    /**
     * Builds a drawable from the image file at the given path; createFromPath returns null when
     * the file cannot be decoded.
     */
    private Drawable loadDrawable(String path){
        return Drawable.createFromPath(new File(path).getAbsolutePath());
    }

    /**
     * A stored 0 is treated as unset, so the default from getDefaultInt is returned instead.
     * Saving 0 therefore restores the default, and keys with no default still yield 0.
     */
    public int getThemeInt(String key){
        int defaultValue = getDefaultInt(key);
        int stored = themeStore.getInt(0, "NewTheme", key);
        if (stored != 0)
            return stored;
        return defaultValue;
    }

    public void saveThemeInt(int val, String key){
        themeStore.putInt(val, "NewTheme", key);
    }

    /**
     * Expects pnlLock to contain every view id looked up below. themeActivity is used only when
     * isPreview is true, and it may be null.
     */
    public  void  applyTheme(RelativeLayout pnlLock, boolean isPreview, ThemeActivity themeActivity){
        LinearLayout lock_base = pnlLock.findViewById(R.id.lock_base);
        LinearLayout lock_info_space = pnlLock.findViewById(R.id.lock_info_space);
        RelativeLayout lock_pad_space = pnlLock.findViewById(R.id.lock_pad_space);
        TextView lock_pin_viewer_space = pnlLock.findViewById(R.id.lock_pin_viewer_space);
        ScalableLayout lock_info_space_scalable = pnlLock.findViewById(R.id.lock_info_space_scalable);
        ScalableLayout lock_key_space_scalable = pnlLock.findViewById(R.id.lock_key_space_scalable);
        ImageView lock_app_icon_indicator = pnlLock.findViewById(R.id.lock_app_icon_indicator);
        TextView lock_app_label_indicator = pnlLock.findViewById(R.id.lock_app_label_indicator);
        TextView txtWarn = pnlLock.findViewById(R.id.lock_warn);

        Button lock_one = pnlLock.findViewById(R.id.lock_one);
        Button lock_two = pnlLock.findViewById(R.id.lock_two);
        Button lock_three = pnlLock.findViewById(R.id.lock_three);
        Button lock_four = pnlLock.findViewById(R.id.lock_four);
        Button lock_five = pnlLock.findViewById(R.id.lock_five);
        Button lock_six = pnlLock.findViewById(R.id.lock_six);
        Button lock_seven = pnlLock.findViewById(R.id.lock_seven);
        Button lock_eight = pnlLock.findViewById(R.id.lock_eight);
        Button lock_nine = pnlLock.findViewById(R.id.lock_nine);
        Button lock_zero = pnlLock.findViewById(R.id.lock_zero);
        Button lock_ok = pnlLock.findViewById(R.id.lock_ok);
        Button lock_clear_all = pnlLock.findViewById(R.id.lock_clear_all);
        MaterialLockView lock_pattern_view = pnlLock.findViewById(R.id.lock_pattern_view);
        // Each background key is applied as a solid color when it is a 9-character #AARRGGBB
        // string, and otherwise as an image when it contains "/". A value matching neither leaves
        // the view's background untouched.
        if (isColorValue(getThemeString("base_background")))
            lock_base.setBackgroundColor(Color.parseColor(getThemeString("base_background")));
        else if (isPathValue(getThemeString("base_background")))
            lock_base.setBackground(loadDrawable(getThemeString("base_background")));
        if (isColorValue(getThemeString("info_background")))
            lock_info_space.setBackgroundColor(Color.parseColor(getThemeString("info_background")));
        else if (isPathValue(getThemeString("info_background")))
            lock_info_space.setBackground(loadDrawable(getThemeString("info_background")));
        if (isColorValue(getThemeString("app_label_background")))
            lock_app_label_indicator.setBackgroundColor(Color.parseColor(getThemeString("app_label_background")));
        else if (isPathValue(getThemeString("app_label_background")))
            lock_app_label_indicator.setBackground(loadDrawable(getThemeString("app_label_background")));
        if (isColorValue(getThemeString("pad_background")))
            lock_pad_space.setBackgroundColor(Color.parseColor(getThemeString("pad_background")));
        else if (isPathValue(getThemeString("pad_background")))
            lock_pad_space.setBackground(loadDrawable(getThemeString("pad_background")));
        if (isColorValue(getThemeString("pin_viewer_background")))
            lock_pin_viewer_space.setBackgroundColor(Color.parseColor(getThemeString("pin_viewer_background")));
        else if (isPathValue(getThemeString("pin_viewer_background")))
            lock_pin_viewer_space.setBackground(loadDrawable(getThemeString("pin_viewer_background")));
        // Text color keys go straight to Color.parseColor, without the color check used for
        // backgrounds, so they must hold a color string. A path or any other value makes
        // parseColor throw IllegalArgumentException.
        lock_pin_viewer_space.setTextColor(Color.parseColor(getThemeString("pin_viewer_text_color")));
        lock_app_label_indicator.setTextColor(Color.parseColor(getThemeString("app_label_text_color")));
        txtWarn.setTextColor(Color.parseColor(getThemeString("app_label_text_color")));
        lock_one.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_two.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_three.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_four.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_five.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_six.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_seven.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_eight.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_nine.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_zero.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_ok.setTextColor(Color.parseColor(getThemeString("key_text_color")));
        lock_clear_all.setTextColor(Color.parseColor(getThemeString("key_text_color")));

        // Label size and position are in ScalableLayout scale units, not sp. The warning text is
        // moved to the same app_label_top offset as the label, and both sit at left 0.
        lock_info_space_scalable.setScale_TextSize(lock_app_label_indicator, getThemeInt("app_label_text_size"));
        lock_info_space_scalable.moveChildView(lock_app_label_indicator, 0, getThemeInt("app_label_top"));
        lock_info_space_scalable.moveChildView(txtWarn, 0, getThemeInt("app_label_top"));

        // The PIN viewer's size is not set through a ScalableLayout call, so it is applied
        // directly in sp (default 30).
        lock_pin_viewer_space.setTextSize(TypedValue.COMPLEX_UNIT_SP, getThemeInt("pin_viewer_text_size"));

        lock_key_space_scalable.setScale_TextSize(lock_one, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_two, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_three, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_four, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_five, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_six, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_seven, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_eight, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_nine, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_zero, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_ok, getThemeInt("key_text_size"));
        lock_key_space_scalable.setScale_TextSize(lock_clear_all, getThemeInt("key_text_size"));
        lock_key_space_scalable.requestLayout();

        // The icon gets left 0 and top app_icon_top, and its two remaining scale arguments are a
        // fixed 500 and app_icon_size. With the defaults, that is top 40 and size 70.
        lock_info_space_scalable.moveChildView(lock_app_icon_indicator, 0, getThemeInt("app_icon_top"), 500,
                getThemeInt("app_icon_size"));
        lock_info_space_scalable.requestLayout();
        lock_pattern_view.setPatternDotColor(getThemeString("pattern_color"));
        // Preview mode makes both panels fully opaque and fills the PIN viewer with five dots, so
        // the theme shows without real input.
        if (isPreview){
            lock_info_space.setAlpha(1);
            lock_pad_space.setAlpha(1);
            lock_pin_viewer_space.setText("•••••");
            if (themeActivity != null) {
                // A base background containing "/" is treated here as an image, and the bars are
                // set dark because there is no single color to test. Otherwise the luminance
                // result from isDarkColor decides. With the default #ffffffff the bars are set
                // light.
                if (getThemeString("base_background").contains("/")) {
                    themeActivity.setStatusBarDark(true);
                    themeActivity.setToolbarDark(true);
                    themeActivity.setNavigationBarDark(true);
                    themeActivity.setPreviewBackgroundImage(getThemeString("base_background"));
                }else {
                    // This branch parses base_background as a color, so it expects a valid color
                    // string whenever the value contains no "/".
                    themeActivity.setStatusBarDark(isDarkColor(Color.parseColor(getThemeString("base_background"))));
                    themeActivity.setToolbarDark(isDarkColor(Color.parseColor(getThemeString("base_background"))));
                    themeActivity.setNavigationBarDark(isDarkColor(Color.parseColor(getThemeString("base_background"))));
                    themeActivity.setPreviewBackgroundColor(Color.parseColor(getThemeString("base_background")));
                }
            }
        }
    }

    public void saveThemeString(String value, String key){
        themeStore.putString(value, "NewTheme", key);
    }

    /**
     * Defaults to true when nothing has been saved for "theme".
     */
    public boolean isCustomTheme(){
        return themeStore.getBoolean(true, "NewTheme", "theme");
    }

    /**
     * An empty stored string means unset, so the default from getDefaultString is used, and saving
     * "" restores that default. Keys without a default return "".
     */
    public String getThemeString(String key){
        String defaultValue = getDefaultString(key);
        String stored = themeStore.getString("", "NewTheme", key);
        if (!stored.equals(""))
            return stored;
        return defaultValue;
    }

    /**
     * These defaults are ScalableLayout scale units, except pin_viewer_text_size, which is used as
     * sp. Any other key gives 0.
     */
    public int getDefaultInt(String key){
        switch (key){
            case "key_text_size":
                return 130;
            case "app_label_text_size":
                return 35;
            case "app_label_top":
                return 120;
            case "app_icon_size":
                return 70;
            case "app_icon_top":
                return 40;
            case "pin_viewer_text_size":
                return 30;

        }
        return 0;
    }

    /**
     * Default colors use the #AARRGGBB form so they pass isColorValue. The #00ffffff entries are
     * fully transparent, so the view underneath stays visible. Unknown keys give "".
     */
    public String getDefaultString(String key){
        switch (key){
            case "base_background":
                return "#ffffffff";
            case "info_background":
                return "#00ffffff";

            case "app_label_background":
                return "#00ffffff";
            case "app_label_text_color":
                return "#ff3e3e3e";
            case "pin_viewer_background":
                return "#00ffffff";
            case "pin_viewer_text_color":
                return "#ffffffff";
            case "pad_background":
                return "#ff3e3e3e";
            case "key_text_color":
                return "#ffffffff";
            case "pattern_color":
                return "#ffffffff";
        }
        return "";
    }


    /**
     * Accepts only the 9-character #AARRGGBB form, so a 7-character #RRGGBB value fails here even
     * though Color.parseColor would accept it.
     */
    public  boolean isColorValue(String val){
        return (val.startsWith("#") && val.length()==9);
    }

    /**
     * Any slash marks a path; no check is made that the file exists.
     */
    public  boolean isPathValue(String val){
        return val.contains("/");
    }

}
