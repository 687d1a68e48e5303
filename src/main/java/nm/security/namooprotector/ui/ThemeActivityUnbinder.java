/*
 * Ties a ThemeActivity to twelve views in its layout. Three containers, a popup scroll view, three
 * texts, a menu button and four space layouts are found by id, cast and stored in the target. No
 * click handlers are attached here. unbind nulls every one of them and then the target, so a
 * second call throws.
 */
package nm.security.namooprotector.ui;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class ThemeActivityUnbinder<T extends ThemeActivity> implements Unbinder {
  protected T target;

  public ThemeActivityUnbinder(T target, Finder finder, Object source) {
    this.target = target;

    target.themeBase = finder.findRequiredViewAsType(source, R.id.theme_base, "field 'themeBase'",
        RelativeLayout.class);
    target.themeViewer = finder.findRequiredViewAsType(source, R.id.theme_viewer, "field 'themeViewer'",
        RelativeLayout.class);
    target.inflateLayout = finder.findRequiredViewAsType(source, R.id.theme_inflate_layout, "field 'inflateLayout'",
        RelativeLayout.class);
    target.popupMenu = finder.findRequiredViewAsType(source, R.id.theme_popup, "field 'popupMenu'", ScrollView.class);
    target.titleA = finder.findRequiredViewAsType(source, R.id.theme_title_a, "field 'titleA'", TextView.class);
    target.titleB = finder.findRequiredViewAsType(source, R.id.theme_title_b, "field 'titleB'", TextView.class);
    target.description = finder.findRequiredViewAsType(source, R.id.theme_description, "field 'description'",
        TextView.class);
    target.menu = finder.findRequiredViewAsType(source, R.id.theme_menu, "field 'menu'", ImageButton.class);
    // These two ids use the lock_ prefix rather than theme_, so the layout passed as source must
    // contain those views too, or binding fails.
    target.pinLayout = finder.findRequiredViewAsType(source, R.id.lock_pin_space, "field 'pinLayout'",
        LinearLayout.class);
    target.patternLayout = finder.findRequiredViewAsType(source, R.id.lock_pattern_space, "field 'patternLayout'",
        LinearLayout.class);
    // The editor_ ids are required as well, so a layout lacking either the lock spaces or the
    // editor spaces cannot be bound.
    target.editorPinLayout = finder.findRequiredViewAsType(source, R.id.editor_pin_space, "field 'editorPinLayout'",
        LinearLayout.class);
    target.editorPatternLayout = finder.findRequiredViewAsType(source, R.id.editor_pattern_space, "field 'editorPatternLayout'",
        LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After this, any code in the activity that reads these fields sees null.
    target.themeBase = null;
    target.themeViewer = null;
    target.inflateLayout = null;
    target.popupMenu = null;
    target.titleA = null;
    target.titleB = null;
    target.description = null;
    target.menu = null;
    target.pinLayout = null;
    target.patternLayout = null;
    target.editorPinLayout = null;
    target.editorPatternLayout = null;

    this.target = null;
  }
}
