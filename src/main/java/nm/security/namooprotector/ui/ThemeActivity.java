/*
 * Lets the user edit the lock-screen theme against a live preview. Tapping a preview element opens
 * an animated popup, and its controls (a background chooser, a color button and two seek bars) are
 * each tied to a key stored through LockViewStyler. Every committed change is saved under its key,
 * then refreshThemePreview reapplies the stored theme onto inflateLayout. A background image takes
 * two steps, a gallery pick and then a crop, and pendingImageSlot carries the target key from the
 * first activity result to the second. A popup menu handles activation, backup, restore, reset and
 * a theme store page, and the back key closes an open popup before it closes the activity.
 */
package nm.security.namooprotector.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.base.animation.HeightAnimation;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.BackupManager;
import nm.security.namooprotector.controller.LockModeManager;
import nm.security.namooprotector.controller.LockViewStyler;
import nm.security.namooprotector.controller.PinManager;
import nm.security.namooprotector.controller.ViewAnimator;

/**
 * Holds the editor screen, its managers and the two values shared between asynchronous callbacks:
 * the color chosen in a picker dialog and the background slot awaiting a crop result.
 */
public class ThemeActivity extends BaseActivity {
    /**
     * The preview container. It is scaled down to 0.5 while the editor popup is open and back to
     * 0.7 when the popup closes.
     */
    @BindView(R.id.theme_viewer) RelativeLayout themeViewer;
    /**
     * The layout the stored theme is applied to by refreshThemePreview.
     */
    @BindView(R.id.theme_inflate_layout) RelativeLayout inflateLayout;
    /**
     * The editor popup. Its alpha doubles as the open flag: onKeyDown treats an alpha of exactly
     * 1.0 as open.
     */
    @BindView(R.id.theme_popup) ScrollView popupMenu;

    /**
     * These four spaces are switched by updateLayoutMode so that only the pin or only the pattern
     * controls show, in both the preview and the editor.
     */
    @BindView(R.id.editor_pattern_space) LinearLayout editorPatternLayout;
    @BindView(R.id.editor_pin_space) LinearLayout editorPinLayout;
    @BindView(R.id.lock_pattern_space) LinearLayout patternLayout;
    @BindView(R.id.lock_pin_space) LinearLayout pinLayout;

    /**
     * The preview background view that setPreviewBackgroundColor and setPreviewBackgroundImage
     * paint.
     */
    @BindView(R.id.theme_base) RelativeLayout themeBase;
    /**
     * Toolbar views whose colors and icon are switched between light and dark by setToolbarDark.
     */
    @BindView(R.id.theme_menu) ImageButton menu;
    @BindView(R.id.theme_title_a) TextView titleA;
    @BindView(R.id.theme_title_b) TextView titleB;
    @BindView(R.id.theme_description) TextView description;

    /**
     * Managers created once in initManagers. Every editor action goes through themeSettings for
     * reading and saving theme values.
     */
    LockModeManager lockModeManager;
    ViewAnimator viewAnimator;
    PinManager pinManager;
    ActivationManager activationManager;
    LockViewStyler themeSettings;
    BackupManager themeBackupManager;
    /**
     * Written by the picker's change listener and read by the picker's OK button. showColorPicker
     * resets it to the starting color each time a dialog opens.
     */
    int selectedColor;
    /**
     * The request code (1 to 5) of the last gallery pick. It is set when the pick returns and read
     * when the crop result returns, to decide which background key receives the cropped image
     * path.
     */
    int pendingImageSlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme);

        // Views must be bound before updateLayoutMode touches them, and the managers must exist
        // before the preview is drawn and the activator check runs.
        ButterKnife.bind(this);
        initManagers();
        updateLayoutMode();
        refreshThemePreview();
        showActivatorDialog();
    }

    /**
     * Resets the two shared callback values to 0 and builds one instance of each manager for this
     * activity.
     */
    public void initManagers() {
        selectedColor = 0;
        pendingImageSlot = 0;

        pinManager = new PinManager(this);
        activationManager = new ActivationManager(this);
        themeSettings = new LockViewStyler(this);
        lockModeManager = new LockModeManager(this);
        viewAnimator = new ViewAnimator();
        themeBackupManager = new BackupManager(this);
    }

    /**
     * Chooses pin or pattern views from the lock type that lockModeManager reports for argument 1.
     * The preview hides the unused mode with INVISIBLE, so it keeps its space, while the editor
     * uses GONE, so it collapses. Any value other than "pin" or "pat" leaves every visibility as
     * it was.
     */
    public void updateLayoutMode() {
        switch (lockModeManager.getLockType(1)) {
            case "pin":
                pinLayout.setVisibility(View.VISIBLE);
                patternLayout.setVisibility(View.INVISIBLE);
                editorPinLayout.setVisibility(View.VISIBLE);
                editorPatternLayout.setVisibility(View.GONE);
                break;

            case "pat":
                pinLayout.setVisibility(View.INVISIBLE);
                patternLayout.setVisibility(View.VISIBLE);
                editorPinLayout.setVisibility(View.GONE);
                editorPatternLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Redraws the whole preview from the stored values. Each save in this class is followed by
     * this call, so the preview always shows what was just written.
     */
    public void refreshThemePreview() {
        themeSettings.applyTheme(inflateLayout, true, this);
    }
    /**
     * Light means a translucent white (alpha 0xaa); otherwise the same alpha over black is used.
     */
    public void setDescriptionColor(boolean isLight) {
        if (isLight)
            description.setTextColor(0xaaffffff);
        else
            description.setTextColor(0xaa000000);
    }
    /**
     * Both title lines get the same translucent white or black, matching setDescriptionColor.
     */
    public void setTitleColors(boolean isLight) {
        if (isLight) {
            titleA.setTextColor(0xaaffffff);
            titleB.setTextColor(0xaaffffff);
        } else {
            titleA.setTextColor(0xaa000000);
            titleB.setTextColor(0xaa000000);
        }
    }
    /**
     * Picks the white menu icon for light content and the black one otherwise.
     */
    public void setMenuIcon(boolean isLight) {
        if (isLight)
            menu.setImageResource(R.drawable.menu);
        else
            menu.setImageResource(R.drawable.menu_black);
    }
    /**
     * A dark preview background gets the light title, description and menu icon.
     */
    public void setToolbarDark(boolean dark) {
        setTitleColors(dark);
        setDescriptionColor(dark);
        setMenuIcon(dark);
    }
    /**
     * A dark background needs light status-bar icons, so the light-bar flag that setFullscreenUi
     * sets is cleared; a light background sets it again. The flag exists from API 23.
     */
    public void setStatusBarDark(boolean dark) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            if (dark)
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            else
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    /**
     * The same for the navigation bar, whose light flag exists from API 26.
     */
    public void setNavigationBarDark(boolean dark) {
        if (Build.VERSION.SDK_INT >= 26) {
            View decor = getWindow().getDecorView();
            if (dark)
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            else
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Shown only while isCustomTheme is false. The dialog cannot be dismissed by back or an
     * outside tap, so the user must either activate the custom theme by storing the NewTheme flag
     * as true, or leave the editor through finish.
     */
    public void showActivatorDialog() {
        if (!themeSettings.isCustomTheme()) {
            View dialogView = getLayoutInflater().inflate(R.layout.theme_activator_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.theme_java_activate_dialog_activate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    activationManager.putBoolean(true, "NewTheme", "theme");
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.show();
        }
    }
    /**
     * Opens the popup by fading it in, growing its height from 1 to 250 over 450 ms and shrinking
     * the preview to half scale. It then fills the popup for the given element key. Each branch
     * sets all four chooser rows visible or GONE and wires only the visible controls to their
     * theme keys. For example, "app_label" shows all four rows, bound to its background, text
     * color, text size and top margin, while "pattern" shows only the color row. An unknown key
     * runs the animation but leaves the rows as the previous call left them.
     */
    public void showEditorPopup(View view, String target) {
        viewAnimator.fade(popupMenu, 1.0f, 450, 0);
        HeightAnimation viewAnim = new HeightAnimation(popupMenu, 1, 250);
        viewAnim.setInterpolator(new FastOutSlowInInterpolator());
        viewAnim.setDuration(450);
        popupMenu.startAnimation(viewAnim);
        viewAnimator.scale(themeViewer, 0.5f, 450, 0);

        LinearLayout backgroundChooser = findViewById(R.id.theme_popup_background_chooser);
        LinearLayout colorChooser = findViewById(R.id.theme_popup_color_chooser);
        LinearLayout seekbarChooserA = findViewById(R.id.theme_popup_seekbar_a_chooser);
        LinearLayout seekbarChooserB = findViewById(R.id.theme_popup_seekbar_b_chooser);

        TextView themeTitle = findViewById(R.id.theme_popup_element);
        TextView backgroundChooserText = findViewById(R.id.theme_popup_background_chooser_text);
        TextView colorChooserText = findViewById(R.id.theme_popup_color_chooser_text);
        TextView seekbarChooserTextA = findViewById(R.id.theme_popup_seekbar_a_chooser_text);
        TextView seekbarChooserTextB = findViewById(R.id.theme_popup_seekbar_b_chooser_text);

        Button backgroundChooserViewer = findViewById(R.id.theme_popup_background_chooser_viewer);
        Button colorChooserViewer = findViewById(R.id.theme_popup_color_chooser_viewer);
        SeekBar seekbarChooserViewerA = findViewById(R.id.theme_popup_seekbar_a_chooser_viewer);
        SeekBar seekbarChooserViewerB = findViewById(R.id.theme_popup_seekbar_b_chooser_viewer);

        // The control lookups are repeated on every call because the popup's rows are reused
        // across elements, and each opening rebinds their listeners to the new keys.
        if (target.equals("base")) {
            themeTitle.setText(R.string.theme_java_element_background_layout);

            backgroundChooser.setVisibility(View.VISIBLE);
            colorChooser.setVisibility(View.GONE);
            seekbarChooserA.setVisibility(View.GONE);
            seekbarChooserB.setVisibility(View.GONE);

            backgroundChooserText.setText(R.string.theme_java_element_background);

            setupBackgroundButton(backgroundChooserViewer, "base_background");
        } else if (target.equals("info")) {
            themeTitle.setText(R.string.theme_java_element_info_layout);

            backgroundChooser.setVisibility(View.VISIBLE);
            colorChooser.setVisibility(View.GONE);
            seekbarChooserA.setVisibility(View.GONE);
            seekbarChooserB.setVisibility(View.GONE);

            backgroundChooserText.setText(R.string.theme_java_element_info_background);

            setupBackgroundButton(backgroundChooserViewer, "info_background");
        } else if (target.equals("app_label")) {
            themeTitle.setText(R.string.theme_java_element_app_label_layout);

            backgroundChooser.setVisibility(View.VISIBLE);
            colorChooser.setVisibility(View.VISIBLE);
            seekbarChooserA.setVisibility(View.VISIBLE);
            seekbarChooserB.setVisibility(View.VISIBLE);

            backgroundChooserText.setText(R.string.theme_java_element_app_label_background);
            colorChooserText.setText(R.string.theme_java_element_app_label_color);
            seekbarChooserTextA.setText(R.string.theme_java_element_app_label_size);
            seekbarChooserTextB.setText(R.string.theme_java_element_app_label_margin_top);

            setupBackgroundButton(backgroundChooserViewer, "app_label_background");
            setupColorButton(colorChooserViewer, "app_label_text_color");
            setupSeekBar(seekbarChooserViewerA, "app_label_text_size");
            setupSeekBar(seekbarChooserViewerB, "app_label_top");
        } else if (target.equals("app_icon")) {
            themeTitle.setText(R.string.theme_java_element_app_icon);

            backgroundChooser.setVisibility(View.GONE);
            colorChooser.setVisibility(View.GONE);
            seekbarChooserA.setVisibility(View.VISIBLE);
            seekbarChooserB.setVisibility(View.VISIBLE);

            seekbarChooserTextA.setText(R.string.theme_java_element_app_icon_size);
            seekbarChooserTextB.setText(R.string.theme_java_element_app_icon_margin_top);

            setupSeekBar(seekbarChooserViewerA, "app_icon_size");
            setupSeekBar(seekbarChooserViewerB, "app_icon_top");
        } else if (target.equals("pin_viewer")) {
            themeTitle.setText(R.string.theme_java_element_pin_viewer_layout);

            backgroundChooser.setVisibility(View.VISIBLE);
            colorChooser.setVisibility(View.VISIBLE);
            seekbarChooserA.setVisibility(View.VISIBLE);
            seekbarChooserB.setVisibility(View.GONE);

            backgroundChooserText.setText(R.string.theme_java_element_pin_viewer_background);
            colorChooserText.setText(R.string.theme_java_element_pin_color);
            seekbarChooserTextA.setText(R.string.theme_java_element_pin_size);

            setupBackgroundButton(backgroundChooserViewer, "pin_viewer_background");
            setupColorButton(colorChooserViewer, "pin_viewer_text_color");
            setupSeekBar(seekbarChooserViewerA, "pin_viewer_text_size");
        } else if (target.equals("pad")) {
            themeTitle.setText(R.string.theme_java_element_pad_layout);

            backgroundChooser.setVisibility(View.VISIBLE);
            colorChooser.setVisibility(View.GONE);
            seekbarChooserA.setVisibility(View.GONE);
            seekbarChooserB.setVisibility(View.GONE);

            backgroundChooserText.setText(R.string.theme_java_element_pad_background);

            setupBackgroundButton(backgroundChooserViewer, "pad_background");
        } else if (target.equals("key")) {
            themeTitle.setText(R.string.theme_java_element_key);

            backgroundChooser.setVisibility(View.GONE);
            colorChooser.setVisibility(View.VISIBLE);
            seekbarChooserA.setVisibility(View.VISIBLE);
            seekbarChooserB.setVisibility(View.GONE);

            colorChooserText.setText(R.string.theme_java_element_key_color);
            seekbarChooserTextA.setText(R.string.theme_java_element_key_size);

            setupColorButton(colorChooserViewer, "key_text_color");
            setupSeekBar(seekbarChooserViewerA, "key_text_size");
        } else if (target.equals("pattern")) {
            themeTitle.setText(R.string.theme_java_element_pattern);

            backgroundChooser.setVisibility(View.GONE);
            colorChooser.setVisibility(View.VISIBLE);
            seekbarChooserA.setVisibility(View.GONE);
            seekbarChooserB.setVisibility(View.GONE);

            colorChooserText.setText(R.string.theme_java_element_pattern_color);

            setupColorButton(colorChooserViewer, "pattern_color");
        }
    }

    /**
     * Paints the button as a rounded swatch of the stored color with a thin grey border, and opens
     * the picker on click. The stored value for the key must be a string that Color.parseColor
     * accepts.
     */
    public void setupColorButton(final Button button, final String theme) {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(Color.parseColor(themeSettings.getThemeString(theme)));
        gradient.setCornerRadius(100);
        gradient.setStroke(1, 0xff787878);
        button.setBackground(gradient);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(button, theme);
            }
        });
    }

    /**
     * Builds a picker dialog whose saturation/value and opacity bars feed one ColorPicker,
     * starting from the stored color. OK saves the chosen color, the neutral button saves the
     * key's default value, and cancel saves nothing. Both saving buttons repaint the calling
     * button, clear any text on it (such as the image label a background button may carry) and
     * refresh the preview.
     */
    public void showColorPicker(final Button button, final String theme) {
        View dialogView = getLayoutInflater().inflate(R.layout.theme_color_picker, null);
        ColorPicker picker = dialogView.findViewById(R.id.theme_color_picker_bar);
        SVBar svBar = dialogView.findViewById(R.id.theme_sv_bar);
        OpacityBar opacityBar = dialogView.findViewById(R.id.theme_opacity_bar);
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);

        // Opaque white is used when the stored value is not a color, for example an image path,
        // since Color.parseColor would reject such a value.
        int oldColor = Color.WHITE;
        if (themeSettings.isColorValue(themeSettings.getThemeString(theme))) {
            oldColor = Color.parseColor(themeSettings.getThemeString(theme));
        }

        // Starting from the old color means pressing OK without touching the wheel saves the
        // current color again rather than a leftover value from an earlier dialog.
        selectedColor = oldColor;

        // Showing the old color in the center lets the user compare the new choice against it
        // before saving.
        picker.setShowOldCenterColor(true);
        picker.setOldCenterColor(oldColor);
        picker.setColor(oldColor);
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                selectedColor = color;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                GradientDrawable gradient = new GradientDrawable();
                gradient.setColor(selectedColor);
                gradient.setCornerRadius(100);
                gradient.setStroke(1, 0xff787878);
                button.setBackground(gradient);
                button.setText("");

                // All eight hex digits are kept, so an alpha under 0x10 stays in the #AARRGGBB form
                // that Color.parseColor and isColorValue read. Fully transparent black is stored as
                // transparent white "#00ffffff" instead. An opaque red, 0xffff0000, is saved as
                // "#ffff0000".
                String finalColor = String.format("#%08x", selectedColor);
                if (finalColor.equals("#00000000")) finalColor = "#00ffffff";
                themeSettings.saveThemeString(finalColor, theme);
                refreshThemePreview();
            }
        });
        // The default string is parsed with Color.parseColor, so it must be a color value for
        // every key whose picker is opened.
        builder.setNeutralButton(R.string.theme_java_color_dialog_default, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                GradientDrawable gradient = new GradientDrawable();
                gradient.setColor(Color.parseColor(themeSettings.getDefaultString(theme)));
                gradient.setCornerRadius(100);
                gradient.setStroke(1, 0xff787878);
                button.setBackground(gradient);
                button.setText("");
                themeSettings.saveThemeString(themeSettings.getDefaultString(theme), theme);
                refreshThemePreview();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        builder.show();
    }

    /**
     * Maps a stored integer to a bar as progress = stored - offset, with bar max = maxRange -
     * offset, and saves progress + offset. For key_text_size (offset 90, range 170) the bar max is
     * 80, a stored 120 shows as 30, and moving the thumb to 50 saves 140. Keys not listed get a
     * maximum of 0.
     */
    public void setupSeekBar(final SeekBar bar, final String theme) {
        int offset = 0;
        int maxRange = 100;
        switch (theme) {
            case "app_label_text_size":
                maxRange = 60;
                break;
            case "app_icon_size":
                maxRange = 100;
                break;
            case "pin_viewer_text_size":
                maxRange = 60;
                break;
            case "app_label_top":
                maxRange = 140;
                break;
            case "app_icon_top":
                maxRange = 100;
                break;
            case "key_text_size":
                offset = 90;
                maxRange = 170;
                break;
            default:
                maxRange = 0;
                break;
        }

        // The offset is copied into a final local so the anonymous listener can read it.
        final int finalOffset = offset;
        // The bar's own progress is saved when the touch ends, so a touch that ends without
        // moving the thumb writes the stored value back unchanged.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                themeSettings.saveThemeInt(seekBar.getProgress() + finalOffset, theme);
                refreshThemePreview();
            }
        });

        // The listener is attached before these calls, but it saves only when a touch stops, so
        // setting the max and progress here writes nothing. The max is set first so the new
        // progress is not clamped to the bar's earlier maximum, and a stored value below the
        // offset shows as 0.
        bar.setMax(maxRange - offset);
        bar.setProgress(themeSettings.getThemeInt(theme) - offset);
    }

    /**
     * Shows the current background value in one of three ways: an image path gives a white swatch
     * labelled as an image, a color value gives a swatch of that color, and anything else gives a
     * white swatch with the unknown label. A click then offers a choice of image or color. An
     * image choice starts the gallery pick with the slot code for this key, and a color choice
     * opens the same picker the color buttons use.
     */
    public void setupBackgroundButton(final Button button, final String theme) {
        if (themeSettings.isPathValue(themeSettings.getThemeString(theme))) {
            GradientDrawable gradient = new GradientDrawable();
            gradient.setColor(0xffffffff);
            gradient.setCornerRadius(100);
            gradient.setStroke(1, 0xff787878);
            button.setBackground(gradient);
            button.setText(R.string.theme_java_background_option_image);
        } else if (themeSettings.isColorValue(themeSettings.getThemeString(theme))) {
            GradientDrawable gradient = new GradientDrawable();
            gradient.setColor(Color.parseColor(themeSettings.getThemeString(theme)));
            gradient.setCornerRadius(100);
            gradient.setStroke(1, 0xff787878);
            button.setBackground(gradient);
            button.setText("");
        } else {
            GradientDrawable gradient = new GradientDrawable();
            gradient.setColor(0xffffffff);
            gradient.setCornerRadius(100);
            gradient.setStroke(1, 0xff787878);
            button.setBackground(gradient);
            button.setText(R.string.theme_java_background_option_unknown);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence options[] = {getString(R.string.theme_java_background_option_image), getString(R.string.theme_java_background_option_color)};

                AlertDialog.Builder builder = new AlertDialog.Builder(ThemeActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is matched by its label text rather than by position, so the
                        // order of the options array can change freely.
                        if (options[which].equals(getString(R.string.theme_java_background_option_image))) {
                            // Slot codes 1 to 5 become the gallery request code and map back to
                            // these same keys in onActivityResult, so both mappings must change
                            // together.
                            int backgroundOwner = 0;
                            switch (theme) {
                                case "base_background":
                                    backgroundOwner = 1;
                                    break;
                                case "info_background":
                                    backgroundOwner = 2;
                                    break;
                                case "app_label_background":
                                    backgroundOwner = 3;
                                    break;
                                case "pad_background":
                                    backgroundOwner = 4;
                                    break;
                                case "pin_viewer_background":
                                    backgroundOwner = 5;
                                    break;
                            }

                            pickImage(backgroundOwner);
                        } else if (options[which].equals(getString(R.string.theme_java_background_option_color))) {
                            showColorPicker(button, theme);
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Opens the system picker on external media images. The slot number is passed as the request
     * code so the result can be tied back to its background key.
     */
    public void pickImage(int backgroundOwner) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("vnd.android.cursor.dir/image");
        photoPickerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, backgroundOwner);
    }

    /**
     * Paints the preview base a flat color. The caller owns the choice of color.
     */
    public void setPreviewBackgroundColor(int color) {
        themeBase.setBackgroundColor(color);
    }

    /**
     * Loads the image from the given path, showing a one-tenth-size thumbnail first and applying a
     * blur of radius 30. A ViewTarget is used because the target is a RelativeLayout, not an
     * ImageView, so the finished drawable is set as the view's background.
     */
    public void setPreviewBackgroundImage(String path) {
        Glide.with(this).load(path).thumbnail(0.1f).bitmapTransform(new BlurTransformation(this, Glide.get(this).getBitmapPool(), 30))
                .into(new ViewTarget<RelativeLayout, GlideDrawable>(themeBase) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                themeBase.setBackground(resource);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Slot codes 1 to 5 must stay distinct from the cropper's request code handled below.
            if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4 || requestCode == 5) {
                Uri uri = data.getData();
                pendingImageSlot = requestCode;
                CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(this);
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                Uri resultUri = CropImage.getActivityResult(data).getUri();
                // The stored value is a file path rather than the content URI, so isPathValue
                // recognizes it and the preview can load it by path.
                String realPath = getPathFromUri(resultUri);
                String key = "";
                if (pendingImageSlot == 1)
                    key = "base_background";
                else if (pendingImageSlot == 2)
                    key = "info_background";
                else if (pendingImageSlot == 3)
                    key = "app_label_background";
                else if (pendingImageSlot == 4)
                    key = "pad_background";
                else if (pendingImageSlot == 5)
                    key = "pin_viewer_background";
                themeSettings.saveThemeString(realPath, key);

                Toast.makeText(this, R.string.theme_java_image_message, Toast.LENGTH_LONG).show();
                refreshThemePreview();
            }
        }
    }
    /**
     * Resolves a URI to a file path. When the resolver returns no cursor, the URI's own path is
     * used; otherwise the path is read from the MediaStore DATA column of the first row, and the
     * cursor is closed after reading.
     */
    private String getPathFromUri(Uri contentUri) {
        String path;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            path = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(index);
            cursor.close();
        }
        return path;
    }

    /**
     * Asks for a backup name and rejects any name that is blank after trimming or that contains a
     * dot, so "night" passes while "night.v2" and "   " show an error toast. The name is passed
     * untrimmed to BackupManager.saveBackup together with the current styler.
     */
    public void showBackupDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.theme_backup_dialog, null);

        final EditText nameInput = dialogView.findViewById(R.id.theme_dialog_name);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.theme_java_save_dialog_title);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.theme_java_save_dialog_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (nameInput.getText().toString().trim().equals("") || nameInput.getText().toString().contains(".")) {
                    Toast.makeText(getApplicationContext(), R.string.theme_java_save_dialog_error_wrong_name, Toast.LENGTH_SHORT).show();
                } else {
                    //Warn the user if any background uses an image file.
                    if (themeSettings.isPathValue(themeSettings.getThemeString("base_background")) || themeSettings.isPathValue(themeSettings.getThemeString("info_background")) ||
                            themeSettings.isPathValue(themeSettings.getThemeString("app_label_background")) || themeSettings.isPathValue(themeSettings.getThemeString("pad_background")) ||
                            themeSettings.isPathValue(themeSettings.getThemeString("pin_viewer_background"))) {
                        AlertDialog.Builder warnDialog = new AlertDialog.Builder(ThemeActivity.this);
                        warnDialog.setTitle(R.string.theme_java_save_dialog_warn_title);
                        warnDialog.setMessage(R.string.theme_java_save_dialog_warn_message);
                        warnDialog.setPositiveButton(R.string.theme_java_save_dialog_warn_continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                themeBackupManager.saveBackup(nameInput.getText().toString(), themeSettings);
                            }
                        });
                        warnDialog.setNegativeButton(R.string.theme_java_save_dialog_warn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(getApplicationContext(), R.string.theme_java_save_dialog_warn_cancel_toast, Toast.LENGTH_SHORT).show();
                            }
                        });
                        warnDialog.show();
                    } else {
                        themeBackupManager.saveBackup(nameInput.getText().toString(), themeSettings);
                    }
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        dialog.show();
    }

    /**
     * Scans the theme folder on a worker thread so the file listing does not run on the UI thread.
     * Every dialog and toast is posted back with runOnUiThread because views may only be touched
     * from the UI thread.
     */
    public void restoreThemeFromStorage() {
        Thread scan = new Thread() {
            public void run() {
                // The folder sits under external storage. prepareDirectory is given the path with
                // a trailing slash before the listing runs.
                final String path = Environment.getExternalStorageDirectory() + "/NamooProtector/Theme";
                themeBackupManager.prepareDirectory(path+"/");

                File collection[] = new File(path).listFiles();
                final ArrayList<String> names = new ArrayList<>();

                // listFiles returns null when the path is missing, not a directory, or unreadable;
                // that case is reported as a permission problem. A directory with no saved theme
                // gets its own message.
                if (collection != null) {
                    for (File theme : collection) {
                        // Only visible regular files ending in ".npt" are offered, and their names
                        // are passed to restoreBackup with the extension kept.
                        if (!theme.isHidden() && theme.isFile() && theme.getName().endsWith(".npt")) {
                            names.add(theme.getName());
                        }
                    }
                    if (names.size() > 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The list is copied into a final array so the item click can look
                                // up the chosen name by its position.
                                final String finalNames[] = names.toArray(new String[names.size()]);
                                AlertDialog.Builder dialog = new AlertDialog.Builder(ThemeActivity.this);
                                dialog.setTitle(R.string.theme_java_restore_dialog_title);
                                dialog.setItems(finalNames, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int position) {
                                        themeBackupManager.restoreBackup(finalNames[position], ThemeActivity.this);
                                        dialog.dismiss();
                                    }
                                });
                                // The positive button carries the cancel label and does nothing
                                // but close the dialog.
                                dialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {}});
                                dialog.show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.theme_java_restore_exception, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.theme_java_restore_exception_permission_rejected, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
        scan.start();
    }

    /**
     * Each handler takes a View, the form an android:onClick handler needs, and forwards a fixed
     * element key to showEditorPopup.
     */
    public void base(View view) {
        showEditorPopup(view, "base");
    }
    public void editorInfo(View view) {
        showEditorPopup(view, "info");
    }
    public void editorAppLabel(View view) {
        showEditorPopup(view, "app_label");
    }
    public void editorAppIcon(View view) {
        showEditorPopup(view, "app_icon");
    }
    public void editorPinViewer(View view) {
        showEditorPopup(view, "pin_viewer");
    }
    public void editorPad(View view) {
        showEditorPopup(view, "pad");
    }
    public void editorKey(View view) {
        showEditorPopup(view, "key");
    }
    public void editorPattern(View view) {
        showEditorPopup(view, "pattern");
    }
    /**
     * Builds the overflow menu from R.menu.theme_menu. Every item is consumed by returning true,
     * including ids not handled in the switch.
     */
    public void menu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.theme_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.theme_menu_activator: {
                        // The flag is stored as false before showActivatorDialog, whose dialog
                        // appears only when isCustomTheme reports false.
                        activationManager.putBoolean(false, "NewTheme", "theme");
                        showActivatorDialog();
                        break;
                    }

                    case R.id.theme_menu_backup: {
                        showBackupDialog();
                        break;
                    }

                    case R.id.theme_menu_restore: {
                        restoreThemeFromStorage();
                        break;
                    }

                    case R.id.theme_menu_reset: {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ThemeActivity.this);
                        // Not cancelable, so the reset is confirmed or refused explicitly through
                        // one of the two buttons.
                        dialog.setMessage(R.string.theme_java_reset_dialog_message);
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.theme_java_reset_dialog_reset, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // reset comes before putBoolean so the freshly reset theme ends
                                // up active, then the preview is redrawn from it.
                                activationManager.reset("NewTheme");
                                activationManager.putBoolean(true, "NewTheme", "theme");
                                refreshThemePreview();
                            }
                        });
                        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        dialog.show();
                        break;
                    }

                    case R.id.theme_menu_store: {
                        // Opens the themes page in whatever app handles ACTION_VIEW for the web
                        // address.
                        Intent browser = new Intent(Intent.ACTION_VIEW);
                        browser.setData(Uri.parse("http://blog.example/category/themes"));
                        startActivity(browser);
                        break;
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    //We override the back button to detect if the user want to close the Theme option menu.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // The alpha must be exactly 1.0, so a back press during the fade-in counts as
                // closed and finishes the activity. Closing reverses the opening animation: fade
                // to 0, height from 250 down to 1, and the preview scaled back to 0.7.
                if (popupMenu.getAlpha() == 1.0f) {
                    viewAnimator.fade(popupMenu, 0.0f, 450, 0);
                    HeightAnimation viewAnim = new HeightAnimation(popupMenu, 250, 1);
                    viewAnim.setInterpolator(new FastOutSlowInInterpolator());
                    viewAnim.setDuration(450);
                    popupMenu.startAnimation(viewAnim);
                    viewAnimator.scale(themeViewer, 0.7f, 450, 0);
                } else {
                    finish();
                }
                // Back is always consumed here, so the base class never handles it.
                return true;
            }
        }
        // Every key other than back goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
